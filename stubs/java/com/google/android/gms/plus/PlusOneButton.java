// Stand-in for Google+'s PlusOneButton (not served by any registry here): a plain view that signs in
// nowhere.
package com.google.android.gms.plus;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class PlusOneButton extends View {

	public PlusOneButton(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(0xdd, 0x4b, 0x39));
		setMinimumHeight((int) (32 * context.getResources().getDisplayMetrics().density));
	}

	public void initialize(String url, int requestCode) {
	}
}
