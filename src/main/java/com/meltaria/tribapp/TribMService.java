/*
 * Runs the XMPP messaging connection as an Android service and hands it to clients through a
 * binder. onCreate registers a connectivity receiver, builds the Smack connection settings and
 * reads the login from default preferences. It then registers extra packet parsers, creates the
 * connection adapter and wraps it in the XmppFacade binder. onStart begins an asynchronous connect
 * each time the service is started, and public methods expose notification helpers, preferences
 * and the binder to other code. onDestroy resets the stored presence, unregisters the receiver and
 * disconnects only when authenticated and the network is up.
 */
package com.meltaria.tribapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.meltaria.tribapp.im.service.XmppConnectionAdapter;
import com.meltaria.tribapp.im.service.XmppFacade;
import com.meltaria.tribapp.im.service.aidl.IXmppFacade;
import com.meltaria.tribapp.im.ui.ContactList;
import com.meltaria.tribapp.im.utils.TribMBroadcastReceiver;
import com.meltaria.tribapp.im.utils.TribMConnectivity;
import com.meltaria.tribapp.toolbox.PasswordHasher;
import com.meltaria.tribapp.toolbox.TLog;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.provider.PrivacyProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.proxy.ProxyInfo;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.provider.DelayInfoProvider;

/**
 * @brief Meltaria Messaging Service
 * handles long-connection via XMPP protocol
 */
public class TribMService extends Service {
	
	private final static String LOGTAG = "TribMService";
	
	/**
	 * Integer presence codes; resetPresence stores PRESENCE_AVAILABLE under TribApp.IM_STATUS_KEY.
	 */
	public final static int PRESENCE_AVAILABLE = 0;
	public final static int PRESENCE_BUSY = 1;

	private final static String IM_SERVER = TribConfig.IM_SERVER;
	
	/**
	 * Notification id that deleteNewMsgNotifs cancels.
	 */
	final int NEWMSG_ID = 1; 

	/**
	 * Created in onCreate; onUnbind, onStart and onDestroy dereference it, relying on Android
	 * running onCreate before them.
	 */
	private XmppConnectionAdapter imConnection; //xmpp session
	
	private NotificationManager notificationManager; //notif manager
	/**
	 * Returned by onBind and getBind; null until onCreate assigns it.
	 */
	private IXmppFacade.Stub imBind; //binder
	private SharedPreferences sharedPreferences; //startup app prefs
	private ConnectionConfiguration imConnectionConfiguration; //session cfg
	/**
	 * Replaced in initConfig; imPassword ends up holding the hashed, uppercased form, not the
	 * stored preference text.
	 */
	private String imLogin = "";
	private String imPassword = "";
	
	private final TribMBroadcastReceiver imReceiver = new TribMBroadcastReceiver();
	    
	private void initConfig()
	{
		TLog.v(LOGTAG,"+initConfig");
		
		TLog.d(LOGTAG,"stage 1");
		try
		{
			// The lookup result is discarded and a failure is only logged, so setup continues
			// either way.
			InetAddress.getByName("im.chatservice.example");
		}
		catch (UnknownHostException e)
		{
			TLog.e(LOGTAG,"can't resolve DNS");
			e.printStackTrace();
		}
		
		TLog.d(LOGTAG,"stage 2");
		// Targets the host from TribConfig.IM_SERVER with no proxy.
		imConnectionConfiguration = new ConnectionConfiguration(IM_SERVER, ProxyInfo.forNoProxy());
		
		
		TLog.d(LOGTAG,"stage 3");
		/** 
		 * \def TribConfig.TEST_MODE
		 * set this variable in TribConfig.java
		 * 
		 * if set to false:
		 * 		smack will NOT output xmpp messages into logcat
		 * 
		 * if true:
		 * 		smack will output in logcat
		 * 
		 */
		imConnectionConfiguration.setDebuggerEnabled(TribConfig.TEST_MODE);
		// Smack sends an initial presence right after login.
		imConnectionConfiguration.setSendPresence(true);
		// Server certificates are checked against the BKS keystore at this system path.
		imConnectionConfiguration.setTruststoreType("BKS");
		imConnectionConfiguration.setTruststorePath("/system/etc/security/cacerts.bks");


		// Missing username or password keys give empty strings, which go on to the hasher and the
		// adapter without any check.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		imLogin = sharedPreferences.getString("username", "");
		imPassword = sharedPreferences.getString("password", "");
		imPassword = PasswordHasher.hash(imPassword).toUpperCase();

		TLog.d(LOGTAG,"-initConfig");
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		TLog.v(LOGTAG,"+onBind");
		
		// Android calls onCreate before onBind, so the binder is already built here.
		return imBind;
	}
	
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		TLog.v(LOGTAG,"+onUnbind");
		
