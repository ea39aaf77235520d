/*
 * Fallback entry whose banner is a packaged drawable resource rather than a downloaded file, so it
 * can be drawn whenever stored entries are missing or unreadable.
 */
package com.belnebex.bizo.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class DefaultAppData extends AppData {
	
	private int bannerResId;
	
	public DefaultAppData(int id, String bannerUrl, Type type, String link, int bannerResId) {
		super(id, bannerUrl, type, link);
		this.bannerResId = bannerResId;
	}
	
	public int getBannerResId() {
		return this.bannerResId;
	}
	
	@Override
	public Drawable getBannerDrawable(Context context) {
		return context.getResources().getDrawable(bannerResId);
	}

}
