/*
 * Fixes InfoCDRList's callType filter to "plan", so this tab lists only those cdr rows.
 */
package com.meltaria.tribapp.ui;

/**
 * Call records tab: the calls counted in the plan.
 */
public class InfoCDRplan extends InfoCDRList {
	/** cdr.callType of the calls counted in the plan */
	public static final String CALL_TYPE = "plan";

	public InfoCDRplan() {
		super(CALL_TYPE);
	}
}
