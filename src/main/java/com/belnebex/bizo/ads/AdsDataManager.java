/*
 * Supplies the ads-specific storage and fallback for the shared AppDataManager logic. Entries are
 * kept in a private preferences file of their own, and one packaged entry serves when nothing
 * downloaded can be shown.
 */
package com.belnebex.bizo.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnebex.bizo.applibrary.R;
import com.belnebex.bizo.common.AppData;
import com.belnebex.bizo.common.AppDataManager;
import com.belnebex.bizo.common.DefaultAppData;

import java.util.ArrayList;
import java.util.List;

class AdsDataManager extends AppDataManager {

	private static final String ADS_PREFERENCES = "ads_preferences";

	public AdsDataManager(Context context) {
		super(context);
	}

	@Override
	public SharedPreferences getSharedPreferences() {
		return context.getSharedPreferences(ADS_PREFERENCES, Context.MODE_PRIVATE);
	}

	@Override
	public List<DefaultAppData> getDefaultApps() {
		List<DefaultAppData> result = new ArrayList<DefaultAppData>();
		// Its banner comes from a packaged drawable, so it can be shown without any download.
		result.add(new DefaultAppData(0, "", AppData.Type.MARKET, "market://details?id=com.example.et", R.drawable.et));
		return result;
	}

}
