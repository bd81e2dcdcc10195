package com.meltaria.tribapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.toolbox.PasswordHasher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginPrepoTest extends AccountScreensBase {

	/** Opens LoginPrepo as Splash does for this device, which the server ties to carol1. */
	private LoginPrepo open() {
		server.addAccount("carol1", PasswordHasher.hash("secret9"), "carol@old.example");
		server.tieDevice(DEVICE, "carol1");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LoginPrepo.class)
				.putExtra("nickName", "carol1").putExtra("email", "carol@old.example");
		return Robolectric.buildActivity(LoginPrepo.class, i).setup().get();
	}

	@Test
	public void rightPasswordStoresTheAccountAndOpensTheTerms() throws Exception {
		LoginPrepo a = open();
		// The nickname comes from the intent and the field cannot be edited.
		assertFalse(a.findViewById(R.id.edi_login_nickname).isEnabled());
		type(a, R.id.edi_login_password, "secret9");
		// Whatever is typed in the email field, the stored email and the server's record keep the
		// one passed in the intent.
		type(a, R.id.edi_login_email, "carol-at-new");
		click(a, R.id.but_login);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AcceptTerms.class.getName(), next.getComponent().getClassName());
		// from_register makes AcceptTerms go on to Main, as AcceptTermsTest shows.
		assertTrue(next.getBooleanExtra("from_register", false));
		assertEquals("carol1", prefs().getString("username", null));
		assertEquals("secret9", prefs().getString("password", null));
		assertEquals("carol@old.example", prefs().getString("email", null));
		assertEquals("carol@old.example", server.emailOf("carol1"));
		assertTrue(a.getDatabasePath("meltaria.db").exists());
		assertEquals("carol1 secret9 <sip:carol1@sip.meltaria.example>", accountRow());
	}

	@Test
	public void refusedLoginsShowTheirReason() throws Exception {
		LoginPrepo a = open();
		type(a, R.id.edi_login_password, "wrong9");
		click(a, R.id.but_login);
		assertEquals(string(R.string.invalid_login_info), ShadowToast.getTextOfLatestToast());

		server.lock("carol1");
		type(a, R.id.edi_login_password, "secret9");
		click(a, R.id.but_login);
		// Two toasts are shown in a row, so showedToast is used instead of reading only the latest
		// one.
		assertTrue(ShadowToast.showedToast(string(R.string.account_locked)));
		assertTrue(ShadowToast.showedToast(string(R.string.plz_contact_our_support_team)));

		// Tying the device to another nickname while the screen still shows the old one makes the
		// next login fail with device_already_registered.
		server.tieDevice(DEVICE, "dave12");
		click(a, R.id.but_login);
		assertEquals(string(R.string.device_already_registered), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(prefs().getString("username", null));
	}
}
