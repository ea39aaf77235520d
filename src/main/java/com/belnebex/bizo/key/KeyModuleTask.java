/*
 * Verifies a typed key against a remote service on an AsyncTask background thread and records the
 * outcome in a TaskResult. doInBackground derives a device identifier and computes an MD5 hash
 * over the key and identifier wrapped in fixed strings. It sends name, key, identifier and hash as
 * query parameters, then interprets the first response line. Each step that fails stores a failure
 * in the shared result field, and later steps run only while result is still null. The outcome
 * reaches the listener in onPostExecute, or in setListener when a listener attaches after
 * completion.
 */
package com.belnebex.bizo.key;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public abstract class KeyModuleTask extends AsyncTask<Void, Integer, Void> implements ITask {

	/**
	 * These strings are passed as the third TaskResult argument on failure. Callers switch on the
	 * KeyModuleResult enum instead.
	 */
	public static final String ALL_ITEMS_UNLOCKED = "All items are now unlocked!";
	public static final String SOME_ITEMS_UNLOCKED = "Some items have been unlocked!";
	
	public static final String SERVER_ERROR = "Server didn't respond. Try again later or contact us if problem persists.";
	public static final String CONNECTION_ERROR = "Could not connect with server. Check your Internet connection.";
	public static final String DEVICE_ERROR = "Your device is not supported. We are sorry.";
	public static final String HASH_ERROR = "We are unable to verify your key. Please contact us.";
	public static final String KEY_ERROR = "Your key is incorrect or inactive.";
	public static final String VERIFYING_KEY_MESSAGE = "Verifying the key...";
	
	/**
	 * Null until a step fails or the answer is handled. It is written on the background thread and
	 * read in onPostExecute and setListener.
	 */
	private TaskResult result;
	private Context context;
	private String appName;
	private String providedKey;
	private ITaskProgressListener listener;
	private String verifyingMessage = VERIFYING_KEY_MESSAGE;

	public enum KeyModuleResult{SERVER_ERROR,
		  						CONNECTION_ERROR,
		  						DEVICE_ERROR,
		  						HASH_ERROR,
		  						KEY_ERROR,
		  						SOME_ITEMS_UNLOCKED,
		  						ALL_ITEMS_UNLOCKED}
	
	public KeyModuleTask(Context context, String appName, String providedKey) {
		this.context = context;
		this.appName = appName;
		this.providedKey = providedKey;
	}
	
	public KeyModuleTask(Context context, String appName, String providedKey, String verifyingMessage) {
		this(context, appName, providedKey);		
		this.verifyingMessage = verifyingMessage;
	}
	
	@Override
	public void start() {
		// An AsyncTask can run only once, so a second start throws IllegalStateException.
		execute(new Void[] { null });		
	}
	
	@Override
	public void setListener(ITaskProgressListener listener) {
		// Immediately reports the verifying message at progress 0, which makes TaskManager show
		// its dialog. If the task finished while no listener was attached, the stored result is
		// replayed. Passing null only detaches the listener, so onPostExecute keeps the result for
		// a later replay.
		this.listener = listener;
		if(listener != null)
		{
			listener.onProgress(verifyingMessage, 0);
			if(result != null && result.isCompleted()==true)
			{
				listener.onComplete(result);
			}
		}
	}

	@Override
	public void cancelTask(boolean mayInterruptIfRunning) {
		// A canceled AsyncTask skips onPostExecute, so no onComplete is delivered.
		this.cancel(mayInterruptIfRunning);		
	}
	
	/**
	 * Builds "35" followed by seven digits, each a Build field's length mod 10. Concatenation
	 * starts with a string, so each remainder is appended rather than summed; BOARD "msm8996" has
	 * length 7 and contributes "7". The hash codes of that string and of the second value fill a
	 * UUID, which is printed without hyphens as 32 hex characters.
	 */
	public String getUniquePseudoID() {		
	    String m_szDevIDShort = "35" + Build.BOARD.length()%10+ 
	            Build.BRAND.length()%10 + 
	            Build.CPU_ABI.length()%10 + 
	            Build.DEVICE.length()%10 + 
	            Build.MANUFACTURER.length()%10 + 
	            Build.MODEL.length()%10 + 
	            Build.PRODUCT.length()%10;
	    
	    String serial;
	    try{
	        // The method returns here unless the reflection lookup throws. Only then does the
	        // Wi-Fi path below run, starting from the constant.
	        serial = android.os.Build.class.getField("SERIAL").toString();
	        
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString().replace("-", "");
	    }catch (Exception ex) {
	        serial = "0123456789";
	    }
	    // SERIAL field unavailable, fall back to the Wi-Fi MAC address
	    
	    String macAddress = serial;
	    //app uses permission ACCESS_WIFI_STATE if available
	    WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);	    
	    if (null != wifiMan) {
	    	// The MAC address replaces the constant only when the permission is granted and the
	    	// address is non-empty.
	    	if (hasPermission("android.permission.ACCESS_WIFI_STATE")) {                        
				String wifiMac = wifiMan.getConnectionInfo().getMacAddress();
				if ( (wifiMac != null) && (wifiMac.length()>0) ) {
					macAddress = wifiMac;
				}
			}
	    }
	    
	    
	    String wlanID = new UUID(m_szDevIDShort.hashCode(), macAddress.hashCode()).toString().replace("-", "");	    
	    return wlanID;
	}
	
	/**
	 * Checks against this app's own package and logs an error when the permission is missing.
	 */
	private boolean hasPermission(String perm) {
		PackageManager pm = context.getPackageManager();
		if (PackageManager.PERMISSION_GRANTED == pm.checkPermission(perm, context.getPackageName())) {
		   return true;
		}
		Log.e("KeyModuleTask", "Permission "+perm+" is required");
		return false;
	}
	
