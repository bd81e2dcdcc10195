/*
 * onCreate builds the UAStateReceiver, starts SipStack with it as the callback, registers the
 * stored account, and hands the receiver to HeadsetButtonReceiver. onDestroy takes that handoff
 * back and then stops the stack. answer, hangup and sendDtmf pass straight through to SipStack and
 * only log its result. Clients in the same process reach these methods through LocalBinder, which
 * returns the service object itself rather than a cross-process interface.
 */
package com.meltaria.tribapp.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;

import com.meltaria.tribapp.TribConfig;
import com.meltaria.tribapp.pjsip.UAStateReceiver;
import com.meltaria.tribapp.toolbox.DatabaseCProvider.Accounts;
import com.meltaria.tribapp.toolbox.TLog;

import org.pjsip.pjsua.SipStack;

/**
 * Runs the SIP stack with the account Credentials stored, hands the stack's callback to the headset
 * button, and acts on calls for the in-call screen, which binds to it.
 */
public class SipService extends Service {
	private static final String LOGTAG = "SipService";

	private final IBinder binder = new LocalBinder();
	private UAStateReceiver uaReceiver;

	/** What a client bound in this process gets: the service itself. */
	public class LocalBinder extends Binder {
		public SipService getService() {
			return SipService.this;
		}
	}

	@Override
	public void onCreate() {
		TLog.v(LOGTAG, "+onCreate");
		super.onCreate();
		// Created before the stack starts, so the stack has a callback target from its very first
		// event.
		uaReceiver = new UAStateReceiver(this);
		SipStack.start(uaReceiver);
		addStoredAccount();
		HeadsetButtonReceiver.setService(uaReceiver);
		TLog.v(LOGTAG, "-onCreate");
	}

	@Override
	public void onDestroy() {
		TLog.v(LOGTAG, "+onDestroy");
		// Cleared before the stack stops, so no headset press reaches the receiver once the stack
		// is stopped.
		HeadsetButtonReceiver.setService(null);
		SipStack.stop();
		super.onDestroy();
		TLog.v(LOGTAG, "-onDestroy");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void answer(int callId) {
		// The stack's return value is only logged; the caller is not told whether the call was
		// answered.
		TLog.d(LOGTAG, "answer " + callId + ": " + SipStack.answer(callId));
	}

	public void hangup(int callId) {
		TLog.d(LOGTAG, "hangup " + callId + ": " + SipStack.hangup(callId));
	}

	public void sendDtmf(int callId, char digit) {
		// The stack takes a string of digits, so the single digit is sent as a one-character
		// string.
		TLog.d(LOGTAG, "dtmf " + digit + " on " + callId + ": " + SipStack.dialDtmf(callId, String.valueOf(digit)));
	}

	/** Registers the app's own row of the accounts table with the stack. */
	private void addStoredAccount() {
		// Looks up the row by WIZARD = SERVICE_NAME, the same key Credentials writes, and reads
		// the four columns the stack needs from it.
		Cursor c = getContentResolver().query(Accounts.CONTENT_URI,
				new String[] { Accounts.ACC_ID, Accounts.REG_URI, Accounts.USERNAME, Accounts.DATA },
				Accounts.WIZARD + "=?", new String[] { TribConfig.SERVICE_NAME }, null);
		// With no cursor the stack keeps running, but no account is registered.
		if (c == null) {
			TLog.e(LOGTAG, "no accounts table");
			return;
		}
		try {
			// Only the first row is used; Credentials updates its row instead of adding a new one.
			if (c.moveToFirst()) {
				// Column indexes follow the projection order: 0 ACC_ID, 1 REG_URI, 2 USERNAME, 3
				// DATA.
				int accId = SipStack.addAccount(c.getString(0), c.getString(1), c.getString(2), c.getString(3));
				TLog.d(LOGTAG, "account " + c.getString(0) + " added as " + accId);
			} else {
				TLog.w(LOGTAG, "no account stored");
			}
		} finally {
			c.close();
		}
	}
}
