/*
 * A Picture that always reports itself as free.
 */
package com.belnebex.bizo.tattoo.two;

public class FreePicture extends Picture {

	public FreePicture(int picResId, int thumbnailResId) {
		super(picResId, thumbnailResId);
	}

	@Override
	public boolean isFree() {
		return true;
	}
}
