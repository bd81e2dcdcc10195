package com.meltaria.tribapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.service.SipService;
import com.meltaria.tribapp.toolbox.Credentials;
import com.meltaria.tribapp.toolbox.FileInstaller;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.SipStack;
import org.pjsip.pjsua.pjsip_inv_state;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class InCallTest {
	/**
	 * The order fixes the meaning of each digit in shown's result: answer, hangup, keypad,
	 * speaker, mute, bluetooth.
	 */
	private static final int[] BUTTONS = { R.id.but_answer, R.id.but_hangup, R.id.but_keypad, R.id.but_speaker,
			R.id.but_mute, R.id.but_bluetooth };
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<SipService> service;

	@After
	public void stopService() {
		// Destroys the service created in the test so it does not carry into the next one.
		service.destroy();
	}

	/** The buttons of BUTTONS shown, as a string of 0 (hidden) and 1 (shown). */
	private static String shown(InCall screen) {
		String shown = "";
		for (int id : BUTTONS) {
			// For example "110000" means only answer and hangup are visible, the ringing state.
			shown += screen.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0";
		}
		return shown;
	}

	/** Clicks a view; the screen then gets the state change UAStateReceiver started it with. */
	private void click(ActivityController<InCall> screen, int id) {
		screen.get().findViewById(id).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		// When the click started nothing, the screen is left as it is.
		if (next != null) {
			screen.newIntent(next);
		}
	}

	@Test
	public void incomingCallIsAnsweredControlledAndHungUp() throws Exception {
		// The database and the credentials are put in place before the service is created.
		FileInstaller.unzipAsset(app, "zipPrepoDB", app.getDatabasePath("meltaria.db").getParent(), "meltaria.db");
		new Credentials().saveCredentials("alice", "s3cret", null, app);
		service = Robolectric.buildService(SipService.class).create();
		// Makes bindService calls for SipService hand back this service's own binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
				service.get().onBind(null));

		// The returned call id is used later to read the call state and the DTMF digits sent.
		int call = SipStack.incomingCall("<sip:alice@sip.meltaria.example>", "sip:bob@sip.meltaria.example");
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(InCall.class.getName(), opened.getComponent().getClassName());
		ActivityController<InCall> screen = Robolectric.buildActivity(InCall.class, opened).setup();
		assertEquals("110000", shown(screen.get()));

		click(screen, R.id.but_answer);
		// Answering must reach the stack: the call is confirmed, answer hides and the other five
		// buttons show.
		assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, SipStack.callState(call));
		assertEquals("011111", shown(screen.get()));

		View keypad = screen.get().findViewById(R.id.frm_keypad);
		assertEquals(View.GONE, keypad.getVisibility());
		click(screen, R.id.but_keypad);
		assertEquals(View.VISIBLE, keypad.getVisibility());
		// The expected result "5#" means but_dtmf_d sends "#".
		click(screen, R.id.but_dtmf_5);
		click(screen, R.id.but_dtmf_d);
		assertEquals("5#", SipStack.dtmfSent(call));

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		click(screen, R.id.but_mute);
		click(screen, R.id.but_speaker);
		// Both settings are checked after both clicks, so each toggle touches only its own
		// setting; the second mute click turns mute off again.
		assertTrue(audio.isMicrophoneMute());
		assertTrue(audio.isSpeakerphoneOn());
		click(screen, R.id.but_mute);
		assertFalse(audio.isMicrophoneMute());

		click(screen, R.id.but_hangup);
		assertEquals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, SipStack.callState(call));
		// After hang-up every control is hidden and the keypad is closed again.
		assertEquals("000000", shown(screen.get()));
		assertEquals(View.GONE, keypad.getVisibility());
	}
}
