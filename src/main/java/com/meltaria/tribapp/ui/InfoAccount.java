/*
 * Groups the account screens as tabs, each tab running its own activity through an Intent. The
 * my-account tab and the pay-as-you-go tab are always added; the plan tab is added between them
 * only when SUPPORT_PLANS is set. The pay-as-you-go label comes from config, or from a string
 * resource when none is configured. The screen opens on the my-account tab.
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
 * <code>InfoAccount</code> is an Activity holding tabs for <code>InfoPayAsYouGo</code>,
 * <code>InfoMyAccount</code> and <code>InfoPlan</code>
 */
public class InfoAccount extends TabActivity {
	
	private final String LOGTAG = "InfoAccount";
	
	/** {@inheritDoc} */
	public void onCreate(Bundle savedInstanceState) {
		TLog.v(LOGTAG, "onCreate()");
		super.onCreate(savedInstanceState);
		
		// The layout must hold the TabHost that getTabHost returns below.
		setContentView(R.layout.prefs_wifi_register);
		
		Resources res = getResources();
	   	TabHost tabHost = getTabHost();
	   	Intent intent;
	   	TabHost.TabSpec spec;
	   	
	   	intent = new Intent().setClass(this, InfoMyAccount.class);
	   	spec = tabHost.newTabSpec("myaccount").setIndicator(getText(R.string.myaccount), res.getDrawable(R.drawable.tab_myaccount)).setContent(intent);
	   	tabHost.addTab(spec);
	   	
	   	if (TribConfig.SUPPORT_PLANS) {
	   		intent = new Intent().setClass(this, InfoPlan.class);
		   	spec = tabHost.newTabSpec("myplan").setIndicator(getText(R.string.myplan), res.getDrawable(R.drawable.tab_myplan)).setContent(intent);
		   	tabHost.addTab(spec);
	   	}
	   	
	   	// A null configured name falls back to the default pay-as-you-go string resource.
	   	String pag_name = (TribConfig.PAY_AG_YOU_GO_NAME == null ? (String) getText(R.string.payasyougo) : TribConfig.PAY_AG_YOU_GO_NAME);
	   	intent = new Intent().setClass(this, InfoPayAsYouGo.class);
	   	spec = tabHost.newTabSpec("pag").setIndicator(pag_name, res.getDrawable(R.drawable.tab_pag)).setContent(intent);
	   	tabHost.addTab(spec);
	   	
		// Selecting by tag instead of by index keeps the my-account tab selected whether or not
		// the plan tab was added.
		tabHost.setCurrentTabByTag("myaccount");
	}
}
