package com.meltaria.tribapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.TribConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoAboutTest {

	private static void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network info when up and no active network at all when down, which is
		// how the offline case is made.
		shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	@Test
	public void buttonsOpenThePartnersAddressesWhenOnline() {
		int[] buttons = { R.id.but_faq, R.id.but_blog, R.id.but_web };
		// Paired by index with buttons, so both arrays must keep the same order and length.
		String[] addresses = { TribConfig.PARTNER_FAQ_ADDRESS, TribConfig.PARTNER_BLOG_ADDRESS, TribConfig.PARTNER_WEB_ADDRESS };
		network(true);
		for (int i = 0; i < buttons.length; i++) {
			// A fresh screen per button, since each click finishes the screen it was made on.
			InfoAbout about = Robolectric.buildActivity(InfoAbout.class).setup().get();
			assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.txt_version)).getText().toString());
			about.findViewById(buttons[i]).performClick();
			Intent view = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(addresses[i], view.getDataString());
			assertTrue(about.isFinishing());
		}
	}

	@Test
	public void offlineAButtonOnlySaysSo() {
		network(false);
		InfoAbout about = Robolectric.buildActivity(InfoAbout.class).setup().get();
		about.findViewById(R.id.but_web).performClick();
		// The toast text must equal the no_internet_connection string exactly, read from the
		// screen's own resources.
		assertEquals(about.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(about).getNextStartedActivity());
		assertFalse(about.isFinishing());
	}
}
