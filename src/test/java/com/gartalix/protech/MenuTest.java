/*
 * Checks MenuActivity: it starts streamTransferService, shows the geocoded locality, opens the
 * playback tab in Table_Flow and alerts on the cloud's version answer; it also checks that
 * landscape hides Table_Flow's bars. Geocoder is shadowed by Phone.Geocoding through @Config, so
 * the locality comes from the addresses the test adds. Phone.cloud's fields array is changed in
 * place between resumes, and each resume must make a new cloud request before the alert is judged.
 */
package com.gartalix.protech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.gartalix.protech.service.streamTransferService;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Geocoding.class)
public class MenuTest {

	@Test
	public void menuShowsLocalityAndOpensPlaybackInTheTabHost() throws Exception {
		Phone.setUp();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The network provider is enabled and given a last known location for the menu to look up.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(25.03);
		here.setLongitude(121.56);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		Address address = new Address(Locale.US);
		address.setLocality("Taipei");
		// Phone.Geocoding answers every location with this static list.
		Phone.Geocoding.addresses.add(address);

		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// The first service the menu started must be streamTransferService.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(streamTransferService.class.getName(), service.getComponent().getClassName());
		TextView location = menu.findViewById(R.id.tv_location);
		// Polled, because the locality is set only after the geocoder answers.
		assertTrue(Phone.waitFor(5000, () -> "Taipei".contentEquals(location.getText())));

		menu.findViewById(R.id.ibtn_playback).performClick();
		Intent tabs = shadowOf(menu).getNextStartedActivity();
		assertEquals(Table_Flow.class.getName(), tabs.getComponent().getClassName());
		// The tab is passed in the "tab_type" extra; 0 is read when the extra is absent.
		assertEquals(MenuActivity.TYPE_PLAYBACK, tabs.getIntExtra("tab_type", 0));
		assertTrue(menu.isFinishing());

		// Table_Flow is built from the intent the menu sent, so it opens on the tab the menu
		// chose. The playback tab's PlayBackActivity shows PlaybackQueryActivity through its
		// static group.
		Table_Flow flow = Robolectric.buildActivity(Table_Flow.class, tabs).setup().get();
		assertTrue(flow.getLocalActivityManager().getCurrentActivity() instanceof PlayBackActivity);
		assertTrue(PlayBackActivity.group.getLocalActivityManager().getCurrentActivity() instanceof PlaybackQueryActivity);
	}

	@Test
	public void versionCheckAlertsOnlyWhenTheAppMayNotRunOrIsOlder() throws Exception {
		Phone.setUp();
		// fields is the cloud's own array, so each change is seen in its next answer.
		String[] fields = Phone.cloud.fields;
		ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();

		// fields[0] "N" alerts. With fields[0] "Y" and fields[1] "2.0" an alert comes even when
		// fields[2] is "N"; with fields[1] "1.0" no alert comes.
		fields[0] = "N";
		assertTrue(alertAfterResume(menu));

		fields[0] = "Y";
		fields[1] = "2.0";
		fields[2] = "N";
		assertTrue(alertAfterResume(menu));

		fields[1] = "1.0";
		assertTrue(!alertAfterResume(menu));
		// fields[2] is set back to "Y" for later tests that share the cloud in this JVM.
		fields[2] = "Y";
	}

	private static boolean alertAfterResume(ActivityController<MenuActivity> menu) throws Exception {
		// Reset so that getLatestAlertDialog only sees a dialog from this resume.
		ShadowAlertDialog.reset();
		int asked = Phone.cloud.requests.size();
		// pause() then resume() triggers the check. Waiting for a new cloud request proves the
		// check ran before the dialog is looked for.
		menu.pause().resume();
		assertTrue(Phone.waitFor(5000, () -> Phone.cloud.requests.size() > asked));
		// The result is ignored: this only waits up to 3 s, and a null dialog afterwards means no
		// alert came.
		Phone.waitFor(3000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert == null) {
			return false;
		}
		// Any alert must carry the version message.
		assertEquals(menu.get().getString(R.string.VersionCheckMsg), shadowOf(alert).getMessage().toString());
		return true;
	}

	@Test
	public void landscapeHidesTheTitleAndTabBarsThroughLive() throws Exception {
		Phone.setUp();
		ActivityController<Table_Flow> flow = Phone.openTab(MenuActivity.TYPE_LIVE);
		// The current configuration is copied and only the orientation is changed before it is
		// passed to Table_Flow with the live tab current.
		Configuration land = new Configuration(flow.get().getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		flow.configurationChange(land);
		// ll_title and ll_tabbtn are static fields of Table_Flow.
		assertEquals(View.GONE, Table_Flow.ll_title.getVisibility());
		assertEquals(View.GONE, Table_Flow.ll_tabbtn.getVisibility());
		flow.pause();
	}
}
