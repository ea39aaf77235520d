// Stand-in for Google Mobile Ads' AdSize (not served by any registry here): the banner size alone.
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	private final int widthDp;
	private final int heightDp;

	public AdSize(int widthDp, int heightDp) {
		this.widthDp = widthDp;
		this.heightDp = heightDp;
	}

	public int getWidth() {
		return widthDp;
	}

	public int getHeight() {
		return heightDp;
	}
}
