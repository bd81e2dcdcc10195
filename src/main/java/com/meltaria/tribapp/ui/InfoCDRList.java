/*
 * Queries the cdr provider once in onCreate for the rows whose callType equals the subclass's
 * value. Each row is turned into a map of display strings keyed by column name, and a
 * SimpleAdapter binds those maps to the list.
 */
package com.meltaria.tribapp.ui;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.toolbox.DatabaseCProvider.Cdr;
import com.meltaria.tribapp.toolbox.TLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Call records tab: the cdr rows of one call type, newest first, each with its date,
 * destination, duration and cost. Each tab names its call type.
 */
public abstract class InfoCDRList extends ListActivity {
	private static final String LOGTAG = "InfoCDRList";
	/**
	 * COLUMNS and VIEWS are parallel, and COLUMNS also sets the cursor indices read below: 0 date,
	 * 1 destination, 2 duration, 3 cost.
	 */
	private static final String[] COLUMNS = { Cdr.CALL_DATE, Cdr.DST, Cdr.DURATION, Cdr.COST };
	private static final int[] VIEWS = { R.id.time, R.id.tex_dest, R.id.duration, R.id.pay };

	/** the value of cdr.callType that this tab lists */
	private final String callType;

	protected InfoCDRList(String callType) {
		this.callType = callType;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		TLog.v(LOGTAG, "+onCreate " + callType);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_cdr_pag);

		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// The call type is passed as a selection argument for the ? placeholder, not joined into
		// the SQL text.
		Cursor c = getContentResolver().query(Cdr.CONTENT_URI, COLUMNS, Cdr.CALL_TYPE + "=?", new String[] { callType }, null);
		// A null cursor leaves rows empty, and the tab shows an empty list.
		if (c != null) {
			while (c.moveToNext()) {
				Map<String, String> row = new HashMap<String, String>();
				int seconds = c.getInt(2);
				row.put(Cdr.CALL_DATE, c.getString(0));
				row.put(Cdr.DST, c.getString(1));
				// The duration is split into minutes and seconds for cdr_dur; for example, 125
				// seconds gives 2 and 5.
				row.put(Cdr.DURATION, getString(R.string.cdr_dur, seconds / 60, seconds % 60));
				row.put(Cdr.COST, getString(R.string.cdr_cost, c.getDouble(3)));
				rows.add(row);
			}
			c.close();
		}
		// SimpleAdapter puts each map value whose key is in COLUMNS into the view at the same
		// index in VIEWS.
		setListAdapter(new SimpleAdapter(this, rows, R.layout.info_calls, COLUMNS, VIEWS));
		TLog.v(LOGTAG, "-onCreate " + rows.size() + " rows");
	}
}
