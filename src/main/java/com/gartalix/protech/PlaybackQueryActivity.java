/*
 * Lets the user pick a day and a channel, asks the device at the WiFi gateway address for that
 * whole day's recordings, and lists them. Tapping an entry switches the playback tab to its video
 * screen. search starts a GetPBListThread whose result comes back to handler as message 1. handler
 * refills PlayBackActivity.playBackDataList and the visible rows in step, so a position chosen
 * here is the same index that PlayBackVideoActivity reads through the static selectPosition.
 */
package com.gartalix.protech;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.gartalix.protech.util.Constants;
import com.gartalix.protech.util.FlatTabGroup;
import com.gartalix.protech.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * 回放查詢: 選日期與頻道，列出設備當天的錄影，點選後切到 PlayBackVideoActivity
 */
public class PlaybackQueryActivity extends Activity {
	/**
	 * Shared with PlayBackVideoActivity, which reads the row at this index from
	 * PlayBackActivity.playBackDataList. It is valid only after a search has filled that list.
	 */
	public static int selectPosition = 0;

	private Button btn_date;
	private final ArrayList<String> rows = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private String sDeviceIP = "";
	/**
	 * Index of the tapped channel radio button, passed to the query as a string. It starts at 0 to
	 * match the button checked in onCreate.
	 */
	private int selectCH = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback_query);

		btn_date = (Button) findViewById(R.id.btn_date);
		btn_date.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		btn_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});

		ArrayList<RadioButton> listOfRadioButtons = ((FlatTabGroup) findViewById(R.id.tabGroup)).getadioBtn();
		for (int i = 0; i < listOfRadioButtons.size(); i++) {
			// A final copy of i for the listener, so each button sets its own index.
			final int ch = i;
			listOfRadioButtons.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectCH = ch;
				}
			});
		}
		// setChecked fires no click listener, so selectCH is not changed here; it already holds 0.
		listOfRadioButtons.get(0).setChecked(true);

		findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

		ListView lv = (ListView) findViewById(R.id.lv_records);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectPosition = position;
				PlayBackActivity.group.setActivity_tab(PlayBackActivity.VIDEO_TYPE, PlaybackQueryActivity.this);
			}
		});
	}

	private void showDatePicker() {
		try {
			Calendar cal = Calendar.getInstance();
			// The dialog opens on the date the button shows. If that text fails to parse, the
			// exception is swallowed and no dialog appears.
			cal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(btn_date.getText().toString()));
			DatePickerDialog dlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int day) {
					// DatePicker months are 0-based, hence month + 1, so month 0 is written as 01.
					btn_date.setText(String.format("%04d-%02d-%02d", year, month + 1, day));
				}
			}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			dlg.setTitle(R.string.btn_search_data);
			dlg.show();
		} catch (Exception e) {
		}
	}

	/**
	 * 查詢所選日期整天的錄影
	 */
	private void search() {
		String date = btn_date.getText().toString();
		// The gateway address is kept in sDeviceIP because handler passes it into each row it
		// builds.
		sDeviceIP = Util.getDefaultGateway(this);
		// The range spans the whole chosen day, from 00:00:00 to 23:59:59.
		new GetPBListThread(date + " 00:00:00", date + " 23:59:59", sDeviceIP, String.valueOf(Constants.DEFAULT_CX001_STREAM_PORT), String.valueOf(selectCH),
				"admin", "admin", handler).start();
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != 1) {
				return;
			}
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) msg.obj;
			// Both lists are cleared and refilled in the same order, so position n in rows matches
			// element n in playBackDataList.
			PlayBackActivity.playBackDataList.clear();
			rows.clear();
			for (HashMap<String, Object> item : list) {
				HashMap<String, String> row = DownloadActivity.toPlayBackRow(item, sDeviceIP, selectCH);
				PlayBackActivity.playBackDataList.add(row);
				rows.add(row.get("STARTTIME") + " - " + row.get("ENDTIME"));
			}
			adapter.notifyDataSetChanged();
			// An empty result still clears the list before the toast is shown.
			if (rows.isEmpty()) {
				Toast.makeText(PlaybackQueryActivity.this, R.string.PlayBackPlayProgressMsg02, Toast.LENGTH_LONG).show();
			}
		}
	};
}
