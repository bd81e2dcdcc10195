/*
 * Reads the terms text from a raw resource into a TextView, then waits for one of two buttons.
 * Accept writes TERMSOK to its own preferences file and picks the next screen from the
 * from_register extra and the stored username. Both buttons finish this screen, so Back never
 * returns to it.
 */
package com.meltaria.tribapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.toolbox.TLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the partner's terms of use. Accepting stores TERMSOK=1 and goes on to Main when an account
 * exists (just registered or logged in, or stored earlier), else to the login screen; declining
 * closes the screen and leaves the terms unaccepted.
 */
public class AcceptTerms extends Activity {
	private static final String LOGTAG = "AcceptTerms";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TLog.v(LOGTAG, "+onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accept_terms);

		TextView terms = (TextView) findViewById(R.id.txt_termstext);
		// If reading fails, readTerms returns an empty string, so the screen shows blank terms and
		// both buttons still work.
		terms.setText(readTerms());

		findViewById(R.id.but_acceptterms).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				TLog.v(LOGTAG, "terms accepted");
				// The preferences file and the key are both named TERMSOK, and mode 0 is private.
				// commit writes synchronously, so the flag is stored before the next screen
				// starts.
				SharedPreferences.Editor editor = getSharedPreferences("TERMSOK", 0).edit();
				editor.putInt("TERMSOK", 1);
				editor.commit();
				boolean fromRegister = getIntent().getBooleanExtra("from_register", false);
				String user = PreferenceManager.getDefaultSharedPreferences(AcceptTerms.this).getString("username", "");
				// For example, from_register false and username "" leads to LoginAccount, while a
				// stored username "bob" or from_register true leads to Main.
				Class<?> next = (fromRegister || user.length() > 0) ? Main.class : LoginAccount.class;
				startActivity(new Intent(AcceptTerms.this, next));
				finish();
			}
		});

		findViewById(R.id.but_declineterms).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				TLog.v(LOGTAG, "terms declined");
				// Declining writes nothing, so TERMSOK keeps whatever value it had before.
				finish();
			}
		});
		TLog.v(LOGTAG, "-onCreate");
	}

	/** The partner's terms text, from its raw resource. */
	private String readTerms() {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try {
			InputStream in = getResources().openRawResource(R.raw.terms_meltaria_en);
			byte[] buf = new byte[1024];
			int n;
			// The loop copies 1024-byte chunks until read returns -1. Decoding happens only at the
			// end, so a multibyte UTF-8 character split across two chunks still comes out whole.
			while ((n = in.read(buf)) > 0) {
				text.write(buf, 0, n);
			}
			in.close();
			return text.toString("UTF-8");
		} catch (IOException e) {
			TLog.e(LOGTAG, "can't read terms: " + e.toString());
			return "";
		}
	}
}
