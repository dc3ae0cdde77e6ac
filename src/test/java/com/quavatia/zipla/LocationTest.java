/*
 * Robolectric tests of how Global.self.g_CurrLocation follows the device. startService asks Global
 * to start the location service, then runs it through AppDriver. Whether a package with the Play
 * services name is installed decides which source feeds the location: the location client, read
 * about every half minute, or the location manager listeners.
 */
package com.quavatia.zipla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.quavatia.zipla.location.LocationHandler;
import com.quavatia.zipla.utils.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Global follows the device through the location service. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	static ServiceController<LocationHandler> startService() {
		Global.self.ConnecetToService();
		return AppDriver.runStartedService();
	}

	@Test
	public void theLocationClientFeedsGlobalEveryHalfMinute() {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// Installing a package with this name in the shadow package manager is what makes the
		// service use the location client.
		shadowOf(Global.self.getPackageManager()).installPackage(playServices);
		AppDriver.at(32.08, 34.78);

		startService();
		AppDriver.idle(200);
		assertEquals(32.08, Global.self.g_CurrLocation.getLatitude(), 1e-9);

		AppDriver.at(32.1, 34.8);
		// 10 s after the move the old fix still stands; 21 s later, 31 s in all, the new one has
		// come.
		AppDriver.idle(10000);
		assertEquals(32.08, Global.self.g_CurrLocation.getLatitude(), 1e-9);
		AppDriver.idle(21000);
		assertEquals(32.1, Global.self.g_CurrLocation.getLatitude(), 1e-9);
	}

	@Test
	public void withoutTheClientTheLocationManagerListenersFeedGlobal() {
		ServiceController<LocationHandler> service = startService();
		AppDriver.idle(200);
		// Without the client there is no fix until a listener reports one.
		assertNull(Global.self.g_CurrLocation);

		AppDriver.at(32.08, 34.78);
		AppDriver.idle(100);
		assertEquals(34.78, Global.self.g_CurrLocation.getLongitude(), 1e-9);
		AppDriver.idle(45000); // GPS is asked every 45 s
		AppDriver.at(32.5, 35.0);
		AppDriver.idle(100);
		assertEquals(35.0, Global.self.g_CurrLocation.getLongitude(), 1e-9);

		// Started again, the client fails again; once the service ends no listener is left.
		service.startCommand(0, 2);
		AppDriver.idle(200);
		// After destroy a 45 s wait passes a GPS interval, yet the move to 31.0,34.0 must not
		// reach Global.
		service.destroy();
		AppDriver.idle(45000);
		AppDriver.at(31.0, 34.0);
		AppDriver.idle(100);
		assertEquals(35.0, Global.self.g_CurrLocation.getLongitude(), 1e-9);
	}
}
