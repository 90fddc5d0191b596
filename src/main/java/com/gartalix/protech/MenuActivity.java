/*
 * Full-screen main menu that starts the location lookup, opens the chosen section and checks the
 * app version. On create it binds the buttons, then either asks for location permission (Android 6
 * and later) or starts a worker thread that resolves the current place name and hands it to
 * `handler` for display. Each menu button opens `Table_Flow` with a "tab_type" extra and closes
 * the menu. `onStart` makes sure `streamTransferService` is running. `onResume` asks
 * `Util.versionCheckToServer` to report to `Msg01Handler`, which may show a dialog that cannot be
 * dismissed and whose confirm button closes the activity.
 */
package com.gartalix.protech;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.Locale;

import com.gartalix.protech.service.streamTransferService;
import com.gartalix.protech.util.FontFitTextView;
import com.gartalix.protech.util.GetLocation;
import com.gartalix.protech.util.Util;

public class MenuActivity extends Activity {

	/**
	 * Written by the worker thread in setCurrentLocalityThread and read on the main thread by
	 * handler, only after that thread posts message 1.
	 */
	private String CurrentLocality = "";
	private FontFitTextView tv_location = null;

	private ImageButton iBtn_Live = null;
	private ImageButton iBtn_PlayBack = null;
	private ImageButton iBtn_Download = null;
	private ImageButton iBtn_SaveRecords = null;
	private ImageButton iBtn_AD = null;
	private ImageButton ibtn_about = null;
	
	/**
	 * Values passed as the "tab_type" extra to Table_Flow; the menu buttons here send 1 to 4.
	 */
	public static final int TYPE_LIVE = 1;
	public static final int TYPE_PLAYBACK = 2;
	public static final int TYPE_DOWNLOAD = 3;
	public static final int TYPE_SAVRLIST = 4;
	public static final int TYPE_SETTING = 5;
	public static final int TYPE_RECODE = 6;
	
	/**
	 * Reset to false every time a menu instance is created; static, so the flag is shared by all
	 * instances.
	 */
	public static boolean isCreate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this order is
		// required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_menu);

		tv_location = (FontFitTextView) findViewById(R.id.tv_location);

