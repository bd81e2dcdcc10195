/*
 * Runs account sign-up: it collects a nickname, a password and an optional email, checks them
 * locally, and then sends the registration over the network on a background thread. onCreate sets
 * up a shared help label for the three fields and a submit handler. The submit handler validates
 * the input, snapshots it into regUser, regPsw and regEmail, shows a blocking progress dialog and
 * calls registerUser. The worker thread writes regCode and beans, then posts to uiCallback. On
 * success uiCallback saves the account to the default preferences, unpacks the database through
 * newCredentials and opens AcceptTerms; each failure code shows a toast instead.
 */
package com.meltaria.tribapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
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

public class Register extends Activity {
    
    private static String LOGTAG = "Register";
    Context thiscontext = this;
    /**
     * Used from the worker thread in registerUser. Its registerUser result is read as an array:
     * slot 0 holds the result code and slot 1 the free-credit amount, which is read only when the
     * code is 1.
     */
    private final Login login = new Login(this);
    /**
     * These two flags are reset at the start of every click. Whichever flag ends false decides
     * which field is highlighted and which message is shown.
     */
    private boolean isPswValid = true;
    private boolean isLoginValid = true;
    /**
     * Written by the worker thread and read by uiCallback. The value 1 means success, -1 to -4
     * each map to a toast, and any other value is only logged. The starting value 999 falls into
     * the default branch.
     */
    private int regCode = 999;
    ProgressDialog progDialog = null;
    /**
     * regUser, regPsw and regEmail are a snapshot taken at submit time. The worker thread sends
     * them to the server, and the success branch stores them in preferences.
     */
    private String regUser = "";
    private String regPsw = "";
    private String regEmail = "";
    /**
     * Written only when the code is 1. It is shown as beans/1000 with two decimals.
     */
    int beans = 0;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TLog.v(LOGTAG,"onCreate()");
        setContentView(R.layout.register);
        
        ScrollView scr_main = (ScrollView) findViewById(R.id.scr_main);
        // The background is applied only when the layout contains this scroll view.
        if (scr_main != null) scr_main.setBackgroundResource(TribConfig.BG);
        
        ImageView img_logo = (ImageView) findViewById(R.id.ima_register_logo);
        img_logo.setImageDrawable(getResources().getDrawable(TribConfig.LOGO));
        
        final EditText edi_login = (EditText) findViewById(R.id.edi_register_login);
        final EditText edi_pwd = (EditText) findViewById(R.id.edi_register_password);
        final EditText edi_email = (EditText) findViewById(R.id.edi_register_email);
        final TextView tex_help = (TextView) findViewById(R.id.tex_register_help);
        Button but_register = (Button) findViewById(R.id.but_register_ok);
        but_register.setBackgroundResource(TribConfig.BUTTON_BG);

