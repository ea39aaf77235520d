/*
 * Refreshes the stored ads on a background thread. It fetches the config text from the first
 * address that answers, parses it with the manager, downloads each banner and saves every entry
 * whose banner was written. Subclasses choose the addresses and the banner directory name. The
 * manager's store is cleared first, so if no address answers, the store stays empty and readers
 * fall back to the defaults.
 */
package com.belnebex.bizo.common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Runnable task for getting and parsing ads configuration from server,
 * downloading banners and then saving data in shared preferences.
 *
 */
public abstract class DownloadDataTask extends AsyncTask<Void, Void, Void> {
	
	private Context context;
	private AppDataManager manager;
	
	
	public DownloadDataTask(Context context, AppDataManager manager) {
		this.context = context;
		this.manager = manager;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		manager.clearDownloadedData();
		
		String configString = null;
		// getting .txt file from server
		for (String configAddress : getConfigAdresses()) {
			// getConfigAsString returns null on any I/O failure, so the loop moves on to the next
			// address; configString stays null only if every address fails.
			if ((configString = getConfigAsString(configAddress)) != null) {
				break;
			}
		}
		
		if (configString != null) {					
			List<AppData> appsData = manager.fromConfigString(configString);
			
			// can not read ads data from shared preferences duringt this process
			manager.setAvailabilityFlag(false);
			
			// ids of the stored entries, without a gap where a banner could not be saved
			int savedCount = 0;
			for (AppData appData : appsData) {
				// trying to save banner in internal memory, 
				// and if this fails, in external memory
				// TODO
				// uprawnienia?				
				for (File saveDestination : new File [] {getBannerFile(appData.getBannerUrl()), getBannerExternalFile(appData.getBannerUrl())}) {
					if (downloadBanner(appData.getBannerUrl(), saveDestination)) {
						appData.setId(savedCount++);
						Log.d("saveBanner", "saved: id=" + appData.getId() + ", path=" + saveDestination.getAbsolutePath());
						// This absolute path is what AppData.getBannerDrawable later decodes.
						appData.setBannerFile(saveDestination.getAbsolutePath());
						manager.saveInSharedPreferences(appData);
						break;
					}					
				}								
			}		
			
			// allowing to read data from shared preferences
			manager.setAvailabilityFlag(true);
		}
		
		return null;
		
	}
	
	private String getConfigAsString(String address) {
		String result = null;
		
		 BufferedReader buffer = null;
	        try {
	            URL url = new URL(address);

	            Log.d("yyyy", url.toString());

	            URLConnection connection = url.openConnection();
	            // Connecting and reading each give up after 5000 ms, so an unreachable address
	            // delays the loop by seconds instead of blocking it.
	            connection.setConnectTimeout(5000);
	            connection.setReadTimeout(5000);
	            connection.connect();

	            buffer = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	            StringBuilder stringBuilder = new StringBuilder();
	            String line = "";
	            while ((line = buffer.readLine()) != null) {
	                // readLine drops line terminators, so lines are rejoined with "\n" for
	                // fromConfigString to split again.
	                stringBuilder.append(line + "\n");
	            }
	            
	            result = stringBuilder.toString();
	        } catch (IOException e) {
	            Log.d("getConfigAsString", "error: " + e.getMessage());
	        } finally {
	            if (buffer != null) {
	                try {
	                	buffer.close();
	                } catch (IOException e) {}
	            }
	        }
		
		return result;
	}
	
	// trying to save banners on external memory
	// TODO
	// uprawnienia?
	private File getBannerExternalFile(String address) {
		File result = null;
	
		// The file name is the last path segment of the banner URL, so ".../img/b1.png" gives
		// "b1.png".
		String [] splitted = address.split("/");
		String filename = splitted[splitted.length - 1];				
		File dir = context.getExternalFilesDir(null);
		if (dir != null) {
			dir = new File(dir, getDirectoryName());
			dir.mkdirs();
		}
		
		if (dir != null) {			
			result = new File(dir, filename);
		}		
		
		return result;
	}

	private File getBannerFile(String address) {
		String [] splitted = address.split("/");
		String filename = splitted[splitted.length - 1];
				
		// The file goes in a subdirectory, named by the subclass, of the app's private files
		// directory.
		File dir = new File(context.getFilesDir(), getDirectoryName());
		dir.mkdirs();		
		
		return new File(dir, filename);		
	}
	
	// downloading banenr from server		
	private boolean downloadBanner(String fullAddress, File saveDestination) {
		InputStream is = null;
		OutputStream os = null;

		try {
			URL url = new URL(fullAddress);

			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.connect();

			// download file
			is = new BufferedInputStream(conn.getInputStream());

			// save file
			os = new FileOutputStream(saveDestination);

			byte data[] = new byte[1024 * 10];
			int count;

			// Copies in 10 KB chunks until read returns -1 at the end of the stream.
			while ((count = is.read(data)) != -1) {
				os.write(data, 0, count);
			}

			os.flush();
			os.close();
			is.close();

		} catch (Exception e) {
			Log.d("downloadBanner", "" + e);
			// Any failure, including a timeout or a null destination, gives false, so the caller
			// tries the next destination.
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
		
		// True only when the whole stream was copied without an exception.
		return true;
	}
	
	public abstract String [] getConfigAdresses();
	public abstract String getDirectoryName();
	
}
