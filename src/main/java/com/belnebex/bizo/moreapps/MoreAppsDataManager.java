/*
 * Points the shared AppDataManager logic at its own private preferences file and supplies three
 * fixed banner entries for use when nothing is stored.
 */
package com.belnebex.bizo.moreapps;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnebex.bizo.applibrary.R;
import com.belnebex.bizo.common.AppData;
import com.belnebex.bizo.common.AppDataManager;
import com.belnebex.bizo.common.DefaultAppData;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines apps which are shown in the more apps screen.
 */
class MoreAppsDataManager extends AppDataManager {

	private static final String MORE_APPS_PREFERENCES = "more_apps_preferences";

	public MoreAppsDataManager(final Context context) {
		super(context);
	}

	@Override
	public SharedPreferences getSharedPreferences() {
		// A separate file name keeps this data apart from other AppDataManager subclasses'
		// preferences.
		return context.getSharedPreferences(MORE_APPS_PREFERENCES, Context.MODE_PRIVATE);
	}

	@Override
	public List<DefaultAppData> getDefaultApps() {
		// Each entry carries an index, an empty string, a market link and a bundled drawable shown
		// as its banner.
		List<DefaultAppData> result = new ArrayList<DefaultAppData>();
		result.add(new DefaultAppData(0, "", AppData.Type.MARKET, "market://details?id=com.karamba.labs.et",
				R.drawable.eteacher));
		result.add(new DefaultAppData(1, "", AppData.Type.MARKET, "market://details?id=bizo.eye.colorBooth",
				R.drawable.eyecolor));
		result.add(new DefaultAppData(2, "", AppData.Type.MARKET, "market://details?id=com.belnebex.bizo.coloreffect",
				R.drawable.coloreffect));
		return result;
	}
}
