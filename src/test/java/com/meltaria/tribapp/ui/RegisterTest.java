package com.meltaria.tribapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.toolbox.PasswordHasher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AccountScreensBase {

	private Register register(String nick, String psw, String email) throws Exception {
		Register a = Robolectric.buildActivity(Register.class).setup().get();
		type(a, R.id.edi_register_login, nick);
		type(a, R.id.edi_register_password, psw);
		type(a, R.id.edi_register_email, email);
		click(a, R.id.but_register_ok);
		return a;
	}

	@Test
	public void freeNickIsCreatedStoredAndGreetedWithItsFreeCredit() throws Exception {
		Register a = register("alice7", "secret9", "alice@mail.example");
		// The server keeps the given email and ties this device's id to the new nickname.
		assertEquals("alice@mail.example", server.emailOf("alice7"));
		assertEquals("alice7", server.nickOfDevice(DEVICE));
		assertEquals("alice7", prefs().getString("username", null));
		assertEquals("secret9", prefs().getString("password", null));
		assertEquals("alice@mail.example", prefs().getString("email", null));
		assertTrue(a.getDatabasePath("meltaria.db").exists());
		assertEquals("alice7 secret9 <sip:alice7@sip.meltaria.example>", accountRow());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.free_credits), shadowOf(dialog).getTitle().toString());
		// The dialog message is expected to contain the free credit amount, 2.50.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("2.50"));
		// Nothing is started until the dialog is confirmed.
		assertNull(shadowOf(a).getNextStartedActivity());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the dialog's button posted before the next screen is looked up.
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AcceptTerms.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("from_register", false));
	}

	@Test
	public void badFieldsAreFlaggedBeforeAnythingIsSent() throws Exception {
		// A two-letter nickname: the nickname field turns red and login_invalid is shown.
		Register a = register("ab", "abcd1", "");
		assertEquals(Color.RED, ((EditText) a.findViewById(R.id.edi_register_login)).getCurrentTextColor());
		assertEquals(string(R.string.login_invalid), ShadowToast.getTextOfLatestToast());

		// A valid nickname with a four-character password: the nickname field is back to black and
		// the password field turns red.
		a = register("abcd", "abcd", "");
		assertEquals(Color.BLACK, ((EditText) a.findViewById(R.id.edi_register_login)).getCurrentTextColor());
		assertEquals(Color.RED, ((EditText) a.findViewById(R.id.edi_register_password)).getCurrentTextColor());
		assertEquals(string(R.string.psw_invalid), ShadowToast.getTextOfLatestToast());
		// Neither attempt created an account on the server.
		assertFalse(server.hasAccount("ab") || server.hasAccount("abcd"));
	}

	@Test
	public void refusalsKeepTheScreen() throws Exception {
		// The nickname is already taken on the server, so the screen shows reg_nickunavail.
		server.addAccount("bobby1", PasswordHasher.hash("other1"), "");
		Register a = register("bobby1", "secret9", "");
		assertEquals(string(R.string.reg_nickunavail), ShadowToast.getTextOfLatestToast());

		// With the server stopped the request fails, which the screen reports as reg_nonet, and
		// nothing is stored.
		server.stop();
		type(a, R.id.edi_register_login, "bobby2");
		click(a, R.id.but_register_ok);
		assertEquals(string(R.string.reg_nonet), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(prefs().getString("username", null));
	}
}
