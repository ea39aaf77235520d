/*
 * Drives the screen that moves the dressed and naked photos as the device tilts. Before each test
 * the screen is reached the app's way, through the effect screen, and the intent started by Next
 * is kept for launching it. Sensors exist only after addSensors. hold feeds one accelerometer
 * reading and one magnetic reading to the registered listeners. Movement happens on main-looper
 * ticks, so ticks advances the clock and positions are read from the view's private matrix by
 * reflection.
 */
package com.belnebex.bizo.tattoo.two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.belnebex.bizo.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

public class ScanActivityTest extends AppTestBase {

	/**
	 * Gravity in m/s². FLAT points straight down the z axis. TILTED moves 6 onto y while keeping
	 * the length near 9.8 (sqrt(36 + 59.3) ≈ 9.76). NORTH is sent unchanged with every hold, so
	 * only tilt varies.
	 */
	private static final float[] FLAT = { 0, 0, 9.81f };
	private static final float[] TILTED = { 0, 6, 7.7f };
	private static final float[] NORTH = { 0, 20, -40 };

	private ShadowSensorManager sensors;
	private Intent scanIntent;
	private ScanActivity scan;

	/** Opens the scan screen the way the app does: photo, effect screen, Next. */
	@Before
	public void reachTheScanScreen() throws IOException {
		// Opens the effect screen on a 200 by 300 photo, and after savedNaked with the Next button
		// keeps the intent of the request that was started.
		EffectActivity effect = EffectActivityTest.openEffectScreen(200, 300).get();
		EffectActivityTest.savedNaked(effect, R.id.effect_next);
		scanIntent = shadowOf(effect).getNextStartedActivityForResult().intent;
		// Holds no sensors until addSensors runs, which is how the incompatibility case is
		// produced.
		sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
	}

	private void addSensors() {
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
	}

	private ActivityController<ScanActivity> controller;

	private ScanActivity start() {
		controller = Robolectric.buildActivity(ScanActivity.class, scanIntent).setup();
		scan = controller.get();
		idle();
		return scan;
	}

	private void hold(float[] gravity) {
		SensorManager manager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// Cloned so that the shared constants stay unchanged if a listener writes into the event's
		// values.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity.clone()).build(), accelerometer);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, NORTH.clone()).build(), magnetic);
	}

	private void ticks(int count) {
		// One tick is 100 ms of main-looper time, so ticks(3) advances 300 ms.
		shadowOf(Looper.getMainLooper()).idleFor(100 * count, TimeUnit.MILLISECONDS);
	}

	private ScanView view() {
		return (ScanView) scan.findViewById(R.id.scan_image);
	}

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Where the picture's origin is drawn, in view pixels. */
	private float[] picturePosition() throws Exception {
		float[] origin = { 0, 0 };
		((Matrix) field(view(), "matrix")).mapPoints(origin);
		return origin;
	}

