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
import android.net.Uri;
import android.preference.PreferenceManager;

import com.meltaria.tribapp.toolbox.DatabaseCProvider.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseCProviderTest {
	private static final Uri[] TABLES = { Balance.CONTENT_URI, Cdr.CONTENT_URI, Country.CONTENT_URI,
			CountryAreaCode.CONTENT_URI, Rates.CONTENT_URI, Hotspot.CONTENT_URI, MyHotspot.CONTENT_URI,
			HotspotUpdate.CONTENT_URI, ModifTable.CONTENT_URI, Accounts.CONTENT_URI, Calllogs.CONTENT_URI,
			Outgoingfilters.CONTENT_URI, Messages.CONTENT_URI };
	private ContentResolver cr;

	/** Sets up an account as Register does once the server said yes (J5). */
	public static Context createAccount(String user, String pw, String email) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("username", user)
				.putString("password", pw).putString("email", email).commit();
		FileInstaller.unzipAsset(ctx, "zipPrepoDB", ctx.getDatabasePath("meltaria.db").getParent(), "meltaria.db");
		new Credentials().saveCredentials(user, pw, null, ctx);
		return ctx;
	}

	@Before
	public void setUp() throws Exception {
		cr = createAccount("alice", "secret", "alice@mail.example").getContentResolver();
	}

	private int count(Uri uri, String where) {
		Cursor c = cr.query(uri, null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void everyTableWorksOnItsUriAndOnARowUri() {
		Cursor acc = cr.query(Accounts.CONTENT_URI, new String[] { Accounts.USERNAME, Accounts.DATA }, null, null, null);
		assertTrue(acc.moveToFirst());
		assertEquals("alice", acc.getString(0));
		assertEquals("secret", acc.getString(1));
		acc.close();

		for (Uri table : TABLES) {
			String name = table.getLastPathSegment();
			ContentValues v = new ContentValues();
			v.put("id", 41);
			Uri row = cr.insert(table, v);
			assertEquals(ContentUris.withAppendedId(table, 41), row);
			assertTrue(name, cr.getType(table).startsWith("vnd.android.cursor.dir/"));
			assertTrue(name, cr.getType(row).startsWith("vnd.android.cursor.item/"));
			assertEquals(name, 1, count(row, null));

			v.put("id", 42);
			assertEquals(name, 1, cr.update(row, v, null, null));
			assertEquals(name, 0, count(row, null));
			Uri row42 = ContentUris.withAppendedId(table, 42);
			assertEquals(name, 0, cr.delete(row42, "id=?", new String[] { "7" }));
			assertEquals(name, 1, cr.delete(row42, null, null));
			assertEquals(name, 0, count(table, "id in (41,42)"));
		}
	}

	@Test
	public void unknownUrisAreRefused() {
		Uri[] unknown = { Uri.parse("content://com.meltaria.tribapp.db/nothing"),
				Uri.parse("content://com.meltaria.tribapp.db/cdr/x") };
		ContentValues v = new ContentValues();
		v.put(Cdr.DST, "123");
		for (Uri uri : unknown) {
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
		assertEquals(0, count(Cdr.CONTENT_URI, null));
	}
}
