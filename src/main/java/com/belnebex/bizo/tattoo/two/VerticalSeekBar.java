package com.belnebex.bizo.tattoo.two;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged vertically: the bottom is 0, the top is the maximum.
 */
public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The bar is laid out lying down, so its width is the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measured as a horizontal bar with the specs swapped, then the result is swapped back so
		// the view stands upright.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Together these map the horizontal bar onto the upright view: a point (x, y) lands at (y,
		// height - x), so the bar's left end is at the bottom.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Moves the thumb to the new value.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A zero height would divide by zero below; a disabled bar lets the event go to other
		// views.
		if (!isEnabled() || getHeight() == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			float fromBottom = getHeight() - event.getY();
			// Height above the bottom maps linearly to progress: with max 100 and height 400, a
			// touch at y = 100 is 300 up and gives 75.
			int progress = Math.round(getMax() * fromBottom / getHeight());
			// Touches above or below the bar are clamped to 0..max.
			setProgress(Math.max(0, Math.min(getMax(), progress)));
			break;
		// Leaves the last progress as it was.
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		return true;
	}
}
