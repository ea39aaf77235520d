/*
 * Base for loadable items that have a thumbnail. It decodes the thumbnail from a resource or a
 * file and memoises it in a single static ImageCache shared by all instances, keyed by resource id
 * or File. With no cache set, every call decodes again.
 */
package com.belnebex.bizo.tattoo.two;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public abstract class Thumbnail extends Loadable {
	
	protected Bitmap thumbnail;
	protected static ImageCache thumbnailCache;
	
	public abstract Bitmap getThumbnail(Context context);
	public abstract boolean isFree();
	
	public static void setThumbnailCache(ImageCache cache) {
		thumbnailCache = cache;
	}

	protected final Bitmap getThumbnailFromRes(Context context, int resId) {
		Bitmap bitmap = getThumbnailFromCache(resId);
		if(bitmap == null) {
			// The resource id is the cache key, so thumbnails using the same id share one bitmap.
			bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			if(thumbnailCache != null) {
				thumbnailCache.put(resId, bitmap);
			}
		}
		return bitmap;
	}
	
	protected final Bitmap getThumbnailFromFile(Context context, File file) {	
		Bitmap bitmap = getThumbnailFromCache(file);
		if(bitmap == null) {
			// The File itself is the key, and File equality compares paths, so equal paths share
			// one entry.
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if(thumbnailCache != null) {
				thumbnailCache.put(file, bitmap);
			}
		}
		return bitmap;
	}

	protected final Bitmap getThumbnailFromCache(Object id) {
		return thumbnailCache != null ? thumbnailCache.get(id) : null;
	}
}
