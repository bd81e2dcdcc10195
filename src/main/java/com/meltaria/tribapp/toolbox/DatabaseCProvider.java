/*
 * Exposes the SQLite database "meltaria.db" through content URIs under TribConfig.AUTHORITY, one
 * collection URI and one "table/#" row URI for each of its thirteen tables. The static block
 * registers both URI forms with sURIMatcher and builds one projection map per table, and the
 * nested table classes supply each CONTENT_URI and column name. query, insert, delete and update
 * first turn the URI into a table name through getTableName, which folds row URIs into their
 * collection URI with collectionUri and compares strings with each CONTENT_URI. They then run
 * against the database opened through DatabaseHelper and announce changes on the content resolver.
 * DatabaseHelper fills a new database from a zipped asset on first open, rebuilds it the same way
 * on upgrade, and saves credentials once after that first open returns.
 */
package com.meltaria.tribapp.toolbox;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.meltaria.tribapp.TribConfig;

import java.io.File;
import java.util.HashMap;

/**
 * Content provider used by the SQLite database "meltaria.db"
 */
public class DatabaseCProvider extends ContentProvider {
	/**
	 * Tag for every TLog call in this provider and in its helper.
	 */
	private static final String LOGTAG = "DatabaseCProvider";

	/**
	 * The matcher patterns and each CONTENT_URI copy its value while the class initializes, but
	 * collectionUri reads it again on every call, so the two agree only as long as it is never
	 * reassigned.
	 */
	private static String AUTHORITY = TribConfig.AUTHORITY;
	/**
	 * Match codes returned by sURIMatcher: each odd code is a table's collection URI and the even
	 * code after it is that table's "table/#" row URI, e.g. CDRS 3 for ".../cdr" and CDR_ID 4 for
	 * ".../cdr/12". getType, insert, delete and update switch on these codes.
	 */
	private static final int BALANCES = 1;
	private static final int BALANCE_ID = 2;
	private static final int CDRS = 3;
	private static final int CDR_ID = 4;
	private static final int COUNTRYS = 5;
	private static final int COUNTRY_ID = 6;
	private static final int COUNTRYAREACODES = 7;
	private static final int COUNTRYAREACODE_ID = 8;
	private static final int RATES = 9;
	private static final int RATES_ID = 10;
	private static final int HOTSPOTS = 11;
	private static final int HOTSPOT_ID = 12;
	private static final int MYHOTSPOTS = 13;
	private static final int MYHOTSPOT_ID = 14;
	private static final int HOTSPOTUPDATES = 15;
	private static final int HOTSPOTUPDATE_ID = 16;
	private static final int MODIFTABLES = 17;
	private static final int MODIFTABLE_ID = 18;
	private static final int ACCOUNTS = 19;
	private static final int ACCOUNTS_ID = 20;
	private static final int CALLLOGS = 21;
	private static final int CALLLOGS_ID = 22;
	private static final int FILTERS = 23;
	private static final int FILTERS_ID = 24;
	private static final int MESSAGES = 25;
	private static final int MESSAGES_ID = 26;

	/**
	 * Name both of the app's database and of the copy extracted from the asset into the cache
	 * directory; the two files share this name but live in different directories.
	 */
	private static final String DATABASE_NAME = "meltaria.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file: no version runs
	 * onCreate, and a lower one runs onUpgrade. A higher one reaches onDowngrade, which this
	 * helper does not override. The same number is also written as the "dbvers" preference, which
	 * onUpgrade checks before rebuilding.
	 */
	private static final int DATABASE_VERSION = 4;

	/**
	 * Filled only in the static block. A URI with another authority or an unregistered path
	 * matches NO_MATCH (-1).
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	/**
	 * Table names returned by getTableName. The tables themselves are created from the asset's own
	 * CREATE statements, so these names have to be the ones used in that asset.
	 */
	private static final String DB_TABLE_BALANCE = "balance";
	private static final String DB_TABLE_CDR = "cdr";
	private static final String DB_TABLE_COUNTRY = "country";
	private static final String DB_TABLE_COUNTRY_AREA_CODE = "countryareacode";
	private static final String DB_TABLE_RATES = "rates";
	private static final String DB_TABLE_HOTSPOT = "hotspot";
	private static final String DB_TABLE_MYHOTSPOT = "myhotspot";
	private static final String DB_TABLE_HOTSPOT_UPDATE = "hotspotUpdate";
	private static final String DB_TABLE_MODIFTABLE = "modifTable";
	private static final String DB_TABLE_ACCOUNTS = "accounts";
	private static final String DB_TABLE_CALLLOGS = "calllogs";
	private static final String DB_TABLE_FILTERS = "outgoingfilters";
	private static final String DB_TABLE_MESSAGES = "messages";

	/**
	 * Created in onCreate. Each query, insert, delete and update opens the database through it,
	 * and the first such open builds or upgrades the file.
	 */
	private DatabaseHelper mOpenHelper;
	/**
	 * One projection map per table, each key mapped to itself. SQLiteQueryBuilder then rejects any
	 * requested column missing from the map, and a null projection selects all of the map's
	 * values.
	 */
	private static HashMap<String, String> sBalanceProjectionMap;
	private static HashMap<String, String> sCdrProjectionMap;
	private static HashMap<String, String> sCountryProjectionMap;
	private static HashMap<String, String> sCountryareacodeProjectionMap;
	private static HashMap<String, String> sRatesProjectionMap;
	private static HashMap<String, String> sHotspotProjectionMap;
	private static HashMap<String, String> sMyhotspotProjectionMap;
	private static HashMap<String, String> sHotspotUpdateProjectionMap;
	private static HashMap<String, String> sModifTableProjectionMap;
	private static HashMap<String, String> sAccountsProjectionMap;
	private static HashMap<String, String> sCalllogsProjectionMap;
	private static HashMap<String, String> sOutgoingfiltersProjectionMap;
	private static HashMap<String, String> sMessagesProjectionMap;

