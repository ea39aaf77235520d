/*
 * An AlertDialog whose body is inflated from the rate_dialog layout and whose title bar is
 * removed. RateActivity builds it in onCreateDialog, fills its message and button labels in
 * onPrepareDialog through getMessageTextView, and reads the chosen stars through getRatingBar when
 * the positive button is clicked.
 */
package com.belnebex.bizo.rating;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belnebex.bizo.applibrary.R;

/**
 * Dialog for get user rating.
 */
public class RateDialog extends AlertDialog {

	/**
	 * Both views stay null until onCreate runs, so the getters return null for a dialog that has
	 * not been shown yet.
	 */
	private TextView messageTextView;
	private RatingBar ratingBar;

	protected RateDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		LayoutInflater factory = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = (LinearLayout) factory.inflate(R.layout.rate_dialog, null);
		messageTextView = (TextView) view.findViewById(R.id.rate_text);
		ratingBar = (RatingBar) view.findViewById(R.id.rate_rating);
		setView(view);

		// requestWindowFeature must come before the window's content is set up, which happens in
		// super.onCreate, so this order has to stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
	}

	public TextView getMessageTextView() {
		return messageTextView;
	}

	public RatingBar getRatingBar() {
		return ratingBar;
	}

}
