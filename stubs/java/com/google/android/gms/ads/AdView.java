// Stand-in for Google Mobile Ads' AdView (not served by any registry here): a plain grey view of
// the banner's size that shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

	private AdSize adSize;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
		requestLayout();
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * Does nothing here, unlike the library's view, which fetches and shows an ad.
	 */
	public void loadAd(AdRequest request) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (adSize == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			float density = getResources().getDisplayMetrics().density;
			setMeasuredDimension((int) (adSize.getWidth() * density), (int) (adSize.getHeight() * density));
		}
	}
}
