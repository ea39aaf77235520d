// Stand-in for Google+'s PlusOneButton (not served by any registry here): a plain "+1" label that
// signs in nowhere.
package com.google.android.gms.plus;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class PlusOneButton extends TextView {

	public PlusOneButton(Context context) {
		super(context);
		setText("+1");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(0xdd, 0x4b, 0x39));
	}

	/**
	 * Both arguments are ignored.
	 */
	public void initialize(String url, int requestCode) {
	}
}
