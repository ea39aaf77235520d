/*
 * Robolectric tests for the effect screen: placing the tattoo over a photo, its opacity, rotation,
 * dragging and pinching, picking another tattoo, and saving, sharing and moving on to the scan
 * screen. openEffectScreen drives the real path: the menu asks for a photo, gets a generated PNG
 * back and starts EffectActivity with the intent it built. State is checked through TattooApp,
 * EffectView's matrix and bitmaps, and the intents the activity starts.
 */
package com.belnebex.bizo.tattoo.two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import com.belnebex.bizo.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;

public class EffectActivityTest extends AppTestBase {

	/** Picks a photo from the menu and opens the effect screen that the menu starts. */
	static ActivityController<EffectActivity> openEffectScreen(int width, int height) throws IOException {
		// The photo request must be answered in the order Android uses. The menu is paused, the
		// result is delivered, and then the menu resumes.
		ActivityController<MenuActivity> menuController = Robolectric.buildActivity(MenuActivity.class).setup();
		MenuActivity menu = menuController.get();
		menu.findViewById(R.id.menu_gallery).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(menu).getNextStartedActivityForResult();
		menuController.pause();
		shadowOf(menu).receiveResult(asked.intent, Activity.RESULT_OK,
				new Intent().setData(photo("photo.png", width, height)));
		menuController.resume();
		// Lets the background work started by the result finish, and its posted main-thread work
		// run, before the next started activity is read.
		waitForTasks();
		ActivityController<EffectActivity> controller = Robolectric
				.buildActivity(EffectActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
		// Runs work the effect screen posted during setup, so its views hold the loaded bitmaps.
		idle();
		return controller;
	}

	/**
	 * Clicks a button that saves the images and returns the naked image's Uri from TattooApp, or
	 * null when saving did not happen.
	 */
	static Uri savedNaked(EffectActivity effect, int buttonId) {
		effect.findViewById(buttonId).performClick();
		waitForTasks();
		return ((TattooApp) effect.getApplication()).getNakedUri();
	}

	private static int centre(Bitmap bitmap) {
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** The colour that the tattoo's colour over the photo's gives at the given opacity. */
	private static void assertBlend(int tattoo, int photo, float opacity, int actual) {
		assertEquals(Color.red(photo) + (Color.red(tattoo) - Color.red(photo)) * opacity, Color.red(actual), 2);
		assertEquals(Color.green(photo) + (Color.green(tattoo) - Color.green(photo)) * opacity, Color.green(actual), 2);
		assertEquals(Color.blue(photo) + (Color.blue(tattoo) - Color.blue(photo)) * opacity, Color.blue(actual), 2);
	}

	/**
	 * getInvertMatrix maps view points to the tattoo bitmap, so its inverse carries the bitmap's
	 * centre into view coordinates.
	 */
	private static float[] tattooCentre(EffectView view) {
		Matrix matrix = new Matrix();
		view.getInvertMatrix().invert(matrix);
		float[] centre = { view.bitmap.getWidth() / 2f, view.bitmap.getHeight() / 2f };
		matrix.mapPoints(centre);
		return centre;
	}

	private static void touch(EffectView view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void drawsTheTattooOverThePhotoAndMovesIt() throws IOException {
		EffectActivity effect = openEffectScreen(200, 200).get();
		EffectView view = (EffectView) effect.findViewById(R.id.effect_image);
		TattooApp app = (TattooApp) effect.getApplication();
		// The view draws over the exact bitmap that the app holds as the dressed photo, not a
		// copy.
		assertSame(app.getDressedBitmap(), view.getBaseBitmap());
		Bitmap p1 = BitmapFactory.decodeResource(effect.getResources(), R.drawable.p1);
		// The generated photo is one flat colour, so any pixel stands for all of them.
		int photo = app.getDressedBitmap().getPixel(0, 0);
		assertBlend(centre(p1), photo, 0.8f, centre(view.getFinalBitmap()));

		VerticalSeekBar transparency = (VerticalSeekBar) effect.findViewById(R.id.effect_transparency);
		assertEquals(80, transparency.getProgress());
		// A press at half the bar's height must give progress 50, which the view then applies as
		// opacity 0.5.
		MotionEvent half = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, transparency.getHeight() / 2f, 0);
		transparency.dispatchTouchEvent(half);
		assertEquals(50, transparency.getProgress());
		assertBlend(centre(p1), photo, 0.5f, centre(view.getFinalBitmap()));

		float[] before = tattooCentre(view);
		effect.findViewById(R.id.effect_rotate_left).performClick();
		Matrix matrix = new Matrix();
		view.getInvertMatrix().invert(matrix);
		float[] values = new float[9];
		matrix.getValues(values);
		// The rotation angle of the forward matrix is atan2(skewY, scaleX). Rotating left must
		// give −10°, and the unchanged centre shows the turn is about the tattoo's centre.
		assertEquals(-10, Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X])), 0.01);
		assertEquals(before[0], tattooCentre(view)[0], 0.01);

