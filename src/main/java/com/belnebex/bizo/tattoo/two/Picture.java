/*
 * A Thumbnail backed by two drawable resource IDs, one for the full picture and one for its
 * thumbnail, parcelled as those two ints. The full picture is loaded through a LoadImageTask and
 * read back from index 0 of the result. It is never free, so it is available only where the pro
 * version is.
 */
package com.belnebex.bizo.tattoo.two;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class Picture extends Thumbnail
{
  /**
   * Parcelable requires this CREATOR so a Picture can be rebuilt from a Parcel.
   */
  public static final Parcelable.Creator<Picture> CREATOR = new Parcelable.Creator<Picture>()
  {
    
    @Override
    public Picture[] newArray(int size)
    {
      return new Picture[size];
    }
    
    @Override
    public Picture createFromParcel(Parcel source)
    {
      return new Picture(source);
    }
  };

  private int pictureResId;
  private int thumbnailResId;
  
  public Picture(int pictureResId, int thumbnailResId)
  {
    this.pictureResId = pictureResId;
    this.thumbnailResId = thumbnailResId;
  }
  
  public Picture(Parcel in)
  {
    // The fields must be read in the same order that writeToParcel writes them.
    pictureResId = in.readInt();
    thumbnailResId = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    out.writeInt(pictureResId);
    out.writeInt(thumbnailResId);
  }

  @Override
  public LoadImageTask getLoadImageTask(Context context)
  {
    // A single resource ID is passed, so the loaded bitmap is at index 0, which is where
    // getLoadedImage reads it.
    return new LoadImageTask(new Integer[]{pictureResId}, context);
  }

  @Override
  public void setLoadedData(TaskResult result, TattooApp app)
  {
    // not needed
  }
  
  public Bitmap getLoadedImage(TaskResult result)
  {
    return this.getBitmapFromTaskResult(result, 0);
  }

  @Override
  public boolean isFree()
  {
    return false;
  }

  @Override
  public Bitmap getThumbnail(Context context)
  {
    return getThumbnailFromRes(context, thumbnailResId);
  }
}
