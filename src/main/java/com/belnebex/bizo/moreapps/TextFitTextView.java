package com.belnebex.bizo.moreapps;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that resize its text to fit in the TextView.
 */
class TextFitTextView extends TextView {

	private float maxSize = 50;
	private OnTextSizeChanged listener;
	private int maxLines = 100;

	public interface OnTextSizeChanged {
		void onChange(float newSize);
	}

	public TextFitTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public TextFitTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public TextFitTextView(final Context context) {
		super(context);
	}

	public void setMaxSize(final float size) {
		maxSize = size;
	}

	public void setOnTextSizeListener(final OnTextSizeChanged listener) {
		this.listener = listener;
	}

	@Override
	public void setMaxLines(final int maxlines) {
		maxLines = maxlines;
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore,
			final int lengthAfter) {
		fitTextInView(this, maxSize);
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		fitTextInView(this, maxSize);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Decreases the size by 1 sp starting at maxSize until the text fits the height and maxLines.
	 * It stops at 1 sp when the text never fits, e.g. with more hard line breaks than maxLines.
	 */
	private void fitTextInView(final TextView textView, final float maxSize) {
		int myHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// Keeps a 5% width margin so wrapped text does not touch the edges.
		int myWidth = (int) ((getWidth() - getPaddingLeft() - getPaddingRight()) * 0.95f);
		float size = maxSize;

		if (myHeight <= 0) {
			// Before layout the height is 0, and fitting would shrink the text needlessly.
			return; // not yet laid out completely
		}
		StaticLayout layout;
		TextPaint tp = new TextPaint();
		tp.setTypeface(getTypeface());
		// Offsets the first decrement so that maxSize itself is tried first.
		size += 1;
		do {
			size -= 1;
			tp.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources()
					.getDisplayMetrics()));
			layout = new StaticLayout(getText(), tp, myWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0, true);
		} while (size > 1 && (layout.getHeight() > myHeight || layout.getLineCount() > maxLines));
		// The size is in sp, matching applyDimension above, because setTextSize(float) uses sp.
		textView.setTextSize(size);
		// The listener is told only when the size actually dropped below maxSize.
		if (listener != null && size != maxSize) {
			listener.onChange(size);
		}
	}
}
