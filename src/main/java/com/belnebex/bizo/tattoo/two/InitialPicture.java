package com.belnebex.bizo.tattoo.two;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * An implementation of {@link Loadable} which can be used to load initial pictures, i.e. photos
 * before they are actually shown within the app.
 */
public class InitialPicture extends Loadable {

    private Uri uri;

    public InitialPicture(Uri uri) {
        this.uri = uri;
    }

    public InitialPicture(Parcel in) {
        // Reads the Uri with the same Parcelable mechanism writeToParcel uses, so the two must
        // stay in step.
        uri = in.readParcelable(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(uri, flags);
    }

    @Override
    public LoadImageTask getLoadImageTask(Context context) {
        // Always a single-element array, so the task result list holds this picture's bitmap at
        // index 0.
        return new LoadImageTask(new Uri[] { uri }, context);
    }

    /**
     * Returns the bitmap loaded which results from the given task result.
     * 
     * @param taskResult
     *            The task result containing the loaded bitmap
     * 
     * @return The loaded bitmap
     */
    public Bitmap getPictureFromTaskResult(TaskResult taskResult) {
        // Index 0 holds the only bitmap requested in getLoadImageTask.
        return getBitmapFromTaskResult(taskResult, 0);
    }

    @Override
    public void setLoadedData(TaskResult taskResult, TattooApp app) {
        Log.d("initialPicture", "setting dressedBitmap");
        // Null is passed on if the result holds no bitmap at index 0.
        app.setDressedBitmap(getBitmapFromTaskResult(taskResult, 0));
    }

    /**
     * Returns the Uri of this initial picture.
     * 
     * @return The URI
     */
    public Uri getUri() {
        return uri;
    }

    public static final Parcelable.Creator<InitialPicture> CREATOR = new Parcelable.Creator<InitialPicture>() {
        @Override
        public InitialPicture[] newArray(int size) {
            return new InitialPicture[size];
        }

        @Override
        public InitialPicture createFromParcel(Parcel source) {
            return new InitialPicture(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