	private void calibrate() {
		// Expects the calibration dialog to be the latest dialog after start; idle lets the stored
		// pose take effect before the caller measures.
		AlertDialog calibration = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(scan.getString(R.string.scan_calibration_title), shadowOf(calibration).getTitle());
		calibration.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void tiltingMovesTheDressedAndNakedPictures() throws Exception {
		addSensors();
		start();
		TattooApp app = (TattooApp) scan.getApplication();
		assertSame(app.getDressedBitmap(), field(view(), "dressedBitmap"));
		assertSame(app.getNakedBitmap(), field(view(), "nakedBitmap"));
		Bitmap shown = Bitmap.createBitmap(view().getWidth(), view().getHeight(), Bitmap.Config.ARGB_8888);
		view().draw(new Canvas(shown));
		// Each picture is compared with its center pixel, 100,150 of the 200 by 300 photo: the
		// dressed one at the view's corner, the naked one at half width and a third of the height.
		assertEquals(app.getDressedBitmap().getPixel(100, 150), shown.getPixel(1, 1));
		assertEquals(app.getNakedBitmap().getPixel(100, 150), shown.getPixel(view().getWidth() / 2, view().getHeight() / 3));

		// Held flat, three ticks must leave x unchanged; after a tilt, one tick must move the
		// picture.
		hold(FLAT);
		float[] start = picturePosition();
		ticks(3);
		assertEquals(start[0], picturePosition()[0], 0.01);
		hold(TILTED);
		ticks(1);
		assertFalse(start[0] == picturePosition()[0] && start[1] == picturePosition()[1]);
	}

	@Test
	public void withoutSensorsTheScreenCloses() {
		start();
		// With no accelerometer or magnetic sensor, the screen shows the incompatibility toast and
		// finishes.
		assertEquals("We are sorry, your device is incompatible with this application", latestToast());
		assertTrue(scan.isFinishing());
	}

	@Test
	public void calibrationStoresThePoseAndUsesItAtOnce() throws Exception {
		addSensors();
		start();
		// Calibrating while tilted makes that tilt the rest pose: the y value is stored as acc_y
		// and the picture then stays put across three ticks.
		hold(TILTED);
		ticks(1);
		calibrate();
		assertTrue(DefaultAccPos.isInitialized(scan));
		assertTrue(scan.getSharedPreferences("preferences", 0).getFloat("acc_y", 0) != 0);
		float[] calibrated = picturePosition();
		ticks(3);
		assertEquals(calibrated[0], picturePosition()[0], 0.01);
		assertEquals(calibrated[1], picturePosition()[1], 0.01);
	}

	@Test
	public void speedSetsHowFarEachTickMoves() throws Exception {
		addSensors();
		start();
		calibrate();
		hold(TILTED);
		ticks(1);
		// before is taken one tick after the tilt, so each measurement spans exactly one tick.
		float[] before = picturePosition();
		ticks(1);
		float slow = Math.abs(picturePosition()[0] - before[0]) + Math.abs(picturePosition()[1] - before[1]);
		// Movement is summed over x and y. The default progress of 40 gives 0.04 of the view
		// height per tick, and 100 gives 0.1, so the step is progress / 1000 of the height.
		assertEquals(0.04f * view().getHeight(), slow, 1);

		scan.findViewById(R.id.scan_speed).performClick();
		AlertDialog speed = (AlertDialog) ShadowDialog.getLatestDialog();
		SeekBar bar = (SeekBar) ((LinearLayout) shadowOf(speed).getView()).getChildAt(0);
		assertEquals(40, bar.getProgress());
		bar.setProgress(100);
		before = picturePosition();
		ticks(1);
		float fast = Math.abs(picturePosition()[0] - before[0]) + Math.abs(picturePosition()[1] - before[1]);
		assertEquals(0.1f * view().getHeight(), fast, 1);
	}

	@Test
	public void pickedModelIsLoadedIntoTheScanView() throws Exception {
		addSensors();
		start();
		calibrate();
		scan.findViewById(R.id.scan_pic).performClick();
		scan.tabs.setCurrentTabByTag("My models");
		// My models is expected to hold one entry at this point.
		assertEquals(1, ((GridView) scan.tabs.getCurrentView()).getAdapter().getCount());
		scan.tabs.setCurrentTabByTag("Predefined");
		((GridView) scan.tabs.getCurrentView()).performItemClick(null, 0, 0);
		waitForTasks();
		Bitmap dressed = ((TattooApp) scan.getApplication()).getDressedBitmap();
		assertEquals(240, dressed.getWidth());
		assertSame(dressed, field(view(), "dressedBitmap"));

		// Back on the effect screen, its saved photo is in place again.
		controller.pause().stop().destroy();
		// Destroying the scan screen must put the effect screen's 200-pixel photo back in place,
		// not recycled.
		assertEquals(200, ((TattooApp) app()).getDressedBitmap().getWidth());
		assertFalse(((TattooApp) app()).getDressedBitmap().isRecycled());
	}

	@Test
	public void missingThumbnailsAreWrittenAtAppStart() throws Exception {
		File dressed = new File(PictureFilesManager.getDressedPicturesDirectory(app()), "old.jpg");
		File naked = new File(PictureFilesManager.getNakedPicturesDirectory(app()), "old.jpg");
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		for (File file : new File[] { dressed, naked }) {
			FileOutputStream out = new FileOutputStream(file);
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		}
		// The getUserModels count goes from 1 to 2 once onCreate has written the missing thumbnail
		// in the background.
		assertEquals(1, PictureFilesManager.getUserModels(app()).size());
		((TattooApp) app()).onCreate();
		waitForTasks();
		File thumb = new File(PictureFilesManager.getThumbsDirectory(app()), "old.jpg");
		assertTrue(thumb.isFile());
		assertEquals(2, PictureFilesManager.getUserModels(app()).size());
	}

	@Test
	public void recreatedScreenReloadsItsPictures() throws Exception {
		addSensors();
		ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, scanIntent).setup();
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		// The state goes through a Parcel so the restored bundle is a copy that was written out
		// and read back, as after a process restart.
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(saved);
		parcel.setDataPosition(0);
		Bundle restored = parcel.readBundle(getClass().getClassLoader());

		TattooApp app = (TattooApp) app();
		// Clearing the application's pictures and asking for a restore makes the new screen reload
		// them instead of finding them in memory.
		app.clean();
		app.setRestoreNeeded(true);
		scan = Robolectric.buildActivity(ScanActivity.class, scanIntent).setup(restored).get();
		waitForTasks();
		assertEquals(200, app.getDressedBitmap().getWidth());
		assertSame(app.getNakedBitmap(), field(view(), "nakedBitmap"));
	}
}
