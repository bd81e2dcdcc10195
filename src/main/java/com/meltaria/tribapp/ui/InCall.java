/*
 * Keeps one CallInfo in call, replaced from the Intent at creation and at each onNewIntent, and
 * shows it: the remote contact text, the button state through ManageCallButtons, and the keypad
 * hidden once the call is disconnected. Actions arrive as triggers, either from the call buttons
 * directly or from the keypad keys through onClick, and onTrigger turns them into SipService calls
 * on call's id. The service comes from a binding made in onCreate and released in onDestroy. Until
 * onServiceConnected runs, it is null and every trigger except KEYPAD is dropped.
 */
package com.meltaria.tribapp.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.models.CallInfo;
import com.meltaria.tribapp.service.SipService;
import com.meltaria.tribapp.toolbox.TLog;

import org.pjsip.pjsua.pjsip_inv_state;

/**
 * The in-call screen: shows the call UAStateReceiver passes it (in the Intent it is started with,
 * then in onNewIntent for each state change) and acts on it through the bound SipService.
 */
public class InCall extends Activity implements ManageCallButtons.OnTriggerListener, View.OnClickListener {
	private static final String LOGTAG = "InCall";
	/** The CallInfo the screen shows. */
	public static final String EXTRA_CALL_INFO = "call_info";
	/** The keypad's keys in the order of DTMF_0 to DTMF_d, and the digits they send. */
	private static final int[] KEYS = { R.id.but_dtmf_0, R.id.but_dtmf_1, R.id.but_dtmf_2, R.id.but_dtmf_3,
			R.id.but_dtmf_4, R.id.but_dtmf_5, R.id.but_dtmf_6, R.id.but_dtmf_7, R.id.but_dtmf_8, R.id.but_dtmf_9,
			R.id.but_dtmf_s, R.id.but_dtmf_d };
	/**
	 * Parallel to KEYS: a key's index in KEYS is the index of its digit here.
	 */
	private static final String DIGITS = "0123456789*#";

	private ManageCallButtons buttons;
	private View keypad;
	private TextView remote;
	private CallInfo call;
	private SipService service = null;

	/**
	 * Holds the bound SipService in service. onServiceDisconnected clears it so that triggers stop
	 * reaching a service that is gone.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((SipService.LocalBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TLog.v(LOGTAG, "+onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_main);
		buttons = (ManageCallButtons) findViewById(R.id.call_buttons);
		buttons.setOnTriggerListener(this);
		keypad = findViewById(R.id.frm_keypad);
		remote = (TextView) findViewById(R.id.call_status);
		for (int key : KEYS) {
			findViewById(key).setOnClickListener(this);
		}
		// Flag 0 has no BIND_AUTO_CREATE, so the binding connects only while SipService is already
		// running.
		bindService(new Intent(this, SipService.class), connection, 0);
		// The first call state comes from the starting Intent; later states come through
		// onNewIntent.
		showCall(getIntent());
		TLog.v(LOGTAG, "-onCreate");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest call state.
		setIntent(intent);
		showCall(intent);
	}

	@Override
	protected void onDestroy() {
		TLog.v(LOGTAG, "+onDestroy");
		unbindService(connection);
		super.onDestroy();
		TLog.v(LOGTAG, "-onDestroy");
	}

	private void showCall(Intent intent) {
		call = (CallInfo) intent.getSerializableExtra(EXTRA_CALL_INFO);
		TLog.d(LOGTAG, "call " + call.getCallId() + " " + call.getCallState());
		remote.setText(call.getRemoteContact());
		buttons.setCallState(call);
		// A disconnected call hides the keypad, and nothing here shows it again for a later state.
		if (call.getCallState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
			keypad.setVisibility(View.GONE);
		}
	}

	/** A keypad key: its DTMF trigger. */
	@Override
	public void onClick(View key) {
		for (int i = 0; i < KEYS.length; i++) {
			// The key's index in KEYS is its offset from DTMF_0. For example, index 10,
			// but_dtmf_s, becomes trigger DTMF_0 + 10.
			if (KEYS[i] == key.getId()) {
				onTrigger(DTMF_0 + i);
			}
		}
	}

	@Override
	public void onTrigger(int what) {
		TLog.d(LOGTAG, "trigger " + what);
		// KEYPAD is handled before the service check, so the keypad can be toggled even while
		// unbound.
		if (what == KEYPAD) {
			keypad.setVisibility(keypad.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (service == null) {
			TLog.w(LOGTAG, "no SIP service for trigger " + what);
		} else if (what == ANSWER) {
			service.answer(call.getCallId());
		} else if (what == HANGUP) {
			service.hangup(call.getCallId());
		} else if (what >= DTMF_0 && what <= DTMF_d) {
			// what - DTMF_0 indexes DIGITS: DTMF_0 + 3 sends '3' and DTMF_0 + 10 sends '*'.
			service.sendDtmf(call.getCallId(), DIGITS.charAt(what - DTMF_0));
		}
	}
}
