/*
 * Returns Settings.Secure.ANDROID_ID through the context's content resolver; Login sends it as the
 * deviceid field.
 */
package com.meltaria.tribapp.toolbox;

import android.content.Context;
import android.provider.Settings;

/**
 * The id the servers know this device by.
 */
public class AndroidId {

	public String getSipId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
