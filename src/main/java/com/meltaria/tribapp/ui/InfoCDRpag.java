/*
 * Fixes InfoCDRList's callType filter to "pag", so this tab lists only those cdr rows.
 */
package com.meltaria.tribapp.ui;

/**
 * Call records tab: the pay-as-you-go calls.
 */
public class InfoCDRpag extends InfoCDRList {
	/** cdr.callType of the pay-as-you-go calls */
	public static final String CALL_TYPE = "pag";

	public InfoCDRpag() {
		super(CALL_TYPE);
	}
}
