/*
 * Builds a screen of two stacked buttons in code and hands both actions to the AppLibraryActivity
 * base class, which opens the dialogs. The base class reports unlocks back through the two
 * overridden hooks. These hooks only record the result, in a flag and a list that nothing in this
 * class reads.
 */
package com.example.library;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belnebex.bizo.common.AppLibraryActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Example of an app that uses the bundled library: one button opens the newsletter dialog, the
 * other the key unlock dialog. Unlocked items are only marked here.
 */
public class ExampleLibraryActivity extends AppLibraryActivity {

	/**
	 * Equals this example's package name and is the only identifier passed to showKeyUnlockDialog.
	 */
	public static final String APP_NAME = "com.example.library";

	/**
	 * Set by unlockAllItems and never cleared here.
	 */
	boolean allItemsUnlocked;
	/**
	 * Only grows: each call to unlockSomeItems appends its ids, so an id reported twice appears
	 * twice.
	 */
	final List<Integer> unlockedItemsIds = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(button("Newsletter", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMailDialogIfNotHidden();
			}
		}));
		layout.addView(button("Unlock with a key", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showKeyUnlockDialog(APP_NAME);
			}
		}));
		setContentView(layout);
	}

	/**
	 * Returns an unattached button; onCreate adds each one to the vertical layout in call order,
	 * so the newsletter button sits above the key button.
	 */
	private Button button(String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		return button;
	}

	@Override
	protected void unlockAllItems() {
		allItemsUnlocked = true;
	}

	@Override
	protected void unlockSomeItems(List<Integer> itemsIds) {
		// An empty list leaves the ids unchanged.
		unlockedItemsIds.addAll(itemsIds);
	}
}