        // All three focus listeners share tex_help. When a field gains focus, its own hint is
        // shown in cyan; when it loses focus, the label is hidden. A failed submit later reuses
        // the same label in red.
        edi_login.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    tex_help.setVisibility(View.VISIBLE);
                    tex_help.setText(getResources().getString(R.string.choosenick));
                    tex_help.setTextColor(Color.CYAN);
                } else {
                    tex_help.setVisibility(View.INVISIBLE);
                }
            }
        });
        edi_pwd.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    tex_help.setVisibility(View.VISIBLE);
                    tex_help.setText(getResources().getString(R.string.choosepwd));
                    tex_help.setTextColor(Color.CYAN);
                } else {
                    tex_help.setVisibility(View.INVISIBLE);
                }
            }
        });
        edi_email.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    tex_help.setVisibility(View.VISIBLE);
                    tex_help.setText(getResources().getString(R.string.enter_email));
                    tex_help.setTextColor(Color.CYAN);
                } else {
                    tex_help.setVisibility(View.INVISIBLE);
                }
            }
        });

        but_register.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                TLog.d(LOGTAG,"onClick()");
                ValidateFields vf = new ValidateFields();
                isLoginValid = true;
                isPswValid = true;
                edi_login.setTextColor(Color.BLACK);
                edi_pwd.setTextColor(Color.BLACK);
                String user = edi_login.getText().toString();
                String psw = edi_pwd.getText().toString();
                // Joining the two strings lets one isAlphaNumeric call cover both fields at once.
                String concat = user + psw;
                TLog.d(LOGTAG, "user: " + user);
                // The product is positive only when both fields are non-empty. For example,
                // "alice" with an empty password gives 5*0 = 0, so the code takes the else branch
                // and flags the password.
                if (user.length()*psw.length() > 0) {
                    // Both fields must pass ValidateFields.isAlphaNumeric and be at least 4
                    // characters long.
                    if (vf.isAlphaNumeric(concat) && (user.length() >= 4) && (psw.length() >= 4)) {
                        // A password equal to the nickname is rejected as a password error, not a
                        // login error.
                        if (user.equals(psw)) {
                            isPswValid = false;
                            TLog.d(LOGTAG, "username and psw are the same");
                        } else {
                            isLoginValid = true;
                            isPswValid = true;
                            edi_login.setTextColor(Color.BLACK);
                            edi_pwd.setTextColor(Color.BLACK);
                        }
                    } else {
                        // When the combined check fails, the code decides which field to blame. If
                        // the nickname passes on its own, the password is flagged. Otherwise the
                        // nickname is flagged: for example, "jo" with "secret1" flags the login
                        // because the nickname is only 2 characters.
                        if (vf.isAlphaNumeric(user) && user.length() >= 4) {
                            isPswValid = false;
                            TLog.d(LOGTAG, "invalid psw");
                        } else {
                            isLoginValid = false;
                            TLog.d(LOGTAG, "invalid login");
                        }
                    }
                } else {
                    // At least one field is empty here. A nickname shorter than 4 characters takes
                    // priority; otherwise the empty password is reported.
                    if (user.length() < 4) {
                        isLoginValid = false;
                        TLog.d(LOGTAG, "login length < 4");
                    } else {
                        isPswValid = false;
                        TLog.d(LOGTAG, "psw length < 4");
                    }
                }
                // Login errors are checked first, so only one field is highlighted and focused per
                // click.
                if (!isLoginValid) {
                    tex_help.setVisibility(View.VISIBLE);
                    tex_help.setText(getResources().getString(R.string.choosenick));
                    tex_help.setTextColor(Color.RED);
                    edi_login.requestFocus();
                    edi_login.setTextColor(Color.RED);
                    Toast.makeText(thiscontext, getString(R.string.login_invalid), Toast.LENGTH_LONG).show();
                } else
                if (!isPswValid) {
                    tex_help.setVisibility(View.VISIBLE);
                    tex_help.setText(getResources().getString(R.string.choosepwd));
                    tex_help.setTextColor(Color.RED);
                    edi_pwd.requestFocus();
                    edi_pwd.setTextColor(Color.RED);
                    Toast.makeText(thiscontext, getString(R.string.psw_invalid), Toast.LENGTH_LONG).show();
                } else {
                    // The email is optional. A non-empty email that fails isValidEmailAddress is
                    // replaced by "" rather than blocking the registration.
                    String email = edi_email.getText().toString();
                    //check email address is valid
                    if (!email.equals("")) {
                        if (!vf.isValidEmailAddress(email)) {
                            TLog.d(LOGTAG, "invalid email");
                            email = "";
                        }
                    }
                    regUser = edi_login.getText().toString();
                    regPsw = edi_pwd.getText().toString();
                    regEmail = email;
                    // The dialog is indeterminate and not cancelable, so it stays on screen until
                    // uiCallback dismisses it.
                    progDialog = ProgressDialog.show(thiscontext, getResources().getString(R.string.registering), getResources().getString(R.string.registering2), true,false);
                    registerUser();
                }
            }
        });
    }
    
    /**
     * Called from the success branch after the account preferences are committed. It sets
     * info_just_changed, unpacks the prepopulated database, then passes the user and password to
     * Credentials. If the unpack fails, the error is logged inside installDatabase and the
     * credentials are still saved.
     */
    private void newCredentials(String user, String password, Context pcontext) {
        TLog.v(LOGTAG,"newCredentials(): " + user);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(thiscontext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("info_just_changed",true);
        editor.commit();
        TLog.d(LOGTAG, "info_just_changed set to true");
        //extract prepopulated database
        installDatabase();
        Credentials cred = new Credentials();
        cred.saveCredentials(user, password, null, this);
    }

    /**
     * The network call runs off the UI thread. Its results go back through regCode and beans plus
     * an empty message to uiCallback. If the call throws, the message carries the no-network code
     * -2.
     */
    private void registerUser() {
        TLog.d(LOGTAG,"registerUser()");
        Thread thrd = new Thread() {
            @Override
            public void run() {
                try {
                    TLog.d(LOGTAG,"Trying to register the user");
                    // This is a blocking network call, which is why it runs on this thread and not
                    // the UI thread.
                    int[] register = login.registerUser("register",regUser,regPsw,regEmail);
					regCode = register[0];
					if (regCode == 1) beans = register[1];
                    TLog.d(LOGTAG,"register: " + Integer.toString(regCode));
                    // The message itself carries nothing; the handler reads the regCode and beans
                    // fields.
                    uiCallback.sendEmptyMessage(0);
                } catch (Exception e) {
                    TLog.e(LOGTAG, e.toString());
                    e.printStackTrace();
                    // Any exception at all, including one from reading the result array, is
                    // reported to the user as no network.
                    regCode = -2;
                    uiCallback.sendEmptyMessage(0);
                }
            }
        };
        thrd.start();
    }
    
    /**
     * This Handler is created when the activity object is constructed, so it is tied to the main
     * thread. That lets handleMessage show toasts and dialogs and start activities.
     */
    private final Handler uiCallback = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (regCode) {
                // Registration succeeded: the account data is stored before any navigation
                // happens.
                case 1:
                    //put login and pass in preferences
                    String username = regUser;
                    String password = regPsw;
                    String email = regEmail;
                    // lastbuyms receives the current time in epoch milliseconds, and nbbuyattem
                    // starts at 0.
                    Date date = new Date();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(thiscontext);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("username", username);
                    editor.putString("password", password);
                    editor.putString("email", email);
                    editor.putString("dbvers","1");
                    editor.putLong("lastbuyms", date.getTime());
                    editor.putInt("nbbuyattem", 0);
                    // commit writes synchronously, so these keys are saved before newCredentials
                    // runs.
                    editor.commit();
                    newCredentials(username,password,thiscontext);
                    //go to AcceptTerms, warn about free credits
                    final Intent goNext = new Intent(thiscontext, AcceptTerms.class);
                    goNext.putExtra("from_register", true );
                    goNext.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //clear the activities above AcceptTerms from the stack
                    if (beans > 0) {
                        // For example, 2500 beans becomes 2.5 and is formatted as "2.50".
                        // String.format uses the default locale here, so the decimal separator may
                        // be a comma.
                        float euros = (float)beans/1000;
                        String credits = String.format("%.2f",euros);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(thiscontext);
                        dialog.setTitle(getResources().getString(R.string.free_credits));
                        // TribConfig.STARTUP_POPUP is a string resource that takes the formatted
                        // amount as its format argument.
                        dialog.setMessage(getResources().getString(TribConfig.STARTUP_POPUP,credits));
                        dialog.setIcon(0);
                        dialog.setPositiveButton(R.string.OkButton, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id) {
                                // When free credits exist, navigation waits until the user presses
                                // OK.
                                startActivity(goNext);
                            }
                        });
                        dialog.show();
                    } else {
                        startActivity(goNext);
                    }
                    break;
                case -1:
                    Toast.makeText(thiscontext, getResources().getString(R.string.reg_nickunavail), Toast.LENGTH_LONG).show();
                    break;                    
                case -2:
                    Toast.makeText(thiscontext, getResources().getString(R.string.reg_nonet), Toast.LENGTH_LONG).show();
                    break;                    
                case -3:
                    Toast.makeText(thiscontext, getResources().getString(R.string.reg_exipnumber), Toast.LENGTH_LONG).show();
                    break;                    
                case -4:
                    Toast.makeText(thiscontext, getResources().getString(R.string.reg_server_error), Toast.LENGTH_LONG).show();
                    break;                    
                default:
                    TLog.d(LOGTAG,"unknown register code error: " + Integer.toString(regCode));
                    break;
                }
                // The dismiss happens after every switch branch, including the default one. If the
                // success branch throws, this line is skipped and only the catch below runs.
                progDialog.dismiss();
            } catch (Exception e) {
                TLog.e(LOGTAG, e.toString());
                e.printStackTrace();
            }
        }
    };
    
    private void installDatabase() {
        TLog.v(LOGTAG,"installDatabase()");
        try {
            // Unzips the zipPrepoDB asset into the folder that holds meltaria.db, writing the file
            // as meltaria.db. Any failure is logged and not rethrown.
            FileInstaller.unzipAsset(this, "zipPrepoDB", getDatabasePath("meltaria.db").getParent(), "meltaria.db");
        } catch (Exception e) {
            TLog.e(LOGTAG, "cant create prepo db: " + e.toString());
            e.printStackTrace();
        }
        TLog.v(LOGTAG,"installDatabase() ends");
    }
}
