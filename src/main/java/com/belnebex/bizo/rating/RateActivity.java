package com.belnebex.bizo.rating;

import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

/**
 * Abstract activity that shows rate dialog.
 * 
 * In Android Market user can rate application. This activity can keep track of show rating dialog and notifies listener
 * about person's rating. When either dialog button is pressed, the hide flag in SharedPreferences is set to true (it can
 * be checked with isHideFlagSet() to decide whether to show the rate dialog again).
 */
public abstract class RateActivity extends Activity {

	public static final String RATING_DEFAULT_DONT_SHOW_TEXT = "Don't show it again";
	public static final int RATING_DEFAULT_LOW_RATE_UPPER_LIMIT = 3;
	public static final String RATING_DEFAULT_LOW_RATE_TEXT = "Thank you!";
	public static final String RATING_DEFAULT_TEXT = "Please rate this application. Thank you!";
	public static final String RATING_DEFAULT_RATE_BUTTON_TEXT = "Rate";
	public static final int RATING_DEFAULT_LOW_RATE_DELAY_MS = 2000;

	/**
	 * Identifier of the rate dialog, used during its creation.
	 */
	public static final int RATE_DIALOG_ID = 1723948103;

	/**
	 * Name of preferences file in which the rating flags are stored.
	 */
	private static final String RATING_PREFERENCES = "rating_preferences";

	/**
	 * Rate dialog will not be shown when this flag is set to true.
	 */
	private static final String RATING_HIDE_KEY = "rating_hide";

	/**
	 * This flag is set when "showRateDialog()" is called in order to indicate that the dialog has been shown to the
	 * user.
	 */
	private static final String RATING_EVER_SHOWN_KEY = "rating_ever_shown";

	private RateDialog rateDialog;

	private OnRateListener ratingListener = null;

	private String text = RATING_DEFAULT_TEXT;

	private int lowRateLimit = RATING_DEFAULT_LOW_RATE_UPPER_LIMIT;

	private String lowRateText = RATING_DEFAULT_LOW_RATE_TEXT;

	private boolean finishActivity = true;

	private int lowRateDelayMs = RATING_DEFAULT_LOW_RATE_DELAY_MS;

	private String dontShowText = RATING_DEFAULT_DONT_SHOW_TEXT;

	private String rateButtonText = RATING_DEFAULT_RATE_BUTTON_TEXT;

	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;

