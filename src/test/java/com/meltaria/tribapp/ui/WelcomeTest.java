package com.meltaria.tribapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.meltaria.tribapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	/** Clicks the button and returns the screen it starts. */
	private static Intent click(Activity a, int button) {
		a.findViewById(button).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/** Follows Next through the 7 tutorial pages and returns the screen after the last one. */
	private static String tour(Intent first) {
		Intent page = first;
		for (int n = 1; n <= 7; n++) {
			Welcome_x x = Robolectric.buildActivity(Welcome_x.class, page).setup().get();
			// Looks the string up by name, so pages 1 to 7 need resources how_step1_meltaria to
			// how_step7_meltaria.
			int text = x.getResources().getIdentifier("how_step" + n + "_meltaria", "string", x.getPackageName());
			assertEquals(x.getString(text), ((TextView) x.findViewById(R.id.txt_welcome_text)).getText().toString());
			// The intent started here builds the next page, with whatever extras the page passed
			// on.
			page = click(x, R.id.but_next);
		}
		return page.getComponent().getClassName();
	}

	@Test
	public void welcomeOpensTheTutorialTheTermsAndRegistration() {
		Welcome w = Robolectric.buildActivity(Welcome.class).setup().get();
		assertEquals(w.getString(R.string.intro_meltaria), ((TextView) w.findViewById(R.id.txt_welcome_intro)).getText().toString());
		Intent howto = click(w, R.id.but_howitworks);
		assertTrue(howto.getBooleanExtra("firstime", false));
		assertEquals(Welcome.class.getName(), tour(howto));
		// The same Welcome screen is reused for each button, since the tour used separate pages.
		assertEquals(AcceptTerms.class.getName(), click(w, R.id.but_ihaveanaccount).getComponent().getClassName());
		assertEquals(Register.class.getName(), click(w, R.id.but_create_account).getComponent().getClassName());
	}

	@Test
	public void tutorialFromHomeEndsAtHome() {
		Intent fromHome = new Intent(RuntimeEnvironment.getApplication(), Welcome_x.class);
		assertEquals(Main.class.getName(), tour(fromHome));
		Welcome_x x = Robolectric.buildActivity(Welcome_x.class, fromHome).setup().get();
		// End leads to Welcome while no launch has been counted, and to Main once
		// tribapp_nb_launches is 1.
		assertEquals(Welcome.class.getName(), click(x, R.id.but_end).getComponent().getClassName());
		RuntimeEnvironment.getApplication().getSharedPreferences("tribapp_nb_launches", 0).edit()
				.putInt("tribapp_nb_launches", 1).commit();
		assertEquals(Main.class.getName(), click(x, R.id.but_end).getComponent().getClassName());
	}
}
