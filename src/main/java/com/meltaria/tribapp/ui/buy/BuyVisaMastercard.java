/*
 * Runs a card payment form: it fills spinners for country, province or state, amount, card type
 * and expiry, shows the tax and total for the chosen amount, and sends the payment as a form POST.
 * Promo codes are checked against the API on a worker thread, and any bonus is shown through
 * uiCallback. A tap on pay first checks the device connection, then tests whether the servers can
 * be reached on a worker thread. uiCnxCallback then calls processPayment on the main thread. If
 * the fields pass, processPayment posts on another thread and moves to the success or failure
 * screen. The spinner listeners keep the selected total in the amount spinner's tag, which the
 * payment thread reads back for Canada.
 */
package com.meltaria.tribapp.ui.buy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.TribConfig;
import com.meltaria.tribapp.toolbox.NetAccess;
import com.meltaria.tribapp.toolbox.PasswordHasher;
import com.meltaria.tribapp.toolbox.TLog;
import com.meltaria.tribapp.toolbox.ValidateAPIRequest;
import com.meltaria.tribapp.toolbox.ValidateFields;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Visa / Mastercard Buy
 ***********************************************************************************************/
public class BuyVisaMastercard extends Activity {
	private static String LOGTAG = "BuyVisaMastercard";
	private Button pay;
	private SharedPreferences sp;
	/**
	 * getBonus counts a returned promo row only when its second column equals this value.
	 */
	private static String PROMO = "1";
	/**
	 * Starts true so that an empty promo code never blocks payment. Only getBonus sets it false,
	 * when the API returns an empty list. Clearing the code sets it true again.
	 */
	private boolean isPromoValid = true;
	/**
	 * Shown while a promo check runs; uiCallback dismisses it after the bonus is displayed.
	 */
	private ProgressDialog progDialog = null;
	/**
	 * Non-cancelable dialog shown from the pay tap until an outcome: it is dismissed on a
	 * validation error, when the servers can't be reached, or by uiPayCallback after the payment
	 * thread finishes.
	 */
	private ProgressDialog cnxProgDialog = null;
	/**
	 * Bonus written by the validatePromo worker thread and read by uiCallback on the main thread.
	 */
	private float freebeans = 0;
	/**
	 * Written by the reachability checks in getBonus and validateAndProcessPayment; uiCnxCallback
	 * reads it to decide whether to call processPayment.
	 */
	private boolean isNetCnxValid = false;
	private TextView bonusTv;

