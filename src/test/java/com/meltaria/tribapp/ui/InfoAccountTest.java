package com.meltaria.tribapp.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.toolbox.DatabaseCProvider.Balance;
import com.meltaria.tribapp.toolbox.DatabaseCProviderTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoAccountTest {
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		// Creates the account row and returns the context whose resolver all the inserts use.
		ctx = DatabaseCProviderTest.createAccount("alice", "secret", "alice@mail.example");
	}

	/**
	 * Robolectric's TabHost records each tab's content Intent instead of starting it through the
	 * LocalActivityManager: this starts the Activity that the tab's Intent names.
	 */
	public static Activity openTab(TabHost tabs, String tag) throws Exception {
		Intent content = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
		// Resolves the class by name so any tab activity can be built; an intent naming a class
		// that is not an Activity fails here with ClassCastException.
		Class<? extends Activity> tab = Class.forName(content.getComponent().getClassName()).asSubclass(Activity.class);
		// Building with the tab's own intent keeps any extras the tab set.
		return Robolectric.buildActivity(tab, content).setup().get();
	}

	private static String text(Activity tab, int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	private TabHost open() {
		return Robolectric.buildActivity(InfoAccount.class).setup().get().getTabHost();
	}

	/**
	 * Every row gets the same dates and minute counts; only the plan name and the prepaid amount
	 * vary between calls, and the second test passes a null plan name.
	 */
	private void insertBalance(String planName, double prepaid) {
		ContentValues v = new ContentValues();
		v.put(Balance.PREPAID, prepaid);
		v.put(Balance.PLAN_NAME, planName);
		v.put(Balance.PLAN_START_DATE, "2026-12-01");
		v.put(Balance.PLAN_END_DATE, "2026-12-31");
		v.put(Balance.PLAN_IN_MINUTES, 300);
		v.put(Balance.PLAN_OUT_MINUTES, 200);
		v.put(Balance.PLAN_IN_MINUTES_REM, 250);
		v.put(Balance.PLAN_OUT_MINUTES_REM, 120);
		ctx.getContentResolver().insert(Balance.CONTENT_URI, v);
	}

	@Test
	public void tabsShowTheAccountThePlanAndTheBalance() throws Exception {
		insertBalance("Old plan", 1);
		// Inserted last, and the tabs are expected to show this row rather than the first one.
		insertBalance("World 300", 12.5);
		TabHost tabs = open();
		assertEquals("myaccount", tabs.getCurrentTabTag());
		Activity account = openTab(tabs, "myaccount");
		assertEquals("alice", text(account, R.id.edi_accountname));
		assertEquals("alice@mail.example", text(account, R.id.edi_accountemail));
		Activity plan = openTab(tabs, "myplan");
		assertEquals("World 300", text(plan, R.id.txt_planname));
		assertEquals("Starts: 2026-12-01", text(plan, R.id.txt_planstarts));
		assertEquals("Ends: 2026-12-31", text(plan, R.id.txt_planends));
		assertEquals("Included: 300 min in, 200 min out", text(plan, R.id.txt_planincluded));
		assertEquals("Remaining: 250 min in, 120 min out", text(plan, R.id.txt_planremaining));
		// 12.5 is shown with two decimals and the currency, as "12.50 USD".
		assertEquals("Balance: 12.50 USD", text(openTab(tabs, "pag"), R.id.tex_balance));
	}

	@Test
	public void planTabWithoutAPlanShowsNoActivePlan() throws Exception {
		String none = ctx.getString(R.string.no_active_plan);
		assertEquals(none, text(openTab(open(), "myplan"), R.id.txt_planname));
		// With no balance row at all the balance text is empty, while the plan tab shows
		// no_active_plan.
		assertEquals("", text(openTab(open(), "pag"), R.id.tex_balance));

		// A balance row with no plan name still gives a balance, but the plan tab shows
		// no_active_plan and hides the remaining minutes.
		insertBalance(null, 3);
		Activity plan = openTab(open(), "myplan");
		assertEquals(none, text(plan, R.id.txt_planname));
		assertEquals(View.GONE, plan.findViewById(R.id.txt_planremaining).getVisibility());
		assertEquals("Balance: 3.00 USD", text(openTab(open(), "pag"), R.id.tex_balance));
	}
}
