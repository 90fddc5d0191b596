/*
 * Checks streamTransferService: it sends GPS RMC sentences to the camera at the WiFi gateway and
 * stops GPS when no camera answers. It also checks that the boot broadcast starts the service.
 */
package com.gartalix.protech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.gartalix.protech.service.streamTransferService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	@Test
	public void feedsTheTrimmedRmcToTheCameraAndStopsGpsWhenItIsGone() throws Exception {
		Phone.setUp();
		Application app = RuntimeEnvironment.getApplication();
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// create() alone must register a GPS listener, polled up to 10 s.
		ServiceController<streamTransferService> service = Robolectric.buildService(streamTransferService.class).create();

		assertTrue(Phone.waitFor(10000, () -> !gps.getLocationUpdateListeners().isEmpty()));
		// The camera must get digits cut, not rounded: 4807.038123 becomes 4807.0381, 01131.000456
		// becomes 01131.0004, 022.45 becomes 022.4 and 084.41 becomes 084.4, with a checksum
		// recomputed for the shorter sentence.
		gps.simulateNmeaMessage("$GPRMC,123519.000,A,4807.038123,N,01131.000456,E,022.45,084.41,230394,003.1,W,A*6A", 0);
		String trimmed = "$GPRMC,123519.000,A,4807.0381,N,01131.0004,E,022.4,084.4,230394,003.1,W,A*1C";
		assertTrue(Phone.waitFor(25000, () -> trimmed.equals(Phone.camera.settings.get("GpsRenew"))));

		DhcpInfo nobody = new DhcpInfo();
		nobody.gateway = 0x0300007f; // 127.0.0.3, where nothing listens
		// Once the gateway points where nothing answers, the service must drop its GPS listener
		// within 30 s.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(nobody);
		assertTrue(Phone.waitFor(30000, () -> gps.getLocationUpdateListeners().isEmpty()));
		service.destroy();
	}

	@Test
	public void bootStartsTheServiceWhenItIsNotRunning() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(streamTransferService.class.getName(), started.getComponent().getClassName());
	}
}
