package com.belnebex.bizo.tattoo.two;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;

import java.util.List;

/**
 * A class which can load certain data and set this data to a {@link TattooApp} instance.
 */
public abstract class Loadable implements Parcelable {

    /**
     * No file descriptors are written by subclasses, so 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns a {@link LoadImageTask} which will perform the actual loading.
     * 
     * @param context
     *            The context used to load anything
     * 
     * @return a LoadImageTask which will load this loadable.
     */
    public abstract LoadImageTask getLoadImageTask(Context context);

    /**
     * Sets the data which is obtained within {@link TaskResult} to the specified {@link TattooApp}
     * instance.
     * 
     * @param taskResult
     *            The task result, result of which does not represent an error and is a List
     *            instance with Bitmap object as the first element.
     * @param app
     *            The app used to set the loaded data
     */
    public abstract void setLoadedData(TaskResult taskResult, TattooApp app);

    /**
     * Extracts the Bitmap object from the generic task result.
     * 
     * @param taskResult
     *            The task result which contains a list of Bitmap instances.
     * @param bitmapId
     *            The index of this bitmap in the list
     * @return The bitmap which is the element of the given list on the given index, or null if such
     *         list does not exist in the task result or the object is not a bitmap.
     */
    protected Bitmap getBitmapFromTaskResult(TaskResult taskResult, int bitmapId) {
        // Returns null for a missing list, an index out of range or an element that is not a
        // Bitmap, so callers must handle null.
        Object obj = taskResult.getResult();
        if (obj instanceof List<?>) {
            List<?> list = (List<?>) obj;
            if (list.size() > bitmapId) {
                if (list.get(bitmapId) instanceof Bitmap) {
                    return (Bitmap) list.get(bitmapId);
                }
            }
        }

        return null;
    }
}
