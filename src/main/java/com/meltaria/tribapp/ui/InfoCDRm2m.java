/*
 * Fixes InfoCDRList's callType filter to "m2m", so this tab lists only those cdr rows.
 */
package com.meltaria.tribapp.ui;

/**
 * Call records tab: the calls between members.
 */
public class InfoCDRm2m extends InfoCDRList {
	/** cdr.callType of the calls between members */
	public static final String CALL_TYPE = "m2m";

	public InfoCDRm2m() {
		super(CALL_TYPE);
	}
}
