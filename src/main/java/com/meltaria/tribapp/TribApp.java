/*
 * Application subclass holding a process-wide flag for whether IM is connected, the preference key
 * names for the last IM mood and status, and a hard process exit.
 */
package com.meltaria.tribapp;

import android.app.Application;

import com.meltaria.tribapp.toolbox.TLog;

/**
 * @brief Stuff shared between Activity and Service, based on Application object
 *
 */
public class TribApp extends Application {
    
	/**
	 * Starts false on each process launch and is not persisted; only setConnected changes it.
	 */
	private boolean isIMconnected = false;
	private static final String LOGTAG = "TribApp";
	
	public static final String IM_MOOD_KEY = "im_last_mood";
	public static final String IM_STATUS_KEY = "im_last_status";
	
	@Override
	public void onCreate() {
		TLog.v(LOGTAG,"+onCreate");
		super.onCreate();
		TLog.v(LOGTAG,"-onCreate");

	}

	@Override
	public void onTerminate() {
		TLog.v(LOGTAG,"+onTerminate");
		super.onTerminate();
		TLog.v(LOGTAG,"-onTerminate");
	}
	
	
	public boolean isIMConnected()
	{
		TLog.v(LOGTAG,"+isIMConnected");
		TLog.v(LOGTAG,"-isIMConnected "+Boolean.toString(this.isIMconnected));
		return this.isIMconnected;
	}
	
	public void setConnected(boolean is_it)
	{
		TLog.v(LOGTAG,"+setConnected "+Boolean.toString(is_it));
		this.isIMconnected = is_it;
		TLog.v(LOGTAG,"-setConnected");
	}

	public void abort()
	{
		TLog.v(LOGTAG,"+abort");
		// Ends the whole process at once, so activities and the service get no further lifecycle
		// callbacks.
		System.exit(0);
	}
}