	static {
		// Balance
		sURIMatcher.addURI(AUTHORITY, "balance", BALANCES);
		// "#" matches only a numeric segment, so ".../balance/5" gives BALANCE_ID while
		// ".../balance/x" gives NO_MATCH. query and the id branches of delete and update rely on
		// this when they paste that segment into SQL text.
		sURIMatcher.addURI(AUTHORITY, "balance/#", BALANCE_ID);
		// Lists every Balance column a caller may project. A column that exists in the table but
		// is absent here cannot be requested through query.
		sBalanceProjectionMap = new HashMap<String, String>();
		sBalanceProjectionMap.put(Balance.ID, Balance.ID);
		sBalanceProjectionMap.put(Balance.PREPAID, Balance.PREPAID);
		sBalanceProjectionMap.put(Balance.PLAN_NAME, Balance.PLAN_NAME);
		sBalanceProjectionMap
				.put(Balance.PLAN_START_DATE, Balance.PLAN_START_DATE);
		sBalanceProjectionMap.put(Balance.PLAN_END_DATE, Balance.PLAN_END_DATE);
		sBalanceProjectionMap.put(Balance.PLAN_IN_MINUTES,
				Balance.PLAN_IN_MINUTES);
		sBalanceProjectionMap.put(Balance.PLAN_OUT_MINUTES,
				Balance.PLAN_OUT_MINUTES);
		sBalanceProjectionMap.put(Balance.PLAN_IN_MINUTES_REM,
				Balance.PLAN_IN_MINUTES_REM);
		sBalanceProjectionMap.put(Balance.PLAN_OUT_MINUTES_REM,
				Balance.PLAN_OUT_MINUTES_REM);

		// Cdr
		sURIMatcher.addURI(AUTHORITY, "cdr", CDRS);
		sURIMatcher.addURI(AUTHORITY, "cdr/#", CDR_ID);
		sCdrProjectionMap = new HashMap<String, String>();
		sCdrProjectionMap.put(Cdr.ID, Cdr.ID);
		sCdrProjectionMap.put(Cdr.CALL_DATE, Cdr.CALL_DATE);
		sCdrProjectionMap.put(Cdr.SRC, Cdr.SRC);
		sCdrProjectionMap.put(Cdr.DST, Cdr.DST);
		sCdrProjectionMap.put(Cdr.DURATION, Cdr.DURATION);
		sCdrProjectionMap.put(Cdr.CALL_TYPE, Cdr.CALL_TYPE);
		sCdrProjectionMap.put(Cdr.RATE, Cdr.RATE);
		sCdrProjectionMap.put(Cdr.COST, Cdr.COST);
		sCdrProjectionMap.put(Cdr.ISO_CODE, Cdr.ISO_CODE);

		// Country
		sURIMatcher.addURI(AUTHORITY, "country", COUNTRYS);
		sURIMatcher.addURI(AUTHORITY, "country/#", COUNTRY_ID);

		sCountryProjectionMap = new HashMap<String, String>();
		sCountryProjectionMap.put(Country.ID, Country.ID);
		sCountryProjectionMap.put(Country.UID, Country.UID);
		sCountryProjectionMap.put(Country.NAME, Country.NAME);
		sCountryProjectionMap.put(Country.ISOCODE, Country.ISOCODE);
		sCountryProjectionMap.put(Country.TELEPHONYCODE, Country.TELEPHONYCODE);
		sCountryProjectionMap.put(Country.IDDPREFIX, Country.IDDPREFIX);
		sCountryProjectionMap.put(Country.NDDPREFIX, Country.NDDPREFIX);
		sCountryProjectionMap.put(Country.MINIMUMDIGITS, Country.MINIMUMDIGITS);
		sCountryProjectionMap.put(Country.PHONEFORMAT, Country.PHONEFORMAT);
		sCountryProjectionMap.put(Country.ALIASSETUID, Country.ALIASSETUID);
		sCountryProjectionMap.put(Country.MAXNUMBEROFDIGITS,
				Country.MAXNUMBEROFDIGITS);
		sCountryProjectionMap.put(Country.REGIONNAME, Country.REGIONNAME);
		sCountryProjectionMap.put(Country.LASTUPDATE, Country.LASTUPDATE);

		// CountryAreaCode
		sURIMatcher.addURI(AUTHORITY, "countryareacode", COUNTRYAREACODES);
		sURIMatcher.addURI(AUTHORITY, "countryareacode/#",
				COUNTRYAREACODE_ID);
		sCountryareacodeProjectionMap = new HashMap<String, String>();
		sCountryareacodeProjectionMap.put(CountryAreaCode.ID,
				CountryAreaCode.ID);
		sCountryareacodeProjectionMap.put(CountryAreaCode.COUNTRYUID,
				CountryAreaCode.COUNTRYUID);
		sCountryareacodeProjectionMap.put(CountryAreaCode.AREACODE,
				CountryAreaCode.AREACODE);
		sCountryareacodeProjectionMap.put(CountryAreaCode.NAME,
				CountryAreaCode.NAME);
		sCountryareacodeProjectionMap.put(CountryAreaCode.COMPLETEAREACODE,
				CountryAreaCode.COMPLETEAREACODE);
		sCountryareacodeProjectionMap.put(CountryAreaCode.APICODE,
				CountryAreaCode.APICODE);

		// Rates
		sURIMatcher.addURI(AUTHORITY, "rates", RATES);
		sURIMatcher.addURI(AUTHORITY, "rates/#", RATES_ID);
		sRatesProjectionMap = new HashMap<String, String>();
		sRatesProjectionMap.put(Rates.ID, Rates.ID);
		sRatesProjectionMap.put(Rates.COUNTRYID, Rates.COUNTRYID);
		sRatesProjectionMap.put(Rates.COUNTRYNAME, Rates.COUNTRYNAME);
		sRatesProjectionMap.put(Rates.COUNTRYSHNAME, Rates.COUNTRYSHNAME);
		sRatesProjectionMap.put(Rates.COUNTRYISO, Rates.COUNTRYISO);
		sRatesProjectionMap.put(Rates.SUBCOUNTRY, Rates.SUBCOUNTRY);
		sRatesProjectionMap.put(Rates.PARTNERRATE, Rates.PARTNERRATE);
		sRatesProjectionMap.put(Rates.APICODE, Rates.APICODE);

		// Hotspot
		sURIMatcher.addURI(AUTHORITY, "hotspot", HOTSPOTS);
		sURIMatcher.addURI(AUTHORITY, "hotspot/#", HOTSPOT_ID);
		sHotspotProjectionMap = new HashMap<String, String>();
		sHotspotProjectionMap.put(Hotspot.ID, Hotspot.ID);
		sHotspotProjectionMap.put(Hotspot.APICODE, Hotspot.APICODE);
		sHotspotProjectionMap.put(Hotspot.SSID, Hotspot.SSID);
		sHotspotProjectionMap.put(Hotspot.MAC, Hotspot.MAC);
		sHotspotProjectionMap.put(Hotspot.LONGITUDE, Hotspot.LONGITUDE);
		sHotspotProjectionMap.put(Hotspot.LATITUDE, Hotspot.LATITUDE);
		sHotspotProjectionMap.put(Hotspot.QOS, Hotspot.QOS);
		sHotspotProjectionMap.put(Hotspot.LASTUPDATE, Hotspot.LASTUPDATE);

		// MyHotspot
		sURIMatcher.addURI(AUTHORITY, "myhotspot", MYHOTSPOTS);
		sURIMatcher.addURI(AUTHORITY, "myhotspot/#", MYHOTSPOT_ID);
		sMyhotspotProjectionMap = new HashMap<String, String>();
		sMyhotspotProjectionMap.put(MyHotspot.ID, MyHotspot.ID);
		sMyhotspotProjectionMap.put(MyHotspot.APICODE, MyHotspot.APICODE);
		sMyhotspotProjectionMap.put(MyHotspot.SSID, MyHotspot.SSID);
		sMyhotspotProjectionMap.put(MyHotspot.MAC, MyHotspot.MAC);
		sMyhotspotProjectionMap.put(MyHotspot.LONGITUDE, MyHotspot.LONGITUDE);
		sMyhotspotProjectionMap.put(MyHotspot.LATITUDE, MyHotspot.LATITUDE);
		sMyhotspotProjectionMap.put(MyHotspot.QOS, MyHotspot.QOS);
		sMyhotspotProjectionMap.put(MyHotspot.LASTUPDATE, MyHotspot.LASTUPDATE);
		sMyhotspotProjectionMap.put(MyHotspot.STREET, MyHotspot.STREET);
		sMyhotspotProjectionMap.put(MyHotspot.CITY, MyHotspot.CITY);
		sMyhotspotProjectionMap.put(MyHotspot.REGION, MyHotspot.REGION);
		sMyhotspotProjectionMap.put(MyHotspot.COUNTRY, MyHotspot.COUNTRY);

		// HotspotUpdate
		sURIMatcher.addURI(AUTHORITY, "hotspotUpdate", HOTSPOTUPDATES);
		// UriMatcher compares path text case-sensitively, so "hotspotUpdate" and "modifTable" must
		// keep their capitals both here and in the CONTENT_URI strings that getTableName compares
		// against.
		sURIMatcher.addURI(AUTHORITY, "hotspotUpdate/#",
				HOTSPOTUPDATE_ID);
		sHotspotUpdateProjectionMap = new HashMap<String, String>();
		sHotspotUpdateProjectionMap
				.put(HotspotUpdate.ID, HotspotUpdate.ID);
		sHotspotUpdateProjectionMap.put(HotspotUpdate.REQTOPLEFTLNG,
				HotspotUpdate.REQTOPLEFTLNG);
		sHotspotUpdateProjectionMap.put(HotspotUpdate.REQBOTTOMRIGHTLNG,
				HotspotUpdate.REQBOTTOMRIGHTLNG);
		sHotspotUpdateProjectionMap.put(HotspotUpdate.REQTOPLEFTLAT,
				HotspotUpdate.REQTOPLEFTLAT);
		sHotspotUpdateProjectionMap.put(HotspotUpdate.REQBOTTOMRIGHTLAT,
				HotspotUpdate.REQBOTTOMRIGHTLAT);
		sHotspotUpdateProjectionMap.put(HotspotUpdate.LASTUPDATE,
				HotspotUpdate.LASTUPDATE);
		sHotspotUpdateProjectionMap.put(HotspotUpdate.REQDATE,
				HotspotUpdate.REQDATE);

		// ModifTable
		sURIMatcher.addURI(AUTHORITY, "modifTable", MODIFTABLES);
		sURIMatcher.addURI(AUTHORITY, "modifTable/#",
				MODIFTABLE_ID);
		sModifTableProjectionMap = new HashMap<String, String>();
		sModifTableProjectionMap.put(ModifTable.ID, ModifTable.ID);
		sModifTableProjectionMap.put(ModifTable.TABLENAME,
				ModifTable.TABLENAME);
		sModifTableProjectionMap.put(ModifTable.LASTUPDATE,
				ModifTable.LASTUPDATE);

		// Accounts
		sURIMatcher.addURI(AUTHORITY, "accounts", ACCOUNTS);
		sURIMatcher.addURI(AUTHORITY, "accounts/#", ACCOUNTS_ID);
		// The accounts map holds the largest number of columns. Every name here must exist in the
		// accounts table built from the asset, or a query with a null projection fails in SQLite,
		// which query turns into a null cursor.
		sAccountsProjectionMap = new HashMap<String, String>();
		sAccountsProjectionMap.put(Accounts.ID, Accounts.ID);
		sAccountsProjectionMap.put(Accounts.ACTIVE, Accounts.ACTIVE);
		sAccountsProjectionMap.put(Accounts.WIZARD, Accounts.WIZARD);
		sAccountsProjectionMap
				.put(Accounts.DISPLAY_NAME, Accounts.DISPLAY_NAME);
		sAccountsProjectionMap.put(Accounts.PRIORITY, Accounts.PRIORITY);
		sAccountsProjectionMap.put(Accounts.ACC_ID, Accounts.ACC_ID);
		sAccountsProjectionMap.put(Accounts.REG_URI, Accounts.REG_URI);
		sAccountsProjectionMap
				.put(Accounts.MWI_ENABLED, Accounts.MWI_ENABLED);
		sAccountsProjectionMap.put(Accounts.PUBLISH_ENABLED,
				Accounts.PUBLISH_ENABLED);
		sAccountsProjectionMap.put(Accounts.REG_TIMEOUT, Accounts.REG_TIMEOUT);
		sAccountsProjectionMap.put(Accounts.KA_INTERVAL, Accounts.KA_INTERVAL);
		sAccountsProjectionMap.put(Accounts.PIDF_TUPLE_ID,
				Accounts.PIDF_TUPLE_ID);
		sAccountsProjectionMap.put(Accounts.FORCE_CONTACT,
				Accounts.FORCE_CONTACT);
		sAccountsProjectionMap.put(Accounts.ALLOW_CONTACT_REWRITE,
				Accounts.ALLOW_CONTACT_REWRITE);
		sAccountsProjectionMap.put(Accounts.CONTACT_REWRITE_METHOD,
				Accounts.CONTACT_REWRITE_METHOD);
		sAccountsProjectionMap.put(Accounts.CONTACT_PARAMS,
				Accounts.CONTACT_PARAMS);
		sAccountsProjectionMap.put(Accounts.CONTACT_URI_PARAMS,
				Accounts.CONTACT_URI_PARAMS);
		sAccountsProjectionMap.put(Accounts.TRANSPORT, Accounts.TRANSPORT);
		sAccountsProjectionMap.put(Accounts.USE_SRTP, Accounts.USE_SRTP);
		sAccountsProjectionMap.put(Accounts.PROXY, Accounts.PROXY);
		sAccountsProjectionMap.put(Accounts.REALM, Accounts.REALM);
		sAccountsProjectionMap.put(Accounts.SCHEME, Accounts.SCHEME);
		sAccountsProjectionMap.put(Accounts.USERNAME, Accounts.USERNAME);
		sAccountsProjectionMap.put(Accounts.DATATYPE, Accounts.DATATYPE);
		sAccountsProjectionMap.put(Accounts.DATA, Accounts.DATA);

		// Calllogs
		sURIMatcher.addURI(AUTHORITY, "calllogs", CALLLOGS);
		sURIMatcher.addURI(AUTHORITY, "calllogs/#", CALLLOGS_ID);
		sCalllogsProjectionMap = new HashMap<String, String>();
		sCalllogsProjectionMap.put(Calllogs.ID, Calllogs.ID);
		sCalllogsProjectionMap.put(Calllogs.CACHED_NAME,
				Calllogs.CACHED_NAME);
		sCalllogsProjectionMap.put(Calllogs.CACHED_NUMBER_LABEL,
				Calllogs.CACHED_NUMBER_LABEL);
		sCalllogsProjectionMap.put(Calllogs.CACHED_NUMBER_TYPE,
				Calllogs.CACHED_NUMBER_TYPE);
		sCalllogsProjectionMap.put(Calllogs.DATE, Calllogs.DATE);
		sCalllogsProjectionMap.put(Calllogs.DURATION, Calllogs.DURATION);
		sCalllogsProjectionMap.put(Calllogs.NEW, Calllogs.NEW);
		sCalllogsProjectionMap.put(Calllogs.NUMBER, Calllogs.NUMBER);
		sCalllogsProjectionMap.put(Calllogs.TYPE, Calllogs.TYPE);

		// Outgoingfilters
		sURIMatcher.addURI(AUTHORITY, "outgoingfilters", FILTERS);
		sURIMatcher.addURI(AUTHORITY, "outgoingfilters/#", FILTERS_ID);
		sOutgoingfiltersProjectionMap = new HashMap<String, String>();
		sOutgoingfiltersProjectionMap.put(Outgoingfilters.ID,
				Outgoingfilters.ID);
		sOutgoingfiltersProjectionMap.put(Outgoingfilters.PRIORITY,
				Outgoingfilters.PRIORITY);
		sOutgoingfiltersProjectionMap.put(Outgoingfilters.ACCOUNT,
				Outgoingfilters.ACCOUNT);
		sOutgoingfiltersProjectionMap.put(Outgoingfilters.MATCHES,
				Outgoingfilters.MATCHES);
		sOutgoingfiltersProjectionMap.put(Outgoingfilters.REPLACE,
				Outgoingfilters.REPLACE);
		sOutgoingfiltersProjectionMap.put(Outgoingfilters.ACTION,
				Outgoingfilters.ACTION);

		// Messages
		sURIMatcher.addURI(AUTHORITY, "messages", MESSAGES);
		sURIMatcher.addURI(AUTHORITY, "messages/#", MESSAGES_ID);
		sMessagesProjectionMap = new HashMap<String, String>();
		// Messages keeps its column constants private. They are reachable here because the nested
		// class is a member of this provider, while other classes can use only its CONTENT_URI.
		sMessagesProjectionMap.put(Messages.ID, Messages.ID);
		sMessagesProjectionMap.put(Messages.FROM, Messages.FROM);
		sMessagesProjectionMap.put(Messages.TO, Messages.TO);
		sMessagesProjectionMap.put(Messages.CONTACT, Messages.CONTACT);
		sMessagesProjectionMap.put(Messages.BODY, Messages.BODY);
		sMessagesProjectionMap.put(Messages.MIME_TYPE, Messages.MIME_TYPE);
		sMessagesProjectionMap.put(Messages.TYPE, Messages.TYPE);
		sMessagesProjectionMap.put(Messages.DATE, Messages.DATE);
		sMessagesProjectionMap.put(Messages.STATUS, Messages.STATUS);
		sMessagesProjectionMap.put(Messages.READ, Messages.READ);

	}

