/*
 * Lists the .mp4 files in the app's videos folder on external storage, newest first, and shows the
 * empty view when there are none. The list is rebuilt on every resume, so files saved while the
 * screen was away appear.
 */
package com.gartalix.protech;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 已存的錄影: videos 資料夾中的 MP4 檔，新的在前
 */
public class SaveListActivity extends Activity {
	private ListView lv_savelist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_savelist);
		lv_savelist = (ListView) findViewById(R.id.lv_savelist);
		lv_savelist.setEmptyView(findViewById(R.id.tv_empty));
	}

	@Override
	protected void onResume() {
		super.onResume();
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/街ほたる/videos");
		File[] files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				// Only plain files whose names end exactly in ".mp4" are kept; directories and
				// other suffixes are skipped.
				return f.isFile() && f.getName().endsWith(".mp4");
			}
		});
		// listFiles returns null when the folder is missing or unreadable. An empty array lets the
		// rest run unchanged and leaves the empty view showing.
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// The arguments are swapped (b before a), so the larger modified time, meaning the
				// newer file, sorts first.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		ArrayList<String> names = new ArrayList<String>();
		for (File f : files) {
			names.add(f.getName());
		}
		lv_savelist.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}
}
