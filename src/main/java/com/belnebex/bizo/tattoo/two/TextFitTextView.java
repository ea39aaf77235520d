/*
 * Shrinks the text size in 1 sp steps from a maximum until the text, laid out at the view's width,
 * fits the view's height and line limit. This reruns whenever the text or the view size changes.
 * The size found is applied with setTextSize and, if it is below the maximum, reported to a
 * listener, through which TextFitTextViewAggr keeps several views at one size.
 */
package com.belnebex.bizo.tattoo.two;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class TextFitTextView extends TextView {
    
	/**
	 * Sizes are in sp; 50 is the default starting maximum.
	 */
	private float maxSize = 50;
	private int maxLines = 100;
	
	public interface OnTextSizeChanged {
		public void onChange(float size);
	}
	private OnTextSizeChanged listener;
	
    public TextFitTextView(Context context) {
        super(context);
    }

    public TextFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	public TextFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setMaxSize(float maxSize) {
		this.maxSize = maxSize;
	}
	
	public void setOnTextSizeListener(OnTextSizeChanged listener) {
		this.listener = listener;
	}
	
	@Override
	public void setMaxLines(int maxlines) {
		// Not passed to super, so TextView's own line limit stays unset; the value is used only by
		// the fit loop.
		maxLines = maxlines;
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		
		fitTextInView(this, maxSize);
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		fitTextInView(this, maxSize);
		super.onSizeChanged(w, h, oldw, oldh);		
	}
    
    private void fitTextInView(TextView view, float size) {
    	// The width used is 95% of the content width, leaving a margin.
    	int height = getHeight() - getPaddingTop() - getPaddingBottom();       
        int width = (int)(0.95F * (getWidth() - getPaddingLeft() - getPaddingRight()));     
       
        // A zero height before layout skips the fit; onSizeChanged reruns it once the view has a
        // size.
        if(height > 0) {       
			TextPaint textPaint = new TextPaint();
			textPaint.setTypeface(getTypeface());
	        	        
	        // Starts one above the maximum so the first pass tests the maximum itself.
	        float textSize = size + 1;
	        // Stops at 1 sp if the text cannot fit even there, e.g. with more hard line breaks than
	        // maxLines.
	        do {
	        	textSize -= 1;
	            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,  getResources().getDisplayMetrics()));
	            StaticLayout layout = new StaticLayout( getText(), textPaint, width, Layout.Alignment.ALIGN_CENTER, 1, 0, true);
	            // With a maximum of 50 and text that first fits at 42, the loop tries 50, 49, ...
	            // 42 and stops there.
	            if(textSize <= 1 || (layout.getHeight() <= height && layout.getLineCount() <= maxLines)) {
	            	break;
	            }
	        } while(true);
	        
	        // setTextSize takes sp, the same unit the loop used.
	        view.setTextSize(textSize);
	        
	        // Reported only when the text had to shrink below the starting size.
	        if(listener != null && textSize != size) {
	        	listener.onChange(textSize);
	        }
        }
    }
}
