package com.quavatia.zipla;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.quavatia.zipla.location.LocationHandler;
import com.quavatia.zipla.utils.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() throws Exception {
		adserver.AdServer server = new adserver.AdServer(18080, 30L * 24 * 3600);
		try {
			System.out.println("now=" + System.currentTimeMillis());
			LocationManager lm = (LocationManager) Global.self.getSystemService(android.content.Context.LOCATION_SERVICE);
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(32.08); l.setLongitude(34.78); l.setTime(System.currentTimeMillis());
			ActivityController<SplashWindow> c = Robolectric.buildActivity(SplashWindow.class).setup();
			Intent svc = shadowOf(Global.self).getNextStartedService();
			System.out.println("svc " + svc);
			Robolectric.buildService(LocationHandler.class, svc).create().startCommand(0, 1);
			shadowOf(lm).simulateLocation(l);
			for (int i = 0; i < 400; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(10);
				Intent next = shadowOf(c.get()).peekNextStartedActivity();
				if (next != null) { System.out.println("started " + next); break; }
			}
			System.out.println("loc " + Global.self.g_CurrLocation + " items " + Global.self.ItemsInList.getCount());
		} finally {
			server.stop();
		}
	}
}
