/*
 * Home screen wiring. onCreate adds one to the launch counter in the tribapp_nb_launches file,
 * starts SipService and TribMService, and binds six buttons to their screens through opens. Exit
 * marks tribapp_fexited in the same file, stops both services and calls the application's abort.
 */
package com.meltaria.tribapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.TribApp;
import com.meltaria.tribapp.TribMService;
import com.meltaria.tribapp.im.ui.ContactList;
import com.meltaria.tribapp.service.SipService;
import com.meltaria.tribapp.toolbox.TLog;
import com.meltaria.tribapp.ui.buy.BuyVisaMastercard;

/**
 * Home page. Each opening counts one launch, which Splash and Welcome_x read, and starts the SIP
 * and IM services. Its buttons open the account, call records, buy, about, tutorial and contacts
 * screens; Exit stops both services and ends the app.
 */
public class Main extends Activity {
	private static final String LOGTAG = "Main";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TLog.v(LOGTAG, "+onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		SharedPreferences nbl = getSharedPreferences("tribapp_nb_launches", 0);
		// A missing counter reads as 0, so the first opening stores 1; a stored 3 becomes 4. This
		// runs on every onCreate of this activity.
		int nbLaunches = nbl.getInt("tribapp_nb_launches", 0) + 1;
		SharedPreferences.Editor editor = nbl.edit();
		editor.putInt("tribapp_nb_launches", nbLaunches);
		editor.commit();
		TLog.d(LOGTAG, "launch #" + nbLaunches);

		// Started services keep running after this activity closes. Only the Exit button stops
		// them.
		startService(new Intent(this, SipService.class));
		startService(new Intent(this, TribMService.class));

		opens(R.id.but_manage, InfoAccount.class);
		opens(R.id.but_voip, InfoCDR.class);
		opens(R.id.but_refill, BuyVisaMastercard.class);
		opens(R.id.but_faq, InfoAbout.class);
		opens(R.id.but_howitworks, Welcome_x.class);
		opens(R.id.contactlist, ContactList.class);

		findViewById(R.id.exit_confirm).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				TLog.v(LOGTAG, "exit");
				SharedPreferences.Editor editor = getSharedPreferences("tribapp_nb_launches", 0).edit();
				// tribapp_fexited is committed before the services stop and abort runs, so the
				// flag is stored even if abort ends the process.
				editor.putBoolean("tribapp_fexited", true);
				editor.commit();
				stopService(new Intent(Main.this, SipService.class));
				stopService(new Intent(Main.this, TribMService.class));
				((TribApp) getApplication()).abort();
			}
		});
		TLog.v(LOGTAG, "-onCreate");
	}

	/** Makes the button start the given screen. */
	private void opens(int buttonId, final Class<?> screen) {
		findViewById(buttonId).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Main.this, screen));
			}
		});
	}
}
