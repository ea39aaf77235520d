/*
 * Bitmap LRU cache that measures entries in bytes, using the most exact size call the running API
 * level offers. It recycles each bitmap the cache drops.
 */
package com.belnebex.bizo.tattoo.two;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

public class ImageCache extends LruCache<Object, Bitmap> {

	public ImageCache(int maxSize) {
		super(maxSize);
	}

	@SuppressLint("NewApi")
	@Override
	protected int sizeOf(Object key, Bitmap bitmap) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return bitmap.getAllocationByteCount();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			return bitmap.getByteCount();
		} else {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	}

	@Override
	protected void entryRemoved(boolean evicted, Object key, Bitmap oldValue, Bitmap newValue) {
		// This runs on eviction, removal and replacement alike, so a bitmap must not be used after
		// it leaves the cache.
		oldValue.recycle();
	}
}
