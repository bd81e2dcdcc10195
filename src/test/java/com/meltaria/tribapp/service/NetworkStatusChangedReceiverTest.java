/*
 * Checks which connectivity broadcasts lead NetworkStatusChangedReceiver to start SipService, and
 * that the started service registers the stored account with SipStack. connect sends a CONNECTED
 * broadcast for one network type and returns the next started service, or null. launches sets the
 * two flags in the "tribapp_nb_launches" preferences that gate starting. Together with the
 * "use_data" default preference, these flags decide whether a mobile network counts.
 */
package com.meltaria.tribapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.meltaria.tribapp.toolbox.Credentials;
import com.meltaria.tribapp.toolbox.FileInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.SipStack;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusChangedReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Sends the connectivity broadcast for a connected network; returns the service it started, or null. */
	private Intent connect(int type) {
		// ConnectivityManager.EXTRA_NETWORK_INFO is the key "networkInfo", so the receiver reads
		// this info from the intent.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", info));
		ShadowLooper.idleMainLooper();
		// getNextStartedService removes the intent it returns, so each call reports only the start
		// caused by this broadcast.
		return shadowOf(app).getNextStartedService();
	}

	private void launches(boolean startWithWifi, boolean exited) {
		// commit writes synchronously, so the receiver sees the new flags on the very next
		// broadcast.
		app.getSharedPreferences("tribapp_nb_launches", 0).edit().putBoolean("trib_start_with_wifi", startWithWifi)
				.putBoolean("tribapp_fexited", exited).commit();
	}

	@Test
	public void wifiStartsSipServiceWhichRegistersTheStoredAccount() throws Exception {
		// Registration needs the packaged database and the saved credentials in place before the
		// service is created.
		FileInstaller.unzipAsset(app, "zipPrepoDB", app.getDatabasePath("meltaria.db").getParent(), "meltaria.db");
		new Credentials().saveCredentials("alice", "s3cret", null, app);
		launches(true, false);

		Intent started = connect(ConnectivityManager.TYPE_WIFI);
		assertEquals(SipService.class.getName(), started.getComponent().getClassName());
		// The service is built from the exact intent the receiver sent.
		ServiceController<SipService> service = Robolectric.buildService(SipService.class, started).create();
		assertTrue(SipStack.isRegistered("<sip:alice@sip.meltaria.example>", "sip:sip.meltaria.example", "alice",
				"s3cret"));
		service.destroy();
		// Destroying the service removes the registration.
		assertFalse(SipStack.isRegistered("<sip:alice@sip.meltaria.example>", "sip:sip.meltaria.example", "alice",
				"s3cret"));
	}

	@Test
	public void onlyAllowedNetworksStartItAndNothingAfterExit() {
		launches(false, false);
		// With the wifi flag off, even wifi starts nothing.
		assertNull(connect(ConnectivityManager.TYPE_WIFI));

		launches(true, false);
		// Mobile is refused until "use_data" is set; Bluetooth starts nothing in this test.
		assertNull(connect(ConnectivityManager.TYPE_MOBILE));
		assertNull(connect(ConnectivityManager.TYPE_BLUETOOTH));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_data", true).commit();
		assertEquals(SipService.class.getName(), connect(ConnectivityManager.TYPE_MOBILE).getComponent().getClassName());

		// Once the exited flag is set, no network type starts the service.
		launches(true, true);
		assertNull(connect(ConnectivityManager.TYPE_WIFI));
		assertNull(connect(ConnectivityManager.TYPE_MOBILE));
	}
}
