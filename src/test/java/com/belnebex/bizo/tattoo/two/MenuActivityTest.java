package com.belnebex.bizo.tattoo.two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.LinearLayout;

import com.belnebex.bizo.AppTestBase;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.plus.PlusOneButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MenuActivityTest extends AppTestBase {

	private MenuActivity start() {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertNotNull(launcher);
		ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class, launcher);
		return controller.setup().get();
	}

	@Test
	public void startsFromTheManifest() {
		MenuActivity menu = start();
		LinearLayout banner = (LinearLayout) menu.findViewById(R.id.linearLayout1);
		assertTrue(banner.getChildAt(0) instanceof AdView);
		LinearLayout bottom = (LinearLayout) menu.findViewById(R.id.menu_bottom_buttons_layout);
		assertTrue(bottom.getChildAt(0) instanceof PlusOneButton);
		Dialog ads = ShadowDialog.getLatestDialog();
		assertTrue(ads.isShowing());
		assertNotNull(ads.findViewById(com.belnebex.bizo.applibrary.R.id.ads_image));
		assertEquals(3, shadowOf(menu).getOptionsMenu().size());
	}
}
