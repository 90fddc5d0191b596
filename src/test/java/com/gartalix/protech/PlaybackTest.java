/*
 * Drives the playback tab: PlaybackQueryActivity asks the camera for records and lists them,
 * PlayBackVideoActivity plays one, and the back key returns to the query. The tab's screens are
 * reached through the static PlayBackActivity.group, whose current activity current() returns
 * after each step. Results are read from the list adapter, the shared
 * PlayBackActivity.playBackDataList of HashMaps, the camera's request log and Phone.decodedFrames,
 * while Phone.waitFor runs the main looper.
 */
package com.gartalix.protech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	@Test
	public void searchListsTodaysRecordsAndPlaysOneWithPauseAndResume() throws Exception {
		Phone.setUp();
		Table_Flow flow = Phone.openTab(MenuActivity.TYPE_PLAYBACK).get();
		PlaybackQueryActivity query = (PlaybackQueryActivity) current();
		ListView list = query.findViewById(R.id.lv_records);

		query.findViewById(R.id.btn_search).performClick();
		// A search on the default date fills the adapter asynchronously; once it is filled, the
		// adapter must hold exactly one row for each entry of playBackDataList.
		assertTrue(Phone.waitFor(5000, () -> list.getAdapter().getCount() > 0));
		assertEquals(PlayBackActivity.playBackDataList.size(), list.getAdapter().getCount());

		// The last row is chosen. Its map gives the ID, BeginTime and EndTime strings checked
		// below.
		int row = list.getAdapter().getCount() - 1;
		HashMap<String, String> record = PlayBackActivity.playBackDataList.get(row);
		// asked marks the log size, so requests.get(asked) is the first request after the click
		// and must be the playback request for this record's ID on channel 0.
		int asked = Phone.camera.requests.size(), frames = Phone.decodedFrames.get();
		list.performItemClick(null, row, row);
		PlayBackVideoActivity video = (PlayBackVideoActivity) current();
		TextView time = video.findViewById(R.id.tv_playtime);
		// Playback counts as started once a time is shown and a new frame has been decoded.
		assertTrue(Phone.waitFor(10000, () -> time.getText().length() > 0 && Phone.decodedFrames.get() > frames));
		String playbackRequest = Phone.camera.requests.get(asked);
		assertTrue(playbackRequest, playbackRequest.startsWith("GET /playback.m4v?id=" + record.get("ID") + "&channel=0&"));
		// The shown time is parsed as local time and must lie between BeginTime and EndTime, both
		// ends included.
		SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long shown = local.parse(time.getText().toString()).getTime();
		assertTrue(shown >= local.parse(record.get("BeginTime")).getTime());
		assertTrue(shown <= local.parse(record.get("EndTime")).getTime());

		// After pausing, one second is allowed to settle, and then the time must not change over
		// 1.5 s. The second click resumes, and the time must move within 5 s.
		video.findViewById(R.id.btn_pause).performClick();
		Phone.waitFor(1000, () -> false);
		String paused = time.getText().toString();
		Phone.waitFor(1500, () -> false);
		assertEquals(paused, time.getText().toString());
		video.findViewById(R.id.btn_pause).performClick();
		assertTrue(Phone.waitFor(5000, () -> !paused.contentEquals(time.getText())));

		// Recording during playback writes raw files whose names end "_PB.h264".
		assertTrue(Phone.rawStaysWhenTheMp4CannotBeWritten(video.findViewById(R.id.ibtn_record), "_PB.h264"));

		// The back key is sent to Table_Flow, which must bring the query screen back.
		flow.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(current() instanceof PlaybackQueryActivity);
	}

	@Test
	public void aDayWithoutRecordsSaysSo() throws Exception {
		Phone.setUp();
		Phone.openTab(MenuActivity.TYPE_PLAYBACK);
		PlaybackQueryActivity query = (PlaybackQueryActivity) current();

		query.findViewById(R.id.btn_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from 0, so this is 1 January 2020. Idling after the positive button lets
		// the chosen date apply before the search.
		picker.updateDate(2020, 0, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		query.findViewById(R.id.btn_search).performClick();

		String none = query.getString(R.string.PlayBackPlayProgressMsg02);
		assertTrue(Phone.waitFor(5000, () -> none.equals(ShadowToast.getTextOfLatestToast())));
		// The last logged request must carry the chosen day as starttime.
		assertTrue(Phone.camera.requests.get(Phone.camera.requests.size() - 1).contains("starttime=2020-01-01"));
	}

	@Test
	public void aSlowLinkStillListsAndPlays() throws Exception {
		Phone.setUp();
		// slowLinkMs 1500 makes the list arrive in two pieces. The finally block resets it for
		// later tests that share the camera.
		Phone.camera.slowLinkMs = 1500;
		try {
			Table_Flow flow = Phone.openTab(MenuActivity.TYPE_PLAYBACK).get();
			PlaybackQueryActivity query = (PlaybackQueryActivity) current();
			ListView list = query.findViewById(R.id.lv_records);
			query.findViewById(R.id.btn_search).performClick();
			assertTrue("a list in two pieces", Phone.waitFor(8000, () -> list.getAdapter().getCount() > 0));
			int frames = Phone.decodedFrames.get(), asked = Phone.camera.requests.size();
			list.performItemClick(null, 0, 0);
			assertTrue(Phone.waitFor(20000, () -> Phone.decodedFrames.get() > frames));
			// Exactly one /playback.m4v request may follow the click, so playback does not open a
			// second connection.
			assertEquals("parts whose first line comes split play on one connection", 1,
					Phone.camera.requests.subList(asked, Phone.camera.requests.size()).stream()
							.filter(r -> r.startsWith("GET /playback.m4v")).count());
			flow.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		} finally {
			Phone.camera.slowLinkMs = 0;
		}
	}

	/**
	 * group is static, so this finds the current screen whichever Table_Flow opened the tab.
	 */
	private static Object current() {
		return PlayBackActivity.group.getLocalActivityManager().getCurrentActivity();
	}
}
