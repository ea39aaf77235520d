/*
 * Gives DownloadDataTask the config addresses and directory name for the more-apps data that
 * MoreAppsDataManager stores.
 */
package com.belnebex.bizo.moreapps;

import android.content.Context;

import com.belnebex.bizo.common.AppDataManager;
import com.belnebex.bizo.common.DownloadDataTask;

/**
 * Defines URL from which data about more apps can be accessed.
 */
class MoreAppsDownloadTask extends DownloadDataTask {

	/**
	 * Returned by getDirectoryName for DownloadDataTask.
	 */
	private static final String DIRECTORY_NAME = "more_apps";

	private static final String[] CONFIG_ADDRESSES = {
			"https://config.example/more_apps/config.txt",
			"https://config.example/more_apps/config.txt" };

	public MoreAppsDownloadTask(final Context context, final AppDataManager manager) {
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