	@Override
	public boolean onCreate() {
		// Only constructs the helper. SQLiteOpenHelper defers opening, so asset extraction and
		// table copying happen on the first query, insert, delete or update, not here.
		mOpenHelper = new DatabaseHelper(getContext());

		// Returning true reports the provider as loaded, even though the database may never have
		// been opened yet.
		return true;
	}

	/**
	 * Resolves the table from the URI, restricts a row URI to its id, and returns a cursor that
	 * watches the URI. Any failure, including an unknown URI, is logged and gives null instead of
	 * an exception, so callers must check the result.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Constructs a new query builder and sets its table name
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Stays null when any step below throws, and that null is what query returns.
		Cursor c = null;

		try {
			String tableName = getTableName(uri);
			// An empty name means getTableName recognized no table. The exception is caught below,
			// so the caller sees a null cursor, not this exception.
			if (tableName.equals("")) {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			qb.setTables(tableName);

			// Both branches set the same map. A row URI additionally restricts the query to its
			// id.
			if (isCollectionUri(uri)) {
				qb.setProjectionMap(getDefaultProjection(uri));
			} else {
				qb.setProjectionMap(getDefaultProjection(uri));
				// The id is the second path segment, which holds only digits because the URI
				// matched "table/#". For example, ".../rates/17" becomes "id=17", which the
				// builder ANDs with the caller's selection.
				qb.appendWhere(getIdColumnName() + "="
						+ uri.getPathSegments().get(1));
			}

			String orderBy;
			// A null or empty sortOrder falls back to "id desc", so the largest id comes first.
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = getDefaultSortOrder();
			} else {
				orderBy = sortOrder;
			}

			// Opens the database
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();

			// doing the query
			c = qb.query(db, projection, selection, selectionArgs, null, null,
					orderBy);

			// The cursor registers for this URI and its descendants, so a notifyChange on a row
			// URI such as ".../cdr/4" also reaches a cursor opened on ".../cdr".
			c.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (Exception e) {
			// The same path handles SQL errors, columns rejected by the projection map and unknown
			// URIs.
			TLog.e(LOGTAG, "cant get the cursor: " + e.toString());
			e.printStackTrace();
		}

		return c;
	}

	/**
	 * Maps each registered URI to a MIME type: collection codes to "vnd.android.cursor.dir/..."
	 * and row codes to "vnd.android.cursor.item/...". Unlike query, an unknown URI here throws to
	 * the caller.
	 */
	@Override
	public String getType(Uri uri) {
		String s = null;
		switch (sURIMatcher.match(uri)) {
		case BALANCES:
			s = "vnd.android.cursor.dir/vnd.meltaria.balance";
			break;
		case BALANCE_ID:
			s = "vnd.android.cursor.item/vnd.meltaria.balance";
			break;
		case CDRS:
			s = "vnd.android.cursor.dir/vnd.meltaria.cdr";
			break;
		case CDR_ID:
			s = "vnd.android.cursor.item/vnd.meltaria.cdr";
			break;
		case COUNTRYS:
			s = "vnd.android.cursor.dir/vnd.meltaria.country";
			break;
		case COUNTRY_ID:
			s = "vnd.android.cursor.item/vnd.meltaria.country";
			break;
		case COUNTRYAREACODES:
			s = "vnd.android.cursor.dir/vnd.meltaria.countryareacode";
			break;
		case COUNTRYAREACODE_ID:
			s = "vnd.android.cursor.item/vnd.meltaria.countryareacode";
			break;

		case RATES:
			s = "vnd.android.cursor.dir/vnd.meltaria.rates";
			break;
		case RATES_ID:
			s = "vnd.android.cursor.item/vnd.meltaria.rates";
			break;
		case HOTSPOTS:
			s = "vnd.android.cursor.dir/vnd.meltaria.hotspot";
			break;
		case HOTSPOT_ID:
			s = "vnd.android.cursor.item/vnd.meltaria.hotspot";
			break;
		case MYHOTSPOTS:
			s = "vnd.android.cursor.dir/vnd.meltaria.myhotspot";
			break;
		case MYHOTSPOT_ID:
			s = "vnd.android.cursor.item/vnd.meltaria.myhotspot";
			break;
		case HOTSPOTUPDATES:
			s = "vnd.android.cursor.dir/vnd.meltaria.hotspotUpdate";
			break;
		case HOTSPOTUPDATE_ID:
			s = "vnd.android.cursor.item/vnd.meltaria.hotspotUpdate";
			break;
		case MODIFTABLES:
			s = "vnd.android.cursor.dir/vnd.meltaria.modifTable";
			break;
		case MODIFTABLE_ID:
			s = "vnd.android.cursor.item/vnd.meltaria.modifTable";
			break;
		case ACCOUNTS:
			s = "vnd.android.cursor.dir/vnd.meltaria.accounts";
			break;
		case ACCOUNTS_ID:
			s = "vnd.android.cursor.item/vnd.meltaria.accounts";
			break;
		case CALLLOGS:
			s = "vnd.android.cursor.dir/vnd.meltaria.calllogs";
			break;
		case CALLLOGS_ID:
			s = "vnd.android.cursor.item/vnd.meltaria.calllogs";
			break;
		case FILTERS:
			// The outgoingfilters table answers with the subtype "vnd.meltaria.filters" rather
			// than with its table name.
			s = "vnd.android.cursor.dir/vnd.meltaria.filters";
			break;
		case FILTERS_ID:
			s = "vnd.android.cursor.item/vnd.meltaria.filters";
			break;
		case MESSAGES:
			s = "vnd.android.cursor.dir/vnd.meltaria.messages";
			break;
		case MESSAGES_ID:
			s = "vnd.android.cursor.item/vnd.meltaria.messages";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return s;
	}

	/**
	 * Accepts only collection URIs and returns the new row's URI after announcing it. Nothing here
	 * is caught, so unlike query, delete and update, an unknown URI or a failed insert reaches the
	 * caller as an exception.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		String tableName = getTableName(uri);
		// A row URI such as ".../cdr/3" resolves to a table name but is not a collection URI, so
		// it is refused here just like an unknown one.
		if (tableName.equals("") || !isCollectionUri(uri)) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		ContentValues values;
		// A null set of values becomes an empty one rather than being passed on.
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		SQLiteDatabase db;

		// If this is the helper's first open, DatabaseHelper.onCreate or onUpgrade runs inside
		// this call before the insert.
		db = mOpenHelper.getWritableDatabase();

		// The row is written before the URI is matched. Row URIs were refused above, so only the
		// collection cases below can be reached.
		long rowId = db.insert(tableName, "", values);
		Uri zeUri;
		switch (sURIMatcher.match(uri)) {

		case BALANCES:
			// SQLiteDatabase.insert returns -1 when the insert fails. Here only a positive id
			// counts as success, and any other value breaks out to the SQLException at the end.
			if (rowId > 0) {
				// The returned URI is the table's CONTENT_URI with the id appended: rowId 7 gives
				// ".../balance/7". Observers of ".../balance" that watch descendants are notified
				// through it.
				zeUri = ContentUris.withAppendedId(Balance.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(zeUri, null);
				return zeUri;
			}

			break;

		case CDRS:
			if (rowId > 0) {
				zeUri = ContentUris.withAppendedId(Cdr.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(zeUri, null);
				return zeUri;
			}

			break;

		case COUNTRYS:
			if (rowId > 0) {
				zeUri = ContentUris.withAppendedId(Country.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(zeUri, null);
				return zeUri;
			}

			break;

		case COUNTRYAREACODES:
			if (rowId > 0) {
				zeUri = ContentUris.withAppendedId(CountryAreaCode.CONTENT_URI,
						rowId);
				getContext().getContentResolver().notifyChange(zeUri, null);
				return zeUri;
			}

			break;

		case RATES:
			if (rowId > 0) {
				zeUri = ContentUris.withAppendedId(Rates.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(zeUri, null);
				return zeUri;
			}

			break;

		case HOTSPOTS:
			if (rowId > 0) {
				zeUri = ContentUris.withAppendedId(Hotspot.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(zeUri, null);
				return zeUri;
			}

			break;

		case MYHOTSPOTS:
			if (rowId > 0) {
				zeUri = ContentUris.withAppendedId(MyHotspot.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(zeUri, null);
				return zeUri;
			}

			break;

		case HOTSPOTUPDATES:
			if (rowId > 0) {
				zeUri = ContentUris.withAppendedId(HotspotUpdate.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(zeUri, null);
				return zeUri;
			}

			break;

		case MODIFTABLES:
			if (rowId > 0) {
				zeUri = ContentUris.withAppendedId(ModifTable.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(zeUri, null);
				return zeUri;
			}

			break;

		case ACCOUNTS:
			// Only accounts also accept rowId 0, because this test is "> -1" and so refuses only
			// the failure value -1. For example, rowId 0 returns ".../accounts/0" here, where any
			// other table would throw.
			if (rowId > -1) {
				zeUri = ContentUris.withAppendedId(Accounts.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(zeUri, null);
				// Logs the id the accounts row received.
				TLog.d(LOGTAG, "new account added accountid: " + rowId);
				return zeUri;
			}

			break;

		case CALLLOGS:
			if (rowId > 0) {
				zeUri = ContentUris.withAppendedId(Calllogs.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(zeUri, null);
				return zeUri;
			}

			break;

		case FILTERS:
			if (rowId > 0) {
				zeUri = ContentUris.withAppendedId(Outgoingfilters.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(zeUri, null);
				return zeUri;
			}

			break;

		case MESSAGES:
			if (rowId > 0) {
				zeUri = ContentUris.withAppendedId(Messages.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(zeUri, null);
				return zeUri;
			}

			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Reached only when the matched case got a rowId that failed its test.
		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Deletes rows of the URI's table. A collection URI uses the caller's where clause as given,
	 * and a row URI restricts it to its id. Every exception, including one for an unknown URI, is
	 * logged and gives 0.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// Returned unchanged when anything below throws, so 0 stands both for no matching rows and
		// for a failure.
		int count = 0;
		try {
			String tableName = getTableName(uri);
			if (tableName.equals("")) {
				// Thrown inside the try, so it is caught below and the caller receives 0 instead.
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			SQLiteDatabase db;

			db = mOpenHelper.getWritableDatabase();

			switch (sURIMatcher.match(uri)) {

			case BALANCES:

				// A null where clause deletes every row of the table.
				count = db.delete(tableName, where, whereArgs);

				break;

			case BALANCE_ID:

				// Only digits, since row codes come only from the "#" patterns.
				String idBalance = uri.getPathSegments().get(1);
				// The caller's clause is wrapped in parentheses so its own OR cannot widen the id
				// restriction: id 5 with where "a=1 OR b=2" gives "id=5 AND (a=1 OR b=2)".
				// Balance.ID names the same "id" column that getIdColumnName returns.
				count = db.delete(tableName, Balance.ID + "=" + idBalance
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case CDRS:

				count = db.delete(tableName, where, whereArgs);

				break;

			case CDR_ID:

				String idCdr = uri.getPathSegments().get(1);
				count = db.delete(tableName, Cdr.ID + "=" + idCdr
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case COUNTRYS:

				count = db.delete(tableName, where, whereArgs);

				break;

			case COUNTRY_ID:

				String idCountry = uri.getPathSegments().get(1);
				count = db.delete(tableName, Country.ID + "=" + idCountry
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case COUNTRYAREACODES:

				count = db.delete(tableName, where, whereArgs);

				break;

			case COUNTRYAREACODE_ID:

				String idCountryareacode = uri.getPathSegments().get(1);
				// Same construction as for the other row URIs: ".../countryareacode/8" with no
				// where clause deletes with "id=8" alone.
				count = db.delete(tableName, CountryAreaCode.ID + "="
						+ idCountryareacode
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case RATES:

				count = db.delete(tableName, where, whereArgs);

				break;

			case RATES_ID:

				String idRates = uri.getPathSegments().get(1);
				count = db.delete(tableName, Rates.ID + "=" + idRates
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case HOTSPOTS:

				count = db.delete(tableName, where, whereArgs);

				break;

			case HOTSPOT_ID:

				String idHotspot = uri.getPathSegments().get(1);
				count = db.delete(tableName, Hotspot.ID + "=" + idHotspot
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case MYHOTSPOTS:

				count = db.delete(tableName, where, whereArgs);

				break;

			case MYHOTSPOT_ID:

				String idMyhotspot = uri.getPathSegments().get(1);
				count = db.delete(tableName, MyHotspot.ID + "=" + idMyhotspot
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case HOTSPOTUPDATES:

				count = db.delete(tableName, where, whereArgs);

				break;

			case HOTSPOTUPDATE_ID:

				String idHotspotUpdate = uri.getPathSegments().get(1);
				count = db.delete(tableName, HotspotUpdate.ID + "=" + idHotspotUpdate
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case MODIFTABLES:

				count = db.delete(tableName, where, whereArgs);

				break;

			case MODIFTABLE_ID:

				String idModifTable = uri.getPathSegments().get(1);
				count = db.delete(tableName, ModifTable.ID + "=" + idModifTable
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case ACCOUNTS:

				count = db.delete(tableName, where, whereArgs);

				break;

			case ACCOUNTS_ID:

				String idAccounts = uri.getPathSegments().get(1);
				count = db.delete(tableName, Accounts.ID + "=" + idAccounts
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case CALLLOGS:

				count = db.delete(tableName, where, whereArgs);

				break;

			case CALLLOGS_ID:

				String idCalllogs = uri.getPathSegments().get(1);
				count = db.delete(tableName, Calllogs.ID + "=" + idCalllogs
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case FILTERS:

				count = db.delete(tableName, where, whereArgs);

				break;

			case FILTERS_ID:

				String idFilters = uri.getPathSegments().get(1);
				count = db.delete(tableName, Outgoingfilters.ID + "=" + idFilters
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case MESSAGES:

				count = db.delete(tableName, where, whereArgs);

				break;

			case MESSAGES_ID:

				String idMessages = uri.getPathSegments().get(1);
				count = db.delete(tableName, Messages.ID + "=" + idMessages
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}

			// Sent for the URI as given, even when count is 0.
			getContext().getContentResolver().notifyChange(uri, null);
		} catch (Exception e) {
			// Also catches the unknown-URI exception thrown above.
			TLog.e(LOGTAG, "cant delete record: " + e.toString());
			e.printStackTrace();
		}

		return count;
	}

	/**
	 * Mirrors delete, with the same table lookup, the same id restriction for row URIs and 0 on
	 * any logged failure, but it writes values instead of removing rows.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		int count = 0;

		try {

			String tableName = getTableName(uri);
			if (tableName.equals("")) {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			SQLiteDatabase db;

			db = mOpenHelper.getWritableDatabase();

			switch (sURIMatcher.match(uri)) {

			case BALANCES:

				// SQLiteDatabase.update refuses null or empty values with an
				// IllegalArgumentException, which is caught below and turns into 0.
				count = db.update(tableName, values, where, whereArgs);

				break;

			case BALANCE_ID:

				String idBalance = uri.getPathSegments().get(1);
				count = db.update(tableName, values, Balance.ID + "=" + idBalance
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case CDRS:

				count = db.update(tableName, values, where, whereArgs);

				break;

			case CDR_ID:

				String idCdr = uri.getPathSegments().get(1);
				count = db.update(tableName, values, Cdr.ID + "=" + idCdr
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case COUNTRYS:

				count = db.update(tableName, values, where, whereArgs);

				break;

			case COUNTRY_ID:

				String idCountry = uri.getPathSegments().get(1);
				count = db.update(tableName, values, Country.ID + "=" + idCountry
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case COUNTRYAREACODES:

				count = db.update(tableName, values, where, whereArgs);

				break;

			case COUNTRYAREACODE_ID:

				String idCountryareacode = uri.getPathSegments().get(1);
				count = db.update(tableName, values, CountryAreaCode.ID + "="
						+ idCountryareacode
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case RATES:

				count = db.update(tableName, values, where, whereArgs);

				break;

			case RATES_ID:

				String idRates = uri.getPathSegments().get(1);
				count = db.update(tableName, values, Rates.ID + "=" + idRates
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case HOTSPOTS:

				count = db.update(tableName, values, where, whereArgs);

				break;

			case HOTSPOT_ID:

				String idHotspot = uri.getPathSegments().get(1);
				// For example, ".../hotspot/9" with where "qos > ?" updates with "id=9 AND (qos >
				// ?)". whereArgs bind only to the caller's placeholders, since the id is pasted in
				// as text.
				count = db.update(tableName, values, Hotspot.ID + "=" + idHotspot
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case MYHOTSPOTS:

				count = db.update(tableName, values, where, whereArgs);

				break;

			case MYHOTSPOT_ID:

				String idMyhotspot = uri.getPathSegments().get(1);
				count = db.update(tableName, values, MyHotspot.ID + "=" + idMyhotspot
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case HOTSPOTUPDATES:

				count = db.update(tableName, values, where, whereArgs);

				break;

			case HOTSPOTUPDATE_ID:

				String idHotspotUpdate = uri.getPathSegments().get(1);
				count = db.update(tableName, values, HotspotUpdate.ID + "="
						+ idHotspotUpdate
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case MODIFTABLES:

				count = db.update(tableName, values, where, whereArgs);

				break;

			case MODIFTABLE_ID:

				String idModifTable = uri.getPathSegments().get(1);
				count = db.update(tableName, values, ModifTable.ID + "="
						+ idModifTable
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case ACCOUNTS:

				count = db.update(tableName, values, where, whereArgs);

				break;

			case ACCOUNTS_ID:

				String idAccounts = uri.getPathSegments().get(1);
				count = db.update(tableName, values, Accounts.ID + "=" + idAccounts
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case CALLLOGS:

				count = db.update(tableName, values, where, whereArgs);

				break;

			case CALLLOGS_ID:

				String idCalllogs = uri.getPathSegments().get(1);
				count = db.update(tableName, values, Calllogs.ID + "=" + idCalllogs
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case FILTERS:

				count = db.update(tableName, values, where, whereArgs);

				break;

			case FILTERS_ID:

				String idFilters = uri.getPathSegments().get(1);
				count = db.update(tableName, values, Outgoingfilters.ID + "=" + idFilters
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			case MESSAGES:

				count = db.update(tableName, values, where, whereArgs);

				break;

			case MESSAGES_ID:

				String idMessages = uri.getPathSegments().get(1);
				count = db.update(tableName, values, Messages.ID + "=" + idMessages
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: ""), whereArgs);

				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}

			// Sent for the URI as given, even when no row changed.
			getContext().getContentResolver().notifyChange(uri, null);
		} catch (Exception e) {
			// An unknown URI, empty values and SQL errors all end here and return 0.
			TLog.e(LOGTAG, "cant update record: " + e.toString());
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Every table is keyed on "id", the same value as each nested class's ID. The "_id" column
	 * name of BaseColumns is not used by this provider.
	 */
	private String getIdColumnName() {
		return "id";
	}

	private String getDefaultSortOrder() {
		// Sorts descending on that same "id" column. query applies it only when the caller's
		// sortOrder is null or empty.
		String defaultOrder = "id desc";

		return defaultOrder;
	}

	/**
	 * This function tells whether the uri is the collection uri of one of the
	 * tables (content://.../balance, content://.../cdr, ...).
	 */
	private boolean isCollectionUri(Uri url) {
		// True only when the URI string equals one CONTENT_URI exactly and the matcher agrees that
		// it is that table's collection code. A row URI, a trailing slash or a query string fails
		// the string test: ".../cdr" gives true, while ".../cdr/3" and ".../cdr?x=1" give false.
		boolean returnVal;
		if (url.toString().equals(Balance.CONTENT_URI.toString())) {
			returnVal = sURIMatcher.match(url) == BALANCES;
		} else if (url.toString().equals(Cdr.CONTENT_URI.toString())) {
			returnVal = sURIMatcher.match(url) == CDRS;
		} else if (url.toString().equals(Country.CONTENT_URI.toString())) {
			returnVal = sURIMatcher.match(url) == COUNTRYS;
		} else if (url.toString().equals(
				CountryAreaCode.CONTENT_URI.toString())) {
			returnVal = sURIMatcher.match(url) == COUNTRYAREACODES;
		} else if (url.toString().equals(Rates.CONTENT_URI.toString())) {
			returnVal = sURIMatcher.match(url) == RATES;
		} else if (url.toString().equals(Hotspot.CONTENT_URI.toString())) {
			returnVal = sURIMatcher.match(url) == HOTSPOTS;
		} else if (url.toString().equals(MyHotspot.CONTENT_URI.toString())) {
			returnVal = sURIMatcher.match(url) == MYHOTSPOTS;
		} else if (url.toString().equals(HotspotUpdate.CONTENT_URI.toString())) {
			returnVal = sURIMatcher.match(url) == HOTSPOTUPDATES;
		} else if (url.toString().equals(ModifTable.CONTENT_URI.toString())) {
			returnVal = sURIMatcher.match(url) == MODIFTABLES;
		} else if (url.toString().equals(Accounts.CONTENT_URI.toString())) {
			returnVal = sURIMatcher.match(url) == ACCOUNTS;
		} else if (url.toString().equals(Calllogs.CONTENT_URI.toString())) {
			returnVal = sURIMatcher.match(url) == CALLLOGS;
		} else if (url.toString()
				.equals(Outgoingfilters.CONTENT_URI.toString())) {
			returnVal = sURIMatcher.match(url) == FILTERS;
		} else if (url.toString().equals(Messages.CONTENT_URI.toString())) {
			returnVal = sURIMatcher.match(url) == MESSAGES;
		} else {
			// URI was not recognized
			returnVal = false;
		}
		return returnVal;
	}

	/**
	 * This function returns the projection map corresponding to a given Uri.
	 * 
	 * @param url
	 * @return the projection map of the table.
	 */
	private HashMap<String, String> getDefaultProjection(Uri url) {
		// Returns null for an unrecognized URI. query calls it only after getTableName has found a
		// table, so it always receives a map there.
		HashMap<String, String> returnVal;
		// Row URIs are folded into their collection URI first, so ".../myhotspot/3" gets the
		// myhotspot map.
		url = collectionUri(url);

		if (url.toString().equals(Balance.CONTENT_URI.toString())) {
			returnVal = sBalanceProjectionMap;
		} else if (url.toString().equals(Cdr.CONTENT_URI.toString())) {
			returnVal = sCdrProjectionMap;
		} else if (url.toString().equals(Country.CONTENT_URI.toString())) {
			returnVal = sCountryProjectionMap;
		} else if (url.toString().equals(
				CountryAreaCode.CONTENT_URI.toString())) {
			returnVal = sCountryareacodeProjectionMap;
		} else if (url.toString().equals(Rates.CONTENT_URI.toString())) {
			returnVal = sRatesProjectionMap;
		} else if (url.toString().equals(Hotspot.CONTENT_URI.toString())) {
			returnVal = sHotspotProjectionMap;
		} else if (url.toString().equals(MyHotspot.CONTENT_URI.toString())) {
			returnVal = sMyhotspotProjectionMap;
		} else if (url.toString().equals(HotspotUpdate.CONTENT_URI.toString())) {
			returnVal = sHotspotUpdateProjectionMap;
		} else if (url.toString().equals(ModifTable.CONTENT_URI.toString())) {
			returnVal = sModifTableProjectionMap;
		} else if (url.toString().equals(Accounts.CONTENT_URI.toString())) {
			returnVal = sAccountsProjectionMap;
		} else if (url.toString().equals(Calllogs.CONTENT_URI.toString())) {
			returnVal = sCalllogsProjectionMap;
		} else if (url.toString()
				.equals(Outgoingfilters.CONTENT_URI.toString())) {
			returnVal = sOutgoingfiltersProjectionMap;
		} else if (url.toString().equals(Messages.CONTENT_URI.toString())) {
			returnVal = sMessagesProjectionMap;
		} else {
			// URI was not recognized
			returnVal = null;
		}

		return returnVal;
	}

	/**
	 * A row URI ("table/#") stands for its table: this returns its collection URI. Other URIs come
	 * back as they are.
	 */
	private static Uri collectionUri(Uri url) {
		if (url.getPathSegments().size() == 2 && sURIMatcher.match(url) != UriMatcher.NO_MATCH) {
			return Uri.parse("content://" + AUTHORITY + "/" + url.getPathSegments().get(0));
		}
		// URIs with one segment, three or more segments, or no match come back untouched, so the
		// string comparisons that follow decide for them.
		return url;
	}

	/**
	 * This function returns the corresponding table name from a Uri.
	 * 
	 * @param url
	 * @return table name.
	 */
	private String getTableName(Uri url) {
		// An empty name marks an unrecognized URI, and each caller checks for it before opening
		// the database. Because the comparison is on whole strings, a URI with a query string or a
		// trailing slash resolves to no table.
		String returnVal;
		// Lets a row URI resolve to the same table as its collection URI.
		url = collectionUri(url);

		if (url.toString().equals(Balance.CONTENT_URI.toString())) {
			returnVal = DB_TABLE_BALANCE;
		} else if (url.toString().equals(Cdr.CONTENT_URI.toString())) {
			returnVal = DB_TABLE_CDR;
		} else if (url.toString().equals(Country.CONTENT_URI.toString())) {
			returnVal = DB_TABLE_COUNTRY;
		} else if (url.toString().equals(
				CountryAreaCode.CONTENT_URI.toString())) {
			returnVal = DB_TABLE_COUNTRY_AREA_CODE;
		} else if (url.toString().equals(Rates.CONTENT_URI.toString())) {
			returnVal = DB_TABLE_RATES;
		} else if (url.toString().equals(Hotspot.CONTENT_URI.toString())) {
			returnVal = DB_TABLE_HOTSPOT;
		} else if (url.toString().equals(MyHotspot.CONTENT_URI.toString())) {
			returnVal = DB_TABLE_MYHOTSPOT;
		} else if (url.toString().equals(HotspotUpdate.CONTENT_URI.toString())) {
			returnVal = DB_TABLE_HOTSPOT_UPDATE;
		} else if (url.toString().equals(ModifTable.CONTENT_URI.toString())) {
			returnVal = DB_TABLE_MODIFTABLE;
		} else if (url.toString().equals(Accounts.CONTENT_URI.toString())) {
			returnVal = DB_TABLE_ACCOUNTS;
		} else if (url.toString().equals(Calllogs.CONTENT_URI.toString())) {
			returnVal = DB_TABLE_CALLLOGS;
		} else if (url.toString()
				.equals(Outgoingfilters.CONTENT_URI.toString())) {
			returnVal = DB_TABLE_FILTERS;
		} else if (url.toString().equals(Messages.CONTENT_URI.toString())) {
			returnVal = DB_TABLE_MESSAGES;
		} else {
			// URI was not recognized
			returnVal = "";
		}

		return returnVal;
	}

	// helper class for opening, creating, and managing database version control
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Used to reach the asset, the cache directory and the default preferences, and passed on
		 * when credentials are saved.
		 */
		private final Context myContext;

		public DatabaseHelper(Context context) {
			// Passes no cursor factory, so default cursors are used. Passing DATABASE_VERSION is
			// what makes SQLiteOpenHelper choose onCreate or onUpgrade on the first open.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			myContext = context;
		}

		/** Set by onCreate: the credentials are saved once the new database is open. */
		private boolean mSaveCredentials;

		/**
		 * SQLiteOpenHelper calls this when the file has no schema version yet. The "zipPrepoDB"
		 * asset is extracted as DATABASE_NAME into the cache directory, not over the file db has
		 * open, and its tables and rows are copied into db. Then DATABASE_VERSION is recorded
		 * under "dbvers", and the credentials are saved as soon as the open returns. All steps
		 * share one try block, so if extraction throws, neither the preference nor the credentials
		 * are written and the error is only logged.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			TLog.d(LOGTAG, "create prepo db");
			try {
				// The open helper also stores the version after onCreate returns. Setting it here
				// already lets the log line below report DATABASE_VERSION.
				db.setVersion(DATABASE_VERSION);
				// The extracted file is read back in the next step by cache directory and
				// DATABASE_NAME, so these two arguments must match the File built there.
				FileInstaller.unzipAsset(
						myContext,
						"zipPrepoDB",
						myContext.getCacheDir().getPath(),
						DATABASE_NAME);
				// onCreate runs inside the open helper's transaction, so the copied tables and
				// rows commit together when the open completes. Because exceptions are caught
				// here, that commit still happens after a failure partway through.
				copyTables(new File(myContext.getCacheDir(), DATABASE_NAME), db);
				TLog.d(LOGTAG, "db version: " + db.getVersion());
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(myContext);
				SharedPreferences.Editor editor = prefs.edit();
				// Stored as a string such as "4", which onUpgrade compares with
				// Integer.toString(DATABASE_VERSION).
				editor.putString("dbvers", Integer.toString(DATABASE_VERSION));
				// commit writes synchronously, so the preference is stored before the flag below
				// is set.
				editor.commit();
				// Set only after the asset was copied and the version preference was committed.
				mSaveCredentials = true;
			} catch (Exception e) {
				TLog.e(LOGTAG, "cant create prepo db: " + e.toString());
				e.printStackTrace();
			}
		}

		/** Copies each table of the database file, with its rows, into db, then deletes the file. */
		private static void copyTables(File file, SQLiteDatabase db) {
			// Opened read-only. Once it has opened, the finally block closes it and deletes the
			// extracted file whether or not copying succeeds.
			SQLiteDatabase prepo = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			try {
				// Lists the tables with their CREATE statements. Names starting with "sqlite_",
				// such as sqlite_sequence, belong to SQLite itself and cannot be created by hand.
				Cursor tables = prepo.rawQuery("SELECT name, sql FROM sqlite_master WHERE type = ? AND name NOT LIKE ?",
						new String[] { "table", "sqlite_%" });
				while (tables.moveToNext()) {
					// Running the asset's own CREATE statement gives db the same columns, types
					// and constraints as the asset table.
					db.execSQL(tables.getString(1));
					// Reads every column of every row of that table.
					Cursor rows = prepo.query(tables.getString(0), null, null, null, null, null, null);
					while (rows.moveToNext()) {
						ContentValues values = new ContentValues();
						// Blob columns are copied as byte arrays and every other value as a
						// string. The column affinity from the CREATE statement turns numeric text
						// back into numbers on insert.
						DatabaseUtils.cursorRowToContentValues(rows, values);
						// A failed insert returns -1, which is not checked, so copying continues
						// with the next row.
						db.insert(tables.getString(0), null, values);
					}
					// Each row cursor is closed before the next table is read.
					rows.close();
				}
				tables.close();
			} finally {
				prepo.close();
				file.delete();
			}
		}

		@Override
		public SQLiteDatabase getReadableDatabase() {
			// Both open paths pass through saveCredentialsOnce, so whichever of them is called
			// first after onCreate saves the credentials.
			return saveCredentialsOnce(super.getReadableDatabase());
		}

		@Override
		public SQLiteDatabase getWritableDatabase() {
			return saveCredentialsOnce(super.getWritableDatabase());
		}

		/**
		 * Saves the credentials that onCreate left to save. They go through the provider, which can
		 * only reach the database once the open that ran onCreate has returned.
		 */
		private synchronized SQLiteDatabase saveCredentialsOnce(SQLiteDatabase db) {
			// synchronized, so two threads opening at the same moment cannot both see true.
			if (mSaveCredentials) {
				// Cleared before saving, so a saveCredentials call that throws is not tried again
				// on a later open.
				mSaveCredentials = false;
				// saving credentials
				CredentialsFromPreferences crPref = new CredentialsFromPreferences();
				// Runs only after super's open has returned and the database is usable. It is
				// reached on every open but does work only once per onCreate.
				crPref.saveCredentials(myContext);
			}
			return db;
		}

		/**
		 * Runs when the file's schema version is below DATABASE_VERSION. Instead of altering
		 * tables, it drops them all and rebuilds them from the bundled asset, so all local
		 * rows are lost, including accounts, messages, call logs and filters.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Logged whether or not the tables are actually dropped below.
			TLog.d(LOGTAG, "Upgrading database from version " + oldVersion
					+ " to " + newVersion + ", which will destroy all old data");
			// recreate database if db version has changed
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(myContext);
			// Gives "" when no create has ever committed the preference.
			String dbVers = prefs.getString("dbvers", "");
			// The rebuild depends on the preference, not on oldVersion. A file at version 3 with
			// "dbvers" "3" is dropped and rebuilt, but with "dbvers" already "4" the tables stay
			// as they are and the helper only records version 4.
			if (!dbVers.equals(Integer.toString(DATABASE_VERSION))) {
				// The open database is emptied in place: its file stays, so that what is written
				// next reaches it.
				Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ? AND name != ?",
						new String[] { "table", "sqlite_%", "android_metadata" });
				// The query leaves out SQLite's internal tables and android_metadata, which the
				// framework keeps inside the database file.
				while (tables.moveToNext()) {
					// Double quotes make SQLite take the name literally as an identifier, whatever
					// its case or characters.
					db.execSQL("DROP TABLE \"" + tables.getString(0) + "\"");
				}
				// Closed before onCreate, which runs its own queries on db.
				tables.close();
				// Runs the whole build again, including the version preference and the credentials
				// flag.
				onCreate(db);
			}
		}
	}

	/**
	 * Contract for the balance table. CONTENT_URI is the collection URI the provider's lookups
	 * compare against, and the constants are the column names used by the projection map and by
	 * callers.
	 */
	public static final class Balance implements BaseColumns {
		// define a Uri for this database
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/balance");

		// database table columns
		public static final String ID = "id";
		public static final String PREPAID = "prepaid";
		public static final String PLAN_NAME = "planName";
		public static final String PLAN_START_DATE = "planStartDate";
		public static final String PLAN_END_DATE = "planEndDate";
		public static final String PLAN_IN_MINUTES = "planInMinutes";
		public static final String PLAN_OUT_MINUTES = "planOutMinutes";
		public static final String PLAN_IN_MINUTES_REM = "planInMinutesRem";
		public static final String PLAN_OUT_MINUTES_REM = "planOutMinutesRem";
	}

	/**
	 * Contract for the cdr table. ISO_CODE holds the same column name "ISOCode" as
	 * Country.ISOCODE.
	 */
	public static final class Cdr implements BaseColumns {
		// define a Uri for this database
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/cdr");

		// database table columns
		public static final String ID = "id";
		public static final String CALL_DATE = "calldate";
		public static final String SRC = "src";
		public static final String DST = "dst";
		public static final String DURATION = "duration";
		public static final String CALL_TYPE = "callType";
		public static final String RATE = "rate";
		public static final String COST = "cost";
		public static final String ISO_CODE = "ISOCode";
	}

	/**
	 * Contract for the country table. Its projection map lists all thirteen of these columns, so a
	 * query with a null projection needs every one of them in the table.
	 */
	public static final class Country implements BaseColumns {
		// define a Uri for this database
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/country");

		// database table columns
		public static final String ID = "id";
		public static final String UID = "uid";
		public static final String NAME = "name";
		public static final String ISOCODE = "ISOCode";
		public static final String TELEPHONYCODE = "telephonyCode";
		public static final String IDDPREFIX = "IDDPrefix";
		public static final String NDDPREFIX = "NDDPrefix";
		public static final String MINIMUMDIGITS = "minimumDigits";
		public static final String PHONEFORMAT = "phoneFormat";
		public static final String ALIASSETUID = "aliasSet_uid";
		public static final String MAXNUMBEROFDIGITS = "maximumNumberOfDigits";
		public static final String REGIONNAME = "regionName";
		public static final String LASTUPDATE = "lastUpdate";
	}

	/**
	 * Contract for the countryareacode table. COUNTRYUID is stored in the column "country_uid".
	 */
	public static final class CountryAreaCode implements BaseColumns {
		// define a Uri for this database
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/countryareacode");

		// database table columns
		public static final String ID = "id";
		public static final String COUNTRYUID = "country_uid";
		public static final String AREACODE = "areaCode";
		public static final String NAME = "name";
		public static final String COMPLETEAREACODE = "completeAreaCode";
		public static final String APICODE = "apiCode";
	}

	/**
	 * Contract for the rates table. Several column names begin with a capital, such as
	 * "CountryId", and projection map keys are matched exactly, so callers must request them with
	 * this spelling.
	 */
	public static final class Rates implements BaseColumns {
		// define a Uri for this database
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/rates");

		// database table columns
		public static final String ID = "id";
		public static final String COUNTRYID = "CountryId";
		public static final String COUNTRYNAME = "CountryName";
		public static final String COUNTRYSHNAME = "CountryShName";
		public static final String COUNTRYISO = "CountryIso";
		public static final String SUBCOUNTRY = "subCountry";
		public static final String PARTNERRATE = "partnerRate";
		public static final String APICODE = "apiCode";
	}

	/**
	 * Contract for the hotspot table. MyHotspot repeats these eight columns and adds four address
	 * columns.
	 */
	public static final class Hotspot implements BaseColumns {
		// define a Uri for this database
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/hotspot");

		// database table columns
		public static final String ID = "id";
		public static final String APICODE = "apiCode";
		public static final String SSID = "ssid";
		public static final String MAC = "mac";
		public static final String LONGITUDE = "longitude";
		public static final String LATITUDE = "latitude";
		public static final String QOS = "qos";
		public static final String LASTUPDATE = "lastUpdate";
	}

	/**
	 * Contract for the myhotspot table. It has the hotspot columns plus street, city, region and
	 * country.
	 */
	public static final class MyHotspot implements BaseColumns {
		// define a Uri for this database
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/myhotspot");

		// database table columns
		public static final String ID = "id";
		public static final String APICODE = "apiCode";
		public static final String SSID = "ssid";
		public static final String MAC = "mac";
		public static final String LONGITUDE = "longitude";
		public static final String LATITUDE = "latitude";
		public static final String QOS = "qos";
		public static final String LASTUPDATE = "lastUpdate";
		public static final String STREET = "street";
		public static final String CITY = "city";
		public static final String REGION = "region";
		public static final String COUNTRY = "country";
	}

	/**
	 * Contract for the hotspotUpdate table. Its CONTENT_URI path keeps the capital "U", which the
	 * case-sensitive matcher and string lookups require.
	 */
	public static final class HotspotUpdate implements BaseColumns {
		// define a Uri for this database
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/hotspotUpdate");

		// database table columns
		public static final String ID = "id";
		public static final String REQTOPLEFTLNG = "reqTopLeftLng";
		public static final String REQBOTTOMRIGHTLNG = "reqBottomRightLng";
		public static final String REQTOPLEFTLAT = "reqTopLeftLat";
		public static final String REQBOTTOMRIGHTLAT = "reqBottomRightLat";
		public static final String LASTUPDATE = "lastUpdate";
		public static final String REQDATE = "reqDate";
	}

	/**
	 * Contract for the modifTable table, whose rows pair a table name with a lastUpdate value.
	 */
	public static final class ModifTable implements BaseColumns {
		// define a Uri for this database
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/modifTable");

		// database table columns
		public static final String ID = "id";
		public static final String TABLENAME = "tableName";
		public static final String LASTUPDATE = "lastUpdate";
	}

	/**
	 * Contract for the accounts table. Its inserts alone accept row id 0, and its projection map
	 * covers all twenty-five of these columns.
	 */
	public static final class Accounts implements BaseColumns {
		// define a Uri for this database
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/accounts");

		// database table columns
		public static final String ID = "id";
		public static final String ACTIVE = "active";
		public static final String WIZARD = "wizard";
		public static final String DISPLAY_NAME = "display_name";
		public static final String PRIORITY = "priority";
		public static final String ACC_ID = "acc_id";
		public static final String REG_URI = "reg_uri";
		public static final String MWI_ENABLED = "mwi_enabled";
		public static final String PUBLISH_ENABLED = "publish_enabled";
		public static final String REG_TIMEOUT = "reg_timeout";
		public static final String KA_INTERVAL = "ka_interval";
		public static final String PIDF_TUPLE_ID = "pidf_tuple_id";
		public static final String FORCE_CONTACT = "force_contact";
		public static final String ALLOW_CONTACT_REWRITE = "allow_contact_rewrite";
		public static final String CONTACT_REWRITE_METHOD = "contact_rewrite_method";
		public static final String CONTACT_PARAMS = "contact_params";
		public static final String CONTACT_URI_PARAMS = "contact_uri_params";
		public static final String TRANSPORT = "transport";
		public static final String USE_SRTP = "use_srtp";
		public static final String PROXY = "proxy";
		public static final String REALM = "realm";
		public static final String SCHEME = "scheme";
		public static final String USERNAME = "username";
		public static final String DATATYPE = "datatype";
		public static final String DATA = "data";
	}

	/**
	 * Contract for the calllogs table. The constant names differ from the stored names:
	 * CACHED_NAME is "name", CACHED_NUMBER_LABEL is "numberlabel" and CACHED_NUMBER_TYPE is
	 * "numbertype".
	 */
	public static final class Calllogs implements BaseColumns {
		// define a Uri for this database
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/calllogs");

		// database table columns
		public static final String ID = "id";
		public static final String CACHED_NAME = "name";
		public static final String CACHED_NUMBER_LABEL = "numberlabel";
		public static final String CACHED_NUMBER_TYPE = "numbertype";
		public static final String DATE = "date";
		public static final String DURATION = "duration";
		public static final String NEW = "new";
		public static final String NUMBER = "number";
		public static final String TYPE = "type";
	}

	/**
	 * Contract for the outgoingfilters table. Its URI path is "outgoingfilters", while getType
	 * reports the subtype "filters".
	 */
	public static final class Outgoingfilters implements BaseColumns {
		// define a Uri for this database
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/outgoingfilters");

		// database table columns
		public static final String ID = "id";
		public static final String PRIORITY = "priority";
		public static final String ACCOUNT = "account";
		public static final String MATCHES = "matches";
		public static final String REPLACE = "replace";
		public static final String ACTION = "action";
	}

	/**
	 * Contract for the messages table. Only CONTENT_URI is public; the column constants are
	 * private.
	 */
	public static final class Messages implements BaseColumns {

		// define a Uri for this database
		public static final Uri CONTENT_URI = Uri
				.parse("content://" + DatabaseCProvider.AUTHORITY + "/messages");

		// database table columns
		private static final String ID = "id";
		/**
		 * FROM is stored in the column "sender" and TO in "receiver", so raw selections must use
		 * those names.
		 */
		private static final String FROM = "sender";
		private static final String TO = "receiver";
		private static final String CONTACT = "contact";
		private static final String BODY = "body";
		private static final String MIME_TYPE = "mime_type";
		private static final String TYPE = "type";
		private static final String DATE = "date";
		private static final String STATUS = "status";
		private static final String READ = "read";
	}
}
