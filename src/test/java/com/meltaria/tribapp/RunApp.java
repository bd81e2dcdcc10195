/*
 * A JUnit method under Robolectric drives the app's launch. It sets up the device's id and
 * network, starts AccountServer and PaymentGateway, builds the launcher activity, then polls for
 * the activity it starts next and prints that one, or the launcher activity if none follows.
 * Printing walks each activity's view tree and writes out every visible non-empty TextView. Both
 * servers are stopped in a finally block; the Prosody rule starts and stops with the class.
 */
package com.meltaria.tribapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltaria.tribapp.im.Prosody;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.AccountServer;
import standin.PaymentGateway;

/**
 * The README's start command, not a test: starts the app from its launcher entry under Robolectric,
 * with the stand-in servers and prosody running, on a device with wifi up, and prints each screen
 * reached with the texts on it.
 *   mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	/**
	 * As a ClassRule, Prosody is set up once before the class's test methods run and torn down
	 * after them.
	 */
	@ClassRule
	public static final Prosody prosody = new Prosody();

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the device's part: its id, wifi up and no mobile data
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "run-device");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile data is disconnected and wifi is connected, so the app sees only wifi.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		AccountServer accounts = new AccountServer(2500);
		PaymentGateway payments = new PaymentGateway();
		try {
			// This resolves to the activity the manifest marks as the launcher.
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity screen = show(launch);
			// Splash asks the account server about this device on a thread, then routes on
			Intent next = null;
			// Polls up to 100 times, 50 ms apart, so about 5 seconds. idleMainLooper runs the work
			// that Splash's thread posted to the main thread, and getNextStartedActivity returns
			// the Intent of an activity started since the last check.
			for (int i = 0; i < 100 && next == null; i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
				next = shadowOf(screen).getNextStartedActivity();
			}
			// When nothing is started within the window, the launcher screen is printed again as
			// it stands then.
			if (next != null) {
				show(next);
			} else {
				print(screen);
			}
		} finally {
			// The finally block stops both servers even when a step above throws.
			payments.stop();
			accounts.stop();
		}
	}

	private static Activity show(Intent intent) throws ClassNotFoundException {
		// The class comes from the Intent's component name, so the Intent must name an explicit
		// activity.
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the activity through create, start and resume before its views are read.
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		print(activity);
		return activity;
	}

	private static void print(Activity activity) {
		System.out.println("== activity reached: " + activity.getClass().getName());
		texts(activity.getWindow().getDecorView());
	}

	private static void texts(View view) {
		// Buttons are TextViews too, so their labels are printed as well. Visibility is checked on
		// each view alone, not on its parents.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE
				&& ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
