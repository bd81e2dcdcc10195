/*
 * Drives the Splash activity through its launch paths under Robolectric, against a local
 * AccountServer. setUp fixes the device id, brings wifi up and starts the server. Splash looks the
 * device up on a background thread that posts back to the main looper, so waitFor and next
 * alternate sleeping with idling that looper. backTo re-runs the lifecycle that returning to
 * Splash would cause and asserts that nothing opens twice. network and waitFor are public static,
 * so they can be used outside this class.
 */
package com.meltaria.tribapp.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.TribConfig;
import com.meltaria.tribapp.toolbox.PasswordHasher;
import com.meltaria.tribapp.ui.AcceptTerms;
import com.meltaria.tribapp.ui.LoginPrepo;
import com.meltaria.tribapp.ui.Main;
import com.meltaria.tribapp.ui.Welcome;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private AccountServer server;

	/** Mobile down, wifi up or down (Robolectric's default mobile link is EDGE, which Splash refuses). */
	public static void network(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile is set explicitly to disconnected so that only wifi decides the outcome.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** Runs the main looper until the condition holds (Splash's lookup thread posts back to it). */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Fails after 100 rounds, about 5 s. Each round also idles the main looper so that posts
		// from the lookup thread run.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue(i < 100);
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Waits for the next screen the activity starts. */
	public static Intent next(Activity a) throws InterruptedException {
		// getNextStartedActivity removes what it returns, so the intent is kept in this array from
		// the check that found it.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
		return started[0];
	}

	@Before
	public void setUp() throws Exception {
		// A fixed device id makes the stored "deviceid" predictable and lets tieDevice link this
		// device to an account.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-42");
		network(true);
		server = new AccountServer(0);
	}

	@After
	public void tearDown() {
		// A test that stops the server itself sets server to null, which this check allows for.
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void firstLaunchAsksTheServerAboutTheDevice() throws Exception {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// With no account tied to the device, the first launch goes to Welcome and stores the
		// device id and the default gateway.
		assertEquals(Welcome.class.getName(), next(splash).getComponent().getClassName());
		assertEquals("dev-42", PreferenceManager.getDefaultSharedPreferences(app).getString("deviceid", null));
		assertEquals(TribConfig.SIP_DEFAULT_GATEWAY,
				PreferenceManager.getDefaultSharedPreferences(app).getString("tribapp_satellite", null));

		server.addAccount("alice", PasswordHasher.hash("secret"), "alice@mail.example");
		server.tieDevice("dev-42", "alice");
		// Once the server ties the device to alice, a new launch goes to LoginPrepo with her
		// nickname and email.
		Intent login = next(Robolectric.buildActivity(Splash.class).setup().get());
		assertEquals(LoginPrepo.class.getName(), login.getComponent().getClassName());
		assertEquals("alice", login.getStringExtra("nickName"));
		assertEquals("alice@mail.example", login.getStringExtra("email"));
	}

	@Test
	public void offlineLaunchesStopAtTheSplash() throws Exception {
		// With the network up but the server gone, the lookup fails and Splash shows the
		// no-network text.
		server.stop();
		server = null;
		TextView netinit = Robolectric.buildActivity(Splash.class).setup().get().findViewById(R.id.tex_netinit);
		String nonet = app.getString(R.string.nonet);
		waitFor(() -> nonet.equals(netinit.getText().toString()));
		// The ARGB value 0xFFFF0000 is opaque red.
		assertEquals(0xFFFF0000, netinit.getCurrentTextColor());

		network(false);
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// With neither link usable, Splash toasts and finishes straight away.
		assertEquals(app.getString(R.string.no3gnowifi), ShadowToast.getTextOfLatestToast());
		assertTrue(splash.isFinishing());
		// its lookup thread still runs: let it end here
		TextView late = splash.findViewById(R.id.tex_netinit);
		waitFor(() -> nonet.equals(late.getText().toString()));
	}

	@Test
	public void anEdgeLinkEndsTheSplashAndNothingOpens() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected mobile link of EDGE subtype is treated as no usable network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(app.getString(R.string.no3gnowifi), ShadowToast.getTextOfLatestToast());
		assertTrue(splash.isFinishing());
		// The pause and the idle give any late start a chance to happen, so the null check below
		// means nothing opened.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}

	/**
	 * Plays the system's part once the screen Splash opened has closed: a Splash still there (not
	 * finishing, and kept in the history) stops and resumes. Nothing may then be opened again.
	 */
	private void backTo(ActivityController<Splash> splash) throws Exception {
		// The activity's manifest flags show whether the system would keep it in the history.
		ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, Splash.class), 0);
		if (!splash.get().isFinishing() && (info.flags & ActivityInfo.FLAG_NO_HISTORY) == 0) {
			splash.pause().stop().restart().start().resume();
		}
		// Gives Splash's background work time to post anything it would still start.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	public void laterLaunchWithoutTermsAsksForThemAndDeclineLeaves() throws Exception {
		Robolectric.buildActivity(Main.class).setup();
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		Intent terms = next(splash.get());
		assertEquals(AcceptTerms.class.getName(), terms.getComponent().getClassName());
		// Declining the terms closes AcceptTerms, after which control returns to Splash.
		Robolectric.buildActivity(AcceptTerms.class, terms).setup().get().findViewById(R.id.but_declineterms).performClick();
		backTo(splash);
		// After a decline, the terms flag stays 0.
		assertEquals(0, app.getSharedPreferences("TERMSOK", 0).getInt("TERMSOK", 0));
	}

	@Test
	public void laterLaunchWithTheTermsGoesHomeOnce() throws Exception {
		Robolectric.buildActivity(Main.class).setup();
		// With the terms flag already 1, Splash goes straight to Main.
		app.getSharedPreferences("TERMSOK", 0).edit().putInt("TERMSOK", 1).commit();
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		assertEquals(Main.class.getName(), next(splash.get()).getComponent().getClassName());
		// Returning to Splash must not open Main a second time.
		backTo(splash);
	}
}
