/*
 * Robolectric tests for the library screens reached from MenuActivity: the ads dialog, the
 * more-apps list and the rating dialog. They also cover the text-fitting views. The data comes
 * from the local server that AppTestBase starts on the files under stubs/server, and the app
 * downloads it when it starts. Shared preferences, files and started intents are read back to
 * check each result. The tests use the fixed banners banner1.png and banner2.png and the two links
 * in LINKS.
 */
package com.belnebex.bizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belnebex.bizo.ads.AdsWindowActivity;
import com.belnebex.bizo.applibrary.R;
import com.belnebex.bizo.moreapps.MoreAppsActivity;
import com.belnebex.bizo.tattoo.two.MenuActivity;
import com.belnebex.bizo.tattoo.two.TextFitTextView;
import com.belnebex.bizo.tattoo.two.TextFitTextViewAggr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

public class LibraryTest extends AppTestBase {

	/**
	 * Index i is the link of banner(i+1).png in the downloaded data: entry 0 is the market link
	 * and entry 1 the web link.
	 */
	private static final String[] LINKS = { "market://details?id=com.example.first", "http://www.example.com/second" };

	private static SharedPreferences preferences(String name) {
		return app().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Takes the middle pixel of the bitmap behind the view, which tells the two banners apart by
	 * colour; the view must hold a BitmapDrawable or the cast throws.
	 */
	private static int centre(ImageView view) {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/**
	 * The path is relative to the test's working directory, the same directory the server serves
	 * from.
	 */
	private static int bannerCentre(String name) {
		Bitmap bitmap = BitmapFactory.decodeFile("stubs/server/" + name);
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/**
	 * Both preference files must hold the same entries, keyed by index from 0. Entry 1 exists and
	 * entry 2 does not, so exactly two entries were stored. A missing file path falls back to "",
	 * which is not a file, so the assertion fails.
	 */
	@Test
	public void appStartDownloadsTheAdsAndMoreAppsData() {
		for (String name : new String[] { "ads_preferences", "more_apps_preferences" }) {
			SharedPreferences stored = preferences(name);
			assertEquals("https://config.example/more_apps/banner1.png", stored.getString("banner_url_key0", null));
			assertEquals("MARKET", stored.getString("type_key0", null));
			assertEquals(LINKS[1], stored.getString("link_key1", null));
			assertTrue(new File(stored.getString("banner_filepath_key1", "")).isFile());
			assertNull(stored.getString("link_key2", null));
		}
		assertTrue(new File(app().getFilesDir(), "ads/banner2.png").isFile());
		assertTrue(new File(app().getFilesDir(), "more_apps/banner1.png").isFile());
	}

	@Test
	public void serverGoneStoresNothing() throws Exception {
		// Binding port 0 gets a free port, and closing it leaves nothing listening there, so every
		// https request through the proxy is refused; the old port is put back in finally so later
		// tests still reach the server.
		String port = System.getProperty("https.proxyPort");
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
		try {
			AdsWindowActivity.downloadData(app());
			waitForTasks();
		} finally {
			System.setProperty("https.proxyPort", port);
		}
		// Only the https proxy was broken, so an empty file shows that a failed download writes no
		// partial entries.
		assertTrue(preferences("ads_preferences").getAll().isEmpty());
	}

	@Test
	public void adsWindowShowsADownloadedBannerThatOpensItsLink() {
		// Registers a handler for both links, since the dialog picks either banner and clicking
		// must resolve an activity.
		for (String link : LINKS) {
			someActivityTakes(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		Dialog ads = ShadowDialog.getLatestDialog();
		ImageView banner = (ImageView) ads.findViewById(R.id.ads_image);
		int shown = centre(banner);
		// The banner is chosen at run time, so the test accepts either one and derives the
		// expected link from the shown colour.
		assertTrue(shown == bannerCentre("banner1.png") || shown == bannerCentre("banner2.png"));
		banner.performClick();
		assertFalse(ads.isShowing());
		String link = shadowOf(menu).getNextStartedActivity().getDataString();
		assertEquals(LINKS[shown == bannerCentre("banner1.png") ? 0 : 1], link);

		// Shows the same dialog object again; closing it with its own button dismisses it without
		// starting anything.
		menu.showAdsWindow();
		ads.findViewById(R.id.ads_close_button).performClick();
		assertFalse(ads.isShowing());
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void adsWindowFallsBackToTheDefaultBanner() {
		// Colour of one pixel of the bundled default banner, read before the downloaded files are
		// removed.
		int defaultCentre = BitmapFactory.decodeResource(app().getResources(), R.drawable.et).getPixel(160, 50);
		for (String banner : new String[] { "banner1.png", "banner2.png" }) {
			new File(app().getFilesDir(), "ads/" + banner).delete();
		}
		// First case: the preferences still name banner files, but the files are gone.
		Robolectric.buildActivity(MenuActivity.class).setup();
		assertEquals(defaultCentre, centre((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.ads_image)));

		// Second case: no stored data at all. Both cases must show the default banner.
		preferences("ads_preferences").edit().clear().commit();
		Robolectric.buildActivity(MenuActivity.class).setup();
		assertEquals(defaultCentre, centre((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.ads_image)));
	}

	private static LinearLayout banners(MoreAppsActivity activity) {
		return (LinearLayout) activity.findViewById(R.id.more_apps_bannersLayout);
	}

	/**
	 * Only the web link is registered, so clicking the first banner, whose link is the market one,
	 * must start nothing. Clicking the second banner starts the web link.
	 */
	@Test
	public void moreAppsShowsOneBannerPerRowThatOpensItsLink() {
		someActivityTakes(new Intent(Intent.ACTION_VIEW, Uri.parse(LINKS[1])));
		MoreAppsActivity moreApps = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
		LinearLayout rows = banners(moreApps);
		assertEquals(2, rows.getChildCount());
		ViewGroup row = (ViewGroup) rows.getChildAt(0);
		View banner = row.getChildAt(0);
		// The banner fills 80% of its row. Its height follows the 320:100 proportion of the stub
		// images, e.g. a 256 px wide banner must be 80 px high, within 1 px.
		assertEquals(0.8, banner.getWidth() / (double) row.getWidth(), 0.01);
		assertEquals(banner.getWidth() * 100 / 320, banner.getHeight(), 1);
		assertEquals(bannerCentre("banner1.png"), centre((ImageView) banner));

		banner.performClick();
		assertNull(shadowOf(moreApps).getNextStartedActivity());
		((ViewGroup) rows.getChildAt(1)).getChildAt(0).performClick();
		assertEquals(LINKS[1], shadowOf(moreApps).getNextStartedActivity().getDataString());
	}

	@Test
	public void moreAppsInLandscapeUsesHalfTheRowAndDefaultsWithoutData() {
		// Applies the landscape qualifier before the activity is built, so it is created with
		// landscape resources.
		RuntimeEnvironment.setQualifiers("+land");
		preferences("more_apps_preferences").edit().clear().commit();
		MoreAppsActivity moreApps = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
		LinearLayout rows = banners(moreApps);
		// With the stored data cleared, the list falls back to three default rows, each banner
		// taking half its row.
		assertEquals(3, rows.getChildCount());
		ViewGroup row = (ViewGroup) rows.getChildAt(0);
		assertEquals(0.5, row.getChildAt(0).getWidth() / (double) row.getWidth(), 0.01);
	}

	/**
	 * Sets the stars on the latest dialog and presses one of its buttons. It then runs the main
	 * looper, so work the click posted (toast, intent, delayed finish) has started before the
	 * caller asserts.
	 */
	private static AlertDialog rate(MenuActivity menu, int stars, int button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((RatingBar) dialog.findViewById(R.id.rate_rating)).setRating(stars);
		dialog.getButton(button).performClick();
		idle();
		return dialog;
	}

	@Test
	public void highRatingOpensTheMarketPage() {
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belnebex.bizo.tattoo.two"));
		someActivityTakes(market);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(com.belnebex.bizo.tattoo.two.R.id.menu_rate).performClick();
		assertFalse(rate(menu, 4, AlertDialog.BUTTON_POSITIVE).isShowing());
		assertEquals(market.getData(), shadowOf(menu).getNextStartedActivity().getData());
		assertTrue(menu.isHideFlagSet());
		assertFalse(menu.isFinishing());
	}

	@Test
	public void lowRatingThanksAndFinishesWhenAsked() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.onBackPressed();
		rate(menu, 3, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Thank you!", latestToast());
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertTrue(menu.isHideFlagSet());
		assertFalse(menu.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertTrue(menu.isFinishing());
	}

	@Test
	public void dontShowAgainSetsTheHideFlag() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(com.belnebex.bizo.tattoo.two.R.id.menu_rate).performClick();
		rate(menu, 5, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(menu.isHideFlagSet());
		assertNull(shadowOf(menu).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertFalse(menu.isFinishing());
	}

	@Test
	public void textFitViewsShrinkTogetherToTheSmallestFit() throws Exception {
		TextFitTextViewAggr group = new TextFitTextViewAggr(30);
		TextFitTextView small = new TextFitTextView(app());
		TextFitTextView large = new TextFitTextView(app());
		group.addView(small);
		group.addView(large);
		small.setText("A rather long label");
		large.setText("Short");
		large.layout(0, 0, 300, 100);
		assertEquals(30, large.getTextSize(), 0.01);
		small.layout(0, 0, 60, 40);
		float fitted = small.getTextSize();
		assertTrue(fitted < 30);
		assertEquals(fitted, large.getTextSize(), 0.01);
		// A null layout counts as fitting, since no text has been laid out yet.
		assertTrue(small.getLayout() == null || small.getLayout().getHeight() <= 40);

		// The more-apps version is loaded by name and its constructor made accessible, so the test
		// does not rely on it being visible from this package.
		Constructor<?> moreApps = Class.forName("com.belnebex.bizo.moreapps.TextFitTextView").getConstructor(Context.class);
		moreApps.setAccessible(true);
		for (TextView view : new TextView[] { new TextFitTextView(app()), (TextView) moreApps.newInstance(app()) }) {
			view.setMaxLines(1);
			view.setText("More lines\nthan allowed");
			view.layout(0, 0, 300, 100);
			// Two lines never fit in one, so each view must end at its smallest size; dividing by
			// scaledDensity turns pixels into sp, which must be 1.
			assertEquals(1, view.getTextSize() / app().getResources().getDisplayMetrics().scaledDensity, 0.01);
		}
	}
}
