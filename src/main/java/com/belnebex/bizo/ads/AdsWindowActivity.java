/*
 * Shows a dialog advertising one randomly picked app, on top of the rating activity. downloadData
 * refreshes the stored entries in the background, and the dialog reads whatever entries are stored
 * at that moment, falling back to the packaged defaults. The banner is scaled to fit the screen,
 * and tapping it opens its link when some activity can handle that link.
 */
package com.belnebex.bizo.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnebex.bizo.applibrary.R;
import com.belnebex.bizo.common.AppData;
import com.belnebex.bizo.common.DefaultAppData;
import com.belnebex.bizo.rating.RateActivity;

import java.util.List;
import java.util.Random;

/**
 * Activity implementing displaying custom ads window.
 *
 */
public abstract class AdsWindowActivity extends RateActivity {
			
    
	/**
	 * Returns at once. The task clears and refills the ads preferences on a background thread, so
	 * a dialog created meanwhile may find no entries and use the defaults.
	 */
	public static void downloadData(Context context) {		
		AdsDownloadTask task = new AdsDownloadTask(context, new AdsDataManager(context));
		task.execute();
	}
	
	protected static final int ADS_DIALOG_ID = 1723948104;
		
    @Override
    protected Dialog onCreateDialog(int id, Bundle args){    	
    	if (id == ADS_DIALOG_ID) {
    		AdsDataManager manager = new AdsDataManager(this);
    		// Empty while a download is saving entries, and also when no entry is stored.
    		List<? extends AppData> appsData = manager.fromSharedPreferences();
    		if (appsData.isEmpty()) {
    			appsData = manager.getDefaultApps();
    		}
    		    		
    		// nextInt needs a positive bound; the fallback above keeps the list non-empty as long
    		// as getDefaultApps returns at least one entry, which it does here.
    		AppData picked = appsData.get(new Random().nextInt(appsData.size()));
    		Drawable bannerDrawable = picked.getBannerDrawable(this);
    		// a stored banner whose file is gone can't be shown: a default one is shown instead
    		if (bannerDrawable == null) {
    			List<DefaultAppData> defaultApps = manager.getDefaultApps();
    			picked = defaultApps.get(new Random().nextInt(defaultApps.size()));
    			bannerDrawable = picked.getBannerDrawable(this);
    		}
    		final AppData appData = picked;
    		
    		// TODO
    		// scale properly    		
    		float dialogWidth = Math.min(0.8f * getResources().getDisplayMetrics().widthPixels, bannerDrawable.getIntrinsicWidth() * 2);
    		float dialogHeight = Math.min(0.9f * getResources().getDisplayMetrics().heightPixels, bannerDrawable.getIntrinsicHeight() * 2);
    		float scale = Math.min(dialogWidth / bannerDrawable.getIntrinsicWidth(), dialogHeight / bannerDrawable.getIntrinsicHeight());
    		Log.d("ads", "width=" + dialogWidth + ", height=" + dialogHeight + ", scale=" + scale);
    		
			RelativeLayout mainLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.ads_window, null);
			final ImageView imageView = (ImageView)mainLayout.findViewById(R.id.ads_image);
			imageView.setImageDrawable(appData.getBannerDrawable(this));
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(appData.getLink()));
					// Checking for a handler first keeps startActivity from throwing
					// ActivityNotFoundException when no app can open the link; the dialog is
					// dismissed either way.
					if (getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0) {
						startActivity(goToMarket);
					}
					dismissDialog(ADS_DIALOG_ID);
				}
			});

			ImageView closeButtonView = (ImageView) mainLayout.findViewById(R.id.ads_close_button);
			closeButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(ADS_DIALOG_ID);					
				}
			});
						
			Dialog result = new Dialog(this);
			result.requestWindowFeature(Window.FEATURE_NO_TITLE);			
			result.setContentView(mainLayout, new android.view.ViewGroup.LayoutParams((int)(bannerDrawable.getIntrinsicWidth() * scale), (int)(bannerDrawable.getIntrinsicHeight() * scale)));
			return result;
    	}    	    	
    	return super.onCreateDialog(id, args);    	
    }
    
    
    /**
     * The Activity keeps the dialog built for this id, so onCreateDialog runs only on the first
     * call and later calls show the same banner.
     */
    public void showAdsWindow() {
		showDialog(ADS_DIALOG_ID);
	}

}
