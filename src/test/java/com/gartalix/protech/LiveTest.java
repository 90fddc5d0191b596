/*
 * Drives the live tab of Table_Flow under Robolectric against the camera that Phone.setUp puts at
 * the WiFi gateway, and judges the app by the camera's request log and settings,
 * Phone.decodedFrames, view visibility and files in Phone.videos(). Each test calls Phone.setUp,
 * opens the tab with Phone.openTab, then polls with Phone.waitFor, which also runs the main looper
 * so posted UI work happens. Request counts are taken before each action so that asked only looks
 * at requests that action caused.
 */
package com.gartalix.protech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.FileDataSourceImpl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {

	@Test
	public void liveStreamsSwitchesChannelsAndRecordsToMp4() throws Exception {
		Phone.setUp();
		ActivityController<Table_Flow> flow = Phone.openTab(MenuActivity.TYPE_LIVE);
		LiveActivity live = (LiveActivity) flow.get().getLocalActivityManager().getCurrentActivity();
		View progress = live.findViewById(R.id.progressBar);
		// decodedFrames is static and is not reset by setUp, so the count is taken here and
		// compared after the wait; this proves decoding happened after the tab opened.
		int frames = Phone.decodedFrames.get();

		// The progress bar going to GONE is taken as the sign that the stream is up.
		assertTrue(Phone.waitFor(20000, () -> progress.getVisibility() == View.GONE));
		assertTrue(Phone.decodedFrames.get() > frames);
		// A start index of 0 scans the whole log, which also holds requests from earlier tests,
		// because setUp creates the camera only once per JVM.
		assertTrue(asked("/video0.m4v", 0));
		// Polled rather than checked once, because the date may reach the camera after the stream
		// has started.
		assertTrue("the camera got the phone's date", Phone.waitFor(5000,
				() -> Phone.camera.settings.containsKey("newdate") && Phone.camera.settings.containsKey("newtime")));

		// from marks the log size, so only a request made after the channel 2 click can count.
		int from = Phone.camera.requests.size();
		live.findViewById(R.id.ibtn_ch2).performClick();
		assertTrue(Phone.waitFor(10000, () -> asked("/video1.m4v", from)));

		int from2 = Phone.camera.requests.size();
		// A 40 pixel drag, then one second of looper time with a condition that never holds, so
		// that any channel switch it caused would have time to be requested.
		swipe(live.findViewById(R.id.sfv_video_live), 40);
		Phone.waitFor(1000, () -> false);
		assertEquals("a short drag is no swipe", from2, Phone.camera.requests.size());
		// A 290 pixel drag counts as a swipe and must ask for /video0.m4v again after from2.
		swipe(live.findViewById(R.id.sfv_video_live), 290);
		assertTrue(Phone.waitFor(10000, () -> asked("/video0.m4v", from2)));
		// The stream must be up again before recording starts.
		assertTrue(Phone.waitFor(20000, () -> progress.getVisibility() == View.GONE));

		// Recording is toggled on, given three seconds and toggled off. The MP4 is written later,
		// so its appearance is polled.
		live.findViewById(R.id.ibtn_record).performClick();
		Phone.waitFor(3000, () -> false);
		live.findViewById(R.id.ibtn_record).performClick();
		assertTrue(Phone.waitFor(10000, () -> mp4s().length > 0));
		File mp4 = mp4s()[0];
		// The file is parsed with mp4parser. A first track with handler "vide" and a sample size
		// box counting more than zero samples shows that video was written.
		IsoFile iso = new IsoFile(new FileDataSourceImpl(mp4));
		List<TrackBox> tracks = iso.getMovieBox().getBoxes(TrackBox.class);
		assertEquals("vide", tracks.get(0).getMediaBox().getHandlerBox().getHandlerType());
		assertNotNull(tracks.get(0).getSampleTableBox().getSampleSizeBox());
		assertTrue(tracks.get(0).getSampleTableBox().getSampleSizeBox().getSampleCount() > 0);
		iso.close();
		flow.pause();
	}

	@Test
	public void pausingWhileTheCameraIsSoughtStartsNoStream() throws Exception {
		Phone.setUp();
		// slowLinkMs is set to 1500 on the camera, so the tab can be paused before the link is
		// made. The finally block resets it, because every later test in the JVM shares the same
		// camera.
		Phone.camera.slowLinkMs = 1500;
		try {
			int from = Phone.camera.requests.size();
			// The tab is paused straight after setup, and four seconds of looper time must pass
			// without a /video0.m4v request.
			Phone.openTab(MenuActivity.TYPE_LIVE).pause();
			Phone.waitFor(4000, () -> false);
			assertFalse(asked("/video0.m4v", from));
		} finally {
			Phone.camera.slowLinkMs = 0;
		}
	}

	@Test
	public void aRecordingFileThatCannotBeWrittenLosesNothing() throws Exception {
		Phone.setUp();
		ActivityController<Table_Flow> flow = Phone.openTab(MenuActivity.TYPE_LIVE);
		LiveActivity live = (LiveActivity) flow.get().getLocalActivityManager().getCurrentActivity();
		View progress = live.findViewById(R.id.progressBar), rec = live.findViewById(R.id.tvRec);
		assertTrue(Phone.waitFor(20000, () -> progress.getVisibility() == View.GONE));

		// the raw file's names for the next seconds are taken: no REC shows
		List<File> taken = new ArrayList<File>();
		// The pattern matches the raw file names, for example 2026-01-01_10-00-00_ch1_L.h264. With
		// s running from -1 to 4, a click at 10:00:00 meets names that are taken from 09:59:59
		// through 10:00:04.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		for (int s = -1; s < 5; s++) {
			File f = new File(Phone.videos(), df.format(new Date(System.currentTimeMillis() + s * 1000L)) + "_ch1_L.h264");
			// A directory is made under each name, so a file of that name cannot be created.
			// mkdirs also fails the test if the name already exists.
			assertTrue(f.mkdirs());
			taken.add(f);
		}
		live.findViewById(R.id.ibtn_record).performClick();
		// REC must not show within 2.5 s. The second click turns recording off, and the
		// directories are then deleted so the next recording can use those names.
		assertFalse(Phone.waitFor(2500, () -> rec.getVisibility() == View.VISIBLE));
		live.findViewById(R.id.ibtn_record).performClick();
		for (File f : taken) {
			f.delete();
		}

		// The second half blocks the MP4's name instead, and the raw _L.h264 file must survive.
		assertTrue(Phone.rawStaysWhenTheMp4CannotBeWritten(live.findViewById(R.id.ibtn_record), "_L.h264"));
		flow.pause();
	}

	/**
	 * listFiles gives null when the folder is missing, and this is turned into an empty array so
	 * the length check in waitFor can run.
	 */
	private static File[] mp4s() {
		File[] files = Phone.videos().listFiles((dir, name) -> name.endsWith("_L.mp4"));
		return files == null ? new File[0] : files;
	}

	/**
	 * Checks for a prefix on "GET " + path from index from on, so a query string or protocol after
	 * the path still matches.
	 */
	private static boolean asked(String path, int from) {
		List<String> requests = Phone.camera.requests;
		for (int i = from; i < requests.size(); i++) {
			if (requests.get(i).startsWith("GET " + path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * DOWN at x 10, MOVE halfway, UP at 10 + dx, 100 ms apart in total and always at y 50. With dx
	 * 290 the x values are 10, 155 and 300.
	 */
	private static void swipe(View v, int dx) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10 + dx / 2, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10 + dx, 50, 0));
	}
}
