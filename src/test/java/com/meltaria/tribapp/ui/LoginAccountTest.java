package com.meltaria.tribapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.splash.Splash;
import com.meltaria.tribapp.splash.SplashTest;
import com.meltaria.tribapp.toolbox.PasswordHasher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginAccountTest extends AccountScreensBase {

	private LoginAccount login(String nick, String psw) throws Exception {
		// Added on every call, so each test starts with this one known account whose server-side
		// password is stored as a PasswordHasher hash.
		server.addAccount("erin55", PasswordHasher.hash("secret9"), "erin@mail.example");
		LoginAccount a = Robolectric.buildActivity(LoginAccount.class).setup().get();
		type(a, R.id.edi_login_nickname, nick);
		type(a, R.id.edi_login_password, psw);
		click(a, R.id.but_login);
		return a;
	}

	@Test
	public void rightPasswordStoresTheAccountAndOpensMain() throws Exception {
		LoginAccount a = login("erin55", "secret9");
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		assertEquals("erin55", prefs().getString("username", null));
		assertEquals("secret9", prefs().getString("password", null));
		assertTrue(a.getDatabasePath("meltaria.db").exists());
		// The row holds the nickname, the plain password and a SIP address built from the
		// nickname.
		assertEquals("erin55 secret9 <sip:erin55@sip.meltaria.example>", accountRow());
		// The server must now tie this device's id to the logged-in nickname.
		assertEquals("erin55", server.nickOfDevice(DEVICE));
	}

	@Test
	public void relaunchAfterAcceptingTheTermsWithoutAnAccountThenLogIn() throws Exception {
		// Welcome, "I have an account", terms accepted, login screen left: then the app starts again
		RuntimeEnvironment.getApplication().getSharedPreferences("TERMSOK", 0).edit().putInt("TERMSOK", 1).commit();
		SplashTest.network(true);
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Welcome is expected first even though the terms were accepted, since no account is
		// stored yet.
		assertEquals(Welcome.class.getName(), SplashTest.next(splash).getComponent().getClassName());

		// Logging in from here must still end at Main and store the account row.
		LoginAccount a = login("erin55", "secret9");
		assertEquals(Main.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("erin55 secret9 <sip:erin55@sip.meltaria.example>", accountRow());
	}

	@Test
	public void badNickOrWrongPasswordStays() throws Exception {
		// A two-letter nickname is refused: its field turns red and login_invalid is shown.
		LoginAccount a = login("ab", "abcd1");
		assertEquals(Color.RED, ((EditText) a.findViewById(R.id.edi_login_nickname)).getCurrentTextColor());
		assertEquals(string(R.string.login_invalid), ShadowToast.getTextOfLatestToast());

		type(a, R.id.edi_login_nickname, "erin55");
		type(a, R.id.edi_login_password, "wrong9");
		// Same screen reused; a valid nickname with a wrong password is refused with
		// invalid_login_info.
		click(a, R.id.but_login);
		assertEquals(string(R.string.invalid_login_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(prefs().getString("username", null));
		// The app database must not be created for a refused login.
		assertFalse(a.getDatabasePath("meltaria.db").exists());
	}
}
