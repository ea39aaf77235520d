/*
 * Runs in the background to make sure that each picture in the dressed directory with a same-named
 * file in the naked directory also has a thumbnail of that name in the thumbs directory.
 * doInBackground calls checkThumbs, which lists all three directories and calls createThumb for
 * each missing thumbnail; createThumb decodes the naked picture at a reduced size and writes it as
 * a PNG.
 */
package com.belnebex.bizo.tattoo.two;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Async task performing long-running initialization operations.
 */
public class InitTask extends AsyncTask<Void, Void, Void> {

    /**
     * Used only to look up the three picture directories.
     */
    private Context context;

    public InitTask(Context context) {
        this.context = context;
    }

    private void createThumb(File nakedFile, File thumbsDir) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the dimensions without allocating pixels; BitmapFactory
        // leaves outWidth and outHeight at -1 when the file cannot be decoded, so the check below
        // skips such files.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(nakedFile.getAbsolutePath(), options);

        if (options.outHeight > -1 && options.outWidth > -1) {
            // Used as inSampleSize, so a scale of 4 turns a 2000x1000 picture into about 500x250.
            int scale = SaveImageTask.getThumbScaleFactor(options.outWidth, options.outHeight);
            OutputStream fout = null;
            // The naked file has the dressed file's name, so the thumbnail also gets that name and
            // checkThumbs finds it on later runs.
            File thumbFile = new File(thumbsDir, nakedFile.getName());
            try {
                fout = new FileOutputStream(thumbFile);

                // Reuses the same options for the real decode; inJustDecodeBounds must be reset,
                // or no bitmap would be returned.
                options.inJustDecodeBounds = false;
                options.inSampleSize = scale;
                Bitmap thumbBitmap = BitmapFactory.decodeFile(nakedFile.getAbsolutePath(), options);
                if (thumbBitmap == null) {
                    // Opening the stream has already created the file, so a failed decode is
                    // routed to the catch, which deletes it.
                    throw new IOException("cannot decode " + nakedFile);
                }
                thumbBitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);

                fout.flush();
                fout.close();
            } catch (IOException e) {
                // No thumbnail rather than an empty or partial one; the next start tries again.
                try {
                    if (fout != null) {
                        fout.close();
                    }
                } catch (IOException ignored) {
                }
                thumbFile.delete();
            }
        }
    }

    private void checkThumbs() {
        File dressedDir = PictureFilesManager.getDressedPicturesDirectory(context);
        File nakedDir = PictureFilesManager.getNakedPicturesDirectory(context);
        File thumbsDir = PictureFilesManager.getThumbsDirectory(context);

        if (dressedDir != null && dressedDir.isDirectory() && nakedDir != null && nakedDir.isDirectory()
                && thumbsDir != null && thumbsDir.isDirectory()) {
            File[] dressedFiles = dressedDir.listFiles();
            File[] nakedListing = nakedDir.listFiles();
            File[] thumbsListing = thumbsDir.listFiles();
            // listFiles returns null on I/O errors even for an existing directory: nothing is checked then.
            if (dressedFiles == null || nakedListing == null || thumbsListing == null) {
                return;
            }

            // Both lookups below scan these lists linearly, so the work grows with the dressed
            // count times the naked and thumbnail counts.
            List<File> nakedFiles = Arrays.asList(nakedListing);
            List<File> thumbsFiles = Arrays.asList(thumbsListing);

            for (File dressedFile : dressedFiles) {
                // naked ma taka sama nazwe co dressed
                File nakedFile = null;
                for (File nf : nakedFiles) {
                    if (dressedFile.getName().equals(nf.getName())) {
                        nakedFile = nf;
                        break;
                    }
                }

                // A dressed picture with no naked counterpart has no source for a thumbnail and is
                // skipped.
                if (nakedFile != null) {
                    // thumb ma name = dressed name
                    boolean found = false;
                    for (File tf : thumbsFiles) {
                        if (dressedFile.getName().equals(tf.getName())) {
                            found = true;
                            break;
                        }
                    }

                    // jesli nie, to ja sobie sam zrobie
                    if (!found) {
                        createThumb(nakedFile, thumbsDir);
                    }
                }
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Nothing is returned; the only effect is the thumbnail files written to disk.
        checkThumbs();
        return null;
    }
}
