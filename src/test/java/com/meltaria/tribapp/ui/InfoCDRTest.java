package com.meltaria.tribapp.ui;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.toolbox.DatabaseCProvider.Cdr;
import com.meltaria.tribapp.toolbox.DatabaseCProviderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoCDRTest {

	private static void insertCdr(ContentResolver cr, String type, String date, String dst, int seconds, double cost) {
		ContentValues v = new ContentValues();
		v.put(Cdr.CALL_TYPE, type);
		v.put(Cdr.CALL_DATE, date);
		v.put(Cdr.SRC, "alice");
		v.put(Cdr.DST, dst);
		v.put(Cdr.DURATION, seconds);
		v.put(Cdr.COST, cost);
		cr.insert(Cdr.CONTENT_URI, v);
	}

	/** The text of each column of the tab's rows, one "date|dst|duration|cost" per row. */
	private static String rows(TabHost tabs, String tag) throws Exception {
		ListView list = (ListView) InfoAccountTest.openTab(tabs, tag).findViewById(android.R.id.list);
		ListAdapter a = list.getAdapter();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			// A null convertView makes the adapter build a new row each time.
			View row = a.getView(i, null, list);
			for (int id : new int[] { R.id.time, R.id.tex_dest, R.id.duration, R.id.pay }) {
				// Columns end in "|" and the cost column ends the row with ";", so an empty list
				// gives "".
				s.append(((TextView) row.findViewById(id)).getText()).append(id == R.id.pay ? ";" : "|");
			}
		}
		return s.toString();
	}

	@Test
	public void eachTabListsTheRecordsOfItsCallType() throws Exception {
		ContentResolver cr = DatabaseCProviderTest.createAccount("alice", "secret", "a@mail.example").getContentResolver();
		// Durations are in seconds: 65 is expected as 1:05, 600 as 10:00 and 9 as 0:09; costs show
		// two decimals and USD.
		insertCdr(cr, InfoCDRpag.CALL_TYPE, "2026-12-01 10:00", "33140000000", 65, 0.25);
		insertCdr(cr, InfoCDRplan.CALL_TYPE, "2026-12-02 11:00", "442070000000", 600, 0);
		insertCdr(cr, InfoCDRpag.CALL_TYPE, "2026-12-03 12:00", "15145550000", 9, 1.5);
		insertCdr(cr, InfoCDRInbound.CALL_TYPE, "2026-12-04 13:00", "alice", 120, 0);

		TabHost tabs = Robolectric.buildActivity(InfoCDR.class).setup().get().getTabHost();
		assertEquals("cdrpag", tabs.getCurrentTabTag());
		// Newest first: the third record comes before the first, and these two are the only
		// records of this type.
		assertEquals("2026-12-03 12:00|15145550000|0:09|1.50 USD;2026-12-01 10:00|33140000000|1:05|0.25 USD;",
				rows(tabs, "cdrpag"));
		assertEquals("2026-12-02 11:00|442070000000|10:00|0.00 USD;", rows(tabs, "cdrplan"));
		assertEquals("2026-12-04 13:00|alice|2:00|0.00 USD;", rows(tabs, "cdrinbound"));
		// No record of the m2m type was inserted, so its tab is expected to be empty.
		assertEquals("", rows(tabs, "cdrm2m"));
	}
}
