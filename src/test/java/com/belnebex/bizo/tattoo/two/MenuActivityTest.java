/*
 * Drives the app's launch screen under Robolectric and checks where each of its buttons leads.
 * Tests launch the activity through a controller, click views, and then read back through shadows
 * which activity was started, which dialog or toast appeared and what the application object now
 * holds. A photo request is finished by answer, which plays back a result and then waits for
 * background tasks so the loaded bitmap is in place before the checks. Billing outcomes are chosen
 * with IabHelper.answerForTest, whose static answer the shown IabHelper reads on every setup,
 * inventory query and purchase.
 */
package com.belnebex.bizo.tattoo.two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.LinearLayout;

import com.belnebex.bizo.AppTestBase;
import com.belnebex.bizo.moreapps.MoreAppsActivity;
import com.belnebex.bizo.tattoo.two.util.IabHelper;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.plus.PlusOneButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

public class MenuActivityTest extends AppTestBase {

	/**
	 * Set by start and read by answer, so a test that calls answer must call start first.
	 */
	private ActivityController<MenuActivity> controller;
	private MenuActivity menu;

	/**
	 * Launches the menu the way the launcher would, from the manifest's launch intent, and runs it
	 * through setup to resumed.
	 */
	private MenuActivity start() {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		controller = Robolectric.buildActivity(MenuActivity.class, launcher).setup();
		menu = controller.get();
		// Assumes a dialog is up at startup and closes it, so that later getLatestDialog calls
		// return the dialogs the test itself opens.
		ShadowDialog.getLatestDialog().dismiss();
		return menu;
	}

	/** Plays the device's part: the activity that was asked answers with data. */
	private void answer(int resultCode, Intent data) {
		ShadowActivity shadow = shadowOf(menu);
		// Takes the request off the queue, so a second answer in the same test is paired with the
		// next click rather than this one.
		ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
		// Pausing before delivery and resuming after it follows the lifecycle a returning result
		// goes through on a device.
		controller.pause();
		shadow.receiveResult(asked.intent, resultCode, data);
		controller.resume();
		// Handling the result starts background work such as image loading; without this wait the
		// assertions would run before the bitmap exists.
		waitForTasks();
	}

	/**
	 * Fails both when a different screen is started and when the bitmap the application holds does
	 * not have the photo's exact size.
	 */
	private void assertEffectOpenedWithPhoto(int width, int height) {
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(EffectActivity.class.getName(), next.getComponent().getClassName());
		TattooApp app = (TattooApp) menu.getApplication();
		assertEquals(width, app.getDressedBitmap().getWidth());
		assertEquals(height, app.getDressedBitmap().getHeight());
	}

	/**
	 * Builds without start so the startup dialog stays open and can be checked along with the ad
	 * banner, the +1 button, the seven buttons and the options menu.
	 */
	@Test
	public void startsFromTheManifest() {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(MenuActivity.class.getName(), launcher.getComponent().getClassName());
		menu = Robolectric.buildActivity(MenuActivity.class, launcher).setup().get();
		LinearLayout banner = (LinearLayout) menu.findViewById(R.id.linearLayout1);
		assertTrue(banner.getChildAt(0) instanceof AdView);
		LinearLayout bottom = (LinearLayout) menu.findViewById(R.id.menu_bottom_buttons_layout);
		assertTrue(bottom.getChildAt(0) instanceof PlusOneButton);
		for (int id : new int[] { R.id.menu_gallery, R.id.menu_camera, R.id.menu_help, R.id.menu_like, R.id.menu_rate,
				R.id.menu_more_apps, R.id.menu_pro_version }) {
			assertTrue(menu.findViewById(id).isShown());
		}
		Dialog ads = ShadowDialog.getLatestDialog();
		assertTrue(ads.isShowing());
		assertNotNull(ads.findViewById(com.belnebex.bizo.applibrary.R.id.ads_image));
		assertEquals("More apps", shadowOf(menu).getOptionsMenu().getItem(0).getTitle());
		assertEquals(3, shadowOf(menu).getOptionsMenu().size());
	}

	@Test
	public void galleryPhotoOpensTheEffectScreen() throws IOException {
		start();
		menu.findViewById(R.id.menu_gallery).performClick();
		// The click starts a chooser whose real request is carried as EXTRA_INTENT; peek leaves it
		// queued for answer to take.
		Intent chooser = shadowOf(menu).peekNextStartedActivityForResult().intent;
		Intent asked = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		assertEquals("image/*", asked.getType());
		// photo comes from the test base; a 64 by 48 image is expected to reach the effect screen
		// at exactly that size.
		answer(Activity.RESULT_OK, new Intent().setData(photo("picked.png", 64, 48)));
		assertEffectOpenedWithPhoto(64, 48);
	}

