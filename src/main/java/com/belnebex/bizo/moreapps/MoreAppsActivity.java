/*
 * Displays a vertical list of app banners, each opening its link when tapped. downloadData starts
 * a MoreAppsDownloadTask that shares one lazily created MoreAppsDataManager with the screen.
 * onCreate reads the app list that manager returns from shared preferences. If that list is empty,
 * it falls back to the built-in defaults.
 */
package com.belnebex.bizo.moreapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belnebex.bizo.applibrary.R;
import com.belnebex.bizo.common.AppData;
import com.belnebex.bizo.common.DownloadDataTask;

import java.util.List;

public class MoreAppsActivity extends Activity {

	private LinearLayout bannersLayout;

	/**
	 * Static so downloadData and onCreate work on one manager instance. It is created by whichever
	 * of them runs first.
	 */
	private static MoreAppsDataManager manager;

	// percentage value of weight of drawable which is used to calculate its layout parameter
	private static final int PORTRAIT_PERCENTAGE_WIDTH = 80;
	/**
	 * Landscape gives each banner half the row width, against 80 of 100 in portrait.
	 */
	private static final int LANDSCAPE_PERCENTAGE_WIDTH = 50;

	public static void downloadData(final Context context) {
		DownloadDataTask task = new MoreAppsDownloadTask(context, getManager(context));
		task.execute();
	}

	private static MoreAppsDataManager getManager(final Context context) {
		if (manager == null) {
			manager = new MoreAppsDataManager(context);
		}
		return manager;
	}

	/**
	 * Starts the intent only if some activity can handle it. Without one, for example a market
	 * link on a device with no store, the tap does nothing.
	 */
	private void showPage(final String link) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.more_apps);
		bannersLayout = (LinearLayout) findViewById(R.id.more_apps_bannersLayout);
		List<? extends AppData> apps = null;
		MoreAppsDataManager manager = getManager(getApplicationContext());
		// The stored list is used first; the defaults appear only while nothing has been stored.
		apps = manager.fromSharedPreferences();
		if (apps.isEmpty()) {
			apps = manager.getDefaultApps();
		}

		int widthWeight;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			widthWeight = LANDSCAPE_PERCENTAGE_WIDTH;
		} else {
			widthWeight = PORTRAIT_PERCENTAGE_WIDTH;
		}

		for (final AppData appData : apps) {
			LinearLayout wrappingLayout = new LinearLayout(this);
			bannersLayout.addView(wrappingLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			wrappingLayout.setOrientation(LinearLayout.HORIZONTAL);
			wrappingLayout.setGravity(Gravity.CENTER);
			// With a weight sum of 100 and a zero-width image, the image weight becomes a
			// percentage. In portrait, weight 80 gives 80% of the row width, centred by the row's
			// gravity.
			wrappingLayout.setWeightSum(100);

			StrechableImageView imageView = new StrechableImageView(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, widthWeight);

			wrappingLayout.addView(imageView, layoutParams);
			imageView.setImageDrawable(appData.getBannerDrawable(getApplicationContext()));
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					showPage(appData.getLink());
				}
			});
		}

	}
}
