/*
 * Holds the resource ids of one bundled dressed/naked image pair and its thumbnail, and passes
 * them between components as a Parcelable through CREATOR. The dressed and naked ids go to a
 * LoadImageTask in that order, and setLoadedData reads the task's bitmaps back by the same
 * positions. The thumbnail is decoded directly from its resource id, and isFree reports false for
 * every pair of this kind.
 */
package com.belnebex.bizo.tattoo.two;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Obiekt zawierajacy informacje o parze obrazow z zasobow (dressed i naked)
 * i powiazanej z nimi miniaturce. Przekazywany jako parcelable.
 * Wczytywanie zdjec glownych (naked i dressed) jest zrealizowane
 * za pomoca LoadImageTask
 */
public class PicturePair extends Thumbnail {
	private int dressedResId;
	private int nakedResId;
	private int thumbnailResId;

  public PicturePair(int dressedResId, int nakedResId, int thumbnailResId) {
    this.dressedResId = dressedResId;
    this.nakedResId = nakedResId;
    this.thumbnailResId = thumbnailResId;
  }

  /**
   * Reads the three ints in the order writeToParcel writes them (dressed, naked, thumbnail);
   * changing the order on only one side swaps the images after unparceling.
   */
  public PicturePair(Parcel in) {
    dressedResId = in.readInt();
    nakedResId = in.readInt();
    thumbnailResId = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(dressedResId);
    out.writeInt(nakedResId);
    out.writeInt(thumbnailResId);
  }

  @Override
  public LoadImageTask getLoadImageTask(Context context) {
    // The array order sets the result indexes that setLoadedData reads: 0 is the dressed image and
    // 1 is the naked image.
    return new LoadImageTask(new Integer[]{dressedResId, nakedResId}, context);
  }

  @Override
  public void setLoadedData(TaskResult result, TattooApp applicationData) {
    applicationData.setDressedBitmap(getBitmapFromTaskResult(result, 0));
    applicationData.setNakedBitmap(getBitmapFromTaskResult(result, 1));
  }

  @Override
  public Bitmap getThumbnail(Context context) {
    return getThumbnailFromRes(context, thumbnailResId);
  }

  @Override
  public boolean isFree() {
    return false;
  }

  public static final Parcelable.Creator<PicturePair> CREATOR = new Parcelable.Creator<PicturePair>() {
    public PicturePair createFromParcel(Parcel in) {
        return new PicturePair(in);
    }

    public PicturePair[] newArray(int size) {
        return new PicturePair[size];
    }
  };
  
}
