/*
 * Keeps at most one call. An incoming call that arrives while another is held is hung up at once.
 * Otherwise it becomes currentCall and InCall is started with it. Each state change of that call
 * replaces currentCall with a fresh snapshot that is sent to InCall, and the call is forgotten
 * after DISCONNECTED. All three entry points synchronize on this object, so stack callbacks and
 * the headset button see the same currentCall.
 */
package com.meltaria.tribapp.pjsip;

import android.content.Intent;

import com.meltaria.tribapp.models.CallInfo;
import com.meltaria.tribapp.service.SipService;
import com.meltaria.tribapp.toolbox.TLog;
import com.meltaria.tribapp.ui.InCall;

import org.pjsip.pjsua.SipStack;
import org.pjsip.pjsua.pjsip_inv_state;

/**
 * The SIP stack's callback: keeps the current call, opens the in-call screen when a call comes in and
 * passes the screen each state change of that call.
 */
public class UAStateReceiver implements SipStack.Callback {
	private static final String LOGTAG = "UAStateReceiver";

	private final SipService service;
	/** The call the in-call screen shows, null when there is none. */
	private CallInfo currentCall = null;

	public UAStateReceiver(SipService service) {
		this.service = service;
	}

	@Override
	public synchronized void onIncomingCall(int accId, int callId, String remote) {
		TLog.v(LOGTAG, "+onIncomingCall " + callId + " from " + remote);
		if (currentCall != null) {
			TLog.d(LOGTAG, "busy with call " + currentCall.getCallId() + ", refusing " + callId);
			// Only the new call is refused; the held call and the in-call screen are left
			// untouched.
			service.hangup(callId);
		} else {
			currentCall = new CallInfo(callId, remote, pjsip_inv_state.PJSIP_INV_STATE_INCOMING);
			showCall();
		}
		TLog.v(LOGTAG, "-onIncomingCall");
	}

	@Override
	public synchronized void onCallState(int callId, pjsip_inv_state state) {
		TLog.v(LOGTAG, "+onCallState " + callId + " " + state);
		// State changes of any other call, such as one just refused, are ignored.
		if (currentCall != null && currentCall.getCallId() == callId) {
			// The remote contact is copied over from the incoming snapshot, because this callback
			// does not carry it.
			currentCall = new CallInfo(callId, currentCall.getRemoteContact(), state);
			showCall();
			// The DISCONNECTED snapshot is shown before currentCall is cleared, so InCall sees the
			// call end, and a later incoming call is then accepted.
			if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
				currentCall = null;
			}
		}
		TLog.v(LOGTAG, "-onCallState");
	}

	/**
	 * Answers a ringing incoming call, or hangs up the call in progress.
	 * @return false when there is no call, so the press is left to others
	 */
	public synchronized boolean handleHeadsetButton() {
		TLog.v(LOGTAG, "+handleHeadsetButton");
		if (currentCall == null) {
			TLog.v(LOGTAG, "-handleHeadsetButton no call");
			return false;
		}
		// A call still in INCOMING (ringing, not answered) is answered; any other state, such as
		// CONFIRMED, is hung up.
		if (currentCall.getCallState() == pjsip_inv_state.PJSIP_INV_STATE_INCOMING) {
			service.answer(currentCall.getCallId());
		} else {
			service.hangup(currentCall.getCallId());
		}
		TLog.v(LOGTAG, "-handleHeadsetButton");
		return true;
	}

	/** Brings the in-call screen (singleTop) up with the current call; a shown screen gets onNewIntent. */
	private void showCall() {
		Intent inCall = new Intent(service, InCall.class);
		inCall.putExtra(InCall.EXTRA_CALL_INFO, currentCall);
		// Required because startActivity is called from a Service context rather than from an
		// Activity.
		inCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.startActivity(inCall);
	}
}
