/*
 * A user's pair of picture files, dressed and naked, plus a separate thumbnail file, that travels
 * in a Parcel as three absolute paths. Loading runs a LoadImageTask over both files. setLoadedData
 * hands result indexes 0 and 1 to the app's dressed and naked bitmaps, so the Uri order in
 * getLoadImageTask must match. Such pairs are always free.
 */
package com.belnebex.bizo.tattoo.two;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class UserPicturePair extends Thumbnail {

	private File dressedFile;
	private File nakedFile;
	private File thumbnailFile;

	public UserPicturePair(File dressedFile, File nakedFile, File thumbnailFile) {
		this.dressedFile = dressedFile;
		this.nakedFile = nakedFile;
		this.thumbnailFile = thumbnailFile;
	}

	public UserPicturePair(Parcel in) {
		// The read order must match writeToParcel: dressed, naked, thumbnail.
		dressedFile = new File(in.readString());
		nakedFile = new File(in.readString());
		thumbnailFile = new File(in.readString());
	}

	public static final Parcelable.Creator<UserPicturePair> CREATOR = new Parcelable.Creator<UserPicturePair>() {
		public UserPicturePair createFromParcel(Parcel in) {
			return new UserPicturePair(in);
		}

		public UserPicturePair[] newArray(int size) {
			return new UserPicturePair[size];
		}
	};

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(dressedFile.getAbsolutePath());
		out.writeString(nakedFile.getAbsolutePath());
		out.writeString(thumbnailFile.getAbsolutePath());
	}

	public Uri getNakedUri() {
		return Uri.fromFile(nakedFile);
	}

	@Override
	public LoadImageTask getLoadImageTask(Context context) {
		// Index 0 is dressed and index 1 is naked, as setLoadedData reads them back.
		return new LoadImageTask(new Uri[] { Uri.fromFile(dressedFile),
				Uri.fromFile(nakedFile) }, context);
	}

	@Override
	public void setLoadedData(TaskResult result, TattooApp app) {
		// The app's setters recycle the bitmaps they replace, and the dressed one only when it is
		// not the saved bitmap, so views drawing the old ones must switch over.
		app.setDressedBitmap(getBitmapFromTaskResult(result, 0));
		app.setNakedBitmap(getBitmapFromTaskResult(result, 1));
	}

	@Override
	public Bitmap getThumbnail(Context context) {
		// Looked up by thumbnail file in the shared cache and decoded only on a miss.
		return getThumbnailFromFile(context, thumbnailFile);
	}

	@Override
	public boolean isFree() {
		return true;
	}
}
