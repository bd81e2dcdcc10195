/*
 * Groups the call record screens as tabs, one activity per tab. Each tab is added only when its
 * config flag is set, always in the order pay-as-you-go, plan, inbound, m2m. The screen opens on
 * whichever tab was added first. With no flags set, no tabs are added.
 */
package com.meltaria.tribapp.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.TribConfig;
import com.meltaria.tribapp.toolbox.TLog;

/**
 * <code>InfoCDR</code> is an Activity holding tabs for <code>InfoCDRpag</code>,
 * <code>InfoCDRplan</code>, <code>InfoCDRInbound</code> and <code>InfoCDRm2m</code>
 */
public class InfoCDR extends TabActivity {
	
	private final String LOGTAG = "InfoCDR";
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must hold the TabHost that getTabHost returns below.
        setContentView(R.layout.info_cdr);
    	TLog.d(LOGTAG,"create");
	
    	Resources res = getResources();
	   	TabHost tabHost = getTabHost();
	   	Intent intent;
	   	TabHost.TabSpec spec;
	   		   	
	   	// Flags are independent, so any subset of the four tabs can appear, but their relative
	   	// order is fixed by the order of these blocks.
	   	if (TribConfig.SUPPORT_PAY_AS_YOU_GO) {
		   	intent = new Intent().setClass(this, InfoCDRpag.class);
		   	spec = tabHost.newTabSpec("cdrpag").setIndicator(getText(R.string.cdr_pag),res.getDrawable(R.drawable.tab_pag)).setContent(intent);
		   	tabHost.addTab(spec);
	   	}
	   	
	   	if (TribConfig.SHOW_PLAN_CDR) {
	   		intent = new Intent().setClass(this, InfoCDRplan.class);
	   		spec = tabHost.newTabSpec("cdrplan").setIndicator(getText(R.string.cdr_plan),res.getDrawable(R.drawable.tab_myplan)).setContent(intent);
	   		tabHost.addTab(spec);
	   	}
		
		if (TribConfig.SUPPORT_INBOUND) { 
			intent = new Intent().setClass(this, InfoCDRInbound.class);
			spec = tabHost.newTabSpec("cdrinbound").setIndicator(getText(R.string.cdr_inbound),res.getDrawable(R.drawable.tab_inbound)).setContent(intent);
			tabHost.addTab(spec);
		}
				
		if (TribConfig.SUPPORT_M2M) { 
			intent = new Intent().setClass(this, InfoCDRm2m.class);
			spec = tabHost.newTabSpec("cdrm2m").setIndicator(getText(R.string.cdr_m2m),res.getDrawable(R.drawable.tab_mytribe)).setContent(intent);
			tabHost.addTab(spec);
		}
				
		// Index 0 is the first tab actually added: with pay-as-you-go off and plan records on, the
		// plan tab opens first.
		tabHost.setCurrentTab(0);
	}  
}
