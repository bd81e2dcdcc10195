/*
 * Checks the terms screen under Robolectric: accepting records the acceptance in the "TERMSOK"
 * preferences and moves on, and declining closes the screen without recording anything. The accept
 * helper builds the screen from a given intent, clicks accept and returns the class name of the
 * screen started next, so each assertion in the first test compares one expected destination.
 */
package com.meltaria.tribapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.meltaria.tribapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AcceptTermsTest {
	/**
	 * Read after each click; the tests expect 1 here once accepted and the default 0 when
	 * declined.
	 */
	private final SharedPreferences terms = RuntimeEnvironment.getApplication().getSharedPreferences("TERMSOK", 0);

	/** Accepts the terms and returns the screen that follows. */
	private String accept(Intent intent) {
		AcceptTerms a = Robolectric.buildActivity(AcceptTerms.class, intent).setup().get();
		a.findViewById(R.id.but_acceptterms).performClick();
		assertTrue(a.isFinishing());
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void acceptStoresItAndGoesToLoginOrHome() {
		// With no extra and no stored username the expected destination is the login screen;
		// from_register or a saved username lead to Main instead.
		assertEquals(LoginAccount.class.getName(), accept(null));
		assertEquals(1, terms.getInt("TERMSOK", 0));
		// This case runs before any username is saved, so only the from_register extra can be what
		// leads to Main here.
		assertEquals(Main.class.getName(), accept(new Intent().putExtra("from_register", true)));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("username", "alice").commit();
		assertEquals(Main.class.getName(), accept(null));
	}

	@Test
	public void declineShowsTheTermsAndLeavesThemUnaccepted() {
		AcceptTerms a = Robolectric.buildActivity(AcceptTerms.class).setup().get();
		assertTrue(((TextView) a.findViewById(R.id.txt_termstext)).getText().toString().contains("MELTARIA - Terms of use"));
		a.findViewById(R.id.but_declineterms).performClick();
		assertTrue(a.isFinishing());
		assertEquals(0, terms.getInt("TERMSOK", 0));
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}
}
