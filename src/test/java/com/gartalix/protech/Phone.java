package com.gartalix.protech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import standin.CameraStandIn;
import standin.CloudStandIn;

/**
 * The phone, under Robolectric: WiFi on with its gateway at the camera stand-in, external storage
 * mounted with free space, the permissions granted and an H.264 decoder; the camera and cloud
 * stand-ins start once a JVM.
 */
public final class Phone {
	public static CameraStandIn camera;
	public static CloudStandIn cloud;
	/** Access units the phone's H.264 decoder has taken. */
	public static final AtomicInteger decodedFrames = new AtomicInteger();

	public static synchronized void setUp() throws Exception {
		if (camera == null) {
			camera = new CameraStandIn("127.0.0.1", Integer.getInteger("standin.camera.port", 80));
			cloud = new CloudStandIn("127.0.0.2", 80);
		}
		Application app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f; // 127.0.0.1, low byte first
		shadowOf(wifi).setDhcpInfo(dhcp);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512 * 1024, 512 * 1024, (in, out) -> {
			decodedFrames.incrementAndGet();
			in.position(in.limit());
			out.put((byte) 0);
		}));
		// LocalActivityManager on SDK 35 asks a package manager that Robolectric lacks unless this flag is off.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	/** Runs the main looper until cond holds or ms have passed, and says whether it holds. */
	public static boolean waitFor(long ms, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
	}

	/** Table_Flow started as the menu starts it, on the given tab. */
	public static ActivityController<Table_Flow> openTab(int tabType) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Table_Flow.class).putExtra("tab_type", tabType);
		return Robolectric.buildActivity(Table_Flow.class, intent).setup();
	}

	public static File videos() {
		return new File(Environment.getExternalStorageDirectory(), "街ほたる/videos");
	}

	/** Records with the button while a folder holds the MP4's name, and says whether the raw file (name ending rawEnd) stays. */
	public static boolean rawStaysWhenTheMp4CannotBeWritten(View record, String rawEnd) throws InterruptedException {
		record.performClick();
		File[] raw = videos().listFiles((dir, n) -> n.endsWith(rawEnd));
		assertEquals(1, raw.length);
		assertTrue(new File(videos(), raw[0].getName().replace(".h264", ".mp4")).mkdir());
		waitFor(2000, () -> false);
		record.performClick();
		return !waitFor(3000, () -> !raw[0].exists());
	}

	/** The phone's geocoder: answers every location with the addresses a test gives it. */
	@Implements(Geocoder.class)
	public static class Geocoding {
		public static final List<Address> addresses = new ArrayList<Address>();

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return addresses;
		}
	}
}