	@Override
	public void onCreate(Bundle icicle) {
		TLog.v(LOGTAG, "onCreate()");
		super.onCreate(icicle);
		setContentView(R.layout.buy_visa_mastercard);

		// Default preferences supply the saved email, username, password, satellite host and the
		// failed-attempt counters used after a failed payment.
		sp = PreferenceManager.getDefaultSharedPreferences(this);

		// Read partner's Amounts
		String[] partnerAmounts = this.getAmounts();

		// Opens a help page about the security code in an external viewer.
		ImageView whatissec = (ImageView) findViewById(R.id.whatissec);
		whatissec.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent gonext = new Intent(Intent.ACTION_VIEW);
				gonext.setData(Uri
						.parse("http://www.card-help.example/ccv.htm"));
				startActivity(gonext);
			}
		});

		ImageView expInXMonths = (ImageView) findViewById(R.id.expinsixmonths);
		expInXMonths.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Information dialog built from five string resources, each separated by a blank
				// line; its OK button only closes it.
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						BuyVisaMastercard.this);
				dialog.setTitle(getResources().getString(R.string.with_visa_mc));
				dialog.setMessage(getResources()
						.getString(R.string.buy_info_usd)
						+ "\n"
						+ "\n"
						+ getResources()
								.getString(R.string.buy_info_call_dur)
						+ "\n"
						+ "\n"
						+ getResources()
								.getString(R.string.buy_info_conn_fees)
						+ "\n"
						+ "\n"
						+ getResources()
								.getString(R.string.buy_info_roam_fees)
						+ "\n"
						+ "\n"
						+ getResources().getString(R.string.buy_info_exp_six_month));
				dialog.setIcon(0);
				dialog.setCancelable(true);
				dialog.setNeutralButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						});
				dialog.show();
			}
		});

		Spinner country = (Spinner) findViewById(R.id.scountry);
		ArrayAdapter<CharSequence> adapter_country = ArrayAdapter
				.createFromResource(this, R.array.countries,
						android.R.layout.simple_spinner_item);
		adapter_country
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		country.setAdapter(adapter_country);

		Spinner province = (Spinner) findViewById(R.id.sprovince);
		ArrayAdapter<CharSequence> adapter_province = ArrayAdapter
				.createFromResource(this, R.array.provinces,
						android.R.layout.simple_spinner_item);
		adapter_province
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		province.setAdapter(adapter_province);

		// Fills in the saved email when one exists, so the user doesn't retype it; an empty stored
		// value leaves the field as laid out.
		String email = sp.getString("email", "");
		EditText edi_email = (EditText) findViewById(R.id.email);
		if (email != null && !email.equals(""))
			edi_email.setText(email);
		
		bonusTv = (TextView) findViewById(R.id.bonusdetails);
		final EditText ediPromo = (EditText) findViewById(R.id.ed_promocode);
		// When the promo field loses focus, a non-empty code is checked against the currently
		// selected amount; an empty code resets the promo state instead.
		ediPromo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					String promoCode = ediPromo.getText().toString();
					Spinner samount = (Spinner) findViewById(R.id.samount);
					// Amount entries must start with a number followed by a space; for example "10
					// USD" parses to 10.0.
					float amount = Float.valueOf(samount.getSelectedItem().toString().split(" ")[0]); 
					if(!promoCode.equals("")) {
						progDialog = ProgressDialog.show(BuyVisaMastercard.this, getResources()
								.getString(R.string.promocode), getResources()
								.getString(R.string.login_login_progress), true, false);
						// The check runs on a worker thread; progDialog stays up until uiCallback
						// dismisses it.
						validatePromo(promoCode, amount);
					} else {
						// Clearing a code that had failed restores the white label and hides the
						// error, so a stale red label doesn't remain.
						if(!isPromoValid) {
							TextView payerrorTv = (TextView) findViewById(R.id.payerror);
							TextView promoTv = (TextView) findViewById(R.id.txt_promocode);
							promoTv.setTextColor(Color.WHITE);
							payerrorTv.setVisibility(View.GONE);
						}
						bonusTv.setVisibility(View.GONE);
						isPromoValid = true;
					}
				}
			}
		});

		country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				TableRow provincerow = (TableRow) findViewById(R.id.provincerow);

				String c = arg0.getSelectedItem().toString();
				// For Canada the province row shows the provinces list; the tax line is updated by
				// the province and amount listeners, not here.
				if (c.contains("Canada")) {
					provincerow.setVisibility(View.VISIBLE);
					Spinner province = (Spinner) findViewById(R.id.sprovince);
					ArrayAdapter<CharSequence> adapter2 = ArrayAdapter
							.createFromResource(BuyVisaMastercard.this,
									R.array.provinces,
									android.R.layout.simple_spinner_item);
					adapter2
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					province.setAdapter(adapter2);
				} else {
					// Outside Canada no tax applies, so the total is the amount truncated to
					// cents, e.g. "25 USD" gives "Taxes $0.00 USD, Purchase $25.0 USD".
					TextView details = (TextView) findViewById(R.id.taxdetails);
					Spinner samount = (Spinner) findViewById(R.id.samount);
					Double amount = Double.valueOf(samount.getSelectedItem()
							.toString().split(" ")[0]);
					String stotal = Double.toString(truncate(amount));
					details.setText(getResources().getString(R.string.taxes)
							+ " $0.00 USD, "
							+ getResources().getString(R.string.purchase)
							+ " $" + stotal + " USD");
					// The tag holds the total as text; processPayment reads it as the total posted
					// for Canadian payments.
					samount.setTag(stotal);
					// The United States reuses the province row with the states list; the state is
					// only sent as a form value and adds no tax.
					if (c.contains("United States")) {
						provincerow.setVisibility(View.VISIBLE);
						Spinner province = (Spinner) findViewById(R.id.sprovince);
						ArrayAdapter<CharSequence> adapter2 = ArrayAdapter
								.createFromResource(BuyVisaMastercard.this,
										R.array.states,
										android.R.layout.simple_spinner_item);
						adapter2
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						province.setAdapter(adapter2);
					} else {
						provincerow.setVisibility(View.GONE);
					}
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		// A long press recomputes the same tax line as the selection listener, so the user can
		// refresh the figures on demand.
		province.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				Spinner pro = (Spinner) findViewById(R.id.sprovince);
				TextView details = (TextView) findViewById(R.id.taxdetails);

				String p = pro.getSelectedItem().toString();
				Spinner samount = (Spinner) findViewById(R.id.samount);
				Double amount = Double.valueOf(samount.getSelectedItem()
						.toString().split(" ")[0]);
				// For example Quebec with 20 gives tax 20 × 0.13925 = 2.785, shown as 2.78, and a
				// total of 22.785, stored as "22.78".
				Double tax = getTax(p, amount);
				String stax = Double.toString(truncate(tax));
				String stotal = Double.toString(truncate(tax + amount));

				details.setText(getResources().getString(R.string.taxes)
						+ " $" + stax + " USD, "
						+ getResources().getString(R.string.purchase)
						+ " $" + stotal + " USD");
				samount.setTag(stotal);
				TLog.d(LOGTAG, "settag " + stotal);

				return true;
			}
		});

		// Every province or state choice recomputes tax and total from getTax and stores the total
		// in the amount spinner's tag.
		province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				TextView details = (TextView) findViewById(R.id.taxdetails);

				String p = arg0.getSelectedItem().toString();
				Spinner samount = (Spinner) findViewById(R.id.samount);
				Double amount = Double.valueOf(samount.getSelectedItem()
						.toString().split(" ")[0]);
				Double tax = getTax(p, amount);
				String stax = Double.toString(truncate(tax));
				String stotal = Double.toString(truncate(tax + amount));

				details.setText(getResources().getString(R.string.taxes) + " $"
						+ stax + " USD, " + getResources().getString(R.string.purchase) + " $"
						+ stotal + " USD");
				samount.setTag(stotal);
				TLog.d(LOGTAG, "bsettag " + stotal);
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		Spinner amount = (Spinner) findViewById(R.id.samount);
		ArrayAdapter<String> adapter3;
		if (partnerAmounts != null)
			adapter3 = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, partnerAmounts);
		else
			adapter3 = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item,
					TribConfig.FALLBACK_BUY_AMOUNTS);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		amount.setAdapter(adapter3);
		// Unless the service name matches, the second amount entry is preselected; the adapter
		// must therefore hold at least two items.
		if (!TribConfig.SERVICE_NAME.equals("ROAMASIDE"))
			amount.setSelection(1);

		// A new amount recomputes the tax line and stored total, and checks any entered promo code
		// again, because a bonus applies only to one matching amount.
		amount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				try {
					String country = ((Spinner) findViewById(R.id.scountry))
							.getSelectedItem().toString();
					Spinner samount = (Spinner) findViewById(R.id.samount);
					TextView taxTv = (TextView) findViewById(R.id.taxdetails);
					float amount = Float.valueOf(samount.getSelectedItem()
							.toString().split(" ")[0]);
					// Default for countries other than Canada: zero tax and a total equal to the
					// untruncated float amount.
					String stax = "0.0";
					String stotal = Float.toString(amount);
					// Only Canada adds provincial tax here; the United States and other countries
					// keep the zero-tax default.
					if (country.contains("Canada")) {
						String province = ((Spinner) findViewById(R.id.sprovince))
								.getSelectedItem().toString();
						Double tax = getTax(province, amount);
						stax = Double.toString(truncate(tax));
						stotal = Double.toString(truncate(tax + amount));
					}
					taxTv.setText(getResources().getString(R.string.taxes)
							+ " $" + stax + " USD, "
							+ getResources().getString(R.string.purchase) + " $"
							+ stotal + " USD");

					samount.setTag(stotal);
					// The same code must be checked again because getBonus matches promo rows by
					// amount.
					String promoCode = ediPromo.getText().toString();
					if(!promoCode.equals("")) {
						progDialog = ProgressDialog.show(BuyVisaMastercard.this, getResources()
								.getString(R.string.promocode), getResources()
								.getString(R.string.login_login_progress), true, false);
						validatePromo(promoCode, amount);
					}
					else {
						bonusTv.setVisibility(View.GONE);
						isPromoValid = true;
					}
					
					TLog.d(LOGTAG, "bsettag " + stotal);

				} catch (Exception e) {
					TLog.e(LOGTAG, e.toString());
					e.printStackTrace();
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		// The entries in the month and year spinners are parsed as integers by isCardExpired and
		// sent as exp_month and exp_year.
		Spinner month = (Spinner) findViewById(R.id.smonth);
		ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(
				this, R.array.months, android.R.layout.simple_spinner_item);
		adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		month.setAdapter(adapter4);

		Spinner year = (Spinner) findViewById(R.id.syear);
		ArrayAdapter<CharSequence> adapter5 = ArrayAdapter.createFromResource(
				this, R.array.years, android.R.layout.simple_spinner_item);
		adapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		year.setAdapter(adapter5);

		Spinner cardtype = (Spinner) findViewById(R.id.scardtype);
		ArrayAdapter<CharSequence> adapter6 = ArrayAdapter.createFromResource(
				this, R.array.cardtypes, android.R.layout.simple_spinner_item);
		adapter6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cardtype.setAdapter(adapter6);

		pay = (Button) findViewById(R.id.pay);
		pay.setBackgroundResource(TribConfig.BUTTON_BG);
		// Payment flow: a local connection check, then a non-cancelable dialog, then a
		// reachability test on a worker thread, then processPayment on the main thread through
		// uiCnxCallback.
		pay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without an active network a toast is shown and no dialog opens, so nothing is
				// left to dismiss.
				if (!isNetConnected())
					Toast.makeText(BuyVisaMastercard.this,
							R.string.no_internet_connection,
							Toast.LENGTH_LONG).show();
				else {
					cnxProgDialog = ProgressDialog.show(
							BuyVisaMastercard.this,
							getResources().getString(R.string.with_visa_mc),
							getResources().getString(R.string.payprocessing),
							true, false);
					validateAndProcessPayment();
				}
			}
		});
	}

	/**
	 * Validates the form on the main thread, marking bad fields in red. With no errors it posts
	 * the payment on a worker thread, then opens BuySuccess or BuyFailure and finishes this
	 * activity. It expects cnxProgDialog to be showing when called.
	 */
	private void processPayment() {
		Boolean errors = false;
		TextView payerror = (TextView) findViewById(R.id.payerror);
		TextView flname = (TextView) findViewById(R.id.flname);
		TextView cnum = (TextView) findViewById(R.id.cnum);
		TextView scode = (TextView) findViewById(R.id.scode);
		TextView promoTv = (TextView) findViewById(R.id.txt_promocode);
		TextView expDate = (TextView) findViewById(R.id.txt_expdate);
		TextView cemail = (TextView) findViewById(R.id.cemail);

		final EditText edi_flname = (EditText) findViewById(R.id.cardname);
		final EditText edi_cnum = (EditText) findViewById(R.id.cardnum);
		final EditText edi_scode = (EditText) findViewById(R.id.seccode);
		final EditText edi_email = (EditText) findViewById(R.id.email);
		final EditText ediPromo = (EditText) findViewById(R.id.ed_promocode);
		
		String userEmail = edi_email.getText().toString();

		ValidateFields vf = new ValidateFields();

		// Every label is reset to white first, so only fields that fail this time are shown in
		// red.
		flname.setTextColor(Color.WHITE);
		scode.setTextColor(Color.WHITE);
		cnum.setTextColor(Color.WHITE);
		cemail.setTextColor(Color.WHITE);
		promoTv.setTextColor(Color.WHITE);
		expDate.setTextColor(Color.WHITE);
		payerror.setVisibility(View.GONE);

		// The name on the card must have at least 6 characters.
		if (edi_flname.getText().toString().length() < 6) {
			errors = true;
			flname.setTextColor(Color.RED);
		}
		// The card number needs at least 13 characters and must pass the checksum in
		// isValidNumber.
		if (edi_cnum.getText().toString().length() < 13
				|| !isValidNumber(edi_cnum.getText().toString())) {
			errors = true;
			cnum.setTextColor(Color.RED);
		}
		if (isCardExpired()) {
			errors = true;
			expDate.setTextColor(Color.RED);
		}
		// The email must have at least 6 characters and pass ValidateFields.isValidEmailAddress.
		if (userEmail != null
				&& (userEmail.length() < 6 || !vf
						.isValidEmailAddress(userEmail))) {
			errors = true;
			cemail.setTextColor(Color.RED);
		}
		// The security code must be 3 or 4 characters long.
		if (edi_scode.getText().toString().length() > 4
				|| edi_scode.getText().toString().length() < 3) {
			errors = true;
			scode.setTextColor(Color.RED);
		}
		// A non-empty code blocks payment only after getBonus has marked it invalid; a code whose
		// check returned null or failed to connect doesn't block payment.
		if(!ediPromo.getText().toString().equals("") && !isPromoValid) {
			promoTv.setTextColor(Color.RED);
			errors = true;
		}
		
		if (errors) {
			payerror.setVisibility(View.VISIBLE);
			// the payment won't run, so release the non-cancelable progress dialog
			if (cnxProgDialog != null)
				cnxProgDialog.dismiss();
		} else {
			// Hiding the pay button stops a second submission while the request thread runs; this
			// activity then finishes, so the button is not shown again.
			pay.setVisibility(View.INVISIBLE);
			Thread thread = new Thread() {
				public void run() {
					try {
						// Before-tax amount: the first token of the selected entry, e.g. "20" from
						// "20 USD".
						String amount = ((Spinner) findViewById(R.id.samount))
								.getSelectedItem().toString().split(" ")[0];
						String total = amount;
						String tvq = "0";
						String hst = "0";
						String gst = "0";
						String firstlast = edi_flname.getText().toString();
						String country = ((Spinner) findViewById(R.id.scountry))
								.getSelectedItem().toString();
						String province = "";
						if (country.contains("United States")) {
							province = ((Spinner) findViewById(R.id.sprovince))
									.getSelectedItem().toString();
						}
						// For Canada the posted total comes from the spinner tag set by the
						// listeners, and the GST, HST and TVQ parts are worked out here from the
						// raw amount.
						if (country.contains("Canada")) {
							province = ((Spinner) findViewById(R.id.sprovince))
									.getSelectedItem().toString();
							total = ((Spinner) findViewById(R.id.samount))
									.getTag().toString();
							TLog.d(LOGTAG, "gettag " + total);
							// Each province sets its own components; for example Quebec with
							// amount 20 gives gst "1.0" and tvq "1.785", and hst stays "0".
							if (province.contains("Alberta"))
								gst = Double
										.toString(Double.valueOf(amount) * 0.05);
							if (province.contains("Ontario"))
								hst = Double
										.toString(Double.valueOf(amount) * 0.13);
							if (province.contains("Quebec")) {
								gst = Double
										.toString(Double.valueOf(amount) * 0.05);
								tvq = Double
										.toString(Double.valueOf(amount) * 0.08925);
							}
							if (province.contains("Nova Scotia"))
								gst = Double
										.toString(Double.valueOf(amount) * 0.05);
							if (province.contains("New Brunswick"))
								hst = Double
										.toString(Double.valueOf(amount) * 0.13);
							if (province.contains("Manitoba"))
								gst = Double
										.toString(Double.valueOf(amount) * 0.05);
							if (province.contains("British"))
								hst = Double
										.toString(Double.valueOf(amount) * 0.12);
							if (province.contains("Prince Edward Island"))
								gst = Double
										.toString(Double.valueOf(amount) * 0.05);
							if (province.contains("Saskatchewan"))
								gst = Double
										.toString(Double.valueOf(amount) * 0.05);
							if (province.contains("Newfoundland"))
								gst = Double
										.toString(Double.valueOf(amount) * 0.05);
							if (province.contains("Northwest"))
								gst = Double
										.toString(Double.valueOf(amount) * 0.05);
							if (province.contains("Yukon"))
								gst = Double
										.toString(Double.valueOf(amount) * 0.05);
							if (province.contains("Nunavut"))
								gst = Double
										.toString(Double.valueOf(amount) * 0.05);
						}
						String cardnum = edi_cnum.getText().toString();
						String email = edi_email.getText().toString();
						String month = ((Spinner) findViewById(R.id.smonth))
								.getSelectedItem().toString();
						String ctype = ((Spinner) findViewById(R.id.scardtype))
								.getSelectedItem().toString();
						String year = ((Spinner) findViewById(R.id.syear))
								.getSelectedItem().toString();
						String security = edi_scode.getText().toString();
						String codePromo = ediPromo.getText().toString();

						// A new HTTP client is built for each payment and posts URL-encoded form
						// fields to TribConfig.WEBPAY_URL.
						HttpClient httpclient = new DefaultHttpClient();
						HttpPost httppost = new HttpPost(TribConfig.WEBPAY_URL);

						String username = sp.getString("username", "");
						// The stored password is hashed with PasswordHasher and upper-cased before
						// it is sent as "p".
						String pwd = PasswordHasher.hash(sp.getString(
								"password", "")).toUpperCase();

						String result = "";
						try {
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
									2);

							nameValuePairs.add(new BasicNameValuePair("l",
									username));
							nameValuePairs
									.add(new BasicNameValuePair("p", pwd));
							nameValuePairs.add(new BasicNameValuePair(
									"amount", amount));
							nameValuePairs.add(new BasicNameValuePair(
									"firstname", "-"));
							nameValuePairs.add(new BasicNameValuePair(
									"lastname", "-"));
							nameValuePairs.add(new BasicNameValuePair(
									"address", "-"));
							nameValuePairs
									.add(new BasicNameValuePair("city", "-"));
							nameValuePairs.add(new BasicNameValuePair(
									"zipcode", "-"));
							nameValuePairs.add(new BasicNameValuePair(
									"tel_number", "-"));
							nameValuePairs
									.add(new BasicNameValuePair("email", email));
							nameValuePairs.add(new BasicNameValuePair(
									"country", country));
							// An empty province, as for countries with no province row, is sent as
							// "-".
							if (province.length() < 2) {
								province = "-";
							}
							nameValuePairs.add(new BasicNameValuePair("state",
									province));
							nameValuePairs.add(new BasicNameValuePair(
									"card_type", ctype));
							nameValuePairs.add(new BasicNameValuePair(
									"card_number", cardnum));
							nameValuePairs.add(new BasicNameValuePair(
									"card_name", firstlast));
							nameValuePairs.add(new BasicNameValuePair(
									"exp_month", month));
							nameValuePairs.add(new BasicNameValuePair(
									"exp_year", year));
							nameValuePairs.add(new BasicNameValuePair("ccv",
									security));

							nameValuePairs.add(new BasicNameValuePair(
									"beforetax", amount));
							nameValuePairs.add(new BasicNameValuePair("total",
									total));
							nameValuePairs
									.add(new BasicNameValuePair("gst", gst));
							nameValuePairs
									.add(new BasicNameValuePair("hst", hst));
							nameValuePairs
									.add(new BasicNameValuePair("tvq", tvq));
							// The promo field is only sent when a code was entered.
							if(!codePromo.equals(""))
								nameValuePairs
									.add(new BasicNameValuePair("promo", codePromo));
							
							// These log lines mask the password, card number and security code
							// with asterisks.
							TLog.d(LOGTAG, username + "/" + "****" + "/" + amount
									+ "/" + "-" + "/" + "-" + "/" + "-" + "/"
									+ "-" + "/" + "-" + "/" + "-");
							TLog.d(LOGTAG, email + "/" + country + "/"
									+ province + "/" + ctype + "/" + "****"
									+ "/" + firstlast + "/" + month + "/"
									+ year + "/" + "***");
							TLog.d(LOGTAG, amount + "/" + total + "/" + gst
									+ "/" + hst + "/" + tvq + "/" + codePromo);

							httppost.setEntity(new UrlEncodedFormEntity(
									nameValuePairs));

							HttpResponse response = httpclient
									.execute(httppost);
							// writes response to the string builder
							try {
								InputStream in = response.getEntity()
										.getContent();
								BufferedReader reader = new BufferedReader(
										new InputStreamReader(in));
								StringBuilder str = new StringBuilder();
								String line = null;
								// The response body is joined line by line with a space after each
								// line, so a multi-line reply becomes one string.
								while ((line = reader.readLine()) != null) {
									str.append(line + " ");
								}
								in.close();
								result = str.toString();
							} catch (Exception e) {
								// A failure to read the body turns into a non-success result, so
								// the failure screen is shown.
								result = "CANNOT PROCESS";
							}
						} catch (ClientProtocolException e) {
							Toast.makeText(BuyVisaMastercard.this,
									R.string.pay_error, Toast.LENGTH_LONG);
						} catch (IOException e) {
							Toast.makeText(BuyVisaMastercard.this,
									R.string.pay_error, Toast.LENGTH_LONG);
						} catch (Exception e) {
							Toast.makeText(BuyVisaMastercard.this,
									R.string.pay_error, Toast.LENGTH_LONG);
						}

						Intent gonext;
						// Success is decided only by whether the body contains "SUCCESS" in any
						// case; an empty result after a request error goes to BuyFailure.
						if (result.toUpperCase().contains("SUCCESS")) {
							gonext = new Intent(BuyVisaMastercard.this,
									BuySuccess.class);
						} else {
							TLog.e(LOGTAG, result);
							gonext = new Intent(BuyVisaMastercard.this,
									BuyFailure.class);
							String attempt = "first";

							Date now = new Date();
							SharedPreferences.Editor editor = sp.edit();
							// Failed attempts are counted in preferences: a failure within a day
							// of the last one raises the count, e.g. two failures two hours apart
							// give count 2 and attempt "many", and a failure 30 hours later resets
							// the count to 1 and "first".
							long lastBuy = sp.getLong("lastbuyms", 0);
							int nbBuyAttempt = sp.getInt("nbbuyattem", 0) + 1;
							try {
 								if ((now.getTime() - lastBuy) >  DateUtils.DAY_IN_MILLIS) {
									nbBuyAttempt = 1;
								} 
 								
 								lastBuy = now.getTime();

								editor.putLong("lastbuyms", lastBuy );
								editor.putInt("nbbuyattem", nbBuyAttempt);
								editor.commit();
								
								if(nbBuyAttempt > 1)
									attempt = "many";

							} catch (Exception e) {
								TLog.e(LOGTAG, e.toString());
								e.printStackTrace();
							}

							gonext.putExtra("attempt", attempt);
						}

						// Finishing removes the form from the back stack, so Back doesn't return
						// to a half-submitted payment.
						startActivity(gonext);
						finish();

						// Asks the main thread to dismiss cnxProgDialog, since this code runs on
						// the worker thread.
						uiPayCallback.sendEmptyMessage(0);
					} catch (Exception e) {
						TLog.e(LOGTAG, "Unable process payment: " + e.toString());
						e.printStackTrace();
					}
				}
			};
			thread.start();
		}
	}

	/**
	 * Truncates toward zero to two decimals: 2.789 gives 2.78 and -2.789 gives -2.78, so amounts
	 * are never rounded up.
	 */
	double truncate(double x) {
		if (x > 0d)
			return Math.floor(x * 100d) / 100d;
		else
			return Math.ceil(x * 100d) / 100d;
	}

	/**
	 * Checksum over the digits: starting from the rightmost digit, every second digit is doubled,
	 * and the number is valid when the sum is a multiple of 10. For example "18" gives 8 + 2 = 10,
	 * which is valid. A non-digit character makes parseInt throw.
	 */
	private static boolean isValidNumber(String number) {
		int sum = 0;
		boolean alternate = false;
		for (int i = number.length() - 1; i >= 0; i--) {
			int n = Integer.parseInt(number.substring(i, i + 1));
			if (alternate) {
				n *= 2;
				if (n > 9) {
					// A doubled digit above 9 is replaced by the sum of its digits, e.g. 7 × 2 =
					// 14 becomes 4 + 1 = 5.
					n = (n % 10) + 1;
				}
			}
			sum += n;
			if (alternate) {
				alternate = false;
			} else {
				alternate = true;
			}
		}
		return (sum % 10 == 0);
	}

	/**
	 * Returns the combined tax for a Canadian province, using the first name the string contains.
	 * Any other name, such as a U.S. state, gives 0.0; for example Ontario with 10 gives 1.3.
	 */
	private double getTax(String province, double amount) {
		double tax = 0.0;
		if (province.contains("Ontario"))
			tax = amount * 0.13;
		else if (province.contains("Quebec"))
			tax = amount * 0.13925;
		else if (province.contains("Nova Scotia"))
			tax = amount * 0.15;
		else if (province.contains("New Brunswick"))
			tax = amount * 0.13;
		else if (province.contains("Manitoba"))
			tax = amount * 0.05;
		else if (province.contains("British"))
			tax = amount * 0.12;
		else if (province.contains("Prince Edward Island"))
			tax = amount * 0.05;
		else if (province.contains("Saskatchewan"))
			tax = amount * 0.05;
		else if (province.contains("Alberta"))
			tax = amount * 0.05;
		else if (province.contains("Newfoundland"))
			tax = amount * 0.05;
		else if (province.contains("Yukon Territory"))
			tax = amount * 0.05;
		else if (province.contains("Northwest Territories"))
			tax = amount * 0.05;
		else if (province.contains("Nunavut"))
			tax = amount * 0.05;
		return tax;
	}

	/**
	 * Compares the chosen expiry month and year with today's date. A card expiring in the current
	 * month still counts as valid. If parsing a spinner value fails, it returns false.
	 */
	private boolean isCardExpired() {
		boolean isExpired = false;
		try {
			Calendar now = Calendar.getInstance();
			int month = now.get(Calendar.MONTH) + 1;
			int year = now.get(Calendar.YEAR);

			String cardExpMonthStr = ((Spinner) findViewById(R.id.smonth)).getSelectedItem().toString();
			int cardExpMonth = Integer.parseInt(cardExpMonthStr);

			String cardExpYearStr = ((Spinner) findViewById(R.id.syear)).getSelectedItem().toString();
			int cardExpYear = Integer.parseInt(cardExpYearStr);

			if (cardExpYear < year) 
				isExpired = true;
			else if(cardExpYear == year && cardExpMonth < month)
				isExpired = true;

		} catch (Exception e) {
			TLog.e(LOGTAG, e.toString());
			e.printStackTrace();
		}
		return isExpired;
	}

	/**
	 * Runs on the main thread through uiCallback. A positive bonus clears the promo error and
	 * shows the amount. Zero hides the bonus line, and the promo label turns red only if getBonus
	 * marked the code invalid.
	 */
	private void displayBonus(float beans) {
		TLog.d(LOGTAG, "bonus: " + beans);
		TextView payerrorTv = (TextView) findViewById(R.id.payerror);
		TextView promoTv = (TextView) findViewById(R.id.txt_promocode);
		if (beans > 0) {
			promoTv.setTextColor(Color.WHITE);
			payerrorTv.setVisibility(View.GONE);
			bonusTv.setText(getResources().getString(R.string.bonus) + " $" + beans + " USD");
			bonusTv.setVisibility(View.VISIBLE);
		}
		else {
			bonusTv.setVisibility(View.GONE);
			if(!isPromoValid) {
				promoTv.setTextColor(Color.RED);
				payerrorTv.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Runs on the validatePromo worker thread and returns 0 unless the device is connected and
	 * both the satellite and the API host can be reached. It updates isPromoValid from the API's
	 * reply.
	 */
	private float getBonus(String promotion, float amount) {
		TLog.d(LOGTAG, "getBonus() promotion: " + promotion);
		float beans = 0;

		if (isNetConnected()) {
			final String satellite = sp.getString("tribapp_satellite",
					TribConfig.SIP_DEFAULT_GATEWAY);
			final String host = TribConfig.API_URL;
			// The satellite host comes from preferences, with TribConfig.SIP_DEFAULT_GATEWAY as
			// the default; the timeout arguments are 1000 for it and 2000 for the API host.
			isNetCnxValid = NetAccess.isNetAccessible(satellite, 1000, host,
					2000);
			if (isNetCnxValid) {
				final String userName = sp.getString("username", "");
				final String realpassword = sp.getString("password", "");
				final String password = PasswordHasher.hash(realpassword);
				final String partnerName = TribConfig.PARTNER_API_NAME;
				final String partnerKey = TribConfig.PARTNER_KEY;
				ValidateAPIRequest vapi = new ValidateAPIRequest();

				String[][] promos = vapi.getPromo(host, partnerName, partnerKey,
						userName, password, promotion);
				// A null reply leaves isPromoValid and the bonus unchanged; an empty array marks
				// the code invalid.
				if(promos != null) {
					if (promos.length > 0) {
						isPromoValid = true;
						for (String[] promo : promos) {
							try {
								// Values come in thousandths: a row {"10000", PROMO, "2000"}
								// matches amount 10.0 and gives a bonus of 2.0. Rows that fail to
								// parse are logged and skipped.
								float amountPromo = Float.valueOf(promo[0].trim()) / 1000f;
								TLog.d(LOGTAG, "amountPromo: " + amountPromo + ", amount" + amount);
								if (amountPromo == amount
										&& promo[1].equals(PROMO)) {
									beans = Float.valueOf(promo[2].trim()) / 1000f;
									break;
								}

							} catch (Exception e) {
								TLog.e(LOGTAG, e.toString());
								e.printStackTrace();
							}
						}
					} else {
						isPromoValid = false;
						TLog.w(LOGTAG, "Promo code not valid");
					}
				}
			}

		}

		return beans;
	}

	/**
	 * Reads the amount list from the intent's "apiAm" extra; it returns null when there are no
	 * extras or the key is absent.
	 */
	private String[] getAmounts() {
		String[] apiAmount = null;
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null)
			apiAmount = bundle.getStringArray("apiAm");

		return apiAmount;
	}

	/**
	 * Computes the bonus off the main thread and stores it in freebeans before posting to
	 * uiCallback. The caller must have shown progDialog first, because uiCallback dismisses it.
	 */
	private void validatePromo(final String promcode, final float credits) {
		TLog.d(LOGTAG, "getAmountsFromAPI()");
		Thread thrd = new Thread() {
			public void run() {
				try {
					freebeans = getBonus(promcode, credits);
					uiCallback.sendEmptyMessage(0);
				} catch (Exception e) {
					TLog.e(LOGTAG, e.toString());
					e.printStackTrace();
				}
			}
		};
		thrd.start();
	}

	/**
	 * Checks only the device's active network state; whether the servers can be reached is tested
	 * separately in validateAndProcessPayment and getBonus.
	 */
	private boolean isNetConnected() {
		boolean isConnected = true;
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			TLog.w(LOGTAG, "No internet connection");
			isConnected = false;
		}

		return isConnected;
	}

	/**
	 * Tests on a worker thread whether the satellite and API hosts can be reached, then hands off
	 * to uiCnxCallback on the main thread. The caller must already have shown cnxProgDialog.
	 */
	private void validateAndProcessPayment() {
		TLog.d(LOGTAG, "validateAndProcessPayment()");
		Thread thrd = new Thread() {
			public void run() {
				try {
					String satellite = sp.getString("tribapp_satellite",
							TribConfig.SIP_DEFAULT_GATEWAY);

					isNetCnxValid = NetAccess.isNetAccessible(satellite, 1000,
							TribConfig.API_URL, 2000);

					uiCnxCallback.sendEmptyMessage(0);
				} catch (Exception e) {
					TLog.e(LOGTAG, e.toString());
					e.printStackTrace();
				}
			}
		};
		thrd.start();
	}

	/**
	 * Created by the no-argument Handler constructor during field setup, so it runs on the thread
	 * that constructs the activity, the main thread; this lets it update views after a worker
	 * thread finishes.
	 */
	private final Handler uiCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				displayBonus(freebeans);
				progDialog.dismiss();
			} catch (Exception e) {
				TLog.e(LOGTAG, e.toString());
				e.printStackTrace();
			}
		};
	};

	/**
	 * Continues the payment on the main thread: processPayment when the servers can be reached, or
	 * otherwise a toast, the pay button shown again and the dialog dismissed.
	 */
	private final Handler uiCnxCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (isNetCnxValid)
					processPayment();
				else {
					Toast.makeText(BuyVisaMastercard.this,
							R.string.no_internet_connection,
							Toast.LENGTH_LONG).show();
					pay.setVisibility(View.VISIBLE);
					cnxProgDialog.dismiss();
				}
			} catch (Exception e) {
				TLog.e(LOGTAG, e.toString());
				e.printStackTrace();
			}
		};
	};

	/**
	 * Dismisses the payment dialog on the main thread after the payment thread has started the
	 * next screen.
	 */
	private final Handler uiPayCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				cnxProgDialog.dismiss();
			} catch (Exception e) {
				TLog.e(LOGTAG, e.toString());
				e.printStackTrace();
			}
		};
	};
}
