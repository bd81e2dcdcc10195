/*
 * Starts SipService when the network state changes, but only if three things hold. Auto-start must
 * be enabled, the app must not be marked as exited, and the new connection must be Wi-Fi, or
 * mobile data with the "use_data" preference on. Both flags come from the "tribapp_nb_launches"
 * preferences file, which Splash also reads and writes; Splash clears the exited flag each time it
 * is created.
 */
package com.meltaria.tribapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.meltaria.tribapp.toolbox.TLog;

public class NetworkStatusChangedReceiver extends BroadcastReceiver 
{
	private static final String LOGTAG="NetworkStatusChangedReceiver";
	/**
	 * Reloaded from the default preferences on every broadcast that passes the flag checks; no
	 * state carries over between broadcasts.
	 */
	private SharedPreferences prefs;

	@Override
    public void onReceive(Context context, Intent intent) 
	{
		TLog.d(LOGTAG,"net status changed");
		
		// Same private preferences file Splash uses for its launch count and exit flag.
		SharedPreferences nbl = context.getSharedPreferences("tribapp_nb_launches",0);
		Boolean fexited=nbl.getBoolean("tribapp_fexited", false);
		Boolean startwithWifi=nbl.getBoolean("trib_start_with_wifi", false);
    	// The auto-start flag is checked before the exit flag, so with auto-start off the exit
    	// flag is never looked at.
    	if(startwithWifi==false){
    		TLog.d(LOGTAG,"no autostart");
    	}else if (fexited==true) {
    		TLog.d(LOGTAG,"net status changed: don't move");
    	}else{
    		TLog.d(LOGTAG,"net status changed: move");
			Bundle b = intent.getExtras();
			// The connectivity broadcast carries the affected network's NetworkInfo under the
			// "networkInfo" extra.
			NetworkInfo info = (NetworkInfo) b.get("networkInfo");  

			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (info.getState()==NetworkInfo.State.CONNECTED){

				Boolean canDoWifi = info.getType()==ConnectivityManager.TYPE_WIFI;
				// Example: a connected mobile network with "use_data" false gives canDoWifi false
				// and canDoData false, so the service is not started.
				Boolean canDoData = info.getType()==ConnectivityManager.TYPE_MOBILE 
								&& prefs.getBoolean("use_data", false);
				if (canDoWifi || canDoData){
					TLog.d(LOGTAG,"net up (wifi="+Boolean.toString(canDoWifi)
							+",data="+Boolean.toString(canDoData)
							+"), starting SIP svc");
					Intent sipService = new Intent(context, SipService.class);
					// If SipService is already running, startService delivers another start
					// request to it instead of creating a second instance.
					context.startService(sipService);
				}else{
					TLog.d(LOGTAG,"net up but not auth to cnx");
				}

			}else{
				TLog.d(LOGTAG,"net not up");
			}
    	}
    }
}
