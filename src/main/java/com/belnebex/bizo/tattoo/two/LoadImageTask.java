package com.belnebex.bizo.tattoo.two;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An {@link AsyncTask} performing long-running operations of loading bitmaps from various
 * resources, such as Uris (also possibly HTTP ones) or raw resource ids.
 * <p>
 * This task also takes care of not exceeding available resources while loading bitmaps - it tries
 * to avoid an OutOfMemoryError by checking how much memory is available before loading images to
 * the RAM memory.
 * 
 */
public class LoadImageTask extends AsyncTask<Void, Void, Void> implements ITask {

    /**
     * Divisor of the pixel budget from getMaxPixelsNumber; one image may use at most a sixth of
     * it.
     */
    private static final double MEMORY_PART_PER_BITMAP = 6.0;

    private List<Uri> uris;
    private List<Integer> resIds;
    private Context context;

    private String loadingMessage;
    private ITaskProgressListener listener;
    private TaskResult result;

    private LoadImageTask(Context context) {
        this.context = context;
        loadingMessage = "Loading, please wait... ";
    }

    /**
     * Creates a new {@link LoadImageTask} which will load images from the given Uris.
     * 
     * @param uris
     *            The Uris to load images from. May contain both local and HTTP(S) ones.
     * @param context
     *            The context used to load images.
     */
    public LoadImageTask(Uri[] uris, Context context) {
        this(context);
        // Copies into a fresh ArrayList. Exactly one of uris and resIds is set per instance, and
        // doInBackground picks by which is non-null.
        this.uris = new ArrayList<Uri>(Arrays.asList(uris));
    }

    /**
     * Creates a new {@link LoadImageTask} which will load images from the given resource ids.
     * 
     * @param resIds
     *            The ids of resources used to load images.
     * @param context
     *            The context used to load images.
     */
    public LoadImageTask(Integer[] resIds, Context context) {
        this(context);
        this.resIds = new ArrayList<Integer>(Arrays.asList(resIds));
    }

    /**
     * Returns the maximum number of pixels which can be used for bitmaps. It is calculated by
     * ensuring that certain amount of free memory remains available.
     * 
     * @return Number of pixels which may be used
     * @see LoadImageTask#loadBitmap(Object)
     */
    private long getMaxPixelsNumber() {
        // Heap already in use plus a 2 MB margin. Example: maxMemory 64 MB, 20 MB used, gives 22
        // MB, a pad of max(6.4 MB, 4 MB) = 6.4 MB, 35.6 MB available, about 9.3 M pixels.
        long memoryForApp = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()
                + 2 * 1024 * 1024;
        long memoryPad = Math.max(Runtime.getRuntime().maxMemory() / 10, 4 * 1024 * 1024);

        long availableForBitmaps = Runtime.getRuntime().maxMemory() - memoryForApp - memoryPad;

        return availableForBitmaps / 4; // 4 = bytes / pixel
    }

    /**
     * Returns the parameter which can be used to scale bitmap's size down after it is loaded.
     * 
     * @param maxPixelsPerBitmap
     *            Maximum number of pixels which might be used to load a bitmap.
     * @param w
     *            Bitmap's width
     * @param h
     *            Bitmap's height
     * @return The number (greater or equal to 1) that can be used to downsize the bitmap
     * @see LoadImageTask#loadBitmap(Object)
     */
    private double getScale(long maxPixelsPerBitmap, int w, int h) {
        // The square root makes both sides shrink equally. Example: 4000x3000 = 12 M pixels
        // against a 1.55 M limit gives sqrt(7.74), about 2.78.
        return w * h >= maxPixelsPerBitmap ? Math.sqrt(1.0 * w * h / maxPixelsPerBitmap) : 1.0;
    }

    /**
     * Returns the largest power of 2 which is smaller than the given parameter (at least 1).
     * 
     * @param scale
     *            the scale the returned value is compared with
     * @return Prescale used to downsize the image quickly before loading is completed.
     * @see LoadImageTask#loadBitmap(Object)
     */
    private int getPrescale(double scale) {
        // Strictly below scale, so a scale of 2.78 gives 2 and a scale of exactly 2.0 gives 1.
        int prescale = 1;
        while (prescale * 2 < scale) {
            prescale *= 2;
        }

        return prescale;
    }

    // Utilities for getting input streams for given Objects. It may be a Uri or a resource id.
    private InputStream getInputStream(Object obj) throws FileNotFoundException {
        // Anything other than a Uri or an Integer yields null, which loadBitmap treats as failure.
        if (obj instanceof Uri) {
            return context.getContentResolver().openInputStream((Uri) obj);
        } else if (obj instanceof Integer) {
            return context.getResources().openRawResource(((Integer) obj).intValue());
        } else {
            return null;
        }
    }

