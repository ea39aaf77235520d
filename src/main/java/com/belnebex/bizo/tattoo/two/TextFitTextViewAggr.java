/*
 * Keeps a group of TextFitTextView views at one shared size: the smallest size any of them needs
 * becomes both the maximum and the current size of all.
 */
package com.belnebex.bizo.tattoo.two;

import java.util.HashSet;

public class TextFitTextViewAggr implements TextFitTextView.OnTextSizeChanged {

	private float textSize;
	private HashSet<TextFitTextView> views = new HashSet<TextFitTextView>();
	
	public TextFitTextViewAggr(float textSize) {
		this.textSize = textSize;
	}
	
	public void addView(TextFitTextView view) {
		views.add(view);
		view.setMaxSize(textSize);
		view.setOnTextSizeListener(this);
	}
	
	@Override
	public void onChange(float size) {
		// The size only ever decreases; one view needing 30 sp pulls every view to 30, and later
		// larger sizes are ignored.
		if(size < textSize) {
			textSize = size;
			
			for(TextFitTextView view : views) {
				view.setMaxSize(size);
				view.setTextSize(textSize);
			}
		}
	}
}
