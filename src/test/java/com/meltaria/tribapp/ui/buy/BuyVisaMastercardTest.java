package com.meltaria.tribapp.ui.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.toolbox.PasswordHasher;

import java.time.Duration;
import java.util.Calendar;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AccountServer;
import standin.PaymentGateway;

/** Buying credit by card, against the account server and payment gateway stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BuyVisaMastercardTest {
	private AccountServer accounts;
	private PaymentGateway gateway;
	private BuyVisaMastercard activity;

	@Before
	public void setUp() throws Exception {
		accounts = new AccountServer(0);
		accounts.addAccount("annbuyer", PasswordHasher.hash("secret1"), "ann@example.com");
		gateway = new PaymentGateway();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("username", "annbuyer").putString("password", "secret1")
				.putString("email", "ann@example.com").commit();
	}

	@After
	public void tearDown() {
		gateway.stop();
		accounts.stop();
	}

	@Test
	public void taxesThenDeclinedTwiceThenPaid() throws Exception {
		open();
		select(R.id.sprovince, "Ontario");
		assertEquals("Taxes $2.6 USD, Purchase $22.6 USD", text(R.id.taxdetails));
		fillValidCard();
		Intent first = payAndGetResult(BuyFailure.class);
		assertEquals("first", first.getStringExtra("attempt"));
		assertTrue(failureShows(first, R.string.plz_retry_make_sure_credit_card_info_correct));
		Map<String, String> posted = gateway.received().get(0);
		assertEquals("22.6", posted.get("total"));
		assertEquals("Ontario", posted.get("state"));
		assertEquals("ann@example.com", posted.get("email"));

		open();
		select(R.id.scountry, "United States");
		Spinner states = (Spinner) activity.findViewById(R.id.sprovince);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.provincerow).getVisibility());
		assertEquals("Alabama", states.getSelectedItem().toString());
		assertTrue(text(R.id.taxdetails), text(R.id.taxdetails).matches("Taxes \\$0\\.00? USD, Purchase \\$20\\.0 USD"));
		fillValidCard();
		Intent many = payAndGetResult(BuyFailure.class);
		assertEquals("many", many.getStringExtra("attempt"));
		assertEquals("20", gateway.received().get(1).get("total"));
		assertTrue(failureShows(many, R.string.sorry_unable_to_process_payment));

		gateway.setPay(true);
		open();
		fillValidCard();
		Robolectric.buildActivity(BuySuccess.class, payAndGetResult(BuySuccess.class)).setup();
		assertEquals(3, gateway.received().size());
	}

	@Test
	public void eachBadFieldTurnsRedAndNothingIsPosted() throws Exception {
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		int[] labels = { R.id.cnum, R.id.txt_expdate, R.id.flname, R.id.cemail, R.id.scode };
		for (int bad = 0; bad < labels.length; bad++) {
			open();
			fillValidCard();
			switch (bad) {
			case 0: setText(R.id.cardnum, "4111111111111112"); break;
			case 1:
				select(R.id.smonth, String.format("%02d", lastMonth.get(Calendar.MONTH) + 1));
				select(R.id.syear, Integer.toString(lastMonth.get(Calendar.YEAR)));
				break;
			case 2: setText(R.id.cardname, "Ann S"); break;
			case 3: setText(R.id.email, "ann.example.com"); break;
			default: setText(R.id.seccode, "12");
			}
			activity.findViewById(R.id.pay).performClick();
			waitFor(() -> activity.findViewById(R.id.payerror).getVisibility() == View.VISIBLE);
			for (int label : labels) {
				assertEquals("case " + bad, label == labels[bad] ? Color.RED : Color.WHITE,
						((TextView) activity.findViewById(label)).getCurrentTextColor());
			}
		}
		Thread.sleep(300);
		assertTrue(gateway.received().isEmpty());
	}

	@Test
	public void promoCodeShowsBonusOrTurnsRed() throws Exception {
		accounts.addPromo("SPRING", 50000, "1", 15000);
		accounts.addPromo("SPRING", 20000, "1", 5000);
		open();
		promo("SPRING");
		waitFor(() -> activity.findViewById(R.id.bonusdetails).getVisibility() == View.VISIBLE);
		assertEquals("Bonus $5.0 USD", text(R.id.bonusdetails));

		promo("NOSUCHCODE");
		waitFor(() -> activity.findViewById(R.id.payerror).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.bonusdetails).getVisibility());
		assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.txt_promocode)).getCurrentTextColor());
	}

	private void open() {
		activity = Robolectric.buildActivity(BuyVisaMastercard.class).setup().get();
		idle();
	}

	private void fillValidCard() {
		setText(R.id.cardname, "Ann Buyer");
		setText(R.id.cardnum, "4111111111111111");
		select(R.id.syear, Integer.toString(Calendar.getInstance().get(Calendar.YEAR) + 1));
		setText(R.id.seccode, "123");
		assertEquals("ann@example.com", text(R.id.email));
	}

	private void promo(String code) {
		EditText promo = (EditText) activity.findViewById(R.id.ed_promocode);
		promo.requestFocus();
		promo.setText(code);
		activity.findViewById(R.id.cardname).requestFocus();
	}

	private Intent payAndGetResult(Class<?> expected) throws Exception {
		int before = gateway.received().size();
		activity.findViewById(R.id.pay).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull("no result screen", next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		assertEquals(before + 1, gateway.received().size());
		return next;
	}

	/** @return whether the failure screen opened by intent shows the string expected */
	private static boolean failureShows(Intent intent, int expected) {
		BuyFailure failure = Robolectric.buildActivity(BuyFailure.class, intent).setup().get();
		return failure.getString(expected).equals(
				((TextView) failure.findViewById(R.id.tex_failure)).getText().toString());
	}

	private void select(int spinner, String item) {
		Spinner s = (Spinner) activity.findViewById(spinner);
		for (int i = 0; i < s.getCount(); i++) {
			if (s.getItemAtPosition(i).toString().equals(item)) {
				s.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no " + item);
	}

	private void setText(int id, String s) {
		((EditText) activity.findViewById(id)).setText(s);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Lets the activity's threads run and their Handler messages arrive, for at most 5 s. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
