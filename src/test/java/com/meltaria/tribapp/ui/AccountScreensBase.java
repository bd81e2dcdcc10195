package com.meltaria.tribapp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;

import com.meltaria.tribapp.toolbox.DatabaseCProvider.Accounts;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.AccountServer;

/** Shared setup of the account screen tests: the stand-in server, this device's id, typing and waiting. */
public abstract class AccountScreensBase {
	static final String DEVICE = "h2device0001";
	AccountServer server;

	@Before
	public void startServer() throws Exception {
		server = new AccountServer(2500);
		// The subclasses look up the server's device records under DEVICE, so this id must be in
		// place before any screen is built.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, DEVICE);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks, then waits for the worker thread's answer to be handled (its progress dialog dismissed). */
	static void click(Activity a, int id) throws InterruptedException {
		a.findViewById(id).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// Polls at most 500 times, 20 ms apart, so a request that never finishes stops the wait
		// after about 10 seconds and lets the test's assertions fail instead of hanging; with no
		// dialog the loop ends at once.
		for (int i = 0; i < 500 && progress != null && progress.isShowing(); i++) {
			Thread.sleep(20);
			// Runs what the worker thread posted to the main thread, which is where the dialog
			// gets dismissed.
			ShadowLooper.idleMainLooper();
		}
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** @return "username data acc_id" of the app's accounts row */
	static String accountRow() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Accounts.CONTENT_URI,
				new String[] { Accounts.USERNAME, Accounts.DATA, Accounts.ACC_ID }, null, null, null);
		try {
			// Only the first row is read; on an empty cursor moveToFirst returns false and
			// getString then throws.
			c.moveToFirst();
			return c.getString(0) + " " + c.getString(1) + " " + c.getString(2);
		} finally {
			c.close();
		}
	}
}
