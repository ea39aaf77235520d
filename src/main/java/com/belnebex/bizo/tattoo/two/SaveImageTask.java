/*
 * Saves the current images of an EffectView on a background thread. The base bitmap goes to the
 * dressed directory, the final bitmap goes to the naked directory, and a downscaled copy of the
 * final bitmap goes to the thumbs directory, all under one generated file name so the files can
 * later be matched by name. Each step runs only if the one before it produced a file, and any
 * failure leaves a TaskResult with an error message. Progress text is pushed through
 * publishProgress, and a listener attached late through setListener gets the latest message and
 * any result that is already completed.
 */
package com.belnebex.bizo.tattoo.two;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.Time;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SaveImageTask extends AsyncTask<Void, Void, Void> implements ITask {
  /**
   * Pixel budget for a thumbnail; getThumbScaleFactor keeps halving both sides until width times
   * height is at most this value.
   */
  private static final int THUMB_MAX_PIXELS = 15000;

	private EffectView effectView;
	private Context context;
	private ITaskProgressListener listener;
	private String savingMessage;
	private TaskResult result;

	public SaveImageTask(Context context, EffectView effectView) {
		this.effectView = effectView;
		this.context = context;
		savingMessage = "Initializing...";
	}

	/**
	 * The same name is used in all three directories, which is what lets a dressed file, a naked
	 * file and a thumbnail be paired by name.
	 */
	private String getImageName() {
		Time time = new Time(Time.getCurrentTimezone());
		time.setToNow();
		return "photo" + time.format2445() + ".jpg";
	}

  /**
   * Metoda zapisująca obrazek
   * @param imageBitmap obrazek do zapisania
   * @param imageDirectory katalog, do którego ma zapisać obrazek
   * @param imageName nazwa pliku
   * @param doScan true, żeby uruchomić skanowanie plików na nośniku (rozumiem, że update MediaStore), inaczej false
   * @return plik, w którym został zapisany obrazek
   */
  private File saveImage(Bitmap imageBitmap, String imageDirectory, String imageName, boolean doScan) {
    File imageFile = new File(imageDirectory, imageName);
    OutputStream fout;
    try {
      // If the file cannot be opened, an error result is recorded and null is returned, so
      // doInBackground stops the chain.
      fout = new FileOutputStream(imageFile);
    } catch (FileNotFoundException e) {
      result = new TaskResult(true, false, "Image file cannot be created");
      return null;
    }
    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
    try {
      fout.flush();
      fout.close();
      // The scan broadcast is sent only after the stream is closed, so the gallery indexes a
      // finished file; thumbnails pass false and are not announced.
      if (doScan) {
        // odswiezenie galerii dodanym plikiem
        Intent mediaScaningIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(imageFile.getAbsoluteFile());
        mediaScaningIntent.setData(contentUri);
        context.sendBroadcast(mediaScaningIntent);
      }
    } catch (IOException e) {
      result = new TaskResult(true, false, "Image cannot be saved");
      return null;
    }

    return imageFile;
  }

  /**
   * Example: 400x300 is 120000 pixels, more than 15000, so it becomes 200x150 (30000) and then
   * 100x75 (7500), giving a factor of 4; a zero width or height returns 1.
   */
  public static int getThumbScaleFactor(int width, int height) {
    int factor = 1;
    while (width * height > THUMB_MAX_PIXELS) {
      factor *= 2;
      width /= 2;
      height /= 2;
    }
    return factor;
  }

  /**
   * Metoda zapisująca miniaturkę.
   * @param imageBitmap obrazek do zapisania
   * @param imageDirectory katalog, do którego ma zapisać obrazek
   * @param imageName nazwa pliku
   * @return plik, w którym został zapisany obrazek
   */
  private File saveThumb(Bitmap imageBitmap, String imageDirectory, String imageName) {
    int scaleFactor = getThumbScaleFactor(imageBitmap.getWidth(), imageBitmap.getHeight());
    // Integer division by the factor gives 100x75 for the 400x300 example; filtering is off.
    Bitmap thumbnail = Bitmap.createScaledBitmap(imageBitmap, imageBitmap.getWidth() / scaleFactor, imageBitmap.getHeight() / scaleFactor, false);
    File thumbnailFile = saveImage(thumbnail, imageDirectory, imageName, false);
    // With a factor of 1 the scaled bitmap can be the source itself, and the source is still held
    // by SaveResult, so it is recycled only when it is a separate copy.
    if (imageBitmap != thumbnail) {
      thumbnail.recycle();
    }
    return thumbnailFile;
  }

  /**
   * An AsyncTask can be executed only once, so each save needs a new instance.
   */
  public void start() {
    execute((Void) null);
  }

	/**
	 * Replays the latest progress text and any completed result, so a listener attached after
	 * onPostExecute has run with no listener still receives the outcome.
	 */
	public void setListener(ITaskProgressListener listener) {
		this.listener = listener;
		if (listener != null) {
			listener.onProgress(savingMessage);
			if ((result != null) && result.isCompleted()) {
				listener.onComplete(result);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		// jesli listener == null, to pominiemy i tak i przypiszemy savingMessage przy ustawianiu listenera
		if (listener != null) {
			listener.onProgress(savingMessage);
		}
	}

	/**
	 * Runs off the UI thread; the steps run in the order dressed, naked, thumbnail, and each later
	 * step is skipped when an earlier save returned null.
	 */
	protected Void doInBackground(Void... params) {
		String imageName = getImageName();
    File dressedImageDirectory = PictureFilesManager.getDressedPicturesDirectory(context);
    File nakedImageDirectory = PictureFilesManager.getNakedPicturesDirectory(context);
    File thumbsDirectory = PictureFilesManager.getThumbsDirectory(context);

		if ((dressedImageDirectory == null) || (nakedImageDirectory == null) || (thumbsDirectory == null)) {
			result = new TaskResult(true, false, "Application directory cannot be created");
		} else {
			savingMessage = "Saving " + imageName + " to " + dressedImageDirectory;
			publishProgress((Void) null);
			Bitmap dressedImage = effectView.getBaseBitmap();
			File dressedImageFile = saveImage(dressedImage, dressedImageDirectory.getAbsolutePath(), imageName, true);
			if (dressedImageFile != null) {
				savingMessage = "Saving " + imageName + " to " + nakedImageDirectory;
				publishProgress((Void) null);
        Bitmap nakedImage = effectView.getFinalBitmap();
        File nakedImageFile = saveImage(nakedImage, nakedImageDirectory.getAbsolutePath(), imageName, true);
        if (nakedImageFile != null) {
				  // The thumbnail is made from the naked (final) image, not the dressed one.
				  File thumbFile = saveThumb(nakedImage, thumbsDirectory.getAbsolutePath(), imageName);
          if (thumbFile != null) {
            UserPicturePair pair = new UserPicturePair(dressedImageFile, nakedImageFile, thumbFile);
            // Keeps the bitmaps in memory so the receiver can use them without reading the files
            // back.
            SaveResult saveResult = new SaveResult(pair, dressedImage, nakedImage);
            result = new TaskResult(true, true, null);
            result.setResult(saveResult);
          }
        }
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void nothing) {
		if (listener != null) {
			listener.onComplete(result);
			listener = null;
			result = null;
		}
	}

  /**
   * Inner (non-static) class, so each instance also refers to the task that created it.
   */
  public class SaveResult {
    final UserPicturePair picturePair;
    final Bitmap dressedBitmap;
    final Bitmap nakedBitmap;

    public SaveResult(UserPicturePair picturePair, Bitmap dressedBitmap, Bitmap nakedBitmap) {
      this.picturePair = picturePair;
      this.dressedBitmap = dressedBitmap;
      this.nakedBitmap = nakedBitmap;
    }
  }
}
