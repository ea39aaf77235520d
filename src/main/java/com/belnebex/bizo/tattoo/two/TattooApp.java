package com.belnebex.bizo.tattoo.two;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;

import com.belnebex.bizo.ads.AdsWindowActivity;
import com.belnebex.bizo.moreapps.MoreAppsActivity;

/**
 * Application-wide holder for the current Loadable and its bitmaps, so they survive activity
 * recreation.
 */
public class TattooApp extends Application {
	private Loadable loadable;
	private Loadable savedLoadable;

	private Bitmap savedBitmap;
	private Bitmap dressedBitmap;
	private Bitmap nakedBitmap;
	private Uri nakedUri;

	private boolean restoreNeeded = true;

	@Override
	public void onCreate() {
		super.onCreate();
		new InitTask(this).execute();
		AdsWindowActivity.downloadData(this);
		MoreAppsActivity.downloadData(this);
	}
	
	public Loadable getLoadable() {
		return loadable;
	}
	
	public void setLoadable(Loadable loadable) {
		this.loadable = loadable;	
	}

	public Loadable getSavedLoadable() {
		return savedLoadable;
	}
		
	public void setSavedLoadable(Loadable loadable) {
		this.savedLoadable = loadable;	
	}
	
	/**
	 * Keeps a second reference to the same dressed bitmap rather than a copy; setDressedBitmap
	 * leaves it unrecycled while it is saved, so that restoreLoadable brings it back.
	 */
	public void saveLoadable() {
		savedLoadable = loadable;
		savedBitmap = dressedBitmap;
	}

	public void restoreLoadable() {
		loadable = savedLoadable;
		dressedBitmap = savedBitmap;
	}

	public Bitmap getDressedBitmap() {
		return dressedBitmap;
	}

	public void setDressedBitmap(Bitmap bitmap) {
		// Recycles the previous bitmap unless it is the same object, so passing the current bitmap
		// again is harmless, or the saved one.
		if(this.dressedBitmap != null && this.dressedBitmap != bitmap && this.dressedBitmap != savedBitmap) {
			this.dressedBitmap.recycle();
		}
		this.dressedBitmap = bitmap;
	}

	public Bitmap getNakedBitmap() {
		return nakedBitmap;
	}
	
	public void setNakedBitmap(Bitmap bitmap) {
		if(this.nakedBitmap != null && this.nakedBitmap != bitmap) {
			this.nakedBitmap.recycle();
		}
		this.nakedBitmap = bitmap;
	}

	public Uri getNakedUri() {
		return nakedUri;
	}
	
	public void setNakedUri(Uri nakedUri) {
		this.nakedUri = nakedUri;
	}	

	public boolean isRestoreNeeded() {
		return restoreNeeded;
	}
	
	public void setRestoreNeeded(boolean restoreNeeded) {
		this.restoreNeeded = restoreNeeded;
	}
		
	/**
	 * Recycles both bitmaps; any view still drawing them must be cleared first. savedBitmap is
	 * forgotten with savedLoadable.
	 */
	public void clean() {
		loadable = null;
		savedLoadable = null;
		savedBitmap = null;

		if(dressedBitmap != null) {
			dressedBitmap.recycle();
			dressedBitmap = null;
		}
		nakedUri = null;
		if(nakedBitmap != null) {
			nakedBitmap.recycle();			
			nakedBitmap = null;
		}
	}
}
