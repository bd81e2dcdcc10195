/*
 * Each method call writes fixed values through an editor and commits, touching two preference
 * files: the default one and tribapp_nb_launches. The values it writes replace any the user had
 * set.
 */
package com.meltaria.tribapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.meltaria.tribapp.TribConfig;
import com.meltaria.tribapp.toolbox.TLog;

/**
 * Writes the default values of the settings the app reads with a default, each in the
 * preferences file its readers use.
 */
public class PreferencesWrapper {
	private static final String LOGTAG = "PreferencesWrapper";
	private final Context context;

	public PreferencesWrapper(Context context) {
		this.context = context;
	}

	/**
	 * Mobile data off and the default SIP gateway in the default preferences; no SIP autostart
	 * on network changes in "tribapp_nb_launches".
	 */
	public void resetAllDefaultValues() {
		TLog.v(LOGTAG, "+resetAllDefaultValues");
		// use_data and tribapp_satellite go to the default preferences file.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("use_data", false);
		editor.putString("tribapp_satellite", TribConfig.SIP_DEFAULT_GATEWAY);
		editor.commit();
		// The second file gets its own editor and commit, so the two writes are not applied
		// together. A failure between them leaves the first one stored.
		SharedPreferences.Editor launches = context.getSharedPreferences("tribapp_nb_launches", 0).edit();
		launches.putBoolean("trib_start_with_wifi", false);
		launches.commit();
		TLog.v(LOGTAG, "-resetAllDefaultValues");
	}
}
