/*
 * Compile-time settings read across the app: the partner's names and key, resource ids for its art
 * and texts, the addresses of the IM, API, payment and SIP servers, and switches for optional
 * features. The primitive and String values are constants that compilers copy into every class
 * that reads them, so changing one means rebuilding those readers.
 */
package com.meltaria.tribapp;

/**
 * @brief Build-wide settings: the partner's branding, the servers and the features shown.
 * Servers are named by host name only; each environment maps the names to its own machines.
 */
public class TribConfig {

	public static final String AUTHORITY = "com.meltaria.tribapp.db";

	/** \def TEST_MODE when true, smack writes the xmpp traffic to the log */
	public static final boolean TEST_MODE = false;

	// partner
	public static final String PARTNER_NAME = "meltaria";
	public static final String SERVICE_NAME = "MELTARIA";
	public static final String PARTNER_API_NAME = "meltaria";
	public static final String PARTNER_KEY = "meltaria-api";
	public static final String IM_NAME = "MELTARIA IM";
	/**
	 * Holds null, so any reader that formats or shows this name gets null rather than a text.
	 */
	public static final String PAY_AG_YOU_GO_NAME = null;
	public static final String PARTNER_FAQ_ADDRESS = "http://www.meltaria.example/faq";
	public static final String PARTNER_BLOG_ADDRESS = "http://blog.meltaria.example/";
	public static final String PARTNER_WEB_ADDRESS = "http://www.meltaria.example/";

	// art
	public static final int LOGO = R.drawable.logo_bw_meltaria;
	public static final int BG = R.drawable.bg_meltaria;
	public static final int BUTTON_BG = R.drawable.btn_custom;
	/** message of the free-credit popup after a registration, one %s for the amount */
	public static final int STARTUP_POPUP = R.string.cents_have_been_added;

	// servers
	public static final String IM_SERVER = "im.chatservice.example";
	/**
	 * Login posts every account form here, and it is the host that ValidateAPIRequest.getPromo is
	 * given.
	 */
	public static final String API_URL = "http://api.meltaria.example:18480/api";
	public static final String WEBPAY_URL = "http://pay.meltaria.example:18481/pay";
	/**
	 * Credentials uses this host when no SIP server is given: it becomes the host part of the
	 * account id and the registration URI. NetAccess tries a bare host like this one on port 5060.
	 */
	public static final String SIP_DEFAULT_GATEWAY = "sip.meltaria.example";

	// features
	public static final boolean HOW_IT_WORKS_PAGES = true;
	public static final int NB_WELCOME_PAGES = 7;
	public static final boolean SUPPORT_PLANS = true;
	public static final boolean SUPPORT_PAY_AS_YOU_GO = true;
	public static final boolean SHOW_PLAN_CDR = true;
	public static final boolean SUPPORT_INBOUND = true;
	public static final boolean SUPPORT_M2M = true;

	/**
	 * Each entry is an amount and a currency code in one string, separated by a space.
	 */
	public static final String[] FALLBACK_BUY_AMOUNTS = {"10 USD", "20 USD", "50 USD"};
}
