/*
 * Checks how SipService reacts to headset media-button broadcasts during calls driven through
 * SipStack. Setup installs the database and credentials, creates the service and registers a
 * priority-0 receiver that counts every press reaching it. press sends an ordered broadcast and
 * reports a press as consumed when that counter did not move. The service is destroyed after each
 * test, so a test that destroys it early must create a new one.
 */
package com.meltaria.tribapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.meltaria.tribapp.toolbox.Credentials;
import com.meltaria.tribapp.toolbox.FileInstaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.SipStack;
import org.pjsip.pjsua.pjsip_inv_state;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HeadsetButtonReceiverTest {
	private static final String ALICE = "<sip:alice@sip.meltaria.example>";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<SipService> service;
	/** Presses that reached a lower-priority receiver, i.e. that the app did not consume. */
	private int passedOn = 0;

	@Before
	public void startService() throws Exception {
		// The packaged database and stored credentials must exist before create, since the service
		// sets up its account from them.
		FileInstaller.unzipAsset(app, "zipPrepoDB", app.getDatabasePath("meltaria.db").getParent(), "meltaria.db");
		new Credentials().saveCredentials("alice", "s3cret", null, app);
		service = Robolectric.buildService(SipService.class).create();
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
		// Ordered broadcasts run receivers by priority, and one that aborts stops delivery. This
		// low-priority counter therefore sees only presses the app let through.
		filter.setPriority(0);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				passedOn++;
			}
		}, filter);
	}

	@After
	public void stopService() {
		service.destroy();
	}

	/** Sends a hook key event as the system does; returns whether the app consumed it. */
	private boolean press(int action, int keyCode) {
		int before = passedOn;
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)), null);
		// Idling the main looper delivers the ordered broadcast to every receiver before the count
		// is compared.
		ShadowLooper.idleMainLooper();
		return passedOn == before;
	}

	@Test
	public void hookAnswersThenHangsUp() {
		int call = SipStack.incomingCall(ALICE, "sip:bob@sip.meltaria.example");
		// Only a HEADSETHOOK key-down acts: a key-up, and a play/pause key-down, pass on and leave
		// the call ringing.
		assertFalse(press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		assertFalse(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		assertEquals(pjsip_inv_state.PJSIP_INV_STATE_INCOMING, SipStack.callState(call));

		// The first hook press answers the ringing call.
		assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, SipStack.callState(call));
		// a second caller while in a call is refused, and the hook still acts on the first call
		int second = SipStack.incomingCall(ALICE, "sip:carol@sip.meltaria.example");
		assertEquals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, SipStack.callState(second));
		// With the second call already disconnected, this press hangs up the first call.
		assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		assertEquals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, SipStack.callState(call));

		// With no call left, the press is passed on.
		assertFalse(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
	}

	@Test
	public void pressIsNotConsumedAfterTheFarEndHangsUpOrTheServiceStops() {
		int call = SipStack.incomingCall(ALICE, "sip:bob@sip.meltaria.example");
		// After the remote hang-up the call is gone, so the hook has nothing to act on.
		SipStack.remoteHangup(call);
		assertFalse(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));

		SipStack.incomingCall(ALICE, "sip:bob@sip.meltaria.example");
		service.destroy();
		// With a call ringing but the service destroyed, the press is not consumed.
		assertFalse(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		// A new service is created so that the @After destroy has a live one to stop.
		service = Robolectric.buildService(SipService.class).create();
	}
}
