/*
 * A PicturePair that always reports itself as free, with the same three resource ids.
 */
package com.belnebex.bizo.tattoo.two;

public class FreePicturePair extends PicturePair {

	public FreePicturePair(int dressedResId, int nakedResId, int thumbnailResId) {
		super(dressedResId, nakedResId, thumbnailResId);
	}

	@Override
	public boolean isFree() {
		return true;
	}
}
