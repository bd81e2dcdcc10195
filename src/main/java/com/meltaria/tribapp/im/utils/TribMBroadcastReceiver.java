/*
 * On every broadcast it receives, this asks for the current network and clears TribApp's IM
 * connected flag when no network is connected. It never sets the flag true; that happens only in
 * the XMPP session's login and reconnection.
 */
package com.meltaria.tribapp.im.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltaria.tribapp.TribApp;
import com.meltaria.tribapp.toolbox.TLog;

/**
 * @brief Registered by TribMService for connectivity changes: when the network drops,
 * TribApp's IM state becomes not connected
 */
public class TribMBroadcastReceiver extends BroadcastReceiver {

	private static final String LOGTAG = "TribMBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		TLog.v(LOGTAG,"+onReceive "+intent.getAction());

		// The intent's extras are not read; the current state comes from ConnectivityManager
		// instead.
		if (!TribMConnectivity.isConnected(context))
		{
			TLog.d(LOGTAG,"network lost");
			((TribApp) context.getApplicationContext()).setConnected(false);
		}

		TLog.v(LOGTAG,"-onReceive");
	}
}