    /**
     * Loads a bitmap from the given object. The object may be a {@link Uri} object, wrapping URI to
     * load the bitmap from, or an {@link Integer} which indicates a raw resource identifier.
     * <p>
     * The image might be downsized for memory utilization optimisation.
     * 
     * @param obj
     *            The object specifying a resource/uri to load the image from.
     * @return Loaded bitmap.
     */
    public Bitmap loadBitmap(Object obj) {
        InputStream inputStream = null;
        try {
            inputStream = getInputStream(obj);
        } catch (FileNotFoundException e) {

        }

        if (inputStream == null) {
            return null;
        } else {
            try {
                Bitmap bitmap;
                BitmapFactory.Options options;

                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // Bounds-only pass; it consumes the stream, which is why it is reopened below.
                BitmapFactory.decodeStream(inputStream, null, options);

                if (options.outWidth != -1 && options.outHeight != -1) {
                    // the picture is readable - we will now try to calculate the scale, so as the
                    // picture will not exceed certain number of pixels (which may be turned into
                    // Bitmap's memory bytes)
                    // inputStream should be closed and reopened, so because if we want to know the
                    // size of
                    // the image, it is needed to iterate over all of its bytes - so this InputStream
                    // might have been already read a lot.
                    try {
                        inputStream.close();
                        inputStream = getInputStream(obj);
                    } catch (IOException ignored) {

                    }

                    if (inputStream == null) {
                        return null;
                    }

                    long maxPixelsNumber = this.getMaxPixelsNumber();
                    // Example: a 9.3 M pixel budget divided by 6 is about 1.55 M pixels per image.
                    long maxPixelsPerImage = (long) (maxPixelsNumber / MEMORY_PART_PER_BITMAP);
                    double scale = this.getScale(maxPixelsPerImage, options.outWidth,
                            options.outHeight);

                    if (scale == 1.0) {
                        // The picture can be easy loaded without exceeding memory limit
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } else {
                        // The image will be scaled to certain size, i.e. its number of pixels won't
                        // exceed certain number, which results from app/device memory requirements
                        options.inJustDecodeBounds = false;
                        // This is our target size:
                        int dstWidth = (int) (options.outWidth / scale);
                        // Example: 4000x3000 at a scale of 2.78 gives about 1438x1078.
                        int dstHeight = (int) (options.outHeight / scale);

                        // The prescale is used to make scaling to full size faster and less memory
                        // consuming. Decoder will downsize the picture while loading it using
                        // integer scale rates (e.g. 4, 8, 16).
                        // In order to make some further operations after Bitmap has been loaded,
                        // the following conditions must be true:
                        // * We are creating a new smaller bitmap while downsizing this one, so
                        // there must be free memory apart from prescaled bitmap's memory bytes.
                        // * This prescaled bitmap will be also recycled, so consider it just as a
                        // temporal bitmap.
                        int prescale = this.getPrescale(scale);

                        // Both the prescaled bitmap and the scaled copy live at once. Example:
                        // 2000*1500 + 1438*1078 is about 4.55 M pixels, under 9.3 M, so the resize
                        // path runs. If the sum exceeds the budget, the decode uses twice the
                        // prescale. Because prescale*2 >= scale, that bitmap is no larger than the
                        // target and is kept without resizing.
                        if (options.outWidth / prescale * options.outHeight / prescale + dstWidth
                                * dstHeight > maxPixelsNumber) {
                            options.inSampleSize = prescale * 2;
                            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                        } else {
                            // Prepare decoder to shrink to temporal size
                            options.inSampleSize = prescale;
                            Bitmap unscaledBitmap = BitmapFactory.decodeStream(inputStream, null,
                                    options);
                            if (unscaledBitmap == null) {
                                return null;
                            }

                            bitmap = Bitmap.createScaledBitmap(unscaledBitmap, dstWidth, dstHeight,
                                    false);
                            // The temporary prescaled bitmap is released right away to free its
                            // memory before the next image.
                            unscaledBitmap.recycle();
                            System.gc();
                        }
                    }
                    return bitmap;
                } else {
                    // the image is not readable
                    return null;
                }
            } finally {
                // Covers the reopened stream as well as the original one.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {

                    }
                }
            }
        }
    }

    private Uri downloadBitmap(Uri uri) {
        // Downloads go to the public Downloads directory, created if absent.
        File outDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        outDir.mkdirs();
        File output;
        try {
            output = FileDownloader.download(context, uri, outDir);
        } catch (IOException e) {
            Log.e("LoadImageTask", "Bitmap downloading has failed", e);
            return null;
        }

        return Uri.fromFile(output);
    }

    @Override
    public void start() {
        execute((Void) null);
    }

    /**
     * A listener attached after completion (onPostExecute has run) is notified at once, so
     * attaching late still delivers the result; before that, onPostExecute delivers it.
     */
    @Override
    public void setListener(ITaskProgressListener listener) {
        this.listener = listener;

        if (listener != null) {
            listener.onProgress(loadingMessage);
            if (getStatus() == Status.FINISHED && result != null && result.isCompleted()) {
                listener.onComplete(result);
            }
        }
    }

    private List<Uri> resolveUris(List<Uri> uris) {
        List<Uri> resolvedUris = new ArrayList<Uri>();

        for (Uri uri : uris) {
            String scheme = uri.getScheme();

            // Only HTTP(S) Uris are downloaded first; the others are passed through unchanged.
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                uri = downloadBitmap(uri);
                if (uri == null) {
                    // A single failed download fails the whole list.
                    return null;
                }
            }
            resolvedUris.add(uri);
        }

        return resolvedUris;
    }

    @Override
    protected Void doInBackground(Void... params) {
        List<?> objs;

        if (this.uris != null) {
            objs = resolveUris(uris);
        } else {
            objs = resIds;
        }

        if (objs != null) {
            List<Bitmap> bitmaps = new ArrayList<Bitmap>();
            for (Object obj : objs) {
                Bitmap b = loadBitmap(obj);
                if (b == null) {
                    // Stops at the first image that fails, and the already-loaded bitmaps are
                    // discarded from the result.
                    result = new TaskResult(true, false, "Error while loading image");
                    return null;
                } else {
                    bitmaps.add(b);
                }
            }
            result = new TaskResult(true, true, null);
            result.setResult(bitmaps);
        } else {
            result = new TaskResult(true, false, "Error while downloading image");
            return null;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        // With no listener, the result is kept so setListener can deliver it later. Once
        // delivered, it is cleared so it is not sent twice.
        if (listener != null) {
            listener.onComplete(result);
            result = null;
            listener = null;
        }
    }
}
