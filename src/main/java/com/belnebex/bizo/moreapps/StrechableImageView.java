package com.belnebex.bizo.moreapps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that takes the width its parent gives and a height that keeps its drawable's
 * proportions.
 */
class StrechableImageView extends ImageView {

	public StrechableImageView(final Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		// Without a drawable, or with no intrinsic width, there is no ratio to keep and dividing
		// would be by zero, so default measuring applies.
		if (drawable == null || drawable.getIntrinsicWidth() <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		// Integer division truncates: a 320x100 drawable at width 480 gives 150, at width 300
		// gives 93.
		int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
		setMeasuredDimension(width, height);
	}
}
