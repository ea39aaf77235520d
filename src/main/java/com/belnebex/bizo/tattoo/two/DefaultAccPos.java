/*
 * Keeps a default accelerometer position as three floats in the app's private "preferences" store
 * and caches them in static fields. Every getter first calls loadPos, which reads the store only
 * while a cached value is still null. setPos writes both the store and the cache.
 */
package com.belnebex.bizo.tattoo.two;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class DefaultAccPos {

	private static Float x = null;
	private static Float y = null;
	private static Float z = null;
	private static boolean initialized = false;

	private static final String X_KEY = "acc_x";
	private static final String Y_KEY = "acc_y";
	private static final String Z_KEY = "acc_z";

	/**
	 * Reads all three floats on the first call, using 0 for a missing key. initialized becomes
	 * true only when all three keys exist. Later calls see non-null fields and skip the store, so
	 * only setPos can change the cache afterwards.
	 */
	private static void loadPos(Context context) {
		if (x == null || y == null || z == null) {
			SharedPreferences pref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
			if (pref.contains(X_KEY) && pref.contains(Y_KEY) && pref.contains(Z_KEY)) {
				initialized = true;
			}

			x = pref.getFloat(X_KEY, 0);
			y = pref.getFloat(Y_KEY, 0);
			z = pref.getFloat(Z_KEY, 0);
		}
	}

	public static boolean isInitialized(Context context) {
		loadPos(context);
		return initialized;
	}

	public static float getX(Context context) {
		loadPos(context);
		return x;
	}

	public static float getY(Context context) {
		loadPos(context);
		return y;
	}

	public static float getZ(Context context) {
		loadPos(context);
		return z;
	}

	/**
	 * commit writes synchronously before the cache is updated, so a later process that reads the
	 * store sees the same values.
	 */
	public static void setPos(Context context, float x, float y, float z) {
		Log.d("DefaultAccPos", "setting: x=" + x + ", y=" + y + ", z=" + z);
		SharedPreferences.Editor editor = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
		editor.putFloat(X_KEY, x);
		editor.putFloat(Y_KEY, y);
		editor.putFloat(Z_KEY, z);
		editor.commit();

		DefaultAccPos.initialized = true;
		DefaultAccPos.x = x;
		DefaultAccPos.y = y;
		DefaultAccPos.z = z;
	}
}
