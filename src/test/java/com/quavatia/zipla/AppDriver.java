/*
 * Drives the app under Robolectric against an AdServer listening on the port of the zipla.server
 * property, the same property Global reads for its base URL. Tests start the server, call start to
 * go from SplashWindow to MainActivity at a simulated place, and then step through screens with
 * next or shown, which take each activity's last started intent. Downloads and requests run on
 * real threads, so waitFor and idle alternately advance the main looper's clock and sleep. The
 * last part plays another user by calling the server's HTTP protocol directly.
 */
package com.quavatia.zipla;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.quavatia.zipla.list.MyData;
import com.quavatia.zipla.location.LocationHandler;
import com.quavatia.zipla.utils.Global;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import adserver.AdServer;

/**
 * Runs the app as a user does: the server stand-in on the tests' port, a device location fed to the
 * LocationManager, the launcher activity, and the screens it starts.
 */
class AppDriver {
	/**
	 * Read from the same system property as Global.g_BaseServerUrl, so the server's port and the
	 * app's requests agree.
	 */
	static final String BASE = System.getProperty("zipla.server");
	AdServer server;

	void startServer(long oldAfterSeconds) throws IOException {
		server = new AdServer(URI.create(BASE).getPort(), oldAfterSeconds);
	}

	void startServer() throws IOException {
		// The default passes 30 days, 2,592,000 seconds, on to AdServer as oldAfterSeconds.
		startServer(30L * 24 * 3600);
	}

	/**
	 * The field is cleared, so a second call does nothing.
	 */
	void stop() {
		if (server != null)
			server.stop();
		server = null;
	}