		// Dragging from (100,100) to (110,80) must move the centre by +10 in x and −20 in y.
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 110, 80);
		touch(view, MotionEvent.ACTION_UP, 110, 80);
		assertEquals(before[0] + 10, tattooCentre(view)[0], 0.01);
		assertEquals(before[1] - 20, tattooCentre(view)[1], 0.01);

		// A drag far past the bounds leaves the centre clamped at the view's top-right corner
		// (width, 0).
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 100 + 5000, 100 - 5000);
		assertEquals(view.getWidth(), tattooCentre(view)[0], 0.01);
		assertEquals(0, tattooCentre(view)[1], 0.01);
	}

	@Test
	public void pinchScalesTheTattoo() throws IOException {
		EffectView view = (EffectView) openEffectScreen(200, 200).get().findViewById(R.id.effect_image);
		// mapRadius(1) of the inverse is the inverse scale, so its reciprocal is the tattoo's
		// current scale.
		float scale = 1 / view.getInvertMatrix().mapRadius(1);
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		// The second finger goes down at y 150, 50 px below the first. Moving it to y 200 doubles
		// the distance to 100 px, so the scale must double.
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 150));
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 100, 200));
		assertEquals(scale * 2, 1 / view.getInvertMatrix().mapRadius(1), 0.01);
	}

	/**
	 * Builds a two-pointer event with ids 0 and 1 on one vertical line at x 100. The x and y
	 * precision are 1, and the remaining fields are zero.
	 */
	private static MotionEvent twoFingers(int action, float firstY, float secondY) {
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		properties[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = 100;
		coords[0].y = firstY;
		coords[1].x = 100;
		coords[1].y = secondY;
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pickedTattooReplacesTheOverlay() throws IOException {
		EffectActivity effect = openEffectScreen(120, 90).get();
		EffectView view = (EffectView) effect.findViewById(R.id.effect_image);
		Bitmap photo = view.getBaseBitmap();
		effect.findViewById(R.id.effect_pics).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		assertEquals(3, effect.tabs.getTabWidget().getTabCount());
		GridView grid = (GridView) effect.tabs.getCurrentView();
		grid.performItemClick(null, 1, 1);
		waitForTasks();
		assertFalse(picker.isShowing());
		assertSame(photo, view.getBaseBitmap());
		Bitmap p2 = BitmapFactory.decodeResource(effect.getResources(), R.drawable.p2);
		assertEquals(centre(p2), centre(view.bitmap));
		assertTrue(((TattooApp) effect.getApplication()).getLoadable() instanceof InitialPicture);
	}

	@Test
	public void saveWritesDressedNakedAndThumbnailUnderOneName() throws IOException {
		EffectActivity effect = openEffectScreen(300, 200).get();
		File naked = new File(savedNaked(effect, R.id.effect_save).getPath());
		assertEquals("Images successfully saved", latestToast());
		File root = new File(Environment.getExternalStorageDirectory(), "NakedScannerPhoto");
		assertEquals(new File(root, "naked"), naked.getParentFile());
		assertTrue(naked.getName().endsWith(".jpg"));
		Bitmap dressed = BitmapFactory.decodeFile(new File(new File(root, "dressed"), naked.getName()).getPath());
		assertEquals(300, dressed.getWidth());
		assertEquals(300, BitmapFactory.decodeFile(naked.getPath()).getWidth());
		Bitmap thumb = BitmapFactory.decodeFile(new File(effect.getExternalFilesDir(null), "thumbs/" + naked.getName()).getPath());
		assertEquals(150, thumb.getWidth());
		assertEquals(1, Consts.getModelsCategories(effect).get(1).getThumbnails().size());
	}

	@Test
	public void saveWithoutMountedStorageFails() throws IOException {
		EffectActivity effect = openEffectScreen(300, 200).get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertNull(savedNaked(effect, R.id.effect_save));
		assertNull(latestToast());
	}

	@Test
	public void shareSendsTheSavedNakedImage() throws IOException {
		EffectActivity effect = openEffectScreen(100, 100).get();
		Uri naked = savedNaked(effect, R.id.effect_share);
		Intent chooser = shadowOf(effect).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(naked, send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(new File(naked.getPath()).isFile());
	}

	@Test
	public void nextOpensTheScanScreenWithTheSavedPair() throws IOException {
		EffectActivity effect = openEffectScreen(100, 100).get();
		Uri naked = savedNaked(effect, R.id.effect_next);
		ShadowActivity.IntentForResult scan = shadowOf(effect).getNextStartedActivityForResult();
		assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
		UserPicturePair pair = (UserPicturePair) ((TattooApp) effect.getApplication()).getLoadable();
		assertEquals(naked, pair.getNakedUri());
		assertNotNull(((TattooApp) effect.getApplication()).getNakedBitmap());
	}
}
