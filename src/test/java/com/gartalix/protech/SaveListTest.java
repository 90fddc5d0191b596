/*
 * Checks the saved-videos tab: an empty videos folder shows tv_empty, while a folder with files
 * lists only the .mp4 names, newest modification time first.
 */
package com.gartalix.protech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveListTest {

	@Test
	public void listsTheMp4sNewestFirstOrSaysThereAreNone() throws Exception {
		Phone.setUp();
		File videos = Phone.videos();
		videos.mkdirs();
		// The folder is emptied so that files from other tests do not show.
		for (File f : videos.listFiles()) {
			f.delete();
		}
		assertEquals(View.VISIBLE, open().findViewById(R.id.tv_empty).getVisibility());

		// The names and the times disagree: "older" has the later time in its name but the earlier
		// lastModified (1000000000000 against 1100000000000 ms). The order must therefore follow
		// lastModified. The .h264 file must not be listed.
		File older = new File(videos, "2026-01-01_10-00-00_ch1_L.mp4");
		File newer = new File(videos, "2026-01-01_09-00-00_ch2_D.mp4");
		File raw = new File(videos, "2026-01-01_11-00-00_ch1_L.h264");
		for (File f : new File[] { older, newer, raw }) {
			f.createNewFile();
		}
		older.setLastModified(1000000000000L);
		newer.setLastModified(1100000000000L);
		Activity screen = open();
		ListView saved = screen.findViewById(R.id.lv_savelist);
		assertEquals(2, saved.getAdapter().getCount());
		assertEquals(newer.getName(), saved.getAdapter().getItem(0));
		assertEquals(older.getName(), saved.getAdapter().getItem(1));
		assertTrue(screen.findViewById(R.id.tv_empty).getVisibility() != View.VISIBLE);
	}

	/**
	 * Each call builds a new Table_Flow, so the list is read again from the folder.
	 */
	private static Activity open() {
		Table_Flow flow = Phone.openTab(MenuActivity.TYPE_SAVRLIST).get();
		return flow.getLocalActivityManager().getCurrentActivity();
	}
}
