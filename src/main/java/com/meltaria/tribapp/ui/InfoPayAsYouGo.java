/*
 * Reads the PREPAID column from the balance provider once, in onCreate, and formats it with
 * cur_balance into the balance line.
 */
package com.meltaria.tribapp.ui;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.toolbox.DatabaseCProvider.Balance;
import com.meltaria.tribapp.toolbox.TLog;

/**
 * Pay-as-you-go tab: the prepaid balance of the newest balance row. Without a row the balance is
 * not known yet and the line stays empty.
 */
public class InfoPayAsYouGo extends Activity {
	private static final String LOGTAG = "InfoPayAsYouGo";

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		TLog.v(LOGTAG, "+onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_pag);

		// No sort order is passed, so the row that comes first is whichever the provider returns
		// first.
		Cursor c = getContentResolver().query(Balance.CONTENT_URI, new String[] { Balance.PREPAID }, null, null, null);
		if (c != null) {
			// moveToFirst is false on an empty cursor. Both that case and a null PREPAID leave the
			// line empty, and the cursor is closed either way.
			if (c.moveToFirst() && !c.isNull(0)) {
				((TextView) findViewById(R.id.tex_balance)).setText(getString(R.string.cur_balance, c.getDouble(0)));
			}
			c.close();
		}
		TLog.v(LOGTAG, "-onCreate");
	}
}
