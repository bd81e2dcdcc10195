/*
 * Forwards debug messages unchanged to android.util.Log.d under the caller's tag.
 */
package com.meltaria.tribapp.utils;

/**
 * Log used by the SIP side of the app, written to the Android log.
 */
public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
