/*
 * Parses the plain-text ads config into AppData entries, and stores and reloads them in a
 * SharedPreferences file chosen by the subclass. Each entry is stored under keys made of a prefix
 * plus its id, and reading walks ids upward from 0, so ids must be consecutive. An availability
 * flag lets a writer hide the entries while it replaces them. The download task clears the store,
 * sets the flag off, saves the entries and then sets the flag back on.
 */
package com.belnebex.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses ads configuration and keeps ads data in shared preferences.
 *
 */
public abstract class AppDataManager {
		
	// labels and prefixes for shared preferences
	private static final String BANNER_URL_PREFIX_KEY = "banner_url_key";
	private static final String TYPE_PREFIX_KEY = "type_key";
	private static final String LINK_PREFIX_KEY = "link_key";
	private static final String BANNER_FILEPATH_PREFIX_KEY = "banner_filepath_key";	
	private static final String AVAILABILITY_KEY = "availability";
	
	// tags in .txt configration file on server
	private static final String BANNER_LABEL = "banner";
	private static final String LINK_LABEL = "link";
	private static final String TYPE_LABEL = "type";
	private static final String UTF8_BOM = "\uFEFF";
	
	
	protected Context context;
	
	public AppDataManager(Context context) {
		this.context = context;
	}
	
	// flag indicating if data in shared preferences can be read
	public void setAvailabilityFlag(boolean availability) {
		SharedPreferences.Editor editor = this.getSharedPreferences().edit();
		editor.putBoolean(AVAILABILITY_KEY, availability);
		editor.commit();
	}
	
	private boolean getAvailabilityFlag() {
		// Defaults to true, so a store that was never written or was just cleared counts as
		// readable.
		return this.getSharedPreferences().getBoolean(AVAILABILITY_KEY, true);
	}

	
	// forgets old apps info, but we do not forget the image files yet
	public void clearDownloadedData() {
		SharedPreferences.Editor editor = this.getSharedPreferences().edit();
		// clear also removes the availability flag, which then reads as true again.
		editor.clear();
		editor.commit();
	}
	
	// saving current app data in shared preferences
	public void saveInSharedPreferences(AppData appData) {
		SharedPreferences.Editor editor = this.getSharedPreferences().edit();
				
		// Keys are prefix plus id, so id 2 gives "link_key2"; the type is stored by its enum name.
		editor.putString(BANNER_URL_PREFIX_KEY + appData.getId(), appData.getBannerUrl());
		editor.putString(TYPE_PREFIX_KEY + appData.getId(), appData.getType().name());
		editor.putString(LINK_PREFIX_KEY + appData.getId(), appData.getLink());
		editor.putString(BANNER_FILEPATH_PREFIX_KEY + appData.getId(), appData.getBannerFile());		
		
		editor.commit();
	}
	
	// getting app data from shared preferences
	public List<AppData> fromSharedPreferences() {
		List<AppData> result = new ArrayList<AppData>();
		if (getAvailabilityFlag()) {		
			int id = 0;
			AppData appData = null;
									
			// Stops at the first id with no valid entry. With ids 0 and 1 stored, id 2 reads a
			// null banner and the INVALID type, so two entries are returned.
			while ((appData = fromSharedPreferences(id)).isValid()) {
				result.add(appData);
				id++;
			}			
		}
					
		return result;
	}
	
	AppData fromSharedPreferences(int id) {
		SharedPreferences preferences = this.getSharedPreferences();
		
		AppData appData = new AppData(id);				
		appData.setBannerUrl(preferences.getString(BANNER_URL_PREFIX_KEY + id, null));
		appData.setType(AppData.Type.valueOf(preferences.getString(TYPE_PREFIX_KEY + id, AppData.Type.INVALID.name())));
		appData.setLink(preferences.getString(LINK_PREFIX_KEY + id, null));
		appData.setBannerFile(preferences.getString(BANNER_FILEPATH_PREFIX_KEY + id, null));
		
		return appData;
	}
	
	// parsing .txt configuration file
	public List<AppData> fromConfigString(String configString) {
		List<AppData> result = new ArrayList<AppData>();
		
		try {
			// trim does not remove a leading byte order mark, so if it were left in place the
			// first key would never match.
			if (configString.startsWith(UTF8_BOM)) {
				configString = configString.substring(1);
			}			
			
			// Runs of CR and LF count as one separator, so blank lines vanish and each entry is
			// read from the next three non-empty lines.
			String [] lines = configString.split("[\r\n]+");
			for (int i = 0; i < lines.length; i += 3) {
				// ids follow the valid entries only, as fromSharedPreferences reads them up to the first gap
				AppData appData = new AppData(result.size());
				for (int j = i; j < i + 3; ++j) {
					Log.d("line", "" + lines[j]);

					// Splits on the first '=' only, so a value may itself contain '='. Key case
					// and surrounding spaces are ignored, so "Type = market" sets MARKET.
					String [] splitted = lines[j].split("=", 2);
					if (splitted.length < 2) {
						continue;
					}
					String key = splitted[0].trim().toLowerCase();
					String value = splitted[1].trim();
					Log.d("split", "key=" + key + ", value=" + value);

					if (key.equals(BANNER_LABEL)) {
						appData.setBannerUrl(value);
					} else if (key.equals(TYPE_LABEL)) {
						try {
							appData.setType(AppData.Type.valueOf(value.toUpperCase()));
						} catch (IllegalArgumentException unknownType) {
							// An unknown type such as "apk" becomes INVALID, so the entry fails
							// isValid and is dropped.
							appData.setType(AppData.Type.INVALID);
						}
					} else if (key.equals(LINK_LABEL)) {
						appData.setLink(value);
					} 
				}
				
			
				if (appData.isValid()) {	
					Log.d("fromConfigString", "valid, banner=" + appData.getBannerUrl());						
					result.add(appData);				
				}

			}
			
		} catch (Exception exc) {
			// Any exception ends parsing, and the entries already added are still returned.
			Log.d("fromConfigString", "error: " + exc);
		}
		
		return result;
	}
	
	public abstract SharedPreferences getSharedPreferences();
	public abstract List<DefaultAppData> getDefaultApps();
}
