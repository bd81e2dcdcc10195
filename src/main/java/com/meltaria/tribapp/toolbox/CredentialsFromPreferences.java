/*
 * Reads "username" and "password" from the default shared preferences and stores them through
 * Credentials on the default SIP gateway. A missing key becomes an empty string, so a row is
 * written even when nothing was saved.
 */
package com.meltaria.tribapp.toolbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Saves the account stored in the preferences (username, password) as the SIP credentials.
 */
public class CredentialsFromPreferences {

	public void saveCredentials(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		new Credentials().saveCredentials(prefs.getString("username", ""), prefs.getString("password", ""), null, context);
	}
}
