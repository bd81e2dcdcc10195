/*
 * Screen that finishes registration for a nickname passed in the launching intent: the user picks
 * a password and may give an email, the click handler validates them, then a background thread
 * registers through Login and hands a result code to a Handler on the UI thread. The fields
 * nickName, psw, newEmail and regCode are shared between the click handler, the worker thread and
 * uiCallback, so the thread must set regCode before it sends its message. On code 0 the handler
 * saves the account to the default shared preferences, installs the bundled database through
 * newCredentials and opens AcceptTerms. Every other code only shows a toast or logs.
 */
package com.meltaria.tribapp.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.TribConfig;
import com.meltaria.tribapp.service.Login;
import com.meltaria.tribapp.toolbox.Credentials;
import com.meltaria.tribapp.toolbox.FileInstaller;
import com.meltaria.tribapp.toolbox.TLog;
import com.meltaria.tribapp.toolbox.ValidateFields;

import java.util.Date;

public class LoginPrepo extends Activity {

	Context thiscontext = this;
	private boolean isPswValid = true;
	private boolean isLoginValid = true;
	/**
	 * Written by the registration thread, either as the server's result code or as 9000 when it
	 * throws, and read by uiCallback; the starting value is always replaced before a message is
	 * sent.
	 */
	private int regCode = 999;
	private String nickName;
	private String email;
	/**
	 * Email sent to the server: the typed text, the intent's email when the typed text fails
	 * validation, or empty when the field is left blank.
	 */
	private String newEmail;
	private String psw;
	private static String LOGTAG = "LoginPrepo";
	ProgressDialog progDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TLog.v(LOGTAG, "onCreate()");
		setContentView(R.layout.login_prepo);
		ScrollView scr_main = (ScrollView) findViewById(R.id.scr_main);
		if (scr_main != null) {
			scr_main.setBackgroundResource(TribConfig.BG);
		}
		Bundle extras = getIntent().getExtras();
		// Without extras or a nickName the method returns before any listener is set, so the login
		// button does nothing.
		if (extras == null) {
			TLog.e(LOGTAG, "no extra!");
			return;
		}
		nickName = extras.getString("nickName");
		if (nickName == null) {
			TLog.e(LOGTAG, "no nickName!");
			return;
		}
		// A missing email becomes empty, so the email field and the newEmail fallback never hold
		// null.
		email = extras.getString("email");
		if (email == null) {
			email = "";
		}
		// Logo
		ImageView img_logo = (ImageView) findViewById(R.id.ima_login_logo);
		img_logo.setImageDrawable(getResources().getDrawable(TribConfig.LOGO));
		// Edittexts and textview
		final EditText edi_login = (EditText) findViewById(R.id.edi_login_nickname);
		final EditText edi_pwd = (EditText) findViewById(R.id.edi_login_password);
		final EditText edi_email = (EditText) findViewById(R.id.edi_login_email);
		final TextView tex_help = (TextView) findViewById(R.id.tex_login_help);
		// Button
		Button but_login = (Button) findViewById(R.id.but_login);
		but_login.setBackgroundResource(TribConfig.BUTTON_BG);
		// The nickname comes from the intent and is read-only; only the password and email can be
		// edited.
		edi_login.setText(nickName);
		edi_login.setEnabled(false);
		edi_login.setFocusable(false);
		edi_email.setText(email);
		// Both focus listeners share tex_help: gaining focus shows that field's hint in cyan, and
		// losing it hides the text.
		edi_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) {
					tex_help.setVisibility(View.VISIBLE);
					tex_help.setText(getResources().getString(R.string.choosepwd));
					tex_help.setTextColor(Color.CYAN);
				} else {
					tex_help.setVisibility(View.INVISIBLE);
				}
			}
		});
		edi_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) {
					tex_help.setVisibility(View.VISIBLE);
					tex_help.setText(getResources().getString(R.string.enter_email));
					tex_help.setTextColor(Color.CYAN);
				} else {
					tex_help.setVisibility(View.INVISIBLE);
				}
			}
		});
		but_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TLog.d(LOGTAG, "onClick()");
				ValidateFields vf = new ValidateFields();
				// Check password and login
				isLoginValid = true;
				isPswValid = true;
				edi_login.setTextColor(Color.BLACK);
				edi_pwd.setTextColor(Color.BLACK);
				psw = edi_pwd.getText().toString();
				String userpsw = nickName + psw;
				TLog.d(LOGTAG, "user: " + nickName);
				// The product is zero when either string is empty, so this branch needs both to be
				// non-empty. Example: nickName "abcd" with psw "abcd1" passes; with psw "abc" the
				// length check fails, the nickname still qualifies, and only the password is
				// marked invalid.
				if ((nickName.length() * psw.length()) > 0) {
					if ((vf.isAlphaNumeric(userpsw) == true)
							&& (nickName.length() >= 4)
							&& (psw.length() >= 4)) {
						// A password equal to the nickname is rejected even when it passes the
						// character and length checks.
						if (nickName.equals(psw)) {
							isPswValid = false;
							TLog.d(LOGTAG, "username and psw are the same");
						} else {
							isLoginValid = true;
							isPswValid = true;
							edi_login.setTextColor(Color.BLACK);
							edi_pwd.setTextColor(Color.BLACK);
						}
					} else if ((vf.isAlphaNumeric(nickName) == true)
							&& (nickName.length() >= 4)) {
						isPswValid = false;
						TLog.d(LOGTAG, "invalid psw");
					} else {
						isLoginValid = false;
						TLog.d(LOGTAG, "invalid login");
					}
				} else if (nickName.length() < 4) {
					isLoginValid = false;
					TLog.d(LOGTAG, "login length < 4");
				} else {
					isPswValid = false;
					TLog.d(LOGTAG, "psw length < 4");
				}
				// Login errors take precedence over password errors; registration starts only when
				// both are valid.
				if (isLoginValid == false) {
					tex_help.setVisibility(View.VISIBLE);
					tex_help.setText(getResources().getString(R.string.choosenick));
					tex_help.setTextColor(Color.RED);
					edi_login.requestFocus();
					edi_login.setTextColor(Color.RED);
					Toast.makeText(thiscontext,
							getString(R.string.login_invalid),
							Toast.LENGTH_LONG).show();
				} else if (isPswValid == false) {
					tex_help.setVisibility(View.VISIBLE);
					tex_help.setText(getResources().getString(R.string.choosepwd));
					tex_help.setTextColor(Color.RED);
					edi_pwd.requestFocus();
					edi_pwd.setTextColor(Color.RED);
					Toast.makeText(thiscontext,
							getString(R.string.psw_invalid),
							Toast.LENGTH_LONG).show();
				} else {
					// Check if one has entered an email address
					newEmail = edi_email.getText().toString();
					// An invalid typed email falls back to the intent's email without showing an
					// error.
					if ((newEmail.equals("")) == true) {
						// Ok, no new email address
					} else if (vf.isValidEmailAddress(newEmail) != true) {
						TLog.d(LOGTAG, "invalid email");
						newEmail = email;
					}
					// Show progress bar while registering
					progDialog = ProgressDialog.show(thiscontext,
							getResources().getString(R.string.registering),
							getResources().getString(R.string.registering2),
							true, false);
					// register user
					registerUser();
				}
			}
		});
	}

	/**
	 * Set info_just_changed, install the prepared database and save the credentials.
	 */
	private void newCredentials(String user, String password, Context pcontext) {
		// The info_just_changed flag is committed first, then the database is installed, then the
		// credentials are saved; an install failure is only logged inside installDatabase, so the
		// credentials are still saved.
		TLog.v(LOGTAG, "newCredentials(): " + user);
		// Add information to the shared preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(thiscontext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("info_just_changed", true);
		editor.commit();
		TLog.d(LOGTAG, "info_just_changed set to true");
		installDatabase();
		new Credentials().saveCredentials(user, password, null,
				this);
	}

	/**
	 * Register the user on a background thread and report the result to uiCallback
	 */
	private void registerUser() {
		// Network work runs on a plain thread, and its result reaches the UI only through
		// uiCallback.
		TLog.d(LOGTAG, "registerUser()");
		// Launch a thread
		Thread thrd = new Thread() {
			@Override
			public void run() {
				try {
					TLog.d(LOGTAG, "Trying to register the user");
					Login login = new Login(thiscontext);
					// Only the first element of the returned array is used, as the result code.
					int[] register = login.registerUser("initLogin",nickName,psw,newEmail);
					regCode = register[0]; // register code
					TLog.d(LOGTAG, "register: " + Integer.toString(regCode));
					uiCallback.sendEmptyMessage(0);
				} catch (Exception e) {
					TLog.e(LOGTAG, e.toString());
					e.printStackTrace();
					// Any exception is mapped to 9000, which uiCallback reports as no network.
					regCode = 9000;
					uiCallback.sendEmptyMessage(0);
				}
			}
		};
		thrd.start();
	}

	/**
	 * Callback used by the registerUser thread to handle the register code
	 */
	private final Handler uiCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The Handler is created with the activity, so this runs on the UI thread and may
			// touch views and start activities.
			try {
				// Switch regCode
				switch (regCode) {
					case 0: // Registration ok
						// Add information to the shared preferences
						Date date = new Date();
						// The account fields and the purchase counters (lastbuyms set to now,
						// nbbuyattem set to 0) are committed before newCredentials writes
						// info_just_changed to the same preferences.
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(thiscontext);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("username", nickName);
						editor.putString("password", psw);
						editor.putString("email", newEmail);
						editor.putString("dbvers", "1");
						editor.putLong("lastbuyms", date.getTime());
						editor.putInt("nbbuyattem", 0);
						editor.commit();
						// Create database
						newCredentials(nickName, psw, thiscontext);
						// Start AcceptTerms activity
						Intent goNext = new Intent(thiscontext, AcceptTerms.class);
						goNext.putExtra("from_register", true);
						// If AcceptTerms already exists in the task, CLEAR_TOP removes the
						// activities above it instead of stacking a new copy.
						goNext.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(goNext);
						break;
					// Codes 1, 2, 4, 5 and 8 all show the same invalid-login message.
					case 1:
						Toast.makeText(thiscontext,
								getResources().getString(R.string.invalid_login_info),
								Toast.LENGTH_LONG).show();
						break;
					case 2:
						Toast.makeText(thiscontext,
								getResources().getString(R.string.invalid_login_info),
								Toast.LENGTH_LONG).show();
						break;
					case 4:
						Toast.makeText(thiscontext,
								getResources().getString(R.string.invalid_login_info),
								Toast.LENGTH_LONG).show();
						break;
					case 5:
						Toast.makeText(thiscontext,
								getResources().getString(R.string.invalid_login_info),
								Toast.LENGTH_LONG).show();
						break;
					case 6: // remote server error or timeout
						Toast.makeText(thiscontext,
								getResources().getString(R.string.remote_server_timeout),
								Toast.LENGTH_LONG).show();
						break;
					case 7: // username already in use
						Toast.makeText(thiscontext,
								getResources().getString(R.string.nickname_already_taken),
								Toast.LENGTH_LONG).show();
						break;
					case 8: // invalid login
						Toast.makeText(thiscontext,
								getResources().getString(R.string.invalid_login_info),
								Toast.LENGTH_LONG).show();
						break;
					case 9: // deviceId already registered
					case 11: // deviceId already registered
						Toast.makeText(thiscontext,
								getResources().getString(R.string.device_already_registered),
								Toast.LENGTH_LONG).show();
						break;
					case 22: // account locked
						Toast.makeText(thiscontext,
								getResources().getString(R.string.account_locked),
								Toast.LENGTH_LONG).show();
						Toast.makeText(thiscontext,getResources()
								.getString(R.string.plz_contact_our_support_team),
								Toast.LENGTH_LONG).show();
						break;
					case 9000: // no network
						Toast.makeText(thiscontext,
								getResources().getString(R.string.nonet),
								Toast.LENGTH_LONG).show();
						break;
					// Unknown codes are only logged and the user sees no message, but the dialog
					// below is still dismissed.
					default: // unknown error
						TLog.d(LOGTAG, "unknown register code error: " + Integer.toString(regCode));
						break;
				}
				// Placed after the switch so the non-cancelable dialog from the click handler
				// closes whatever the code; an exception earlier in the switch skips this line and
				// is only logged.
				progDialog.dismiss();
			} catch (Exception e) {
				TLog.e(LOGTAG, e.toString());
				e.printStackTrace();
			}
		}
	};

	/**
	 * Install the prepared database (from the assets) to the phone
	 */
	private void installDatabase() {
		TLog.v(LOGTAG, "installDatabase()");
		// Create the database
		try {
            // Unzips the zipPrepoDB asset into the folder that holds meltaria.db; failures are
            // logged and not rethrown, so callers carry on.
            FileInstaller.unzipAsset(this,"zipPrepoDB", getDatabasePath("meltaria.db").getParent(),"meltaria.db");
		} catch (Exception e) {
			TLog.e(LOGTAG, "cant create prepo db: " + e.toString());
			e.printStackTrace();
		}
		TLog.v(LOGTAG, "installDatabase() ends");
	}
}
