/*
 * Compound view holding the in-call buttons: it inflates call_buttons into itself, routes every
 * button's click to its own onClick, and changes which buttons are visible as setCallState
 * receives the pjsip invite state of a CallInfo. Answer, hang-up and keypad clicks are forwarded
 * as OnTriggerListener codes to the single registered listener. The mute, speaker and Bluetooth
 * toggles act directly on the system AudioManager. The button fields are assigned in
 * onFinishInflate, so setCallState and the visibility helpers must not run before it.
 */
package com.meltaria.tribapp.ui;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.models.CallInfo;
import com.meltaria.tribapp.toolbox.TLog;

import org.pjsip.pjsua.pjsip_inv_state;

public class ManageCallButtons extends FrameLayout implements View.OnClickListener {
    private final static String LOGTAG = "ManageCallButtons";

    private Button but_answer;
    private Button but_hangup;
    private Button but_keypad;
    private ToggleButton but_bluetooth;
    private ToggleButton but_mute;
    private ToggleButton but_speaker;

    /**
     * Inflating with this view as the parent and attach set to true places the layout's buttons
     * under this FrameLayout, where onFinishInflate finds them by id.
     */
    public ManageCallButtons(Context context,AttributeSet attrs) {
        super(context, attrs);
        TLog.d(LOGTAG,"inflating buttons");
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.call_buttons,
                this, // we are the parent
                true);// attach root
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        but_hangup = (Button) findViewById(R.id.but_hangup);
        but_answer = (Button) findViewById(R.id.but_answer);
        but_keypad = (Button) findViewById(R.id.but_keypad);
        but_bluetooth = (ToggleButton) findViewById(R.id.but_bluetooth);
        // Disabled at inflation; setCallState changes only visibility, so the toggle stays
        // disabled when it is shown during a confirmed call.
        but_bluetooth.setEnabled(false);
        but_speaker = (ToggleButton) findViewById(R.id.but_speaker);
        but_mute = (ToggleButton) findViewById(R.id.but_mute);
        // set listeners
        but_answer.setOnClickListener(this);
        but_keypad.setOnClickListener(this);
        but_hangup.setOnClickListener(this);
        but_bluetooth.setOnClickListener(this);
        but_mute.setOnClickListener(this);
        but_speaker.setOnClickListener(this);
        TLog.d(LOGTAG, "Buttons ready");
    }

    /**
     * Every helper sets all six buttons, so the visible set depends only on the last state
     * handled; incoming calls show answer and hang-up.
     */
    private void hideEverythingButAH() {
        but_hangup.setVisibility(VISIBLE);
        but_answer.setVisibility(VISIBLE);
        but_keypad.setVisibility(INVISIBLE);
        but_speaker.setVisibility(INVISIBLE);
        but_mute.setVisibility(INVISIBLE);
        but_bluetooth.setVisibility(INVISIBLE);
    }

    /**
     * Used while calling and connecting: only hang-up is visible.
     */
    private void hideEverythingButH() {
        but_hangup.setVisibility(VISIBLE);
        but_answer.setVisibility(INVISIBLE);
        but_keypad.setVisibility(INVISIBLE);
        but_speaker.setVisibility(INVISIBLE);
        but_mute.setVisibility(INVISIBLE);
        but_bluetooth.setVisibility(INVISIBLE);
    }

    /**
     * Used after disconnect: no button is visible.
     */
    private void hideEverything() {
        but_hangup.setVisibility(INVISIBLE);
        but_answer.setVisibility(INVISIBLE);
        but_keypad.setVisibility(INVISIBLE);
        but_speaker.setVisibility(INVISIBLE);
        but_mute.setVisibility(INVISIBLE);
        but_bluetooth.setVisibility(INVISIBLE);
    }

    /**
     * Used for a confirmed call: every control except answer is shown.
     */
    private void showEverythingButAnswer() {
        but_hangup.setVisibility(VISIBLE);
        but_answer.setVisibility(INVISIBLE);
        but_keypad.setVisibility(VISIBLE);
        but_speaker.setVisibility(VISIBLE);
        but_mute.setVisibility(VISIBLE);
        but_bluetooth.setVisibility(VISIBLE);
    }

    public void setCallState(CallInfo callInfo) {
        pjsip_inv_state state = callInfo.getCallState();
        TLog.d(LOGTAG,"setCallState: "+state.toString());
        // EARLY and NULL leave visibility unchanged, so the buttons from the previous state
        // remain. Example: an outgoing call goes CALLING (hang-up only), then EARLY (unchanged),
        // then CONFIRMED (everything but answer), then DISCONNECTED (nothing).
        switch (state) {
            case PJSIP_INV_STATE_EARLY:
                break;
            case PJSIP_INV_STATE_CALLING:
                hideEverythingButH();
                break;
            case PJSIP_INV_STATE_INCOMING:
                hideEverythingButAH();
                break;
            case PJSIP_INV_STATE_CONNECTING:
                hideEverythingButH();
                break;
            case PJSIP_INV_STATE_CONFIRMED:
                showEverythingButAnswer();
                break;
            case PJSIP_INV_STATE_DISCONNECTED:
                hideEverything();
                break;
            case PJSIP_INV_STATE_NULL:
                break;
            default:
                TLog.w(LOGTAG,"Unexpected state: "+state.toString());
        }
    }

    /**
     * Codes passed to onTrigger; this class dispatches only ANSWER, HANGUP and KEYPAD, because the
     * toggles change audio directly.
     */
    public interface OnTriggerListener {
        int ANSWER = 1;
        int HANGUP = 2;
        int BLUETOOTH_ON = 3;
        int BLUETOOTH_OFF = 4;
        int MUTE_ON = 5;
        int MUTE_OFF = 6;
        int SPEAKER_ON = 7;
        int SPEAKER_OFF = 8;
        int KEYPAD = 9;
        int DTMF_0 = 10;
        int DTMF_1 = 11;
        int DTMF_2 = 12;
        int DTMF_3 = 13;
        int DTMF_4 = 14;
        int DTMF_5 = 15;
        int DTMF_6 = 16;
        int DTMF_7 = 17;
        int DTMF_8 = 18;
        int DTMF_9 = 19;
        int DTMF_s = 20;
        int DTMF_d = 21;
        void onTrigger(int what);
    }

    /**
     * Holds one listener; a later setOnTriggerListener call replaces the earlier one, and null is
     * accepted.
     */
    OnTriggerListener onTriggerListener;

    public void setOnTriggerListener(OnTriggerListener listener) {
        onTriggerListener = listener;
    }

    /**
     * With no listener set, the event is logged as an error and dropped.
     */
    private void dispatchTriggerEvent(int what) {
        if (onTriggerListener != null) {
            onTriggerListener.onTrigger(what);
        } else {
            TLog.e(LOGTAG, "can't dispatch event "+Integer.toString(what));
        }
    }

    @Override
    public void onClick(View view) {
        int buttonClicked = view.getId();
        TLog.d(LOGTAG, "click "+Integer.toString(buttonClicked));
        AudioManager am = (AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Clicks from views other than the six buttons match no case and do nothing.
        switch (buttonClicked) {
            case R.id.but_answer:
                dispatchTriggerEvent(OnTriggerListener.ANSWER);
                break;
            case R.id.but_hangup:
                dispatchTriggerEvent(OnTriggerListener.HANGUP);
                break;
            case R.id.but_keypad:
                dispatchTriggerEvent(OnTriggerListener.KEYPAD);
                break;
            case R.id.but_bluetooth:
                // The checked state after the click decides the change: checked turns Bluetooth
                // SCO on, unchecked turns it off.
                if (((ToggleButton) view).isChecked()) {
                    TLog.d(LOGTAG, "bluetooth on");
                    am.setBluetoothScoOn(true);
                } else {
                    TLog.d(LOGTAG, "bluetooth off");
                    am.setBluetoothScoOn(false);
                }
                break;
            case R.id.but_mute:
                // Mute follows the toggle: checked mutes the microphone and unchecked unmutes it.
                if (((ToggleButton) view).isChecked()) {
                    TLog.d(LOGTAG,"mute");
                    am.setMicrophoneMute(true);
                } else {
                    TLog.d(LOGTAG,"unmute");
                    am.setMicrophoneMute(false);
                }
                break;
            case R.id.but_speaker:
                // The speakerphone follows the toggle in the same way, so the button and the audio
                // route stay matched only while nothing else changes the route.
                if (((ToggleButton) view).isChecked()) {
                    TLog.d(LOGTAG,"speaker on");
                    am.setSpeakerphoneOn(true);
                } else {
                    TLog.d(LOGTAG,"speaker off");
                    am.setSpeakerphoneOn(false);
                }
                break;
        }
    }

}