	/** Lets the main looper and the network threads run until the condition holds. */
	static void waitFor(String what, BooleanSupplier condition) {
		// At most 600 rounds of 50 ms looper time plus a 10 ms sleep: 30 s of looper time and at
		// least 6 s of real time before the test fails.
		for (int i = 0; i < 600; i++) {
			if (condition.getAsBoolean())
				return;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	static void idle(int millis) {
		// millis is turned into rounds of 50 ms, so idle(300) runs six rounds and a value under 50
		// runs none.
		for (int i = 0; i < millis / 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void at(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		// Both the wall-clock and the elapsed-realtime stamps are set, so the fix carries the
		// current time on both clocks.
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) Global.self.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** Starts the location service that Global asked Android for, as Android would. */
	static ServiceController<LocationHandler> runStartedService() {
		// getNextStartedService consumes the intent, so each started service is run once.
		Intent service = shadowOf(Global.self).getNextStartedService();
		assertNotNull("no service started", service);
		return Robolectric.buildService(LocationHandler.class, service).create().startCommand(0, 1);
	}

	/** Builds and shows the activity that the given one started. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		return shown(from, type).get();
	}

	/** next, with the controller that takes the shown activity through its life. */
	static <T extends Activity> ActivityController<T> shown(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so one start can't be taken twice;
		// a different class fails the test before anything is built.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		if (!intent.getComponent().getClassName().equals(type.getName()))
			fail("started " + intent + ", not " + type.getName());
		// setup takes the activity through create, start, post-create, resume and visible.
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The user leaves the screen, for the map or another screen, and comes back to it. */
	static void leaveAndReturn(ActivityController<?> screen) {
		screen.pause().stop().restart().resume();
		// Lets whatever the restart and resume posted run on the main looper.
		idle(300);
	}

	/** The launcher screen through to the main screen at the given place. */
	MainActivity start(double lat, double lon) {
		final SplashWindow splash = Robolectric.buildActivity(SplashWindow.class).setup().get();
		// The service is built before the fix is simulated, and the splash is then waited on until
		// it starts the next screen.
		runStartedService();
		at(lat, lon);
		// peek leaves the intent in place for next to consume.
		waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
		MainActivity main = next(splash, MainActivity.class);
		// An empty Tasks means no picture download is in flight, so the list's images are in
		// memory.
		waitFor("the list's pictures", () -> Global.self.Tasks.isEmpty());
		idle(300);
		return main;
	}

	static ListView list(MainActivity main) {
		return (ListView) main.findViewById(R.id.lstItems);
	}

	/** The ad rows of the list, their text, in order. */
	static List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < Global.self.ItemsInList.getCount(); i++) {
			MyData item = Global.self.ItemsInList.getItem(i);
			// Only item_ad rows count; the ad-network rows are skipped.
			if (item.GetLayoutID() == R.layout.item_ad)
				titles.add(item.GetTtitle());
		}
		return titles;
	}

	static int position(String title) {
		for (int i = 0; i < Global.self.ItemsInList.getCount(); i++)
			if (title.equals(Global.self.ItemsInList.getItem(i).GetTtitle()))
				return i;
		// fail throws, so the -1 is never returned.
		fail("no row " + title);
		return -1;
	}

	/** How often an ad was reported: the server keeps it to itself. */
	int reports(String adId) throws ReflectiveOperationException {
		// Reads AdServer's private ads map by reflection, keyed by the ad's number as an Integer,
		// then that entry's private reports int; an unknown ad throws NullPointerException.
		java.lang.reflect.Field ads = AdServer.class.getDeclaredField("ads");
		ads.setAccessible(true);
		Object ad = ((java.util.Map<?, ?>) ads.get(server)).get(Integer.valueOf(adId));
		java.lang.reflect.Field reports = ad.getClass().getDeclaredField("reports");
		reports.setAccessible(true);
		return reports.getInt(ad);
	}

	// ************ Another user, through the server's own protocol ************

	static String get(String query) throws IOException {
		// Sends a GET to BASE + "server?" + the query and returns the body decoded as UTF-8.
		HttpURLConnection connection = (HttpURLConnection) new URL(BASE + "server?" + query).openConnection();
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** get, for lambdas that can't throw. */
	static String get2(String query) {
		try {
			return get(query);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static String field(String xml, String name) {
		// Takes the first <name>...</name> match; the greedy group runs to the last closing tag on
		// that line, and null means no match. For example field("<TOKEN>abc</TOKEN>", "TOKEN") is
		// "abc".
		Matcher m = Pattern.compile("<" + name + ">(.*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	static String seller(String device) throws IOException {
		// Asks getToken for the device id at longitude and latitude 0 and returns the TOKEN field,
		// or null when there is none.
		return field(get("action=getToken&deviceID=" + device + "&lon=0&lat=0"), "TOKEN");
	}

	static byte[] jpeg(int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// The left and right halves get different colours, so the JPEG has content to decode.
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, x < width / 2 ? 0x3366CC : 0xCC6633);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** Posts an ad as the app's upload form does. */
	static void post(String token, String description, String price, String category, double lat, double lon)
			throws IOException {
		// Each part starts with -- and the boundary, and the body closes with the boundary
		// followed by --, as multipart/form-data requires.
		String boundary = "b0undary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[][] fields = { { "token", token }, { "action", "uploadNewAd" }, { "description", description },
				{ "price", price }, { "currency", "$" }, { "category", category }, { "name", "Dana" },
				{ "phone", "0501234567" }, { "lat", "" + lat }, { "lon", "" + lon } };
		for (String[] f : fields)
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1]
					+ "\r\n").getBytes(StandardCharsets.UTF_8));
		// The picture goes last as pic_file, a 64x48 JPEG.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"pic_file\"; filename=\"a.jpg\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(jpeg(64, 48));
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

		HttpURLConnection connection = (HttpURLConnection) new URL(BASE + "server").openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toByteArray());
		}
		try (InputStream in = connection.getInputStream()) {
			// Any reply without OK fails the test with the ad's description.
			if (!new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("OK"))
				fail("ad not posted: " + description);
		}
	}
}
