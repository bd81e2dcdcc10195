/*
 * Shows the buy_success layout with a styled OK button that only closes this screen.
 */
package com.meltaria.tribapp.ui.buy;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.TribConfig;
import com.meltaria.tribapp.toolbox.TLog;

/**
 * The card payment went through: says so, OK goes back to the screen the purchase began from.
 */
public class BuySuccess extends Activity {
	private static final String LOGTAG = "BuySuccess";

	@Override
	public void onCreate(Bundle icicle) {
		TLog.v(LOGTAG, "+onCreate");
		super.onCreate(icicle);
		setContentView(R.layout.buy_success);

		Button ok = (Button) findViewById(R.id.but_nextmain);
		ok.setBackgroundResource(TribConfig.BUTTON_BG);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No Intent is started; finishing uncovers whichever activity is below this one in
				// the back stack.
				finish();
			}
		});
		TLog.v(LOGTAG, "-onCreate");
	}
}
