/*
 * Follows the launcher's splash to the main screen and through its failures: a new or known
 * device, a splash left and resumed, no location, a refused connection and a server that never
 * answers. Each test sets up SplashWindow, runs the service it starts and gives a location through
 * AppDriver. It then waits for the main screen or the latest AlertDialog and checks the stored
 * preferences and the list.
 */
package com.quavatia.zipla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quavatia.zipla.utils.Global;

import java.net.ServerSocket;
import java.net.URI;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** From the launcher to the main screen, or to the error of the stage that got no answer. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
	AppDriver app = new AppDriver();

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void aNewDeviceGetsATokenThenTheAdsNearIt() throws Exception {
		app.startServer();
		String seller = AppDriver.seller("seller");
		// The far sofa lies over 0.1 degree away and the lamp 0.001, so the list shows the lamp
		// first although it was posted last.
		AppDriver.post(seller, "Far sofa", "100", "1", 32.2, 34.9);
		AppDriver.post(seller, "Near lamp", "5", "1", 32.081, 34.781);

		MainActivity main = app.start(32.08, 34.78);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Global.self);
		// A new device got a token and the placeholder name.
		assertNotNull(prefs.getString("Token", null));
		assertEquals(Global.Name_Filler, prefs.getString("USERNAME", null));
		assertEquals(Arrays.asList("Near lamp", "Far sofa"), AppDriver.titles());
		assertNotNull(main.findViewById(R.id.lstItems));
	}

	@Test
	public void aStoredTokenBringsTheUsersOwnData() throws Exception {
		app.startServer();
		String token = AppDriver.seller("this-phone");
		AppDriver.get("action=updateName&token=" + token + "&name=Noa");
		AppDriver.post(token, "My bike", "40", "6", 32.08, 34.78);
		// The stored token makes the app use this user instead of asking for a new token.
		PreferenceManager.getDefaultSharedPreferences(Global.self).edit().putString("Token", token).commit();

		app.start(32.08, 34.78);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Global.self);
		// Name and ad count come from the server's data for that token; the count is kept as a
		// string.
		assertEquals("Noa", prefs.getString("USERNAME", null));
		assertEquals("1", prefs.getString("NUMBEROFADS", null));
		assertEquals(Arrays.asList("My bike"), AppDriver.titles());
	}

	@Test
	public void aSplashLeftWhileLoadingStillOpensTheMainScreen() throws Exception {
		app.startServer();
		// setup takes the splash through create, start and resume.
		ActivityController<SplashWindow> splash = Robolectric.buildActivity(SplashWindow.class).setup();
		// The splash is left and returned to before the service runs and the location comes.
		AppDriver.leaveAndReturn(splash);
		AppDriver.runStartedService();
		AppDriver.at(32.08, 34.78);
		// Success is the splash starting its next activity.
		AppDriver.waitFor("the main screen", () -> shadowOf(splash.get()).peekNextStartedActivity() != null);
	}

	@Test
	public void withoutALocationTheLocationIsTold() throws Exception {
		app.startServer();
		ActivityController<SplashWindow> splash = Robolectric.buildActivity(SplashWindow.class).setup();
		AppDriver.waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(Global.self.getString(R.string.Error_GPS), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Closing the error ends the splash: a location that comes later asks the server nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The splash is destroyed after its error closes, so the location that follows must bring
		// no token.
		splash.pause().stop().destroy();
		AppDriver.runStartedService();
		AppDriver.at(32.08, 34.78);
		AppDriver.idle(3000);
		// With the server up, a stored token would mean a request went out; none is stored.
		assertNull(PreferenceManager.getDefaultSharedPreferences(Global.self).getString("Token", null));
	}

	@Test
	public void aRefusedTokenRequestIsToldAtOnce() {
		// No server is started, so the connection to the base URL is refused.
		Robolectric.buildActivity(SplashWindow.class).setup();
		AppDriver.runStartedService();
		AppDriver.at(32.08, 34.78);
		AppDriver.waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(Global.self.getString(R.string.Error_Token), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void withoutAnAnswerToTheTokenRequestTheTokenIsTold() throws Exception {
		// A server that takes the request and never answers.
		try (ServerSocket silent = new ServerSocket(URI.create(AppDriver.BASE).getPort())) {
			// The ServerSocket holds the app's port, so connections are taken in by its backlog
			// but nothing reads them; it closes at the end of the try.
			Robolectric.buildActivity(SplashWindow.class).setup();
			AppDriver.runStartedService();
			AppDriver.at(32.08, 34.78);
			AppDriver.idle(300); // the token request goes out
			Thread.sleep(Global.TimerSec * 1000); // as long as the network handler waits for an answer
			AppDriver.idle(5000); // well before the splash's own timeout, 15 s after the location
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull(error);
			assertEquals(Global.self.getString(R.string.Error_Token), shadowOf(error).getMessage());
		}
	}
}
