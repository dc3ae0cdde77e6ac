/*
 * Runs the whole app once and reports what it shows rather than asserting anything. It uses a
 * server already listening at the app's base URL or starts AdServer there, walks from the splash
 * to the main screen in real time, then prints each ad row and saves a picture of the screen.
 * runUntil does all the waiting, moving the main looper and real time forward together so posted
 * callbacks and the app's own threads both make progress.
 */
package com.quavatia.zipla;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatia.zipla.list.MyData;
import com.quavatia.zipla.utils.Global;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import adserver.AdServer;

/**
 * Runs the app as Android would, with Robolectric as its host: the server stand-in (unless one runs),
 * the launcher activity, the device at -Dlat and -Dlon, the looper in real time. Once the main screen
 * shows, it prints the list and writes target/main-screen.png. The README tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	static void runUntil(BooleanSupplier condition) throws InterruptedException {
		// Each round idles the looper 20 ms and sleeps 20 ms; it gives up once more than 60000 ms
		// have been counted, about 3000 rounds.
		for (int waited = 0; !condition.getAsBoolean(); waited += 20) {
			if (waited > 60000)
				throw new IllegalStateException("the app did not get there in a minute");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	@Test
	public void run() throws Exception {
		URI base = URI.create(Global.self.g_BaseServerUrl);
		AdServer server = null;
		// A connection that opens means a server already listens at the base URL, and it is used
		// as it is.
		try (Socket running = new Socket(base.getHost(), base.getPort())) {
			System.out.println("Using the server at " + base);
		} catch (IOException none) {
			// Otherwise AdServer takes that port; its second argument is the old.days property, 30
			// by default, in seconds: 30 × 24 × 3600 = 2592000.
			server = new AdServer(base.getPort(), Long.getLong("old.days", 30) * 24 * 3600);
			System.out.println("Started the server stand-in at " + base);
		}

		// Android's part that Robolectric leaves undone: the started service, the started activity.
		SplashWindow splash = Robolectric.buildActivity(SplashWindow.class).setup().get();
		AppDriver.runStartedService();
		AppDriver.at(Double.parseDouble(System.getProperty("lat", "32.08")),
				Double.parseDouble(System.getProperty("lon", "34.78")));
		// Stops at whichever comes first, the splash starting the main screen or an error dialog,
		// whose message is then thrown.
		runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null
				|| ShadowAlertDialog.getLatestAlertDialog() != null);
		if (ShadowAlertDialog.getLatestAlertDialog() != null)
			throw new IllegalStateException(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		MainActivity main = AppDriver.next(splash, MainActivity.class);
		// Waits until Global.self.Tasks is empty; the half second of sleep and looper time after
		// it gives late callbacks time to reach the list.
		runUntil(() -> Global.self.Tasks.isEmpty());
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		ListView list = AppDriver.list(main);
		int ads = 0;
		for (int i = 0; i < Global.self.ItemsInList.getCount(); i++) {
			MyData item = Global.self.ItemsInList.getItem(i);
			// Only rows with the item_ad layout are printed and counted; other rows are skipped.
			if (item.GetLayoutID() != R.layout.item_ad)
				continue;
			// A null convertView makes the adapter build a fresh row to read.
			View row = Global.self.ItemsInList.getView(i, null, list);
			System.out.println(++ads + ". " + text(row, R.id.txtTitle) + " | " + text(row, R.id.txtDescr) + " | "
					+ text(row, R.id.txtDist));
		}
		if (ads == 0)
			System.out.println("The list is empty.");

		View screen = main.getWindow().getDecorView();
		// Drawing the decor view into this bitmap gives real pixels because the class runs in
		// NATIVE graphics mode.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The target directory must exist, or opening the file throws.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The main screen is in target/main-screen.png");
		// Only a server started here is stopped; one that was found running is left alone.
		if (server != null)
			server.stop();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
