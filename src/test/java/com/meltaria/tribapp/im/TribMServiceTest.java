/*
 * Runs TribMService under Robolectric against the prosody rule and checks the whole client path.
 * It checks login, roster presence, a notification for an incoming message, the contact list
 * screen and disconnection. It also checks reaction to network loss and a failed login. Each test
 * seeds the preferences through startService, waits on background XMPP threads with waitFor, and
 * binds ContactList to the live service through openContactList. Uncaught exceptions on any thread
 * are collected in crashes and must stay empty.
 */
package com.meltaria.tribapp.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.TribApp;
import com.meltaria.tribapp.TribMService;
import com.meltaria.tribapp.im.service.XmppFacade;
import com.meltaria.tribapp.im.service.aidl.IXmppFacade;
import com.meltaria.tribapp.im.ui.ContactList;
import com.meltaria.tribapp.toolbox.PasswordHasher;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** TribMService against a running prosody, with alice as the app's user and bob writing to her. */
@RunWith(RobolectricTestRunner.class)
public class TribMServiceTest {

	/**
	 * The server account holds this uppercased hash of "secret", while startService stores plain
	 * "secret" in the preferences and the login is still expected to succeed. The second client in
	 * the first test logs in with the hash directly.
	 */
	private static final String ALICE_HASH = PasswordHasher.hash("secret").toUpperCase();
	private static final String BOB = "bob@" + Prosody.HOST;

	/**
	 * As a ClassRule, one server with both accounts serves every test in the class.
	 */
	@ClassRule
	public static final Prosody prosody = new Prosody("alice", ALICE_HASH, "bob", "bobpw");

	private final TribApp app = (TribApp) RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final List<Throwable> crashes = new ArrayList<>();

	@Before
	public void catchCrashes() {
		// Exceptions thrown on the service's own threads would not fail a test by themselves; they
		// are recorded here and asserted empty at the end.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
	}

	@After
	public void stopCatching() {
		// Restored so that later test classes in the same JVM are not affected.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void logsInNotifiesListsContactAndDisconnects() throws Exception {
		ServiceController<TribMService> controller = startService("secret");
		TribMService service = controller.get();
		XmppFacade facade = (XmppFacade) service.getBind();
		waitFor(app::isIMConnected);
		assertTrue(facade.isConnected());
		// With no contacts yet, the empty-list view is the one shown.
		ContactList empty = openContactList(service, new Intent(app, ContactList.class));
		assertEquals(View.VISIBLE, empty.findViewById(R.id.im_nocontact).getVisibility());

		// alice (from another client) adds bob, who is online, then bob writes to her
		XMPPConnection bob = login("bob", "bobpw", "Smack");
		// The resource "other" gives alice a second session beside the app's, so the app's
		// connection stays up while this one edits her roster.
		XMPPConnection alice = login("alice", ALICE_HASH, "other");
		alice.getRoster().createEntry(BOB, "bob", null);
		// The app sees bob online only after the roster entry made by the other session reaches it
		// and bob's presence follows.
		waitFor(() -> facade.getPresence(BOB) == IXmppFacade.PRESENCE_ONLINE);
		// This leaves the app's session as alice's only connected one before bob writes.
		alice.disconnect();
		bob.getChatManager().createChat("alice@" + Prosody.HOST, null).sendMessage("hello");
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// The notification text is the localized prefix followed by the sender's user name.
		assertEquals(app.getString(R.string.newmsgfrom) + " bob", shadowOf(notification).getContentText());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ContactList.class.getName(), opens.getComponent().getClassName());

		// Opening the screen through the notification's own intent checks that the screen that
		// intent leads to lists bob.
		ListView list = openContactList(service, opens).findViewById(R.id.contactlist);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(1, list.getAdapter().getCount());
		TextView row = (TextView) list.getAdapter().getView(0, null, list);
		assertEquals("bob", row.getText().toString());
		// Index 0 of the compound drawables is the left one, which carries the presence icon.
		assertEquals(R.drawable.presence_online, shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());

		// Destroying the service disconnects it. The stored status, set to BUSY in startService,
		// is expected to be AVAILABLE afterwards.
		controller.destroy();
		bob.disconnect();
		assertFalse(facade.isConnected());
		assertFalse(app.isIMConnected());
		assertEquals(TribMService.PRESENCE_AVAILABLE, prefs.getInt(TribApp.IM_STATUS_KEY, -1));
		assertTrue(crashes.isEmpty());
	}

	@Test
	public void networkDropMarksNotConnected() throws Exception {
		ServiceController<TribMService> controller = startService("secret");
		waitFor(app::isIMConnected);
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A connectivity broadcast while a network is still active must leave the connection
		// marked connected.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertTrue(app.isIMConnected());

		// A null active network stands for no network at all. The original info is put back
		// afterwards so that later tests see a network again.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertFalse(app.isIMConnected());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		controller.destroy();
	}

	@Test
	public void wrongPasswordLeavesNotConnected() throws Exception {
		ServiceController<TribMService> controller = startService("wrong");
		// The login attempt runs on a thread with this name; joining it, for up to 5 s each, lets
		// the failed attempt finish before the asserts. If no such thread exists, nothing is
		// waited for.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("XmppConnectionAdapter"))
				thread.join(5000);
		assertFalse(app.isIMConnected());
		assertFalse(controller.get().getBind().isConnected());
		ContactList list = openContactList(controller.get(), new Intent(app, ContactList.class));
		// A failed login shows the no-connection view rather than the empty-contacts one.
		assertEquals(View.VISIBLE, list.findViewById(R.id.im_nocnx).getVisibility());
		controller.destroy();
		assertTrue(crashes.isEmpty());
	}

	private ServiceController<TribMService> startService(String password) {
		// commit writes synchronously, so the values are in place before the service is created on
		// the next line.
		prefs.edit().putString("username", "alice").putString("password", password)
				.putInt(TribApp.IM_STATUS_KEY, TribMService.PRESENCE_BUSY).commit();
		return Robolectric.buildService(TribMService.class).create().startCommand(0, 0);
	}

	private ContactList openContactList(TribMService service, Intent intent) {
		// Robolectric's bindService delivers this binder for the component, so the activity binds
		// to this running service rather than creating another.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, TribMService.class), service.onBind(intent));
		ContactList list = Robolectric.buildActivity(ContactList.class, intent).setup().get();
		// Runs the posted service-connection callbacks so that the activity has filled its views
		// before it is inspected.
		ShadowLooper.idleMainLooper();
		return list;
	}

	private static XMPPConnection login(String user, String password, String resource) throws Exception {
		XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration(Prosody.HOST, 5222));
		connection.connect();
		connection.login(user, password, resource);
		return connection;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 100 times, 50 ms apart (about 5 s). The final assertTrue evaluates the
		// condition once more, so a timeout fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}
}
