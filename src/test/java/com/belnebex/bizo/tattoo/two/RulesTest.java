/*
 * Checks the app's rules on their own, without going through screens, so each number can be pinned
 * exactly. Private methods and static caches are reached by reflection through call and
 * forgetStatic, which means renaming those members breaks these tests even when no public
 * signature changes. Preference-backed data goes through a manager subclass that keeps its own
 * preferences file.
 */
package com.belnebex.bizo.tattoo.two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.belnebex.bizo.AppTestBase;
import com.belnebex.bizo.common.AppData;
import com.belnebex.bizo.common.AppDataManager;
import com.belnebex.bizo.common.DefaultAppData;
import com.belnebex.bizo.common.DownloadDataTask;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/** Rules that the app and the library rest on: scaling, config parsing, stored data, clamping. */
public class RulesTest extends AppTestBase {

	/**
	 * Looks only at methods declared on the runtime class itself, not inherited ones; the types
	 * array must match the declared parameter types exactly, primitives included.
	 */
	private static Object call(Object owner, String name, Class<?>[] types, Object... args) throws Exception {
		Method method = owner.getClass().getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(owner, args);
	}

	/**
	 * Nulls cached statics to imitate a fresh process; a primitive field cannot take null, so such
	 * fields must be reset another way.
	 */
	private static void forgetStatic(Class<?> owner, String... names) throws Exception {
		for (String name : names) {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@Test
	public void libraryIdsFindTheResourcesOfTheirNames() throws Exception {
		for (Class<?> type : com.belnebex.bizo.applibrary.R.class.getClasses()) {
			for (Field id : type.getFields()) {
				assertEquals(id.getName(), app().getResources().getResourceEntryName(id.getInt(null)));
				assertEquals(type.getSimpleName(), app().getResources().getResourceTypeName(id.getInt(null)));
			}
		}
	}

	@Test
	public void loadScaleKeepsAnImageWithinItsPixelBudget() throws Exception {
		LoadImageTask task = new LoadImageTask(new Integer[0], app());
		Class<?>[] scaleTypes = { long.class, int.class, int.class };
		// With a budget of 1,550,000 pixels, 1000 by 1000 is 1,000,000 pixels and keeps scale 1.
		// 4000 by 3000 is 12,000,000, and sqrt(12,000,000 / 1,550,000) = sqrt(7.74) ≈ 2.78.
		assertEquals(1.0, (Double) call(task, "getScale", scaleTypes, 1550000L, 1000, 1000), 0);
		double scale = (Double) call(task, "getScale", scaleTypes, 1550000L, 4000, 3000);
		assertEquals(2.78, scale, 0.01);
		// The prescale is not simply the floor of the scale: 2.78 gives 2, but exactly 2.0 gives
		// 1.
		assertEquals(2, call(task, "getPrescale", new Class<?>[] { double.class }, scale));
		assertEquals(1, call(task, "getPrescale", new Class<?>[] { double.class }, 2.0));
	}

	@Test
	public void thumbnailFactorHalvesUntilTheAreaFits() {
		// Each halving quarters the area. 300 by 200 halved once is 150 by 100 = 15,000 pixels,
		// the same as 120 by 125, which needs no halving. 640 by 480 at factor 4 is still 160 by
		// 120 = 19,200, so it needs 8. A zero side gives 1.
		assertEquals(8, SaveImageTask.getThumbScaleFactor(640, 480));
		assertEquals(2, SaveImageTask.getThumbScaleFactor(300, 200));
		assertEquals(1, SaveImageTask.getThumbScaleFactor(120, 125));
		assertEquals(1, SaveImageTask.getThumbScaleFactor(0, 5000));
	}

	private static AppDataManager manager() {
		// Keeps data in a separate preferences file named rules and supplies no default apps, so
		// the tests neither see nor change the app's own entries.
		return new AppDataManager(app()) {
			@Override
			public SharedPreferences getSharedPreferences() {
				return app().getSharedPreferences("rules", Context.MODE_PRIVATE);
			}

			@Override
			public List<DefaultAppData> getDefaultApps() {
				return null;
			}
		};
	}

	@Test
	public void configKeepsEveryValidEntryUnderConsecutiveIds() {
		String valid = "banner=http://a/1.png\nTYPE = webpage\nlink=http://a\n";
		// Covers a leading byte-order mark, an upper-case key, spaces around '=' and CRLF line
		// ends; link=x=y shows that only the first '=' splits key from value.
		List<AppData> apps = manager().fromConfigString("\uFEFF" + valid + "banner=http://a/2.png\r\ntype=market\r\nlink=x=y\r\n");
		assertEquals(2, apps.size());
		assertEquals("http://a/1.png", apps.get(0).getBannerUrl());
		assertEquals(AppData.Type.WEBPAGE, apps.get(0).getType());
		assertEquals("x=y", apps.get(1).getLink());

		// An unknown key, a missing link or an unknown type drops only that entry and parsing goes
		// on; the last check shows that ids restart at 0 for the first kept entry.
		assertEquals(1, manager().fromConfigString(valid + "banner=b\ntype=market\nsize=3\n").size());
		assertEquals(1, manager().fromConfigString(valid + "banner=b\ntype=market\n").size());
		assertEquals(2, manager().fromConfigString(valid + "banner=b\ntype=tv\nlink=l\n" + valid).size());
		assertEquals(0, manager().fromConfigString("banner=b\ntype=invalid\nlink=l\n").size());
		assertEquals(0, manager().fromConfigString("banner=b\ntype=invalid\nlink=l\n" + valid).get(0).getId());
	}

	@Test
	public void storedEntriesHaveNoGapWhereABannerFailed() throws Exception {
		// The first banner's file Uri points nowhere, so its download fails; the stored list must
		// still hold the second entry (link l1) as its only item.
		File config = new File(app().getCacheDir(), "config.txt");
		FileOutputStream out = new FileOutputStream(config);
		out.write(("banner=file:///nowhere/gone.png\ntype=market\nlink=l0\n"
				+ "banner=" + new File("stubs/server/banner2.png").toURI() + "\ntype=webpage\nlink=l1\n").getBytes("UTF-8"));
		out.close();
		final String[] addresses = { config.toURI().toString() };
		AppDataManager manager = manager();
		// The task is pointed at the local file; it runs in the background, hence the waitForTasks
		// below.
		new DownloadDataTask(app(), manager) {
			@Override
			public String[] getConfigAdresses() {
				return addresses;
			}

			@Override
			public String getDirectoryName() {
				return "rules";
			}
		}.execute();
		waitForTasks();
		List<AppData> stored = manager.fromSharedPreferences();
		assertEquals(1, stored.size());
		assertEquals("l1", stored.get(0).getLink());
	}

	@Test
	public void storedAppsReadBackUntilTheFirstGapAndOnlyWhenAvailable() {
		AppDataManager manager = manager();
		List<AppData> apps = manager.fromConfigString("banner=b0\ntype=market\nlink=l0\nbanner=b1\ntype=webpage\nlink=l1\n");
		// Only the first entry gets a banner file; both entries must still read back with their
		// own fields.
		apps.get(0).setBannerFile("/files/b0");
		manager.saveInSharedPreferences(apps.get(0));
		manager.saveInSharedPreferences(apps.get(1));
		List<AppData> stored = manager.fromSharedPreferences();
		assertEquals(2, stored.size());
		assertEquals("/files/b0", stored.get(0).getBannerFile());
		assertEquals(AppData.Type.WEBPAGE, stored.get(1).getType());

		// With availability off, stored entries read back as empty; after clearing, saving only
		// the entry with id 1 also reads back as empty.
		manager.setAvailabilityFlag(false);
		assertTrue(manager.fromSharedPreferences().isEmpty());
		manager.clearDownloadedData();
		manager.saveInSharedPreferences(apps.get(1));
		assertTrue(manager.fromSharedPreferences().isEmpty());
	}

	@Test
	public void tattooOpacityIsClamped() throws Exception {
		// The pixel at 80,80 of the view's bitmap is taken as the tattoo's color.
		EffectView view = (EffectView) EffectActivityTest.openEffectScreen(100, 100).get().findViewById(R.id.effect_image);
		int tattoo = view.bitmap.getPixel(80, 80);
		// 1.5 must act as full opacity, so the center shows the tattoo pixel; -1 must act as none,
		// so the result equals the base photo.
		view.setTransparency(1.5f);
		Bitmap full = view.getFinalBitmap();
		assertEquals(tattoo, full.getPixel(full.getWidth() / 2, full.getHeight() / 2));
		view.setTransparency(-1);
		Bitmap none = view.getFinalBitmap();
		assertEquals(view.getBaseBitmap().getPixel(50, 50), none.getPixel(50, 50));
		assertFalse(view.isSaved());
	}

	@Test
	public void scanPictureNeverShowsAnEmptyEdge() throws Exception {
		// A 100 by 100 picture in a 200 by 300 view must cover the whole view after every move, so
		// its mapped rectangle reaches past all four edges.
		ScanView view = new ScanView(app());
		view.layout(0, 0, 200, 300);
		Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		view.setBitmaps(picture, picture);
		Field matrixField = ScanView.class.getDeclaredField("matrix");
		matrixField.setAccessible(true);
		// Steps go both ways and include a fractional one, so the clamp is exercised in each
		// direction.
		for (float step : new float[] { 5, -5, 0.3f }) {
			view.move(step, -step);
			RectF shown = new RectF(0, 0, 100, 100);
			((Matrix) matrixField.get(view)).mapRect(shown);
			assertTrue(shown.left <= 0 && shown.top <= 0);
			assertTrue(shown.right >= 200 && shown.bottom >= 300);
		}
	}

	@Test
	public void calibrationAndProFlagSurviveARestart() throws Exception {
		assertFalse(DefaultAccPos.isInitialized(app()));
		assertFalse(Consts.proVersionAvailable(app()));
		DefaultAccPos.setPos(app(), 0.1f, -0.4f, 0.2f);
		Consts.setProVersionAvailable(app(), true);

		// After the caches are cleared, the values can only come back from preferences.
		forgetStatic(DefaultAccPos.class, "x", "y", "z");
		// initialized is primitive, so forgetStatic cannot null it and it is set to false
		// directly.
		Field initialized = DefaultAccPos.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.set(null, false);
		forgetStatic(Consts.class, "proVersionBought");

		assertTrue(DefaultAccPos.isInitialized(app()));
		assertEquals(-0.4f, DefaultAccPos.getY(app()), 0);
		assertTrue(Consts.proVersionAvailable(app()));
	}
}