		iBtn_Live = (ImageButton) findViewById(R.id.ibtn_live);
		iBtn_PlayBack = (ImageButton) findViewById(R.id.ibtn_playback);
		iBtn_Download = (ImageButton) findViewById(R.id.ibtn_download);
		iBtn_SaveRecords = (ImageButton) findViewById(R.id.ibtn_saverecords);
		iBtn_AD = (ImageButton) findViewById(R.id.ibtn_ad);
		ibtn_about = (ImageButton) findViewById(R.id.ibtn_about);
		// Runtime permissions exist from Android 6; on older versions the permission is granted at
		// install, so the lookup starts at once.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){//判斷版本
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) //判斷權限
					!= PackageManager.PERMISSION_GRANTED) {
				// The answer arrives later in onRequestPermissionsResult, which matches request
				// code 101 before starting the lookup.
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
			}else{
				setCurrentLocalityThread();
			}
		}else{
			setCurrentLocalityThread();
		}
		
		setListener();
		
		isCreate = false;
		
		// Only the country code is compared, so a zh_TW locale keeps the AD button while en_US
		// hides it; INVISIBLE still keeps its space in the layout.
		Locale locale = getResources().getConfiguration().locale;
		if(!locale.getCountry().equals("TW")){//非台灣地區
			iBtn_AD.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 設定按鈕監聽
	 */
	private void setListener(){
		iBtn_Live.setOnClickListener(iBtn_LiveOnClickListener);
		iBtn_PlayBack.setOnClickListener(iBtn_PlayBackOnClickListener);
		iBtn_Download.setOnClickListener(iBtn_DownloadOnClickListener);
		iBtn_SaveRecords.setOnClickListener(iBtn_SaveRecordsOnClickListener);
		iBtn_AD.setOnClickListener(iBtn_ADOnClickListener);
		ibtn_about.setOnClickListener(iBtn_AboutOnClickListener);
	
		// These touch listeners return false for the four main buttons, so the click listeners set
		// above still fire.
		iBtn_Live.setOnTouchListener(iBtnTouchListenerfocolor);
		iBtn_PlayBack.setOnTouchListener(iBtnTouchListenerfocolor);
		iBtn_Download.setOnTouchListener(iBtnTouchListenerfocolor);
		iBtn_SaveRecords.setOnTouchListener(iBtnTouchListenerfocolor);
		ibtn_about.setOnTouchListener(iBtnAboutTouchListenerfocolor);
		iBtn_AD.setOnTouchListener(iBtnADTouchListenerfocolor);
	}
	
	/**
	 * Swaps the About image while pressed; returning false lets the tap reach
	 * iBtn_AboutOnClickListener.
	 */
	private OnTouchListener iBtnAboutTouchListenerfocolor = new OnTouchListener() {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ibtn_about.setImageResource(R.drawable.about_down);
				Log.i("log", "action_down");
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				Log.i("log", "action_up");
				ibtn_about.setImageResource(R.drawable.about_up);
			}
			return false;
		}
	};

	/**
	 * Shared by four buttons, it acts on the touched view v: white background on press,
	 * transparent background on release.
	 */
	private OnTouchListener iBtnTouchListenerfocolor = new OnTouchListener() {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundColor(Color.parseColor("#ffffff"));
				Log.i("log", "action_down");
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				Log.i("log", "action_up");
				v.setBackgroundColor(Color.parseColor("#00000000"));
			}
			return false;
		}
	};
	
	/**
	 * Returning true for down and up consumes the gesture, so the view's own touch handling never
	 * runs and iBtn_ADOnClickListener is not triggered by taps.
	 */
	private OnTouchListener iBtnADTouchListenerfocolor = new OnTouchListener() {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Log.i("log", "action_down");
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				Log.i("log", "action_up");
				return true;
			}
			return false;
		}
	};
	
	
	private OnClickListener  iBtn_AboutOnClickListener =new OnClickListener() {
		@Override
		public void onClick(View v) {
			Util.showAboutDialog(MenuActivity.this);
		}
	};
	
	private OnClickListener iBtn_LiveOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			goToActivity(TYPE_LIVE);
		}
	};

	private OnClickListener iBtn_PlayBackOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			goToActivity(TYPE_PLAYBACK);
		}
	};

	private OnClickListener iBtn_DownloadOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			goToActivity(TYPE_DOWNLOAD);
		}
	};

	private OnClickListener iBtn_SaveRecordsOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			goToActivity(TYPE_SAVRLIST);
		}
	};

	private OnClickListener iBtn_ADOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

		}
	};

	/**
	 * For example, tapping Live sends tab_type 1. finish() removes the menu, so Back from
	 * Table_Flow does not return to this screen.
	 */
	private void goToActivity(int type) {
		Intent intent = new Intent();
		intent.setClass(MenuActivity.this, Table_Flow.class);
		Bundle bundle = new Bundle();
		bundle.putInt("tab_type", type);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Starts the service only when Util.isServiceRunning reports it is not running, so
		// repeated onStart calls do not launch it again.
		if(!Util.isServiceRunning(streamTransferService.class, MenuActivity.this)){
			startService(new Intent(MenuActivity.this, streamTransferService.class));
			Log.i("TAG","WelcomeActivity onReceive startService");
		}else{
			Log.i("TAG","WelcomeActivity onReceive Service is running");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including a return from the permission dialog; the outcome is
		// delivered as a Message to Msg01Handler.
		Util.versionCheckToServer(MenuActivity.this, Msg01Handler);
	}
    
	/**
	 * GetLocation runs off the main thread; the result is stored in CurrentLocality and message 1
	 * is posted so the UI is touched only on the main thread.
	 */
	private void setCurrentLocalityThread(){
		//用來取地名
		new Thread(new Runnable(){
            @Override
            public void run(){
				GetLocation getLocation = new GetLocation(getApplicationContext());
				CurrentLocality = getLocation.getCurrentLocality();
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
            }
        }).start();
	}
	
	/**
	 * Created in a field initializer on the main thread, so handleMessage runs there. A null
	 * locality shows empty text.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what == 1){
				if(CurrentLocality != null && CurrentLocality !=""){
					tv_location.setText(CurrentLocality);
				}
				else{
					tv_location.setText("");
                }
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Case 1 expects msg.obj to be an Object[] of String entries filled by
	 * Util.versionCheckToServer; any other what value is ignored.
	 */
	private Handler Msg01Handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int msgType = msg.what;
	
			switch(msgType){
				case 1:
	                try{
	                	String oldVersionNumber="";
	    				try {
	    					// Installed versionName; if the lookup throws, it stays "" and every
	    					// comparison below is skipped.
	    					oldVersionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				}
	    				
	                    Object[] obj = (Object[])msg.obj;
	                    boolean showAlert = false;
	                    // With exactly 7 entries, obj[0] equal to "N" forces the alert. Otherwise,
	                    // if obj[2] is "N", the installed version is compared with the stored
	                    // "ServerVersionNum", and a versionCompare result of "N" also raises the
	                    // alert.
	                    if(obj != null && obj.length == 7){
	                    	if(((String)obj[0]).equals("N")){
	                    		showAlert = true;
	                    	}else{
	                    		if(((String)obj[2]).equals("N")){
		                    		
		                    		if(oldVersionNumber!=null && !oldVersionNumber.equals("")){
		                    			String ServerVersionNum = Util.ReadStringFromFile("ServerVersionNum",MenuActivity.this);
		                    			if((ServerVersionNum!=null && !ServerVersionNum.equals(""))
		                    					&& (Util.versionCompare(oldVersionNumber, ServerVersionNum)).equals("N")){
		                    				showAlert = true;
		                    			}
		                    		}
		                    	}else{
		                    		showAlert = false;
		                    	}
	                    	}
	                    	
	                    }else{
	                    	// Any other shape of obj (null or a different length) falls back to
	                    	// the stored server version alone, with the same "N" rule.
	                    	String ServerVersionNum = Util.ReadStringFromFile("ServerVersionNum",MenuActivity.this);
	                    	if((ServerVersionNum!=null && !ServerVersionNum.equals(""))
	                    			&& oldVersionNumber!=null && !oldVersionNumber.equals("")
		                    					&& (Util.versionCompare(oldVersionNumber, ServerVersionNum)).equals("N")){
		                    	showAlert = true;
	                    	}
	                    }
	                    
	                    if(showAlert){
	                    	// setCancelable(false) means Back cannot close the dialog; the only
	                    	// way out is confirm, which finishes the menu.
	                    	new AlertDialog.Builder(MenuActivity.this).setCancelable(false).setTitle(getResources().getString(R.string.Alert_Title_Msg))
	                			.setMessage(getResources().getString(R.string.VersionCheckMsg))
	                			.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
	                				
	                				@Override
	                				public void onClick(DialogInterface dialog, int which) {
	                					finish();
	                				}
	                			}).show();
	                    }
	                }
	                catch(Exception e){
	                	// Any exception here, such as a cast failure on msg.obj, is only logged
	                	// and no dialog appears.
	                	Log.d("TAG", "V Show err");
	                }
	                break;
				default:
				    break;
			}
		}
	};
	
	@SuppressLint("Override")
	@Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
		try{
			// An empty grantResults array counts as denied; only request 101 is acted on in either
			// branch.
			if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (requestCode == 101) {
					setCurrentLocalityThread();
				}
			} else {
				if (requestCode == 101) {
					// When denied, a toast is shown and tv_location keeps whatever text the layout
					// gave it.
					Toast.makeText(MenuActivity.this, getResources().getString(R.string.permission_LOCATION), Toast.LENGTH_LONG).show();
				}
			}
		}catch(Exception e){
		}
	}
}