		if (id == RATE_DIALOG_ID) {
			rateDialog = new RateDialog(this);

			// The button labels are set to a placeholder here. The real text is applied in
			// onPrepareDialog each time the dialog is shown, so new labels passed to
			// showRateDialog take effect.
			rateDialog.setButton(DialogInterface.BUTTON_POSITIVE, " ", new OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The rating bar value is a float and is truncated toward zero here, so a
					// value of 3.5 counts as 3.
					int rate = (int) rateDialog.getRatingBar().getRating();
					// The listener is told before any navigation or finishing happens, so it still
					// runs with the activity alive. The willExit flag it receives is
					// finishActivity.
					if (ratingListener != null) {
						ratingListener.onRate(rate, finishActivity);
					}
					// Ratings above lowRateLimit send the user to the Market page; ratings at or
					// below it only show the toast. With the default limit of 3, four or five
					// stars open the Market and one to three stars do not.
					if (rate > lowRateLimit) {
						Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
						// The Market intent is started only if some installed activity can handle
						// the market URI. Without this check, startActivity would throw on devices
						// that have no store app. When nothing matches, the activity may still
						// finish.
						if (list.size() > 0) {
							startActivity(intent);
						}
						if (finishActivity) {
							finish();
						}
					} else {
						Toast.makeText(getApplicationContext(), lowRateText, Toast.LENGTH_SHORT).show();
						if (finishActivity) {
							// The finish is delayed by lowRateDelayMs so the toast is still
							// visible before the activity closes. With the default of 2000 ms, the
							// activity closes about two seconds after the tap.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									finish();
								}
							}, lowRateDelayMs);
						}
					}
					// The hide flag is set for every rating, low or high. isHideFlagSet() then
					// reports true whichever branch ran.
					setRateDialogHideFlag(true);
					dismissDialog(RATE_DIALOG_ID);
				}
			});

			rateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, " ", new OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					setRateDialogHideFlag(true);
					dismissDialog(RATE_DIALOG_ID);
					if (finishActivity) {
						// This uses the same delay as the low-rate path, although no toast is
						// shown here.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								finish();
							}
						}, lowRateDelayMs);
					}
				}
			});

			// Cancelling with the back key or an outside tap does not set the hide flag, so
			// isHideFlagSet() stays false and the dialog may be offered again.
			rateDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (finishActivity) {
						finish();
					}
				}
			});

			dialog = rateDialog;
		} else {
			dialog = super.onCreateDialog(id, args);
		}

		return dialog;
	}

	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if (id == RATE_DIALOG_ID) {
			// rateDialog is assigned in onCreateDialog. Android calls onCreateDialog before
			// onPrepareDialog, so the field is set by the time this line runs.
			rateDialog.getMessageTextView().setText(text);
			rateDialog.getButton(Dialog.BUTTON_POSITIVE).setText(rateButtonText);
			rateDialog.getButton(Dialog.BUTTON_NEGATIVE).setText(dontShowText);
		}

		super.onPrepareDialog(id, dialog, args);
	}

	/**
	 * The value is written with commit(), which writes synchronously on the calling thread.
	 */
	public void setRateDialogHideFlag(boolean setFlag) {
		SharedPreferences preferences = getSharedPreferences(RATING_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(RATING_HIDE_KEY, setFlag);
		editor.commit();
	}

	public boolean isHideFlagSet() {
		SharedPreferences preferences = getSharedPreferences(RATING_PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getBoolean(RATING_HIDE_KEY, false);
	}

	public boolean isRateDialogEverShown() {
		SharedPreferences preferences = getSharedPreferences(RATING_PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getBoolean(RATING_EVER_SHOWN_KEY, false);
	}

	private void setRateDialogEverShownFlag() {
		SharedPreferences preferences = getSharedPreferences(RATING_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(RATING_EVER_SHOWN_KEY, true);
		editor.commit();
	}

	/**
	 * Sets to listener that will be notified when the user rates the application.
	 * 
	 * @param ratingListener
	 *            Listener to rating event
	 */
	public void setOnRateListener(OnRateListener ratingListener) {
		this.ratingListener = ratingListener;
	}

	/**
	 * This overload always uses the default texts, limit and delay, and ignores any values passed
	 * in earlier calls.
	 */
	public void showRateDialog(boolean willFinishActivity) {
		showRateDialog(RATING_DEFAULT_TEXT, RATING_DEFAULT_LOW_RATE_TEXT, RATING_DEFAULT_LOW_RATE_UPPER_LIMIT,
				RATING_DEFAULT_LOW_RATE_DELAY_MS, RATING_DEFAULT_DONT_SHOW_TEXT, RATING_DEFAULT_RATE_BUTTON_TEXT,
				willFinishActivity);
	}

	public void showRateDialog(String text, String lowRateText, int lowRateLimit, boolean willFinishActivity) {
		showRateDialog(text, lowRateText, lowRateLimit, RATING_DEFAULT_LOW_RATE_DELAY_MS,
				RATING_DEFAULT_DONT_SHOW_TEXT, RATING_DEFAULT_RATE_BUTTON_TEXT, willFinishActivity);
	}

	/**
	 * Pops up a rating dialog.
	 * 
	 * @param text
	 *            Text shown on dialog.
	 * @param lowRateText
	 *            Text shown on toast when rate is to low.
	 * @param lowRateLimit
	 *            Upper limit of low rate - if given result is above that limit user can go to market to rate the
	 *            app.
	 * @param lowRateDelayMs
	 *            Number of milliseconds that passed before activity is finished
	 * @param dontShowText
	 *            Text shown on dialog button for not showing this dialog again
	 * @param rateButtonText
	 *            Text shown on dialog button for rate
	 * @param willFinishActivity
	 *            Whether or not the activity showing the dialog will be finished after the user rates the app.
	 */
	public void showRateDialog(String text, String lowRateText, int lowRateLimit, int lowRateDelayMs,
			String dontShowText, String rateButtonText, boolean willFinishActivity) {

		// These fields are read by the button listeners when a button is clicked, not when the
		// dialog is built. They must therefore be stored before showDialog so that they apply to
		// this showing.
		this.text = text;
		this.lowRateText = lowRateText;
		this.lowRateLimit = lowRateLimit;
		this.lowRateDelayMs = lowRateDelayMs;
		this.dontShowText = dontShowText;
		this.rateButtonText = rateButtonText;
		this.finishActivity = willFinishActivity;

		showDialog(RATE_DIALOG_ID);
		// This flag is set whether or not the user goes on to press a button.
		setRateDialogEverShownFlag();
	}

}
