/*
 * Draws a photo fitted to the view and a movable overlay bitmap on top of it. The overlay's matrix
 * changes through touch (drag and pinch zoom), button rotation and restored state, and its paint
 * carries the alpha and saturation settings. Both fit matrices need a laid-out view, so onLayout
 * retries them. getFinalBitmap redraws the overlay onto the photo at the photo's own resolution.
 * Any edit clears the saved flag.
 */
package com.belnebex.bizo.tattoo.two;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.ImageView;

public class EffectView extends ImageView {

	/**
	 * Overlay bitmap. It is recycled whenever a different one replaces it.
	 */
	protected Bitmap bitmap;
	private Bitmap baseBitmap;
	/**
	 * Fit-center matrix of the base bitmap; null until the view has a size.
	 */
	private Matrix baseMatrix;

	/**
	 * Maps overlay pixels to view coordinates. It is created only once and kept when a new overlay
	 * is set.
	 */
	private Matrix matrix;
	/**
	 * Snapshot taken at gesture start. Each move rebuilds matrix from it, so drags and zooms are
	 * absolute rather than step by step.
	 */
	private Matrix savedMatrix = new Matrix();
	private Matrix inverseMatrix = new Matrix();
	private Mode moveMode = Mode.NONE;

	private PointF zoomStart = new PointF();
	private PointF zoomMid = new PointF();
	private float zoomOldDist = 1f;
	private float minScale;
	private float maxScale;
	protected float orgScale;
	private boolean saved = false;

	private static final String INSTANCE_STATE_SAVE = "EffectView_save";
	private static final String MATRIX_SAVE = "matrix_save";
	private static final String ORG_SCALE_SAVE = "org_scale_save";

	private float[] values = new float[9];
	private float[] centerPoint = new float[2];
	private Paint paint = new Paint();
	private ColorMatrix cm = new ColorMatrix();

	private enum Mode {
		NONE,
		DRAG,
		ZOOM
	}

	public EffectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EffectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EffectView(Context context) {
		super(context);
	}

