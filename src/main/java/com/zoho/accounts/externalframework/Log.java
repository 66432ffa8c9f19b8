/*
 * Thin wrapper over android.util.Log that drops every message until setDebugMode is called; SDK
 * messages go under one tag and networkLog messages under a separate network tag.
 */
package com.zoho.accounts.externalframework;

public final class Log {

	private static boolean isDebugModeOn;

	private static final String TAG = "ZohoExternalSDK";

	private static final String NETWORK_TAG = "NetworkZohoExternalSDK";


	public static void d(final String msg) {
		if (isDebugModeOn) {
				android.util.Log.d(TAG, msg);
		}
	}

	public static void i(final String msg) {
		if (isDebugModeOn) {
				android.util.Log.i(TAG, msg);
		}
	}

	public static void e(final String msg) {
		if (isDebugModeOn) {
				android.util.Log.e(TAG, msg);
		}
	}

	public static void networkLog(String msg) {
		if (isDebugModeOn) {
				android.util.Log.i(NETWORK_TAG, msg);
		}
	}

	/**
	 * This only switches logging on; nothing in this class switches it back off.
	 */
	public static void setDebugMode() {
		isDebugModeOn = true;
	}

	private static boolean isClassPresent(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
