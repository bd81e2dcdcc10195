/*
 * Exercises DatabaseCProvider through the ContentResolver. It checks a fresh install that builds
 * the database from the packaged asset and seeds the account from the preferences. It checks an
 * upgrade that replaces an older file, the same insert/update/delete cycle on every table URI and
 * its row URIs, and refusal of unknown URIs. createAccount prepares the database file and
 * credentials. setUp, which only some tests call, uses it, so the other tests start with no
 * prepared file.
 */
package com.meltaria.tribapp.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.meltaria.tribapp.toolbox.DatabaseCProvider.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseCProviderTest {
	/**
	 * Every collection URI the provider serves, each sent through the same cycle in
	 * everyTableWorksOnItsUriAndOnARowUri.
	 */
	private static final Uri[] TABLES = { Balance.CONTENT_URI, Cdr.CONTENT_URI, Country.CONTENT_URI,
			CountryAreaCode.CONTENT_URI, Rates.CONTENT_URI, Hotspot.CONTENT_URI, MyHotspot.CONTENT_URI,
			HotspotUpdate.CONTENT_URI, ModifTable.CONTENT_URI, Accounts.CONTENT_URI, Calllogs.CONTENT_URI,
			Outgoingfilters.CONTENT_URI, Messages.CONTENT_URI };
	private ContentResolver cr;

	/** Sets up an account as Register does once the server said yes. */
	public static Context createAccount(String user, String pw, String email) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("username", user)
				.putString("password", pw).putString("email", email).commit();
		// The database file is put in place before the credentials are saved.
		FileInstaller.unzipAsset(ctx, "zipPrepoDB", ctx.getDatabasePath("meltaria.db").getParent(), "meltaria.db");
		new Credentials().saveCredentials(user, pw, null, ctx);
		return ctx;
	}

	private void setUp() throws Exception {
		cr = createAccount("alice", "secret", "alice@mail.example").getContentResolver();
	}

	@Test
	public void aFreshInstallGetsTheAssetsTablesAndTheStoredAccount() {
		Context ctx = RuntimeEnvironment.getApplication();
		// No asset is unzipped here, so the provider must create the database itself and add the
		// account from these preferences.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("username", "fresh01")
				.putString("password", "pw01").commit();
		cr = ctx.getContentResolver();
		ContentValues v = new ContentValues();
		v.put(Cdr.DST, "5551234");
		Uri row = cr.insert(Cdr.CONTENT_URI, v);
		Cursor c = cr.query(Cdr.CONTENT_URI, new String[] { Cdr.DST }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("5551234", c.getString(0));
		c.close();
		c = cr.query(Accounts.CONTENT_URI, new String[] { Accounts.USERNAME, Accounts.DATA, Accounts.ACC_ID }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// ACC_ID is the SIP URI built from the stored user name.
		assertEquals("fresh01 / pw01 / <sip:fresh01@sip.meltaria.example>", c.getString(0) + " / " + c.getString(1) + " / " + c.getString(2));
		c.close();

		// a row URI takes only its table's mapped columns, as its collection URI does
		assertNull(cr.query(row, new String[] { "rowid" }, null, null, null));
		assertNull(cr.query(Cdr.CONTENT_URI, new String[] { "rowid" }, null, null, null));
	}

	@Test
	public void anUpgradeRebuildsTheOpenDatabaseFromTheAsset() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// an install one version behind, with the "dbvers" that Register writes
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("username", "bob")
				.putString("password", "pw").putString("dbvers", "1").commit();
		File file = ctx.getDatabasePath("meltaria.db");
		FileInstaller.unzipAsset(ctx, "zipPrepoDB", file.getParent(), "meltaria.db");
		SQLiteDatabase old = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		old.execSQL("INSERT INTO cdr (dst) VALUES (?)", new Object[] { "old" });
		// A version number on the file and the "dbvers" preference together mark this install as
		// older.
		old.setVersion(3);
		old.close();

		cr = ctx.getContentResolver();
		// Zero rows means the old file, with its "old" row, was replaced from the asset.
		assertEquals(0, count(Cdr.CONTENT_URI, null));
		ContentValues v = new ContentValues();
		v.put(Cdr.DST, "new");
		cr.insert(Cdr.CONTENT_URI, v);
		// the new row is in the database's file
		SQLiteDatabase now = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = now.rawQuery("SELECT dst FROM cdr", null);
		assertTrue(c.moveToFirst());
		assertEquals("new", c.getString(0));
		c.close();
		now.close();
	}

	private int count(Uri uri, String where) {
		// A null projection returns all columns, and where is passed through as the selection.
		Cursor c = cr.query(uri, null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void everyTableWorksOnItsUriAndOnARowUri() throws Exception {
		setUp();
		Cursor acc = cr.query(Accounts.CONTENT_URI, new String[] { Accounts.USERNAME, Accounts.DATA }, null, null, null);
		assertTrue(acc.moveToFirst());
		assertEquals("alice", acc.getString(0));
		assertEquals("secret", acc.getString(1));
		acc.close();

		for (Uri table : TABLES) {
			String name = table.getLastPathSegment();
			ContentValues v = new ContentValues();
			// Every table has an "id" column. The insert returns the table URI with that id
			// appended, here 41.
			v.put("id", 41);
			Uri row = cr.insert(table, v);
			assertEquals(ContentUris.withAppendedId(table, 41), row);
			assertTrue(name, cr.getType(table).startsWith("vnd.android.cursor.dir/"));
			assertTrue(name, cr.getType(row).startsWith("vnd.android.cursor.item/"));
			assertEquals(name, 1, count(row, null));

			v.put("id", 42);
			// Updating through row 41 changes its id to 42, so the row URI for 41 then matches
			// nothing.
			assertEquals(name, 1, cr.update(row, v, null, null));
			assertEquals(name, 0, count(row, null));
			Uri row42 = ContentUris.withAppendedId(table, 42);
			// The row URI's id is combined with the selection: id 42 and id=7 cannot both hold, so
			// nothing is deleted; without a selection the row goes.
			assertEquals(name, 0, cr.delete(row42, "id=?", new String[] { "7" }));
			assertEquals(name, 1, cr.delete(row42, null, null));
			// Both ids are gone, so the table is left as it was before the loop.
			assertEquals(name, 0, count(table, "id in (41,42)"));
		}
	}

	@Test
	public void unknownUrisAreRefused() throws Exception {
		setUp();
		// An unknown table and a row segment that is not a number.
		Uri[] unknown = { Uri.parse("content://com.meltaria.tribapp.db/nothing"),
				Uri.parse("content://com.meltaria.tribapp.db/cdr/x") };
		ContentValues v = new ContentValues();
		v.put(Cdr.DST, "123");
		for (Uri uri : unknown) {
			// Query returns null and update and delete return 0 for these URIs, while getType
			// throws IllegalArgumentException.
			assertNull(cr.query(uri, null, null, null, null));
			assertEquals(0, cr.update(uri, v, null, null));
			assertEquals(0, cr.delete(uri, null, null));
			try {
				cr.getType(uri);
				fail(uri + " has a type");
			} catch (IllegalArgumentException expected) {
			}
		}
		// insert takes collection URIs only, and refuses the others before writing anything
		for (Uri uri : new Uri[] { unknown[0], ContentUris.withAppendedId(Cdr.CONTENT_URI, 5) }) {
			try {
				cr.insert(uri, v);
				fail(uri + " took a row");
			} catch (IllegalArgumentException expected) {
			}
		}
		// No row was written by the refused inserts.
		assertEquals(0, count(Cdr.CONTENT_URI, null));
	}
}