	/**
	 * Recycles the old base bitmap unless the same one is passed again. Passing null keeps the
	 * previous baseMatrix.
	 */
	public void setBaseBitmap(Bitmap baseBitmap) {
		if (this.baseBitmap != null && this.baseBitmap != baseBitmap) {
			this.baseBitmap.recycle();
		}

		this.baseBitmap = baseBitmap;
		if (this.baseBitmap != null) {
			baseMatrix = getFitCenterMatrix(this.baseBitmap);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// The new bitmap is handed to ImageView before the old one is recycled. scaleMainBitmap
		// fits it only when no matrix exists yet.
		super.setImageBitmap(bm);

		if (bitmap != null && bitmap != bm) {
			bitmap.recycle();
		}

		this.bitmap = bm;
		scaleMainBitmap();
	}

	@Override
	public void setImageResource(int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
		setImageBitmap(bitmap);
	}

	public void setSaturation(float value) {
		cm.setSaturation(value);
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		invalidate();
		saved = false;
	}

	public void setTransparency(float value) {
		// The value is scaled to 0 to 255 and clamped. For example, 0.8 gives 204 and 1.5 gives
		// 255.
		int alpha = (int) Math.max(0, Math.min(255, value * 255));
		paint.setAlpha(alpha);
		invalidate();
		saved = false;
	}

	public void rotateLeft() {
		rotate(-10);
	}

	public void rotateRight() {
		rotate(10);
	}

	public void setSaveState(boolean saved) {
		this.saved = saved;
	}

	public boolean isSaved() {
		return saved;
	}

	private void rotate(float degrees) {
		// The pivot is the overlay's center mapped to view coordinates. The halves use integer
		// division, so a width of 101 gives 50.
		float[] point = new float[] { bitmap.getWidth() / 2, bitmap.getHeight() / 2 };
		matrix.mapPoints(point);
		matrix.postRotate(degrees, point[0], point[1]);
		correctPosition(matrix);

		invalidate();
		saved = false;
	}

	public Bitmap getBaseBitmap() {
		return baseBitmap;
	}

	/**
	 * The photo is drawn at full size. Then m is the inverse of baseMatrix after matrix: it takes
	 * overlay pixels to view coordinates and back to photo pixels. If a 2000-pixel-wide photo is
	 * shown at 0.5 and the overlay at scale 1, the overlay lands at scale 2. baseMatrix must
	 * exist.
	 */
	public Bitmap getFinalBitmap() {
		Bitmap finalBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(finalBitmap);
		canvas.drawBitmap(baseBitmap, new Matrix(), null);
		Matrix m = new Matrix();
		baseMatrix.invert(m);
		m.preConcat(matrix);
		canvas.drawBitmap(bitmap, m, paint);

		return finalBitmap;
	}

	protected Matrix getInvertMatrix() {
		matrix.invert(inverseMatrix);
		return inverseMatrix;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {

		if (state instanceof Bundle) {

			Bundle bState = (Bundle) state;
			matrix = new Matrix();
			matrix.setValues(bState.getFloatArray(MATRIX_SAVE));
			float orgScale = bState.getFloat(ORG_SCALE_SAVE);
			updateScalingParams(orgScale);

			invalidate();
			super.onRestoreInstanceState(bState.getParcelable(INSTANCE_STATE_SAVE));
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bState = new Bundle();

		bState.putParcelable(INSTANCE_STATE_SAVE, super.onSaveInstanceState());

		matrix.getValues(values);
		bState.putFloatArray(MATRIX_SAVE, values);
		bState.putFloat(ORG_SCALE_SAVE, orgScale);

		return bState;
	}

	/**
	 * For example, orgScale 0.4 gives min 0.04 and max 5, while orgScale 3 gives max 6.
	 */
	private void updateScalingParams(float orgScale) {
		this.orgScale = orgScale;
		// allow zooming out until 10% of the original size
		this.minScale = this.orgScale / 10.0f;
		// max scale is twice the original scale, but at least 5
		this.maxScale = Math.max(2 * this.orgScale, 5);
	}

	private Matrix getFitCenterMatrix(Bitmap bitmap) {
		Matrix result = null;
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		// Returns null when the view or the bitmap has a zero dimension, which is the case before
		// the first layout.
		if (viewWidth != 0 && viewHeight != 0 && bitmapWidth != 0 && bitmapHeight != 0) {

			result = new Matrix();
			result.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
		}

		return result;
	}

	private void scaleMainBitmap() {
		if (bitmap != null && matrix == null) {

			matrix = getFitCenterMatrix(bitmap);
			if (matrix != null) {
				matrix.getValues(values);
				// A fit matrix has no rotation, so MSCALE_X is its uniform scale.
				updateScalingParams(values[Matrix.MSCALE_X]);
				invalidate();
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Both matrices are retried here, because the setters may have run before the view had a
		// size.
		scaleMainBitmap();

		if (baseMatrix == null) {
			if (baseBitmap != null) {
				baseMatrix = getFitCenterMatrix(baseBitmap);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (baseBitmap != null && baseMatrix != null) {
			canvas.drawBitmap(baseBitmap, baseMatrix, null);
		}

		if (bitmap != null) {
			canvas.drawBitmap(bitmap, matrix, paint);
		}
	}

	private void zoom(Matrix matrix, float scale, float scaleXpivot, float scaleYpivot) {

		matrix.getValues(values);
		// The length of the first row is the scale whatever the rotation.
		float s = (float) Math.sqrt(values[0] * values[0] + values[1] * values[1]);

		// The requested factor is clamped so the total scale stays within the limits. With s = 1,
		// scale 10 and max 5, the factor becomes 5.
		if (s * scale < minScale) {
			scale = minScale / s;
		} else if (s * scale > maxScale) {
			scale = maxScale / s;
		}

		matrix.postScale(scale, scale, scaleXpivot, scaleYpivot);
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Moves the overlay just enough to keep its center inside the view. A center mapped to x =
	 * 1200 in a 1080-wide view is moved by -120.
	 */
	private void correctPosition(Matrix matrix) {
		centerPoint[0] = bitmap.getWidth() / 2f;
		centerPoint[1] = bitmap.getHeight() / 2f;

		matrix.mapPoints(centerPoint);
		if (centerPoint[0] > getWidth()) {
			matrix.postTranslate(getWidth() - centerPoint[0], 0);

		} else if (centerPoint[0] < 0) {
			matrix.postTranslate(0 - centerPoint[0], 0);
		}

		if (centerPoint[1] > getHeight()) {
			matrix.postTranslate(0, getHeight() - centerPoint[1]);
		} else if (centerPoint[1] < 0) {
			matrix.postTranslate(0, 0 - centerPoint[1]);
		}
	}

	/**
	 * Always returns true, so the view keeps receiving the rest of each gesture.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap != null) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				zoomStart.set(event.getX(), event.getY());
				moveMode = Mode.DRAG;
				saved = false;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				zoomOldDist = spacing(event);
				// A second finger starts a zoom only when the fingers are more than 10 px apart,
				// which avoids dividing by a tiny distance.
				if (zoomOldDist > 10f) {
					savedMatrix.set(matrix);
					midPoint(zoomMid, event);
					moveMode = Mode.ZOOM;
				}
				break;

			// Lifting any finger ends the gesture, so a drag does not resume when one of two
			// fingers is lifted.
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				moveMode = Mode.NONE;
				break;

			case MotionEvent.ACTION_MOVE:
				if (moveMode == Mode.DRAG) {
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - zoomStart.x, event.getY() - zoomStart.y);
				} else if (moveMode == Mode.ZOOM) {
					float zoomNewDist = spacing(event);
					if (zoomNewDist > 10f) {
						matrix.set(savedMatrix);
						float scale = zoomNewDist / zoomOldDist;
						zoom(matrix, scale, zoomMid.x, zoomMid.y);
					}
				}

				correctPosition(matrix);
				break;
			}

			invalidate();
		}

		return true;
	}
}
