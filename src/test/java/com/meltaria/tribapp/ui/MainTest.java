package com.meltaria.tribapp.ui;

import static com.meltaria.tribapp.splash.SplashTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.TribApp;
import com.meltaria.tribapp.TribMService;
import com.meltaria.tribapp.im.ui.ContactList;
import com.meltaria.tribapp.service.SipService;
import com.meltaria.tribapp.splash.Splash;
import com.meltaria.tribapp.splash.SplashTest;
import com.meltaria.tribapp.ui.buy.BuyVisaMastercard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainTest.App.class)
public class MainTest {
	/** The app, less the System.exit of abort(). */
	public static class App extends TribApp {
		/**
		 * Read by the exit test to see that exit reached abort.
		 */
		boolean aborted;

		@Override
		public void abort() {
			aborted = true;
		}
	}

	private final App app = (App) org.robolectric.RuntimeEnvironment.getApplication();
	private final SharedPreferences launches = app.getSharedPreferences("tribapp_nb_launches", 0);

	@Test
	public void homeCountsItsOpeningsStartsTheServicesAndOpensTheScreens() {
		// Built twice so the launch counter reads 2; only the second screen is used.
		Robolectric.buildActivity(Main.class).setup();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(2, launches.getInt("tribapp_nb_launches", 0));
		ShadowApplication shadowApp = shadowOf(app);
		// Started services are queued in order, so these two reads expect SipService first and
		// TribMService second.
		assertEquals(SipService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		assertEquals(TribMService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

		int[] buttons = { R.id.but_manage, R.id.but_voip, R.id.but_refill, R.id.but_faq, R.id.but_howitworks, R.id.contactlist };
		// Paired by index with buttons, so both arrays must keep the same order and length.
		Class<?>[] screens = { InfoAccount.class, InfoCDR.class, BuyVisaMastercard.class, InfoAbout.class, Welcome_x.class, ContactList.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void exitStopsTheServicesAndTheNextLaunchGoesOn() throws Exception {
		SplashTest.network(true);
		// Terms accepted and network up, so the relaunched Splash can go on to Main.
		app.getSharedPreferences("TERMSOK", 0).edit().putInt("TERMSOK", 1).commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		main.findViewById(R.id.exit_confirm).performClick();
		assertTrue(launches.getBoolean("tribapp_fexited", false));
		assertEquals(SipService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(TribMService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(app.aborted);

		Splash again = Robolectric.buildActivity(Splash.class).setup().get();
		// Splash resets the flag; the default true makes a missing key fail this check as well.
		assertFalse(launches.getBoolean("tribapp_fexited", true));
		assertEquals(Main.class.getName(), next(again).getComponent().getClassName());
	}
}
