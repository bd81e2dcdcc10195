/*
 * An immutable value: its three fields are final and set only in the constructor, so a snapshot
 * sent in an Intent cannot change afterwards. equals is not overridden, so two snapshots compare
 * by identity.
 */
package com.meltaria.tribapp.models;

import java.io.Serializable;

import org.pjsip.pjsua.pjsip_inv_state;

/**
 * One state of a call: its id in the SIP stack, the remote party and the call state. A state change
 * makes a new CallInfo, so one can travel in an Intent as it is.
 */
public class CallInfo implements Serializable {
	/**
	 * A fixed version id, so a stored CallInfo reads back only while its fields stay compatible
	 * with this class.
	 */
	private static final long serialVersionUID = 1L;

	private final int callId;
	private final String remoteContact;
	private final pjsip_inv_state callState;

	public CallInfo(int callId, String remoteContact, pjsip_inv_state callState) {
		this.callId = callId;
		this.remoteContact = remoteContact;
		this.callState = callState;
	}

	public int getCallId() {
		return callId;
	}

	public String getRemoteContact() {
		return remoteContact;
	}

	public pjsip_inv_state getCallState() {
		return callState;
	}
}
