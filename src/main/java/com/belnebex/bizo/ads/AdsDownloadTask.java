/*
 * Configures the shared download task for ads: it tries the config addresses in array order until
 * one returns text, and stores banners under an "ads" subdirectory of app storage.
 */
package com.belnebex.bizo.ads;

import android.content.Context;

import com.belnebex.bizo.common.AppDataManager;
import com.belnebex.bizo.common.DownloadDataTask;

class AdsDownloadTask extends DownloadDataTask {
	
	private static final String DIRECTORY_NAME = "ads";
	private static final String [] CONFIG_ADDRESSES = new String [] {"https://ads-config.example/more_apps/config.txt", 
		"https://ads-config.example/more_apps/config.txt"};
	
	public AdsDownloadTask(Context context, AppDataManager manager) {
		super(context, manager);
	}

	@Override
	public String[] getConfigAdresses() {
		return CONFIG_ADDRESSES;
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}	

}
