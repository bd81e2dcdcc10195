/*
 * Chooses one of two failure messages from the "attempt" extra and turns Retry into a path back to
 * BuyVisaMastercard.
 */
package com.meltaria.tribapp.ui.buy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.TribConfig;
import com.meltaria.tribapp.toolbox.TLog;

/**
 * The card payment was refused. The extra "attempt" tells a first failure ("first": check the card
 * and retry) from repeated ones within a day ("many"); Retry opens the card form again.
 */
public class BuyFailure extends Activity {
	private static final String LOGTAG = "BuyFailure";

	@Override
	public void onCreate(Bundle icicle) {
		TLog.v(LOGTAG, "+onCreate");
		super.onCreate(icicle);
		setContentView(R.layout.buy_failure);

		String attempt = getIntent().getStringExtra("attempt");
		TextView details = (TextView) findViewById(R.id.tex_failure);
		// Calling equals on the literal handles a missing extra: null, and any value other than
		// "many", gets the first-failure message.
		if ("many".equals(attempt))
			details.setText(R.string.sorry_unable_to_process_payment);
		else
			details.setText(R.string.plz_retry_make_sure_credit_card_info_correct);

		Button retry = (Button) findViewById(R.id.but_retry);
		retry.setBackgroundResource(TribConfig.BUTTON_BG);
		retry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(BuyFailure.this, BuyVisaMastercard.class));
				// finish removes this screen, so Back from the new card form does not return to
				// the failure message.
				finish();
			}
		});
		TLog.v(LOGTAG, "-onCreate " + attempt);
	}
}
