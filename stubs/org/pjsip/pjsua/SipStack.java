/*
 * STAND-IN for the native SIP stack (org.pjsip.pjsua), which cannot be had here. Plain Java, written
 * from the app's own callers (service.SipService, pjsip.UAStateReceiver), not from the real library:
 * start and stop, add an account, answer, hang up and send DTMF on a call, and a Callback for
 * incoming calls and call state changes. It keeps real state: the registered accounts, the calls with
 * their pjsip_inv_state, and the DTMF digits sent on each call.
 *
 * The network's part, played by a test or the run example:
 *   incomingCall(accUri, remote) -> a call to a registered account (state INCOMING), its call id,
 *                                   or -1 when no started stack has that account registered
 *   remoteHangup(callId)         -> the far end hangs up (state DISCONNECTED)
 *   isRegistered(accUri, regUri, username, password), callState(callId), dtmfSent(callId)
 *                                -> what the network sees
 * Callbacks run on the thread of the call that causes them.
 */
package org.pjsip.pjsua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SipStack {

	/** What the stack tells the app. */
	public interface Callback {
		void onIncomingCall(int accId, int callId, String remote);

		void onCallState(int callId, pjsip_inv_state state);
	}

	/** A registered account: its address of record and the credentials it registered with. */
	private static final class Account {
		final String uri;
		final String regUri;
		final String username;
		final String password;

		Account(String uri, String regUri, String username, String password) {
			this.uri = uri;
			this.regUri = regUri;
			this.username = username;
			this.password = password;
		}
	}

	private static Callback callback;
	private static final List<Account> accounts = new ArrayList<Account>();
	private static final Map<Integer, pjsip_inv_state> calls = new HashMap<Integer, pjsip_inv_state>();
	private static final Map<Integer, StringBuilder> dtmf = new HashMap<Integer, StringBuilder>();
	private static int nextCallId = 0;

	private SipStack() {
	}

	/** Starts the stack with no account and no call; the callback gets its events. */
	public static synchronized void start(Callback cb) {
		stop();
		callback = cb;
	}

	/** Unregisters every account and drops every call. */
	public static synchronized void stop() {
		callback = null;
		accounts.clear();
		calls.clear();
		dtmf.clear();
	}

	/**
	 * Registers an account at regUri.
	 * @return its account id, or -1 when the stack is not started
	 */
	public static synchronized int addAccount(String accUri, String regUri, String username, String password) {
		if (callback == null) {
			return -1;
		}
		accounts.add(new Account(accUri, regUri, username, password));
		return accounts.size() - 1;
	}

	/** Answers an incoming call: it becomes CONFIRMED. @return false when the call is not ringing */
	public static boolean answer(int callId) {
		return change(callId, pjsip_inv_state.PJSIP_INV_STATE_INCOMING, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
	}

	/** Ends a call in any state but DISCONNECTED. @return false when there is no such call */
	public static boolean hangup(int callId) {
		return change(callId, null, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
	}

	/** Sends DTMF digits on a CONFIRMED call. @return false when the call is not CONFIRMED */
	public static synchronized boolean dialDtmf(int callId, String digits) {
		if (calls.get(callId) != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
			return false;
		}
		dtmf.get(callId).append(digits);
		return true;
	}

	/** Network side: a call from remote to the registered account accUri rings. */
	public static int incomingCall(String accUri, String remote) {
		Callback cb;
		int accId;
		int callId;
		synchronized (SipStack.class) {
			accId = accountOf(accUri);
			if (accId < 0) {
				return -1;
			}
			callId = nextCallId++;
			calls.put(callId, pjsip_inv_state.PJSIP_INV_STATE_INCOMING);
			dtmf.put(callId, new StringBuilder());
			cb = callback;
		}
		cb.onIncomingCall(accId, callId, remote);
		return callId;
	}

	/** Network side: the far end hangs up. @return false when there is no such call */
	public static boolean remoteHangup(int callId) {
		return hangup(callId);
	}

	/** Network side: whether accUri is registered at the registrar regUri with these credentials. */
	public static synchronized boolean isRegistered(String accUri, String regUri, String username, String password) {
		int accId = accountOf(accUri);
		if (accId < 0) {
			return false;
		}
		Account account = accounts.get(accId);
		return account.regUri.equals(regUri) && account.username.equals(username)
				&& account.password.equals(password);
	}

	/** Network side: a call's state, null for an unknown call. */
	public static synchronized pjsip_inv_state callState(int callId) {
		return calls.get(callId);
	}

	/** Network side: the DTMF digits the far end received on a call, null for an unknown call. */
	public static synchronized String dtmfSent(int callId) {
		StringBuilder digits = dtmf.get(callId);
		return digits == null ? null : digits.toString();
	}

	private static int accountOf(String accUri) {
		for (int i = 0; i < accounts.size(); i++) {
			if (accounts.get(i).uri.equals(accUri)) {
				return i;
			}
		}
		return -1;
	}

	/** Moves a call from state from (null: any live state) to state to, then tells the callback. */
	private static boolean change(int callId, pjsip_inv_state from, pjsip_inv_state to) {
		Callback cb;
		synchronized (SipStack.class) {
			pjsip_inv_state state = calls.get(callId);
			if (state == null || state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED
					|| (from != null && state != from)) {
				return false;
			}
			calls.put(callId, to);
			cb = callback;
		}
		cb.onCallState(callId, to);
		return true;
	}
}
