/*
 * Checks the setting tab: its button sends the typed WiFi and server fields to the camera at the
 * gateway and shows a result line, or ConnectionErr when nothing answers there.
 */
package com.gartalix.protech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@Test
	public void sendsWifiAndServerToTheCameraAndShowsItsId() throws Exception {
		Phone.setUp();
		Activity setting = open();
		((EditText) setting.findViewById(R.id.et_ssid)).setText("HomeNet");
		((EditText) setting.findViewById(R.id.et_password)).setText("secret12");
		((EditText) setting.findViewById(R.id.et_address)).setText("cms.example");
		// The fields are filled before the click, and the result is polled because it arrives
		// after the camera's answers.
		setting.findViewById(R.id.btn_setting).performClick();
		TextView result = setting.findViewById(R.id.tv_result);
		assertTrue(Phone.waitFor(15000, () -> result.getText().length() > 0));
		// The line names the id the camera reports, CAM0001, and the gateway address 127.0.0.1.
		assertEquals(setting.getString(R.string.setting_ok, "CAM0001", "127.0.0.1"), result.getText().toString());
		assertEquals("HomeNet", Phone.camera.settings.get("WlanSsid"));
		assertEquals("secret12", Phone.camera.settings.get("WlanWpaPsk"));
		assertEquals("cms.example", Phone.camera.settings.get("CmsAddr"));
		// CmsPort is not typed; it comes from the app's DevicePort string.
		assertEquals(setting.getString(R.string.DevicePort), Phone.camera.settings.get("CmsPort"));
	}

	@Test
	public void noCameraAnsweringIsAConnectionError() throws Exception {
		Phone.setUp();
		DhcpInfo nobody = new DhcpInfo();
		nobody.gateway = 0x0300007f; // 127.0.0.3, where nothing listens
		// The gateway is changed before the tab opens.
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(nobody);
		Activity setting = open();
		setting.findViewById(R.id.btn_setting).performClick();
		TextView result = setting.findViewById(R.id.tv_result);
		// Up to 15 s is allowed for the failed connection to be reported.
		assertTrue(Phone.waitFor(15000, () -> result.getText().length() > 0));
		assertEquals(setting.getString(R.string.ConnectionErr), result.getText().toString());
	}

	private static Activity open() {
		return Phone.openTab(MenuActivity.TYPE_SETTING).get().getLocalActivityManager().getCurrentActivity();
	}
}
