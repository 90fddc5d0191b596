/*
 * Robolectric tests that drive the download tab the way a user would: pick start and end times and
 * a channel, tap download, then wait for the alert that ends the run. Phone supplies the app
 * setup, the camera the screen talks to and the videos folder. Saved MP4s are opened with
 * mp4parser to check that they hold a video track and a sound track, each with samples.
 */
package com.gartalix.protech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.RadioButton;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.gartalix.protech.util.FlatTabGroup;
import com.googlecode.mp4parser.FileDataSourceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private DownloadActivity download;

	private void open() throws Exception {
		Phone.setUp();
		Table_Flow flow = Phone.openTab(MenuActivity.TYPE_DOWNLOAD).get();
		// The tab's body hosts the download screen as the group's current activity.
		download = (DownloadActivity) flow.getLocalActivityManager().getCurrentActivity();
		// the screen probes for the camera when it resumes
		Phone.waitFor(2000, () -> false);
	}

	@Test
	public void twoMinutesOfChannelOneEndInAnMp4() throws Exception {
		open();
		// Two minutes ending two minutes ago, so the span lies wholly in the past.
		String name = range(-4, -2);
		channel(1);
		assertTrue(downloaded());
		File mp4 = new File(Phone.videos(), name + "_ch1_D.mp4");
		assertTrue(mp4.getPath(), mp4.exists());
		assertVideo(mp4);
		// Temporary h264 files must be gone once the MP4 is saved.
		assertTrue(Phone.videos().list((dir, n) -> n.endsWith("_D.h264")).length == 0);
	}

	@Test
	public void allDownloadsBothChannels() throws Exception {
		open();
		String name = range(-7, -5);
		// Radio button 0 downloads every channel, so both a ch1 and a ch2 file are expected.
		channel(0);
		assertTrue(downloaded());
		assertVideo(new File(Phone.videos(), name + "_ch1_D.mp4"));
		assertVideo(new File(Phone.videos(), name + "_ch2_D.mp4"));
	}

	@Test
	public void aRecordingThatStoppedBeforeTheEndIsSavedAsFarAsItWent() throws Exception {
		open();
		String name = range(-13, -11);
		channel(1);
		// 740 s is 12 min 20 s before now, inside the span from 13 to 11 minutes ago, so the
		// recording stops part way through it.
		Phone.camera.recordingStoppedAt = System.currentTimeMillis() / 1000 - 740;
		try {
			assertTrue(downloaded());
		} finally {
			// Restored in finally so later tests see a recording that does not stop, even if this
			// test fails.
			Phone.camera.recordingStoppedAt = Long.MAX_VALUE;
		}
		assertVideo(new File(Phone.videos(), name + "_ch1_D.mp4"));
	}

	@Test
	public void anMp4ThatCannotBeWrittenIsNotReportedAsSaved() throws Exception {
		open();
		String name = range(-10, -9);
		channel(1);
		File taken = new File(Phone.videos(), name + "_ch1_D.mp4");
		// A directory at the MP4's path keeps the file from being written, so the screen must end
		// with Download09 rather than Download07.
		assertTrue(taken.mkdirs());
		assertTrue(ends(R.string.Download09));
		taken.delete();
	}

	@Test
	public void anEndBeforeTheStartAsksTheCameraNothing() throws Exception {
		open();
		// The end falls two minutes before the start, which should be refused with a toast.
		range(-2, -4);
		int asked = Phone.camera.requests.size();
		download.findViewById(R.id.btn_download).performClick();
		assertEquals(download.getString(R.string.msg_selecttime_err), ShadowToast.getTextOfLatestToast());
		Phone.waitFor(1000, () -> false);
		// The camera's request count must be unchanged after the wait.
		assertEquals(asked, Phone.camera.requests.size());
	}

	/** Picks today's start and end, minutes from now, and gives the name the files start with. */
	private String range(int startMinutes, int endMinutes) {
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MINUTE, startMinutes);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.MINUTE, endMinutes);
		pick(R.id.btn_time, start);
		pick(R.id.btn_time_end, end);
		String date = ((Button) download.findViewById(R.id.btn_date)).getText().toString();
		// The name is the date button text, "_", the start time with colons turned into dashes,
		// then "-00" for seconds, so a start of 10:26 gives "_10-26-00".
		return date + "_" + ((Button) download.findViewById(R.id.btn_time)).getText().toString().replace(':', '-') + "-00";
	}

	private void pick(int button, Calendar time) {
		download.findViewById(button).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the time-set callback update the button before it is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void channel(int index) {
		RadioButton rb = ((FlatTabGroup) download.findViewById(R.id.tabGroup)).getadioBtn().get(index);
		rb.performClick();
	}

	private boolean downloaded() throws Exception {
		return ends(R.string.Download07);
	}

	/** Taps download and waits for the alert that ends it. */
	private boolean ends(int message) throws Exception {
		// Clearing old alerts stops a dialog from an earlier run from matching.
		ShadowAlertDialog.reset();
		download.findViewById(R.id.btn_download).performClick();
		String done = download.getString(message);
		// Polls for up to 60 s for an alert whose message equals the expected string.
		return Phone.waitFor(60000, () -> {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			return alert != null && done.contentEquals(shadowOf(alert).getMessage());
		});
	}

	/** The MP4 holds a video track and a sound track, each with samples. */
	private static void assertVideo(File mp4) throws Exception {
		assertTrue(mp4.getPath() + " in " + Arrays.toString(Phone.videos().list()), mp4.exists());
		IsoFile iso = new IsoFile(new FileDataSourceImpl(mp4));
		List<String> types = new ArrayList<>();
		for (TrackBox track : iso.getMovieBox().getBoxes(TrackBox.class)) {
			types.add(track.getMediaBox().getHandlerBox().getHandlerType());
			assertTrue(track.getSampleTableBox().getSampleSizeBox().getSampleCount() > 0);
		}
		// Order matters: the video track must come first, then the sound track.
		assertEquals(Arrays.asList("vide", "soun"), types);
		iso.close();
	}
}
