/*
 * Lets the user choose a date, a start and end minute and a channel, then fetches a list of
 * recorded segments from a device found on the local network and downloads them. Each onResume
 * starts a background probe that fills the volatile sDeviceIP. The Download button calls
 * getPBList, which checks the range, shows a spinner and starts GetPBListThread. That thread's
 * reply arrives in handler as message 1, which turns the rows into playBackDataList and calls
 * setDown. setDown starts a GetDownloadThread and shows a progress bar; Msg01Handler then reacts
 * to codes 3 to 7 from that thread.
 */
package com.gartalix.protech;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TimePicker;
import android.widget.Toast;

import com.gartalix.protech.util.Constants;
import com.gartalix.protech.util.FlatTabGroup;
import com.gartalix.protech.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class DownloadActivity extends Activity {

	private Button btn_Download, btn_date, btn_time, btn_time_end;
	private FlatTabGroup tabGroup;
	private RadioButton tabGroup_RB_all, tabGroup_RB_ch1,tabGroup_RB_ch2;
	private  ArrayList<RadioButton> listOfRadioButtons;

	private PowerManager mPowerManager;
	/**
	 * Screen-bright wake lock that keeps the display on during a download; several paths release
	 * it, so each release checks isHeld first.
	 */
	private WakeLock mWakeLock;
	/**
	 * Written by the probe thread in getIP and read on the UI thread, hence volatile; an empty
	 * string means no device has been found yet.
	 */
	private volatile String sDeviceIP = "";

    /**
     * Tab selection values; CH_ALL is the default, and the list request sends 0 for both CH1 and
     * CH_ALL.
     */
    private static final int CH1 = 0;
    private static final int CH2 = 1;
    private static final int CH_ALL = 2;
    private int selectCH = CH_ALL;

	/**
	 * Horizontal bar for download progress, out of iProgressMax; progdialog further down is the
	 * separate spinner.
	 */
	ProgressDialog progressDialog = null;
	final int iProgressMax = 100;
	/**
	 * At most one download runs at a time; every path that ends one clears this field so later
	 * checks see no thread.
	 */
	private GetDownloadThread downloadThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);

		btn_Download = (Button) findViewById(R.id.btn_download);
		btn_date = (Button) findViewById(R.id.btn_date);
		btn_time = (Button) findViewById(R.id.btn_time);
		tabGroup = (FlatTabGroup) findViewById(R.id.tabGroup);
		btn_time_end = (Button) findViewById(R.id.btn_time_end);

		// Must run after the findViewById calls, because init sets text on these buttons and reads
		// tabGroup.
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Probes again on every resume, so a Download tap made before the probe finishes sees an
		// empty address and gets the connection error toast.
		getIP();
	}

	@Override
	protected void onPause() {
		// Leaving the screen abandons any running download: the lock is released, the thread is
		// stopped and the temporary file is removed.
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		try {
			if (downloadThread != null) {
				downloadThread.setRunning(false);
				// Clearing the running flag first lets the thread's loop end by itself; the
				// interrupt then wakes any blocking wait. The sleep blocks the UI thread for 200
				// ms.
				Thread.sleep(200);
				downloadThread.interrupt();
                downloadThread = null;
			}
		} catch (Exception e) {
		}
		// Runs even when nothing was downloading, so an unfinished temporary file never survives a
		// pause.
		Util.deleteDownloadTmpFile();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A list reply that came after onPause may have started a download and taken the wake lock.
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		super.onDestroy();
	}

	private void init() {
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The tag "BackLight" only labels the lock; the SCREEN_BRIGHT level is what keeps the
		// display lit.
		mWakeLock = mPowerManager
				.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
						"BackLight");

		setInitData();
		setInitTime();

		// setGroup must come before setListener, because the listeners use the three radio fields
		// it assigns.
		setGroup();
		setListener();
	}

	private void getIP() {

		// Network probing runs off the UI thread; the first candidate that answers becomes
		// sDeviceIP.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ArrayList<String> sIPList = Util.ConnectedToWiFiHotSpotList();

					String sIP = Util.getGatewayIP(DownloadActivity.this);
					if (sIP != null && !sIP.equals("")
							&& !sIP.equals("0.0.0.0")) {
						sIPList.add(sIP);
					}
					// Reset only after both lists are built, so an exception before this point
					// leaves the previous address in place.
					sDeviceIP = "";
					for (int i = 0; i < sIPList.size(); i++) {
						sIP = sIPList.get(i);
						// A candidate is accepted if the first query reply (2000 timeout) contains
						// "OK", or else if the second query returns any non-empty text.
						String _sResult = Util.GetInfo_DeviceType(sIP, 2000);
						if (_sResult != null && _sResult.indexOf("OK") >= 0) {
							sDeviceIP = sIP;
							break;
						} else {
							_sResult = Util.GetInfo_DeviceType_2(sIP);
							if (_sResult != null && !_sResult.equals("")) {
								sDeviceIP = sIP;
								break;
							}
						}// end if
					}// end for
				} catch (Exception e) {
				}
			}
		}).start();
	}

	private void setListener() {

		btn_date.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				try {
					// Seeds the picker from the button's yyyy-MM-dd text. Today is used instead
					// when the button still shows the btn_search_data label.
					SimpleDateFormat formatter = new SimpleDateFormat();
					formatter.applyPattern("yyyy-MM-dd");
					Date curDate = null;
					try {
						if (btn_date.getText().equals(
								getString(R.string.btn_search_data))) {
							curDate = formatter.parse(formatter.format(new Date()));
						} else {
							curDate = formatter.parse(btn_date.getText()
									.toString());
						}
					} catch (Exception e) {
					}

					Calendar cal = Calendar.getInstance();
					cal.setTime(curDate);

					DatePickerDialog datePicDlg = new DatePickerDialog(
							DownloadActivity.this, datePicDlgonDateSelis,
							cal.get(Calendar.YEAR),
							cal.get(Calendar.MONTH),
							cal.get(Calendar.DAY_OF_MONTH));
					datePicDlg.setTitle(getResources().getString(
							R.string.btn_search_data));
					datePicDlg.setMessage(null);
					datePicDlg.setIcon(android.R.drawable.ic_dialog_info);
					datePicDlg.setCancelable(false);
					datePicDlg.show();
				} catch (Exception ex) {
					Log.d("TAG", "btn_search_data.setOnClickListener");
				}
			}
		});

		btn_time.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					String Time = btn_time.getText().toString();

					// Reads the hour from characters 0 to 2 and the minute from 3 to 5, so the
					// button text must stay in HH:mm form, as setInitTime and the time listeners
					// write it.
					TimePickerDialog TimePicker = new TimePickerDialog(
							DownloadActivity.this, mTimeSetListenerEnd,
							Integer.valueOf(Time.substring(0, 2)),
							Integer.valueOf(Time.substring(3, 5)), true);
					TimePicker.setTitle(getResources().getString(R.string.sp_time));
					TimePicker.setMessage(null);
					TimePicker.setIcon(android.R.drawable.ic_dialog_info);
					TimePicker.setCancelable(false);
					TimePicker.show();
				} catch (Exception ex) {

				}

			}
		});

		btn_time_end.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					String Time = btn_time_end.getText().toString();

					TimePickerDialog TimePicker = new TimePickerDialog(
							DownloadActivity.this, mTimeSetListenerEnd2,
							Integer.valueOf(Time.substring(0, 2)),
							Integer.valueOf(Time.substring(3, 5)), true);
					TimePicker.setTitle(getResources().getString(R.string.sp_time));
					TimePicker.setMessage(null);
					TimePicker.setIcon(android.R.drawable.ic_dialog_info);
					TimePicker.setCancelable(false);
					TimePicker.show();
				} catch (Exception ex) {

				}

			}
		});

		// The three tabs are kept exclusive by hand: the chosen one is checked and white, the
		// other two are unchecked and #00546b, and selectCH records the choice.
		tabGroup_RB_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				tabGroup_RB_all.setChecked(true);
				tabGroup_RB_ch1.setChecked(false);
				tabGroup_RB_ch2.setChecked(false);
				tabGroup_RB_all.setTextColor(Color.WHITE);
				tabGroup_RB_ch1.setTextColor(Color.parseColor("#00546b"));
				tabGroup_RB_ch2.setTextColor(Color.parseColor("#00546b"));
				selectCH = CH_ALL;
			}
		});

		tabGroup_RB_ch1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				tabGroup_RB_all.setChecked(false);
				tabGroup_RB_ch1.setChecked(true);
				tabGroup_RB_ch2.setChecked(false);
                tabGroup_RB_all.setTextColor(Color.parseColor("#00546b"));
				tabGroup_RB_ch1.setTextColor(Color.WHITE);
				tabGroup_RB_ch2.setTextColor(Color.parseColor("#00546b"));
				selectCH = CH1;
			}
		});

		tabGroup_RB_ch2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				tabGroup_RB_all.setChecked(false);
				tabGroup_RB_ch1.setChecked(false);
				tabGroup_RB_ch2.setChecked(true);
                tabGroup_RB_all.setTextColor(Color.parseColor("#00546b"));
				tabGroup_RB_ch1.setTextColor(Color.parseColor("#00546b"));
				tabGroup_RB_ch2.setTextColor(Color.WHITE);
				selectCH = CH2;
			}
		});

		btn_Download.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// On API 23 and later, a missing storage permission only triggers the request
					// (code 102); the user must tap Download again once it is granted.
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (ContextCompat.checkSelfPermission(Table_Flow.table_Flow,
								Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(Table_Flow.table_Flow,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
									, 102);
						}else{
							getPBList();
						}
					}else{
						getPBList();
					}
				} catch (Exception e) {
				}
			}
		});
	}

	private void getPBList(){
		try {
			// Parsing and formatting both use UTC, so shifting the end by one minute never meets a
			// daylight-saving jump.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String nvr_start_time = btn_time.getText().toString() + ":00";
			String nvr_end_time = btn_time_end.getText().toString() + ":00";

			// The range is rejected with a toast when Util.compareTime returns true for start and
			// end or the two are equal.
			if(Util.compareTime(nvr_start_time, nvr_end_time)
					|| nvr_start_time.equals(nvr_end_time) ){
				Toast.makeText(this, getResources().getString(R.string.msg_selecttime_err), Toast.LENGTH_SHORT).show();
				return ;
			}else{
				// 刪除暫存檔
				Util.deleteDownloadTmpFile();
				// Clearing here means a reply with no rows leaves the list empty, and handler then
				// shows the no-data toast.
				playBackDataList.clear();

				String nvr_date = btn_date.getText().toString();
				String SStartTime = btn_time.getText().toString();
				String SEndTime = btn_time_end.getText().toString();

				String sIP = sDeviceIP;
				String sPort = String.valueOf(Constants.DEFAULT_CX001_STREAM_PORT);

				// With no known device address, no request is sent and the connection error is shown.
				if(sIP.equals("") || sIP.equals(null) || sIP.equals("0.0.0.0")){
					Toast.makeText(this, getResources().getString(R.string.ConnectionErr), Toast.LENGTH_SHORT).show();
				}else{
					// The start covers the start minute from second 00. For example, start 10:30
					// and end 10:31 give "…+10:30:00" and, after the shift below, "…+10:30:59".
					String sStartTime  = nvr_date + "+" + SStartTime+":00";
					String sEndTime = nvr_date + "+" + SEndTime+":59";

					Log.i("TAG", "getPBList 001:" + sEndTime);
					Date dEndTime = sdf.parse(sEndTime);
					Date dAdjustEndTime = new Date();
					// Subtracts 60 000 ms, so the requested end is the last second of the minute
					// before the chosen end minute.
					dAdjustEndTime.setTime(dEndTime.getTime() - 1000 * 60);
					sEndTime = sdf.format(dAdjustEndTime);
					Log.i("TAG","getPBList 002:" + sEndTime);

			/* Start Get Play Back List */
					progdialog = new ProgressDialog(DownloadActivity.this);
					progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progdialog.setMessage(getResources().getText(R.string.PlayBackPlayProgressMsg).toString());
					progdialog.setCanceledOnTouchOutside(false);
					progdialog.show();

					// The list is requested for channel 0 when all channels are chosen; getListCH
					// is stored in a field because handler stamps it on each returned row.
					if(selectCH == CH_ALL){
						getListCH = 0;
					}else{
						getListCH = selectCH;
					}
					// The reply comes back through handler as message 1 on the UI thread; the
					// spinner stays up until then.
					loadDocThread = new GetPBListThread(sStartTime, sEndTime, sDeviceIP, sPort, String.valueOf(getListCH), "admin", "admin", handler);
					loadDocThread.start();
				}// end if
			}
		} catch (Exception e) {
			Log.d("TAG", "getPBList err");
		}
	}

	private void setDown(){
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	        // Falls back to the default gateway when the probe found nothing; the address may have
	        // been cleared by a probe run after the list was fetched.
	        if(sDeviceIP.equals(null) || sDeviceIP.equals("") || sDeviceIP.equals("0.0.0.0")){
        		sDeviceIP = Util.getDefaultGateway( DownloadActivity.this);
	        }

			String nvr_date = btn_date.getText().toString();
		    String nvr_start_time = btn_time.getText().toString();
		    String nvr_end_time = btn_time_end.getText().toString();

			nvr_start_time += ":00";
			nvr_end_time += ":00";

		    String NVR_IP = sDeviceIP;
		    String NVR_Port = String.valueOf(Constants.DEFAULT_CX001_STREAM_PORT);

            // A download only starts with a usable address and at least one listed segment;
            // otherwise the PlayBackPlayProgressMsg01 toast is shown.
            if(!NVR_IP.equals("") && !NVR_IP.equals(null)
            		&& !NVR_IP.equals("0.0.0.0")
            		&& playBackDataList != null && playBackDataList.size()>0){
				Log.i("TAG", "setDown() 001:" + nvr_date+"+"+nvr_start_time + "," + nvr_date+"+"+nvr_end_time);

				String sStart = nvr_date+"+"+nvr_start_time;
				String sEnd = nvr_date+"+"+nvr_end_time;
				// The download starts at the later of the chosen start and the first segment's
				// STARTTIME. With chosen 10:30:00 and first segment 10:29:40 it starts at
				// 10:30:00; with first segment 10:30:20 it starts at 10:30:20. A parse failure
				// lands in the silent catch.
				String sMin = nvr_date+"+"+playBackDataList.get(0).get("STARTTIME");

				if(sdf.parse(sStart).getTime() >= sdf.parse(sMin).getTime()) {
					sMin = nvr_date + "+" + nvr_start_time;
				}

				// Stops here without starting anything when storage is missing or has too little
				// free space; that method shows its own toast.
				if(!checkSDCardCapacity())
					return;

			    if(NVR_IP.length()==0 || NVR_Port.length()==0){
			    	Toast.makeText(DownloadActivity.this, getResources().getString(R.string.Download08), Toast.LENGTH_LONG).show();
			    }else{	//均有填IP和Port

			    	// Any earlier download is stopped the same way as in onPause, so only one
			    	// thread ever writes the output.
			    	if (downloadThread != null) {
						downloadThread.setRunning(false);
						try {
							Thread.sleep(300);
							downloadThread.interrupt();
							downloadThread = null;
						} catch (Exception e) {
							downloadThread = null;
						}
					}

					// For all channels the thread gets channel "0" with the flag set to true;
					// otherwise it gets the chosen channel with false. Both get the full segment
					// list.
					if (selectCH == CH_ALL){
						downloadThread = new GetDownloadThread(DownloadActivity.this, NVR_IP, NVR_Port, "admin", "admin", "0", sMin, sEnd, Msg01Handler, true, playBackDataList );
						downloadThread.start();
					} else {
						downloadThread = new GetDownloadThread(DownloadActivity.this, NVR_IP, NVR_Port, "admin", "admin", String.valueOf(selectCH), sMin, sEnd, Msg01Handler, false, playBackDataList);
						downloadThread.start();
					}

			    	progressDialog = new ProgressDialog(DownloadActivity.this);
			    	progressDialog.setMax(iProgressMax);
			    	progressDialog.setCancelable(false);
			    	progressDialog.setIcon(null);
			    	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			    	progressDialog.setTitle(getResources().getString(R.string.Download03));
			    	// Cancel stops the thread and releases the wake lock; the dialog itself closes
			    	// because it is a dialog button.
			    	progressDialog.setButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

			    		@Override
						public void onClick(DialogInterface dialog, int which) {
			    			//Stop Download
							if (downloadThread != null) {
								downloadThread.setRunning(false);
								try {
									Thread.sleep(500);
									downloadThread.interrupt();
									downloadThread = null;
								} catch (Exception e) {
								}
							}//end Download
							if (mWakeLock.isHeld()) {
								mWakeLock.release();
							}
						}//end onClick
					});

			    	progressDialog.show();
	
					progressDialog.setProgress(0);
					// Keeps the screen on during the download. It is released in onPause, on cancel,
					// on messages 5 and 7 and in onDestroy.
					if (!mWakeLock.isHeld()) {
						mWakeLock.acquire();
					}
			    }//end 均有填IP和Port
		    }else{
				Toast.makeText(DownloadActivity.this, this.getResources().getString(R.string.PlayBackPlayProgressMsg01), Toast.LENGTH_LONG).show();
		    }

		}catch(Exception ex){}
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Message 1 carries GetPBListThread's reply, a list of maps. The spinner closes first,
			// so it disappears even if the conversion fails.
			if(msg.what==1){
				try{
					if(progdialog != null)
					{
						progdialog.dismiss();
						progdialog = null;
					}
					aryPlayBackDataList = (ArrayList<HashMap<String, Object>>) msg.obj;
					if(aryPlayBackDataList.size() > 0){
						
						// Replaced only when the reply has rows; an empty reply leaves the list as
						// getPBList cleared it.
						playBackDataList.clear();
						
						for (int j = 0; j < aryPlayBackDataList.size(); j++) {
							playBackDataList.add(toPlayBackRow(aryPlayBackDataList.get(j), sDeviceIP, getListCH));
						}
						
					}
				}catch (Exception e) {
					Log.d("TAG", "get PB List err");
				}
				
				if(loadDocThread != null)
					loadDocThread = null;
				try {
					// The download starts automatically as soon as the list arrives; there is no
					// separate confirmation step.
					if(playBackDataList.size() > 0){
						//Start Download Function
						setDown();
					}else{
						Toast.makeText(DownloadActivity.this, getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * A row of GetPBListThread's reply, as the download and playback screens keep it.
	 */
	static HashMap<String, String> toPlayBackRow(HashMap<String, Object> _item1, String sDeviceIP, int getListCH) {
		// Renames the reply keys START, END, ID, START_UTC and END_UTC, and adds the device
		// address, stream port, login, channel and an empty TYPE. A non-String value throws
		// ClassCastException, which the caller's catch logs.
		HashMap<String, String> _item = new HashMap<String, String>();

		_item.put("STARTTIME", (String)_item1.get("START"));
		_item.put("ENDTIME", (String)_item1.get("END"));
		_item.put("ID", (String)_item1.get("ID"));
		_item.put("IPADDRESS", sDeviceIP);
		_item.put("STREAMPORT", String.valueOf(Constants.DEFAULT_CX001_STREAM_PORT));
		_item.put("ACCOUNT", "admin");
		_item.put("PASSWORD", "admin");
		_item.put("CHANNEL", String.valueOf(getListCH));
		_item.put("BeginTime", (String)_item1.get("START_UTC"));
		_item.put("EndTime", (String)_item1.get("END_UTC"));
		_item.put("TYPE", "");
		return _item;
	}

	/**
	 * Writes the chosen date back as yyyy-MM-dd; getPBList and setDown later read it from the
	 * button text.
	 */
	private DatePickerDialog.OnDateSetListener datePicDlgonDateSelis = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			try
			{
				String fYear = String.valueOf(year);
				// The picker's month counts from 0. Month 0 and day 5 become "01" and "05".
				String fMonth = String.valueOf(monthOfYear+1);
				String fDay = String.valueOf(dayOfMonth);
				if(fMonth.length()==1)
				{
					fMonth = "0" + fMonth;
				}
				if(fDay.length()==1)
				{
					fDay = "0" + fDay;
				}
				btn_date.setText(fYear + "-" + fMonth + "-" + fDay);
			}
			catch(Exception ex)
			{
				Log.d("TAG", "DatePickerDialog.OnDateSetListener err");
			}
		}
	};

	/**
	 * Despite its name, this listener writes the start-time button, zero-padded so that hour 9 and
	 * minute 5 become "09:05".
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListenerEnd = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker timePicker, int i, int i1) {
			String sStartHour = String.valueOf(i);
			String sStartMin = String.valueOf(i1);

			if (sStartHour.length() == 1)
				sStartHour = "0" + sStartHour;
			if (sStartMin.length() == 1)
				sStartMin = "0" + sStartMin;

			btn_time.setText(sStartHour + ":" + sStartMin);
		}
	};

	/**
	 * Writes the end-time button in the same zero-padded HH:mm form.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListenerEnd2 = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker timePicker, int i, int i1) {
			String sStartHour = String.valueOf(i);
			String sStartMin = String.valueOf(i1);

			if (sStartHour.length() == 1)
				sStartHour = "0" + sStartHour;
			if (sStartMin.length() == 1)
				sStartMin = "0" + sStartMin;

			btn_time_end.setText(sStartHour + ":" + sStartMin);
		}
	};

	private void setGroup() {
		// The radio fields are assigned only when the group has exactly three children, in the
		// order all, channel 1, channel 2.
		if (tabGroup.getChildCount() == 3) {
			listOfRadioButtons = tabGroup.getadioBtn();

			tabGroup_RB_all = listOfRadioButtons.get(0);
			tabGroup_RB_ch1 = listOfRadioButtons.get(1);
			tabGroup_RB_ch2 = listOfRadioButtons.get(2);

            tabGroup_RB_all.setChecked(true);
            tabGroup_RB_all.setTextColor(Color.WHITE);
		}
	}

	private void setInitData() {
		// Defaults to today in the device's time zone.
		SimpleDateFormat formatter = new SimpleDateFormat();
		formatter.applyPattern("yyyy-MM-dd");
		btn_date.setText(formatter.format(new Date()));
	}

	private void setInitTime() {

		SimpleDateFormat formatter = new SimpleDateFormat();
		formatter.applyPattern("HH:mm");

		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// Defaults to a one-minute window ending a minute ago. At 10:32 the start shows 10:30 and
		// the end shows 10:31.
		cal.add(Calendar.MINUTE, -2);

		String Start_Hour = formatter.format(cal.getTime());


		btn_time.setText(Start_Hour);

		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(new Date());
		cal2.add(Calendar.MINUTE, -1);

		String Start_Hour2 = formatter.format(cal2.getTime());

		btn_time_end.setText(Start_Hour2 );

	}

	private boolean checkSDCardCapacity(){
		boolean bCheck = true;
		String status = Environment.getExternalStorageState();
		// Storage that is not mounted fails the check with the Download05 toast.
		if (status.equals(Environment.MEDIA_MOUNTED))
		{
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			long availableBlocks = stat.getAvailableBlocks();

			// Long division gives KB, then MB. With 4096-byte blocks and 100 000 free: 409 600 000
			// bytes gives 400 000 KB, which gives 390 MB.
			double sdAvailSize = availableBlocks * blockSize / 1024;// 取得SD卡可用容量
			sdAvailSize = Math.round((long) sdAvailSize / 1024);
			Log.i("TAG", "SDd卡可用容量:" + sdAvailSize);
			// Needs strictly more than 300 MB free; exactly 300 fails with the Download06 toast.
			if(sdAvailSize > 300){	//剩餘空間大於 300MB
				bCheck = true;
			}else{
				Toast.makeText(DownloadActivity.this, getResources().getString(R.string.Download06), Toast.LENGTH_LONG).show();
				bCheck = false;
			}
			
		}else{
			Toast.makeText(DownloadActivity.this, getResources().getString(R.string.Download05), Toast.LENGTH_LONG).show();
			bCheck = false;
		}

		return bCheck;
	}

	/**
	 * Receives status codes from GetDownloadThread on the UI thread: 3 adds progress, 4 switches
	 * to a spinner, 5 and 7 end the download, and 6 resets the bar.
	 */
	private Handler Msg01Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3:
				if (progressDialog != null) {
					// The payload is a count of steps to add, not an absolute value, so the bar
					// advances by that amount each time.
					int progress = Integer.parseInt((String) msg.obj);
					for (int i = 0; i < progress; i++) {
						progressDialog.incrementProgressBy(1);
					}
				}
				break;

			case 4:
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (progdialog != null) {
					progdialog.dismiss();
					progdialog = null;
				}
				
				// Code 4 replaces the progress bar with a non-cancelable Download02 spinner; code
				// 7 later dismisses it.
				progdialog = new ProgressDialog(
						DownloadActivity.this);
				progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progdialog.setCancelable(false);
				progdialog.setMessage(getResources().getText(R.string.Download02).toString());
				progdialog.show();
				break;

			case 5:
				// Code 5 stops the thread, closes the bar, shows the same toast as an empty list
				// and releases the wake lock.
				if (downloadThread != null) {
					downloadThread.setRunning(false);
					try {
						Thread.sleep(300);
						downloadThread.interrupt();
						downloadThread = null;
					} catch (Exception e) {
						downloadThread = null;
					}
				}//end Download

				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				Toast.makeText(DownloadActivity.this,getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_LONG).show();
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
				}

				break;

			
			// Code 6 sets the bar back to 0, starting a new count without closing the dialog.
			case 6:
				if(progressDialog != null){
					progressDialog.setProgress(0);
				}
				break;
				
			case 7:
				if(progdialog != null)
				{
					progdialog.dismiss();
					progdialog = null;
				}				
				if (downloadThread != null) {
					downloadThread.setRunning(false);
					try {
						Thread.sleep(300);
						downloadThread.interrupt();
						downloadThread = null;
					} catch (Exception e) {
						downloadThread = null;
					}
				}//end Download

				// Code 7 shows Download09 when arg1 is 1 and Download07 otherwise; the OK button
				// only closes the alert.
				AlertDialog dlg = new AlertDialog.Builder(
						DownloadActivity.this)
						.setCancelable(false)
						.setTitle(getResources().getString(R.string.Alert_Title_Msg))
						.setMessage(getResources().getString(msg.arg1 == 1 ? R.string.Download09 : R.string.Download07))
						.setPositiveButton(
								getResources().getString(R.string.about_confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
									}// end onClick
								}) // End setButton
						.show();

				if (mWakeLock.isHeld()) {
					mWakeLock.release();
				}

				break;
			}
		}
	};

	/**
	 * Spinner shared by the list fetch and the code 4 phase; each user nulls it after dismissing
	 * so the others can test it.
	 */
	ProgressDialog progdialog = null;

	private GetPBListThread loadDocThread = null;

	/**
	 * aryPlayBackDataList holds the raw reply; playBackDataList holds the converted rows that
	 * setDown checks and passes to the download thread.
	 */
	ArrayList<HashMap<String, Object>> aryPlayBackDataList = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, String>> playBackDataList = new ArrayList<HashMap<String, String>>();
	/**
	 * Channel sent with the last list request and written into each row's CHANNEL.
	 */
	int getListCH = 0;
}
