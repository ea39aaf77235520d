/*
 * Draws a first bitmap scaled to cover the view, then redraws a second bitmap through the same
 * matrix, clipped to an inner rectangle, with a frame image on top, so the second shows only
 * inside the frame. Layout sets up the frame rectangles and the matrix, and setBitmaps resets the
 * matrix. move pans the matrix by a fraction of the view size, and correctPosition keeps the image
 * covering the view. Because one matrix maps both bitmaps, they line up only if they share
 * dimensions.
 */
package com.belnebex.bizo.tattoo.two;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScanView extends ImageView {

	private Bitmap dressedBitmap;
	private Bitmap nakedBitmap;
	private Bitmap frameBitmap;

	private Rect frameRect;
	private Rect nakedRect;

	private Matrix matrix;
	private RectF borders = new RectF();
	
	public ScanView(Context context) {
		super(context);
	}

	public ScanView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScanView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setBitmaps(Bitmap dressed, Bitmap naked) {
		this.dressedBitmap = dressed;
		this.nakedBitmap = naked;
		// Dropping the matrix makes initScales build a new one for the new bitmaps; if the view
		// has no size yet, the build waits for onLayout.
		matrix = null;
		initScales();
	}
	
	public void move(float dx, float dy) {
		if(matrix != null) { 
			// dx and dy are fractions of the view size with the sign flipped, so a positive dx
			// moves the image left; on a 400-wide view, dx 0.1 shifts it 40 px.
			matrix.postTranslate(-getWidth() * dx, -getHeight() * dy);
			correctPosition(matrix);
			invalidate();
		}
	}
	
	private void initFrame() {
		// Computed once from the first laid-out size; later size changes keep these rectangles.
		if(frameRect == null) {
			int width = getWidth();
			int height = getHeight();
			
			// The frame spans 12% to 88% of the width and 7% to 75% of the height; for a 400x600
			// view that is (48, 42, 352, 450).
			frameRect = new Rect(width * 12 / 100, height * 7 / 100, width * 88 / 100, height * 75 / 100);
			// Clip rectangle inset inside the frame by fixed fractions of the frame size; a frame
			// 304 wide starting at 48 gives a left edge of 48 + 18 = 66.
			nakedRect = new Rect(frameRect.left + (int)(frameRect.width() * 0.06F), 
								 frameRect.top + (int)(frameRect.height() * 0.0976F), 
								 frameRect.left + (int)(frameRect.width() * 0.94F), 
								 frameRect.top + (int)(frameRect.height() * 0.9F));
		}
		if(frameBitmap == null) {
			frameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.scan_frame);
		}
	}
	
	private void initScales() {
		int width = getWidth();
		int height = getHeight();

		if(matrix == null && dressedBitmap != null) {
			// Before layout the size is zero, so the matrix stays null and onLayout retries.
			if(width == 0 || height == 0) {
				return;
			}
								
			matrix = new Matrix();
			// Fits the bitmap, centred, into a box four times the view size that is centred on the
			// view's top-left corner.
			matrix.setRectToRect(new RectF(0, 0, dressedBitmap.getWidth(), dressedBitmap.getHeight()), 
						         new RectF(width * -2, height * -2, width * 2, height * 2), 
						         Matrix.ScaleToFit.CENTER);
			
		    // Cover scale: the larger ratio makes both sides fill the view; a 400x600 view with an
		    // 800x800 bitmap gives max(0.5, 0.75) = 0.75.
		    float scale = Math.max((float) width / dressedBitmap.getWidth(), 
		    	   			   (float) height / dressedBitmap.getHeight());
		   
		    float[] values = new float[9];
		    matrix.getValues(values);
		
		    // The fit uses uniform scaling without rotation, so values[0] is the current scale.
		    float scaleCurr = values[0];
		    // Only enlarges, and it scales about the origin, which the fitted box is centred on,
		    // so the centring is kept.
		    if(scaleCurr < scale) { 		    	
		        matrix.postScale(scale / scaleCurr, scale / scaleCurr, 0, 0);
		    }
			invalidate();
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		initFrame();
		initScales();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Nothing is drawn until the bitmaps, the matrix and the frame exist.
		if(dressedBitmap != null && matrix != null && frameRect != null) {
			
			canvas.drawBitmap(dressedBitmap, matrix, null);
			// save and restore confine the clip to the second bitmap, so the frame is drawn
			// unclipped.
			canvas.save();
			canvas.clipRect(nakedRect);
			canvas.drawBitmap(nakedBitmap, matrix, null);
			canvas.restore();
			// The frame bitmap is stretched to fill frameRect.
			canvas.drawBitmap(frameBitmap, null, frameRect, null);
		}
	}
	
	private void correctPosition(Matrix viewMatrix) {
		// Maps the bitmap bounds into view coordinates to find an edge that has moved inside the
		// view.
		borders.set(0, 0, dressedBitmap.getWidth(), dressedBitmap.getHeight());
		viewMatrix.mapRect(borders);
		
		// left/right corrections
		if(borders.left > 0) {
			// A left edge inside the view is pulled back to 0; otherwise a right edge short of the
			// width is pushed out to it. Each axis gets at most one correction.
			viewMatrix.postTranslate(-borders.left, 0);
		}
		else if(borders.right < getWidth()) {
			viewMatrix.postTranslate(getWidth() - borders.right, 0);
		}

		// up/down corrections
		if(borders.top > 0) {
			viewMatrix.postTranslate(0,-borders.top);
		}
		else if(borders.bottom < getHeight()) {
			viewMatrix.postTranslate(0, getHeight() - borders.bottom);
		}
	}
}
