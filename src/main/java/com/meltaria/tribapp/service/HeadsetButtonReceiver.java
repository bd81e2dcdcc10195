/*
 * Passes headset hook button presses to a UAStateReceiver held in a static field. If that handler
 * reports it dealt with the press, the broadcast is aborted so later receivers do not see it.
 * Until setService supplies a handler, every broadcast is logged and then ignored.
 */
package com.meltaria.tribapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.meltaria.tribapp.pjsip.UAStateReceiver;
import com.meltaria.tribapp.utils.Log;

public class HeadsetButtonReceiver extends BroadcastReceiver {
	private static final String THIS_FILE = "HeadsetButtonReceiver";
	/**
	 * Static, so every receiver instance the system creates shares the one handler set through
	 * setService; null means no handler yet.
	 */
	private static UAStateReceiver UAReceiver = null;

	@Override
    public void onReceive (Context context, Intent intent) {
		Log.d(THIS_FILE, "onReceive");
		if (UAReceiver != null) {
			if(Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
				KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if(event != null) {
					Log.d(THIS_FILE, "Key : "+event.getKeyCode() );
				}
				// Only the key-down event is handled, so one press reaches the handler once even
				// though a down and an up event are both broadcast.
				if(event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
					if(UAReceiver.handleHeadsetButton()) {	
						// abortBroadcast only has an effect when the media button intent is sent
						// as an ordered broadcast.
						abortBroadcast();
					}
				}
			}
		}
    }

	public static void setService(UAStateReceiver aUAReceiver) {
		UAReceiver = aUAReceiver;
	}
}
