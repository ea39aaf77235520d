/*
 * Exercises the library's example screen, whose root layout has the newsletter button at index 0
 * and the unlock-key button at index 1, each opening a dialog with one text field. open clicks a
 * button by index and types into its dialog; successful sends are checked by polling for a toast
 * and then reading the subscribers recorded by the test base's server.
 */
package com.example.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belnebex.bizo.AppTestBase;
import com.belnebex.bizo.key.KeyActivity;
import com.belnebex.bizo.mail.MailActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ExampleLibraryActivityTest extends AppTestBase {

	private ExampleLibraryActivity example;

	@Before
	public void startTheExample() {
		example = Robolectric.buildActivity(ExampleLibraryActivity.class).setup().get();
	}

	/** Clicks one of the example's buttons and types into the dialog it opens. */
	private AlertDialog open(int button, String typed) {
		// The button is found by its position in the content view's first child.
		LinearLayout layout = (LinearLayout) ((ViewGroup) example.findViewById(android.R.id.content)).getChildAt(0);
		layout.getChildAt(button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(typed);
		return dialog;
	}

	/** Waits for the toast that the library shows from its own thread. */
	private String toastAfterSending() throws InterruptedException {
		// Polls every 20 ms for up to 15 seconds and runs main-looper work each time; if no toast
		// arrives, it returns null and the caller's equality check fails.
		long deadline = SystemClock.uptimeMillis() + 15000;
		while (latestToast() == null && SystemClock.uptimeMillis() < deadline) {
			Thread.sleep(20);
			idle();
		}
		return latestToast();
	}

	@Test
	public void newsletterSendsAValidAddress() throws InterruptedException {
		// The padded input must reach the server as the bare address. On success the dialog closes
		// and the hide flag is set, so it is not offered again.
		AlertDialog mail = open(0, "  reader@example.com ");
		mail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(mail.isShowing());
		assertEquals(MailActivity.MAIL_DIALOG_SUCCESS, toastAfterSending());
		assertTrue(server.getSubscribers().contains("reader@example.com"));
		assertTrue(example.isMailDialogHideFlagSet());
		assertFalse(example.showMailDialogIfNotHidden());
	}

	@Test
	public void newsletterKeepsTheDialogForAnInvalidAddress() {
		// A missing @ or a space inside the address keeps the dialog open with the invalid-address
		// toast and leaves the hide flag unset.
		for (String invalid : new String[] { "reader.example.com", "read er@example.com" }) {
			AlertDialog mail = open(0, invalid);
			mail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals(MailActivity.MAIL_DIALOG_INVALID_ADDRESS, latestToast());
			assertTrue(mail.isShowing());
			mail.dismiss();
		}
		assertFalse(example.isMailDialogHideFlagSet());
	}

	@Test
	public void newsletterOfflineSaysNetworkError() {
		ConnectivityManager connectivity = (ConnectivityManager) example.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the network-error toast is shown and the dialog stays open.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AlertDialog mail = open(0, "reader@example.com");
		mail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(MailActivity.MAIL_DIALOG_NETWORK_ERROR, latestToast());
		assertTrue(mail.isShowing());
	}

	@Test
	public void noThanksHidesTheNewsletter() {
		AlertDialog mail = open(0, "");
		// Declining also sets the hide flag; idle runs the posted work first.
		mail.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(example.isMailDialogHideFlagSet());
	}

	@Test
	public void malformedKeyIsRefusedAtOnce() {
		// An empty key and one with a dash are both refused without closing the dialog.
		for (String malformed : new String[] { "", "AB-12" }) {
			AlertDialog key = open(1, malformed);
			key.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals(KeyActivity.MALFORMED_KEY_ERROR, latestToast());
			assertTrue(key.isShowing());
			key.dismiss();
		}
	}

	@Test
	public void wellFormedKeyIsRefusedByTheKeyServer() {
		// ABC123 passes the format check and the dialog closes, but the key server refuses it, so
		// nothing is unlocked.
		AlertDialog key = open(1, "ABC123");
		key.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(key.isShowing());
		waitForTasks();
		assertEquals("Could not connect with server. Check your Internet connection.", latestToast());
		assertFalse(example.allItemsUnlocked);
		assertTrue(example.unlockedItemsIds.isEmpty());
	}
}