	@Test
	public void galleryResultWithoutPhotoOrImageIsAnError() throws IOException {
		start();
		menu.findViewById(R.id.menu_gallery).performClick();
		// An OK result that carries no data Uri must still end in the error toast.
		answer(Activity.RESULT_OK, new Intent());
		assertEquals("Error while loading photo", latestToast());

		// A readable file that is not an image takes a second path: the image toast is also shown,
		// the menu is started again and the application is left with no loadable.
		File notAnImage = new File(app().getCacheDir(), "notes.txt");
		java.nio.file.Files.write(notAnImage.toPath(), "no image".getBytes());
		menu.findViewById(R.id.menu_gallery).performClick();
		answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAnImage)));
		assertEquals("Error while loading photo", latestToast());
		assertTrue(ShadowToast.showedToast("Error while loading image"));
		Intent back = shadowOf(menu).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), back.getComponent().getClassName());
		assertNull(((TattooApp) menu.getApplication()).getLoadable());
	}

	@Test
	public void webPhotoIsDownloadedFirst() {
		start();
		menu.findViewById(R.id.menu_gallery).performClick();
		// A web Uri is downloaded first into the public Downloads directory under its file name;
		// the expected 320 by 100 is the size of the image served there.
		answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("https://config.example/more_apps/banner1.png")));
		File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"banner1.png");
		assertTrue(downloaded.isFile());
		assertEffectOpenedWithPhoto(320, 100);
	}

	/** The device's MediaStore, holding the given photo files, newest last. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance; each test sets the paths
		 * before the camera click.
		 */
		static String[] photos = {};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = photos.length - 1; i >= 0; i--) {
				cursor.addRow(new Object[] { i + 1, photos[i] });
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void cameraPhotoIsTheNewestInTheMediaStore() throws IOException {
		// Registering under MediaStore's authority sends the app's media queries to this provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		start();
		// Reset explicitly so that paths set in an earlier test do not carry over.
		MediaStoreProvider.photos = new String[0];
		menu.findViewById(R.id.menu_camera).performClick();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(menu).peekNextStartedActivityForResult().intent.getAction());
		// The camera returns no data Intent, so the app has to look the photo up in the media
		// store; with the store empty, it reports the error.
		answer(Activity.RESULT_OK, null);
		assertEquals("Error while loading photo", latestToast());

		// With two photos, the newer 30 by 20 one must be chosen, not the first one listed.
		MediaStoreProvider.photos = new String[] { photo("old.png", 10, 10).getPath(), photo("new.png", 30, 20).getPath() };
		menu.findViewById(R.id.menu_camera).performClick();
		answer(Activity.RESULT_OK, null);
		assertEffectOpenedWithPhoto(30, 20);
	}

	@Test
	public void helpShowsBothPagesUntilClosed() {
		start();
		menu.findViewById(R.id.menu_help).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertEquals(2, ((LinearLayout) help.findViewById(R.id.help_window_contentLayout)).getChildCount());
		help.findViewById(R.id.help_window_close_button).performClick();
		assertFalse(help.isShowing());
	}

	@Test
	public void likeOpensThePageOnlyWhenSomethingTakesIt() {
		start();
		menu.findViewById(R.id.menu_like).performClick();
		assertNull(shadowOf(menu).getNextStartedActivity());

		Intent like = new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com/ExamplePage"));
		someActivityTakes(like);
		menu.findViewById(R.id.menu_like).performClick();
		assertEquals(like.getData(), shadowOf(menu).getNextStartedActivity().getData());
		shadowOf(menu).clickMenuItem(2);
		assertEquals(like.getData(), shadowOf(menu).getNextStartedActivity().getData());
	}

	/**
	 * Identifies the buy dialog by its title before accepting it; idle runs posted work so that
	 * any toast is shown before the caller checks.
	 */
	private void buyProVersion() {
		menu.findViewById(R.id.menu_pro_version).performClick();
		AlertDialog buy = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(menu.getString(R.string.menu_buy_title), shadowOf(buy).getTitle());
		buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void unpaidPurchaseUnlocksNothing() {
		start();
		buyProVersion();
		assertFalse(Consts.proVersionAvailable(menu));
		assertNull(latestToast());
	}

	@Test
	public void paidPurchaseStoresTheProFlag() {
		start();
		// Setting the answer after start still takes effect because the shown IabHelper reads it
		// at the moment the purchase flow runs.
		IabHelper.answerForTest(true, Consts.proVersionBuyID);
		buyProVersion();
		assertTrue(Consts.proVersionAvailable(menu));
		assertEquals(menu.getString(R.string.billing_successMessage), latestToast());
	}

	@Test
	public void ownedProVersionIsRestoredAtStartWithoutToast() {
		// Set before start so that the inventory query at launch already finds the purchase;
		// restoring must store the flag without showing the success toast.
		IabHelper.answerForTest(true, Consts.proVersionBuyID);
		start();
		assertTrue(app().getSharedPreferences(Consts.PREFERENCES_NAME, 0).getBoolean("pro_version", false));
		assertNull(latestToast());
	}

	@Test
	public void failedBillingSetupSaysNotSupported() {
		// Setup answers billing unavailable, so the later buy attempt must end in the
		// not-supported toast.
		IabHelper.answerForTest(false, null);
		start();
		buyProVersion();
		assertEquals(menu.getString(R.string.billing_notSupported), latestToast());
		assertFalse(Consts.proVersionAvailable(menu));
	}

	@Test
	public void backAsksForRatingUntilHiddenThenLeaves() {
		start();
		menu.onBackPressed();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(menu.isFinishing());

		menu.setRateDialogHideFlag(true);
		assertEquals(1, menu.reklamaGotowa);
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void moreAppsMenuItemOpensMoreApps() {
		start();
		assertTrue(shadowOf(menu).clickMenuItem(0));
		assertEquals(MoreAppsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}
}
