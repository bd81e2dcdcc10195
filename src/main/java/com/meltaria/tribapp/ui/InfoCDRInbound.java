/*
 * Fixes InfoCDRList's callType filter to "inbound", so this tab lists only those cdr rows.
 */
package com.meltaria.tribapp.ui;

/**
 * Call records tab: the inbound calls.
 */
public class InfoCDRInbound extends InfoCDRList {
	/** cdr.callType of the inbound calls */
	public static final String CALL_TYPE = "inbound";

	public InfoCDRInbound() {
		super(CALL_TYPE);
	}
}
