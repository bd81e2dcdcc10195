/*
 * Asks ConnectivityManager for the active network. Having no active network (null) and having one
 * that is not connected both count as offline.
 */
package com.meltaria.tribapp.im.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * @brief Whether the device has a network the IM session can use
 */
public class TribMConnectivity {

	public static boolean isConnected(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
