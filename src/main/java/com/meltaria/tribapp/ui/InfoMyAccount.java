/*
 * Reads the username and email keys from the default shared preferences once, in onCreate, into
 * two text views. Later changes show only when the tab is created again.
 */
package com.meltaria.tribapp.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.toolbox.TLog;

/**
 * My account tab: the username and email stored when the account was created or logged in.
 */
public class InfoMyAccount extends Activity {
	private static final String LOGTAG = "InfoMyAccount";

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		TLog.v(LOGTAG, "+onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_myaccount);

		// The keys are read with "" as the default, so a missing key shows an empty field instead
		// of failing.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		((TextView) findViewById(R.id.edi_accountname)).setText(prefs.getString("username", ""));
		((TextView) findViewById(R.id.edi_accountemail)).setText(prefs.getString("email", ""));
		TLog.v(LOGTAG, "-onCreate");
	}
}
