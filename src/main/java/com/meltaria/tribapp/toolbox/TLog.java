/*
 * A thin pass-through to android.util.Log, with one method for each level used: verbose, debug,
 * warn and error. Nothing is filtered or formatted here.
 */
package com.meltaria.tribapp.toolbox;

import android.util.Log;

/**
 * @brief The app's log: every line goes to the Android log under its caller's tag.
 */
public class TLog {

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