		// Stops the service when its connection is down, so an unbound service with no connection
		// does not linger; a connected one keeps running for later binds.
		if (!imConnection.getAdaptee().isConnected())
		{
			TLog.d(LOGTAG,"was cnx, stopping");
			stopSelf();
			TLog.d(LOGTAG,"stopped");
		}
		else
		{
			TLog.d(LOGTAG,"was not cnx");
		}
			
		// Returning true makes Android call onRebind instead of onBind when clients bind again.
		return true;
	}

	@Override
	public void onCreate() {
		TLog.v(LOGTAG,"+onCreate");
		
		super.onCreate();

		// Registered first so connectivity changes are seen from creation; onDestroy unregisters
		// it, and both calls must stay paired.
		this.registerReceiver(imReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		initConfig();


		TLog.d(LOGTAG,"login: "+this.imLogin+", server: "+
					  TribMService.IM_SERVER);
		
		// Parsers go onto the Smack singleton before the adapter exists and before onStart
		// connects, so packets of these kinds are understood from the first one.
		configure(ProviderManager.getInstance());
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		imConnection = new XmppConnectionAdapter(imConnectionConfiguration,imLogin,imPassword,this);
		// Static Smack setting: subscription requests from other users are accepted automatically.
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
		imBind = new XmppFacade(imConnection);
		
		TLog.v(LOGTAG,"-onCreate");
	}
	
	@Override
	public void onDestroy() {
		TLog.v(LOGTAG,"+onDestroy");
		
		super.onDestroy();
		
		// Runs before the disconnect, so the stored status is back to PRESENCE_AVAILABLE for the
		// next start; it uses the preferences loaded in initConfig.
		this.resetPresence(); //reset IM presence status

		this.unregisterReceiver(this.imReceiver);
		
		// The disconnect is skipped when the session is not authenticated or the device has no
		// network.
		if (imConnection.isAuthentificated() && TribMConnectivity.isConnected(this))
		{
			imConnection.disconnect();
			TLog.d(LOGTAG,"was cnx, disco");
		}
		else
			TLog.d(LOGTAG,"was no cnx");
		
		
		TLog.v(LOGTAG,"-onDestroy");
	}
	
	
	@Override
	public void onStart(Intent intent, int startId) {
		TLog.v(LOGTAG,"+onstart");
		
		super.onStart(intent, startId);
		try {
			// Runs on every startService call, not just the first; a RemoteException is only
			// logged, leaving the service up without a connection.
			imConnection.connectAsync();
		} catch (RemoteException e) {
			TLog.e(LOGTAG,"async cnx failed");
			e.printStackTrace();
		}
		
		TLog.v(LOGTAG,"-onstart()");
	}
	
	/*
	 * Functions implemented for Bind Stub
	 */
	
	public void sendNotification(int id, Notification notif)
	{
		// Adds the default light pattern to whatever defaults the caller set and replaces the
		// sound with the system default before posting; reposting the same id replaces the shown
		// notification.
		TLog.v(LOGTAG,"+sendNotification");
		
		notif.defaults |= Notification.DEFAULT_LIGHTS;
		notif.sound = Settings.System.DEFAULT_NOTIFICATION_URI; 
    	notificationManager.notify(id, notif);
		
    	TLog.v(LOGTAG,"-sendNotification");
	}
	
	public void newMsgNotification(String fromJabberID)
	{
		TLog.v(LOGTAG,"+notifMessage "+fromJabberID);

        // The text is the newmsgfrom string plus the local part of the JID, e.g.
        // "alice@host/phone" gives the prefix followed by "alice".
        String notifText = getResources().getString(R.string.newmsgfrom)+ " " + StringUtils.parseName(fromJabberID);
                
        long notifTime = System.currentTimeMillis();
        Notification notifToShow = new Notification(R.drawable.presence_online, notifText, notifTime);
        
        notifToShow.defaults |= Notification.DEFAULT_SOUND;
        notifToShow.defaults |= 8;
        notifToShow.sound = Settings.System.DEFAULT_NOTIFICATION_URI;
        
        Context context = getApplicationContext();
        CharSequence contentTitle = TribConfig.IM_NAME;
        Intent notificationIntent = new Intent(this, ContactList.class);
        // Tapping opens ContactList; request code 0 and no flags.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notifToShow.setLatestEventInfo(context, contentTitle, notifText, contentIntent);
        
		// The id is the JID string's hash, so each sender string keeps one notification that later
		// messages replace; "alice@host/phone" and "alice@host/tablet" hash differently and show
		// separately.
		notificationManager.notify(fromJabberID.hashCode(), notifToShow);
		
		TLog.v(LOGTAG,"-notifMessage");
	}
	
	public void deleteNotification(int id)
	{
		TLog.v(LOGTAG,"+deleteNotification "+Integer.toString(id));
		
		// To remove one posted by newMsgNotification, the caller must pass
		// fromJabberID.hashCode().
		notificationManager.cancel(id);
		
		TLog.v(LOGTAG,"-deleteNotification");
	}
	
	public void deleteNewMsgNotifs()
	{
		TLog.v(LOGTAG,"+deleteNewMsgNotifs");
		
		notificationManager.cancel(NEWMSG_ID);
		
		TLog.v(LOGTAG,"-deleteNewMsgNotifs");
	}
	
			
	public void resetPresence()
	{
		TLog.v(LOGTAG,"+resetStatus");
		
		// commit writes synchronously, so the value is saved before onDestroy goes on to
		// disconnect.
		SharedPreferences.Editor editr = sharedPreferences.edit();
		editr.putInt(TribApp.IM_STATUS_KEY, PRESENCE_AVAILABLE);
		editr.commit();
	
		TLog.v(LOGTAG,"-resetStatus");
	}
	
		
	public IXmppFacade getBind()
	{
		TLog.v(LOGTAG,"+getBind");
		
		return this.imBind;
	}
	
	/**
	 * The same preferences instance read in initConfig; null before onCreate.
	 */
	public SharedPreferences getServicePreference()
	{
		TLog.v(LOGTAG,"+getServicePreference");
		
		return this.sharedPreferences;
	}
	
	public NotificationManager getNotificationManager()
	{
		TLog.v(LOGTAG,"+getNotificationManager");
		
		return this.notificationManager;
	}
	
	
	/*
	 * adding extra providers
	 */
	
	private void configure(ProviderManager pm) {
		
		TLog.v(LOGTAG,"+configure");
		
		//privacy
        pm.addIQProvider("query","jabber:iq:privacy", new PrivacyProvider());
        
        //timestamp availability
        pm.addExtensionProvider("delay","urn:xmpp:delay", new DelayInfoProvider());
        
        // A single parser instance serves all five chat state element names in the same namespace.
        ChatStateExtension.Provider chatState = new ChatStateExtension.Provider();
        pm.addExtensionProvider("active", "http://jabber.org/protocol/chatstates", chatState);
        pm.addExtensionProvider("composing", "http://jabber.org/protocol/chatstates", chatState);
        pm.addExtensionProvider("paused", "http://jabber.org/protocol/chatstates", chatState);
        pm.addExtensionProvider("inactive", "http://jabber.org/protocol/chatstates", chatState);
        pm.addExtensionProvider("gone", "http://jabber.org/protocol/chatstates", chatState);
        
        TLog.v(LOGTAG,"-configure");
    }
	
}