/**
 * Prefers the telephony device ID, then Build.SERIAL, then a random UUID. The random fallback
 * differs on every call.
 */
private String getDeviceIdentifier() {		
		
		String myDeviceId = null;

		Pattern nonalphanumericPattern = Pattern.compile("[^a-zA-Z0-9]");
		Pattern nonzeroPattern = Pattern.compile("[^0]");
		
		TelephonyManager tManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (tManager != null) {

			myDeviceId = tManager.getDeviceId();

			if (myDeviceId != null) {
				// Discards IDs containing non-alphanumeric characters or made only of zeros;
				// "000000000000000" fails the second test.
				if (nonalphanumericPattern.matcher(myDeviceId).find() || !nonzeroPattern.matcher(myDeviceId).find()) {
					myDeviceId = null;
				}
			}

		}

		if (myDeviceId == null) {
			myDeviceId = android.os.Build.SERIAL;
			if (myDeviceId == null)
				myDeviceId = UUID.randomUUID().toString().replace("-", "");
		}

		return myDeviceId;		

	}
	
	/**
	 * Returns null and stores DEVICE_ERROR when MD5 is unavailable, which doInBackground detects
	 * through result. getBytes uses the platform default charset.
	 */
	private String computeHash(String deviceIdentifier) {
		
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} 
		catch (NoSuchAlgorithmException e) 
		{
			result = new TaskResult(true, false, DEVICE_ERROR);
			result.setResult(KeyModuleResult.DEVICE_ERROR);
			return null;
		}
		
		String text = "SALT_PREFIX" + providedKey + "SALT_MIDDLE" + deviceIdentifier
				+ "SALT_SUFFIX";

		md.update(text.getBytes());
		
		byte[] md5sum = md.digest();
		BigInteger bi = new BigInteger(1, md5sum);
		// BigInteger(1, ...) makes the digest positive, and the width is 16 << 1 = 32 with zero
		// padding. A digest starting with byte 0x0a therefore keeps its leading "0a".
		return String.format("%0" + (md5sum.length << 1) + "x", bi);                
		
	}
	
	private String sendKey(String deviceIdentifier, String hash) {
		
		BufferedReader reader = null;
		try {

			// String.format inserts the values as given. The key is limited to letters and digits
			// by KeyActivity, and the identifier and hash are hex strings.
			URL url = new URL(					
					String.format("https://keys.example/service/index.php?n=%s&k=%s&i=%s&h=%s",
							appName, providedKey, deviceIdentifier, hash));
			
			URLConnection conn = url.openConnection();
			// A timeout raises an IOException and ends as CONNECTION_ERROR.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.connect();
			
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			// Only the first line is read. An empty body gives null, which handleAnswer treats as
			// "" and reports as SERVER_ERROR.
			return reader.readLine();

		} 
		catch (IOException e) 
		{						
			result = new TaskResult(true, false, CONNECTION_ERROR);
			result.setResult(KeyModuleResult.CONNECTION_ERROR);
			return null;
		}
		finally
		{
			// A failure while closing is ignored because the answer has already been read.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
	
	/**
	 * The answer is trimmed and lowercased, so "OK|ALL" counts as "ok|all". "error" gives
	 * HASH_ERROR and "nokey" gives KEY_ERROR. "ok|all" unlocks everything, and "ok|3,7,x" unlocks
	 * [3, 7] after logging and skipping x. "ok|" splits to one part because trailing empty strings
	 * are dropped, so it becomes SERVER_ERROR, as does "ok|a|b".
	 */
	private void handleAnswer(String answer) {
		
		String clearAnswer = answer == null ? "" : answer.trim().toLowerCase();
		
		if (clearAnswer.equals("error")) // hash error
		{
			result = new TaskResult(true, false, HASH_ERROR);
			result.setResult(KeyModuleResult.HASH_ERROR);
		} 
		else if (clearAnswer.equals("nokey")) // key error
		{	
			result = new TaskResult(true, false, KEY_ERROR);
			result.setResult(KeyModuleResult.KEY_ERROR);
		} 
		else 
		{
			String[] partialAnswers = clearAnswer.split("\\|");
			if (partialAnswers.length == 2 && partialAnswers[0].equals("ok")) 
			{
				if (!partialAnswers[1].equals("all")) 
				{
					List<Integer> effectsIds = new ArrayList<Integer>();
					// The list can end up empty, for example with "ok|x", and the result is still
					// SOME_ITEMS_UNLOCKED.
					for (String effectId : partialAnswers[1].split(",")) 
					{
						try 
						{
							effectsIds.add(Integer.valueOf(effectId.trim()));
						} 
						catch (NumberFormatException e) 
						{
							Log.d("KeyModule", "Invalid itemId: " + effectId);
						}			
					}
					
					// The unlock callbacks run on the background thread before result is set.
					unlockSomeItems(effectsIds);	
					result = new TaskResult(true, true, null);
					result.setResult(KeyModuleResult.SOME_ITEMS_UNLOCKED);
					
				} 
				else 
				{
					unlockAllItems();
					result = new TaskResult(true, true, null);
					result.setResult(KeyModuleResult.ALL_ITEMS_UNLOCKED);
				}
				
			} 
			else 
			{
				result = new TaskResult(true, false, SERVER_ERROR);
				result.setResult(KeyModuleResult.SERVER_ERROR);
			}
		}
	}
	
	protected abstract void unlockAllItems();
	protected abstract void unlockSomeItems(List<Integer> itemsIds);
	
	@Override
	protected Void doInBackground(Void... params) {
		String deviceIdentifier = getUniquePseudoID();
		
		String hash = computeHash(deviceIdentifier);

		// A non-null result here means hashing failed, so no request is sent.
		if (result == null) {
			
			String answer = sendKey(deviceIdentifier, hash);
			// sendKey sets result when the connection fails
			if (result == null) {
				handleAnswer(answer);
			}
			
			
		}
		
		return null;
	}	
	
	@Override
	protected void onPostExecute(Void v)
	{
		// Without a listener, as during activity recreation, result is kept for setListener to
		// replay. After delivery it is cleared so the result is not replayed again.
		if(listener != null)
		{
			listener.onComplete(result);

            result = null;
			listener = null;
	    }	    
	}
}
