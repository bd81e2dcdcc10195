/*
 * Upserts a single row keyed by WIZARD = TribConfig.SERVICE_NAME. A query on that key decides
 * between update and insert, so repeated saves rewrite the same row instead of adding more.
 * SipService later reads this row by the same key and registers it with the SIP stack.
 */
package com.meltaria.tribapp.toolbox;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.meltaria.tribapp.TribConfig;
import com.meltaria.tribapp.toolbox.DatabaseCProvider.Accounts;

/**
 * Stores the SIP account that SipService registers, as the app's own row of the accounts table.
 */
public class Credentials {
	private static final String LOGTAG = "Credentials";
	/**
	 * Shared by the query and the update, so both always reach the same row.
	 */
	private static final String WHERE_OWN_ROW = Accounts.WIZARD + "=?";

	/**
	 * @param server the SIP server, null for TribConfig.SIP_DEFAULT_GATEWAY
	 */
	public void saveCredentials(String user, String password, String server, Context context) {
		TLog.v(LOGTAG, "+saveCredentials " + user);
		if (server == null) {
			// For example, user "u100" with no server gets ACC_ID "<sip:u100@" +
			// SIP_DEFAULT_GATEWAY + ">" and REG_URI "sip:" + SIP_DEFAULT_GATEWAY.
			server = TribConfig.SIP_DEFAULT_GATEWAY;
		}
		ContentValues values = new ContentValues();
		values.put(Accounts.ACTIVE, 1);
		values.put(Accounts.WIZARD, TribConfig.SERVICE_NAME);
		values.put(Accounts.DISPLAY_NAME, user);
		values.put(Accounts.ACC_ID, "<sip:" + user + "@" + server + ">");
		values.put(Accounts.REG_URI, "sip:" + server);
		values.put(Accounts.REALM, "*");
		values.put(Accounts.SCHEME, "Digest");
		values.put(Accounts.USERNAME, user);
		values.put(Accounts.DATATYPE, 0);
		values.put(Accounts.DATA, password);

		ContentResolver resolver = context.getContentResolver();
		String[] own = new String[] { TribConfig.SERVICE_NAME };
		Cursor c = resolver.query(Accounts.CONTENT_URI, new String[] { Accounts.ID }, WHERE_OWN_ROW, own, null);
		// A null cursor counts as no row, so an insert is tried.
		boolean stored = c != null && c.getCount() > 0;
		if (c != null) {
			c.close();
		}
		if (stored) {
			resolver.update(Accounts.CONTENT_URI, values, WHERE_OWN_ROW, own);
		} else {
			resolver.insert(Accounts.CONTENT_URI, values);
		}
		TLog.v(LOGTAG, "-saveCredentials");
	}
}
