/*
 * Shows a newsletter sign-up dialog with one email field, checks the typed address and sends it to
 * a web endpoint from a background thread. showMailDialog stores the caller's texts in fields and
 * calls showDialog; onCreateDialog builds the dialog once, and onPrepareDialog copies the current
 * texts onto it on each showing. After that, showMailDialog replaces the Subscribe button's click
 * handling so the dialog stays open on bad input. A "hide" flag in shared preferences is set by
 * the No button or by a successful send, and showMailDialogIfNotHidden checks this flag before
 * showing.
 */
package com.belnebex.bizo.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belnebex.bizo.ads.AdsWindowActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MailActivity extends AdsWindowActivity {

	/**
	 * Request id given to showDialog and matched in onCreateDialog and onPrepareDialog, so that
	 * other ids fall through to the superclass.
	 */
	public static final int MAIL_DIALOG_ID = 1723948105;

	public static final String MAIL_DIALOG_DEFAULT_TITLE = "Newsletter";
	public static final String MAIL_DIALOG_DEFAULT_MESSAGE = "If you want to receive information about our applications, please provide your email address.";
	public static final String MAIL_DIALOG_DEFAULT_POSITIVE_BUTTON = "Subscribe";
	public static final String MAIL_DIALOG_DEFAULT_NEGATIVE_BUTTON = "No, thanks";
	public static final String MAIL_DIALOG_DEFAULT_NEUTRAL_BUTTON = "Later";
	public static final String MAIL_DIALOG_INVALID_ADDRESS = "Email address seems to be invalid.";
	public static final String MAIL_DIALOG_NETWORK_ERROR = "Network error while subscribing to newsletter. "
			+ "Check your Internet connection and try again.";
	public static final String MAIL_DIALOG_SUCCESS = "Subscription has been successfully completed.";

	/**
	 * Texts currently in use for the dialog and its toasts; they start as the defaults and each
	 * showMailDialog call overwrites them before the dialog is shown.
	 */
	private String title = MAIL_DIALOG_DEFAULT_TITLE;
	private String message = MAIL_DIALOG_DEFAULT_MESSAGE;
	private String positiveButtonText = MAIL_DIALOG_DEFAULT_POSITIVE_BUTTON;
	private String neutralButtonText = MAIL_DIALOG_DEFAULT_NEUTRAL_BUTTON;
	private String negativeButtonText = MAIL_DIALOG_DEFAULT_NEGATIVE_BUTTON;

	private String invalidAddressText = MAIL_DIALOG_INVALID_ADDRESS;
	private String networkErrorText = MAIL_DIALOG_NETWORK_ERROR;
	private String successText = MAIL_DIALOG_SUCCESS;

	/**
	 * Private preferences file and boolean key holding the flag that suppresses
	 * showMailDialogIfNotHidden.
	 */
	private static final String MAIL_PREFERENCES = "mail_preferences";

	private static final String MAIL_HIDE_KEY = "mail_dialog_hide";

	/**
	 * Kept so showMailDialog can reach the buttons after showDialog, and so the click handler can
	 * dismiss the dialog.
	 */
	private AlertDialog mailDialog;

	private EditText mailEditText;

	@Override
	protected Dialog onCreateDialog(int id, final Bundle args) {
		if (id == MAIL_DIALOG_ID) {
			AlertDialog.Builder mailDialogBuilder = new AlertDialog.Builder(this);
			mailEditText = new EditText(this);
			mailDialogBuilder.setView(mailEditText);
			// The neutral (Later) button has no listener, so it only closes the dialog without
			// setting the hide flag, and the dialog can be offered again later.
			mailDialog = mailDialogBuilder.setTitle(title).setMessage(message)
					.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							setMailDialogHideFlag();
						}
					}).setNeutralButton(neutralButtonText, null)
					.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// onClick is overwritten
						}
					}).create();
			return mailDialog;
		}
		// Any other id goes to the superclass, which may be AdsWindowActivity's own dialogs.
		return super.onCreateDialog(id, args);
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
		// Managed dialogs are created only once per id, so texts passed to later showMailDialog
		// calls reach the existing dialog only through this step.
		if (id == MAIL_DIALOG_ID) {
			mailDialog.setTitle(title);
			mailDialog.setMessage(message);
			mailDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(positiveButtonText);
			mailDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(negativeButtonText);
			mailDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText(neutralButtonText);
		}
		super.onPrepareDialog(id, dialog, args);
	}

	private void showToast(final String text) {
		// Posted to the UI thread because this is also called from the worker thread started in
		// showMailDialog.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	private boolean isMailAddressCorrect(final Editable text) {
		if (text != null) {
			String trimmed = text.toString().trim();
			Pattern pattern = Pattern.compile("\\s");
			Matcher matcher = pattern.matcher(trimmed);
			boolean containsWhitespace = matcher.find();
			if (trimmed.contains("@") && !containsWhitespace) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when no exception is thrown. On any exception it logs, shows the network-error
	 * toast and returns false.
	 */
	private boolean sendMailAddress(final String address) {
		try {
			String hash = getHash(address);
			if (hash != null) {
				// Query parameters: n is the package name, k is the URL-encoded address, h is the
				// salted hash of the raw address, and j is the language code.
				String urlString = String.format("http://newsletter.example/emails/index.php?n=%s&k=%s&h=%s&j=%s",
						getAppName(), URLEncoder.encode(address, "UTF-8"), hash, getLanguageForNewsletter());
				Log.d("test", "urlString=" + urlString);
				URL url = new URL(urlString);
				URLConnection connection = url.openConnection();
				// Limits both the connect wait and the read wait to nine seconds each, so a
				// stalled server ends in the exception path.
				connection.setConnectTimeout(9000);
				connection.setReadTimeout(9000);
				connection.connect();
				BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder output = new StringBuilder();
				String line;
				// Reads the response to its end before closing the stream.
				while ((line = input.readLine()) != null) {
					output.append(line + "\n");
				}
				input.close();
			}
			return true;

		} catch (Exception e) {
			Log.e("MailActivity", "Exception while sending email address: " + e);
			onNetworkError();
		}
		return false;
	}

	private String getAppName() {
		return getPackageName();
	}

	/**
	 * Returns the lowercase hex MD5 of the salted string, or null when the MD5 algorithm is
	 * unavailable.
	 */
	private String getHash(final String string) {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		String saltPrefix = "SALT_PREFIX_PLACEHOLDER";
		String saltSuffix = "SALT_SUFFIX_PLACEHOLDER";
		// The fixed prefix and suffix are wrapped around the input, so the same address always
		// yields the same hash.
		String hashedString = saltPrefix + string + saltSuffix;
		md5.update(hashedString.getBytes());
		byte[] bytes = md5.digest();
		BigInteger digestInt = new BigInteger(1, bytes);
		// The digest is 16 bytes, so the format becomes "%032x". This zero-pads the BigInteger so
		// that leading zero bytes are not lost.
		return String.format("%0" + (bytes.length << 1) + "x", digestInt);
	}

	/**
	 * Returns the default locale's language code, for example "en". It is protected so subclasses
	 * can send another value.
	 */
	protected String getLanguageForNewsletter() {
		return Locale.getDefault().getLanguage();
	}

	private void onNetworkError() {
		showToast(networkErrorText);
	}

	/**
	 * Returns false when there is no active network. Otherwise it returns true while the network
	 * is connected or still connecting.
	 */
	protected boolean isOnline() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	public boolean isMailDialogHideFlagSet() {
		return getSharedPreferences(MAIL_PREFERENCES, Activity.MODE_PRIVATE).getBoolean(MAIL_HIDE_KEY, false);
	}

	private void setMailDialogHideFlag() {
		SharedPreferences prefs = getSharedPreferences(MAIL_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(MAIL_HIDE_KEY, true);
		// commit writes synchronously. This also runs on the worker thread after a successful
		// send.
		editor.commit();
	}

	/**
	 * Argument order maps subscribe, later and no to the positive, neutral and negative buttons,
	 * followed by the three toast texts.
	 */
	public void showMailDialog(final String title, final String message, final String subscribe, final String later,
			final String no, final String invalidAddress, final String networkError, final String success) {
		this.title = title;
		this.message = message;
		positiveButtonText = subscribe;
		neutralButtonText = later;
		negativeButtonText = no;
		invalidAddressText = invalidAddress;
		networkErrorText = networkError;
		successText = success;

		// showDialog creates and shows the dialog synchronously, which the following getButton
		// call needs, because AlertDialog buttons exist only after showing.
		showDialog(MAIL_DIALOG_ID);
		// Replacing the button's own View listener bypasses AlertDialog's automatic dismiss, so an
		// invalid address leaves the dialog open for correction.
		mailDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (!isOnline()) {
					onNetworkError();
					return;
				}
				final Editable text = mailEditText.getText();
				if (isMailAddressCorrect(text)) {
					// The network request runs off the UI thread. Success sets the hide flag and
					// shows the success toast; failure toasts from inside sendMailAddress.
					new Thread(new Runnable() {
						@Override
						public void run() {
							boolean success = sendMailAddress(text.toString().trim());
							if (success) {
								setMailDialogHideFlag();
								showToast(successText);
							}
						}
					}).start();
					// Dismisses at once without waiting for the worker thread; the outcome arrives
					// only as a toast.
					mailDialog.dismiss();
				} else {
					showToast(invalidAddressText);
				}
			}
		});
	}

	public void showMailDialog() {
		showMailDialog(MAIL_DIALOG_DEFAULT_TITLE, MAIL_DIALOG_DEFAULT_MESSAGE, MAIL_DIALOG_DEFAULT_POSITIVE_BUTTON,
				MAIL_DIALOG_DEFAULT_NEUTRAL_BUTTON, MAIL_DIALOG_DEFAULT_NEGATIVE_BUTTON, MAIL_DIALOG_INVALID_ADDRESS,
				MAIL_DIALOG_NETWORK_ERROR, MAIL_DIALOG_SUCCESS);
	}

	/**
	 * Returns true if the dialog was shown, or false when the hide flag is already set.
	 */
	public boolean showMailDialogIfNotHidden(final String title, final String message, final String subscribe,
			final String later, final String no, final String invalidAddress, final String networkError,
			final String success) {
		if (!isMailDialogHideFlagSet()) {
			showMailDialog(title, message, subscribe, later, no, invalidAddress, networkError, success);
			return true;
		}
		return false;
	}

	public boolean showMailDialogIfNotHidden() {
		return showMailDialogIfNotHidden(MAIL_DIALOG_DEFAULT_TITLE, MAIL_DIALOG_DEFAULT_MESSAGE,
				MAIL_DIALOG_DEFAULT_POSITIVE_BUTTON, MAIL_DIALOG_DEFAULT_NEUTRAL_BUTTON,
				MAIL_DIALOG_DEFAULT_NEGATIVE_BUTTON, MAIL_DIALOG_INVALID_ADDRESS, MAIL_DIALOG_NETWORK_ERROR,
				MAIL_DIALOG_SUCCESS);
	}

}
