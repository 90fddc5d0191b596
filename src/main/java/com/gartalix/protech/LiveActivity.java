/*
 * Shows a live video stream from a device on the phone's network in a SurfaceView, with two
 * channels, a record toggle and an orientation-dependent layout. playVideo starts a worker thread
 * that probes candidate IPs for the device and then builds a GetVideoThread_HW stream task on a
 * Timer. It holds the activity's monitor while doing so, the same lock stop() takes. bIsRunning,
 * CurrCH, getVideoThread and m_videoTimer are shared between the UI thread, that worker and stop.
 * onResume plays the current channel and onPause stops it. Recording runs a one-second timer that
 * blinks the REC text, and stopRecord tears it down on a background thread that reports back
 * through handler message 3.
 */
package com.gartalix.protech;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartalix.protech.util.Constants;
import com.gartalix.protech.util.SettingDateThread;
import com.gartalix.protech.util.Util;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LiveActivity extends Activity{
	/**
	 * isPort holds the last orientation that configurationChanged applied; isLandscapeMode is
	 * always set to its opposite.
	 */
	private boolean isPort = true, isLandscapeMode=false;
	/**
	 * Channel ids serve both as values of CurrCH and as the tags of the two channel buttons.
	 */
	private static final int CH1 = 0, CH2 = 1;
	private LinearLayout ll_video1=null, ll_video2= null, llCH= null;
	private ImageButton btn_CH1=null, btn_CH2= null;
	private SurfaceView sfv_Video=null;
	private GetVideoThread_HW getVideoThread=null;
	private Timer m_videoTimer=null;
	private boolean bIsRunning=false;
	private String sDeviceIP="";
	/**
	 * Set by setCH on the UI thread and read by playVideo's worker; a worker whose channel no
	 * longer matches gives up.
	 */
	private int  CurrCH=CH1; 
	/**
	 * A non-null mShowRecTextTimer means the REC blink is running; startRecord will not create a
	 * second one.
	 */
	private TimerTask mShowRecTextTask = null;
	private Timer mShowRecTextTimer = null;
	private RelativeLayout rl_video = null;
	private TextView tvRec = null;
	private ProgressBar progBar=null;
	private ImageButton ibtn_Recode = null, ibtn_Lock = null;
	Display display;
	int mScreenWidth, mScreenHeight;
	private static boolean oriChanged = false;
	private boolean isRecode = false;

	
	private View.OnTouchListener iBtnTouchListenerfocolor_CH = new View.OnTouchListener() {  
		@Override  
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {  
			// Only the button of the channel not currently selected flashes on touch; the selected
			// one keeps the highlight that setCH gave it.
			if((Integer)(v.getTag()) != CurrCH) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {  
					v.setBackgroundColor(Color.parseColor("#00CED1"));
					Log.i("log", "action_down");
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					Log.i("log", "action_up");
					v.setBackgroundColor(Color.parseColor("#00000000"));
				}
			}
			// Returning false leaves the event unconsumed, so the button's click listener still
			// runs.
			return false;
		}  
	};  
	
	private View.OnTouchListener iBtnTouchListenerfocolor_Recode = new View.OnTouchListener() {  
		@Override  
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {  
			if(event.getAction() == MotionEvent.ACTION_DOWN) {  
				v.setBackgroundColor(Color.parseColor("#00CED1"));
				Log.i("log", "action_down");
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				Log.i("log", "action_up");
				v.setBackgroundColor(Color.parseColor("#00000000"));
			}
			return false;
		}  
	}; 
	
	/**
	 * On Android 6.0 and later, recording starts only if write-storage permission is already
	 * granted. Otherwise the permission is requested through the Table_Flow activity with request
	 * code 102, and this tap does not start recording.
	 */
	private View.OnClickListener iBtn_RecordOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				// 判斷權限
				if(ContextCompat.checkSelfPermission(Table_Flow.table_Flow,Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED){
				    ActivityCompat.requestPermissions(Table_Flow.table_Flow,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},102);
				}else{
					setRecode();
				}
			}else{
				setRecode();
			}
		}
	};
	
	private View.OnTouchListener iBtnTouchListenerfocolor_Lock = new View.OnTouchListener() {  
   		@SuppressLint("ClickableViewAccessibility")
           @Override  
           public boolean onTouch(View v, MotionEvent event) {  
           	if(event.getAction() == MotionEvent.ACTION_DOWN) {  
           		v.setBackgroundColor(Color.parseColor("#00CED1"));
           		Log.i("log", "action_down");
           	} else if(event.getAction() == MotionEvent.ACTION_UP) {
           		Log.i("log", "action_up");
           		v.setBackgroundColor(Color.parseColor("#00000000"));
           	}
           	return false;
           }  
    };
	
	private View.OnClickListener iBtn_LockOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live);
		
		ll_video1 = (LinearLayout)findViewById(R.id.ll_video1);
		ll_video2 = (LinearLayout)findViewById(R.id.ll_video2);
		llCH = (LinearLayout)findViewById(R.id.ll_ch);
		btn_CH1 = (ImageButton)findViewById(R.id.ibtn_ch1);
		btn_CH2 = (ImageButton)findViewById(R.id.ibtn_ch2);
		sfv_Video = (SurfaceView) findViewById(R.id.sfv_video_live);
		
		rl_video = (RelativeLayout)findViewById(R.id.rl_video);
		tvRec = (TextView)findViewById(R.id.tvRec);
		progBar = (ProgressBar)findViewById(R.id.progressBar); 
		
		ibtn_Recode = (ImageButton)findViewById(R.id.ibtn_record);	
		ibtn_Lock = (ImageButton)findViewById(R.id.ibtn_lock);
		
		// Both calls need the views found above. setListener also tags the buttons that the touch
		// listener unboxes.
		setListener();
		init();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// The placeholder stays until handler message 1 clears it.
		sfv_Video.setBackgroundDrawable(getResources().getDrawable(R.drawable.video_background));
		sfv_Video.setVisibility(View.VISIBLE);
		// Each resume reconnects the selected channel from scratch, since onPause stopped the
		// stream.
		playVideo(CurrCH);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		// Passing true also hides the surface. If a stream exists, stop also ends any recording.
		stop(true);
		progBar.setVisibility(View.GONE);
	}

	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override
	protected void onDestroy(){
	    super.onDestroy();
	}
	
	private void init() {
		setCH(CH1);	
		// display is still null here; getWidth queries the window manager itself and does not use
		// it.
		mScreenWidth = getWidth(display);
	}
	
	/**
	 * Only records the selection and updates the highlight; playback is started separately by
	 * callers.
	 */
	private void setCH(int ch){
		CurrCH = ch;
		if(ch == CH1){
			btn_CH1.setBackgroundColor(Color.parseColor("#00CED1"));
			btn_CH2.setBackgroundColor(Color.parseColor("#00000000"));
		}else{
			btn_CH1.setBackgroundColor(Color.parseColor("#00000000"));
			btn_CH2.setBackgroundColor(Color.parseColor("#00CED1"));
		}
	}
  
    /**
     * Returns at once; the network probing runs on a new thread. bIsRunning is set first so that a
     * stop() arriving later clears it, and the worker then exits at its check instead of starting
     * a stream.
     */
    private void playVideo(int iCH){
    	try {

    		progBar.setVisibility(View.VISIBLE); 
    		
    		bIsRunning = true;
    		new Thread(new Runnable() {
    			public void run() {
    				String sAuth="admin:admin";
    				// Candidates are the hotspot client addresses followed by the gateway, so the
    				// gateway is tried last.
    				ArrayList<String> ConnectedIPList = Util.ConnectedToWiFiHotSpotList();
    				
    				// 取得 GatewayIP
    				String sgIP = Util.getGatewayIP(LiveActivity.this);  
    				if(sgIP!=null){
    					if(!sgIP.equals("") && !sgIP.equals("0.0.0.0")){
    						ConnectedIPList.add(sgIP);
    					}
    				}
    				
    				
    				// 尋找目前連線到的WiFi裝置
    				sDeviceIP = "";
    				// Candidates are tried in list order and the first that answers becomes the
    				// device. For example, with clients A and B plus gateway G, A is probed with
    				// both queries before B is touched.
    				for(int i=0; i<ConnectedIPList.size(); i++){
    					final String sIP = ConnectedIPList.get(i);
    					
   						// 查看是否可登入
       					String  sReturn =Util.GetInfo_DeviceType(sIP,2000);
       					 // Any reply containing "OK" anywhere counts as a match.
       					 if(sReturn != null && sReturn.indexOf("OK")>=0){
   							sDeviceIP = sIP;
   							break;
       					 }
   						
       					// GetInfo_DeviceType_2 有回應，也設成此裝置的IP
   						sReturn = Util.GetInfo_DeviceType_2(sIP);
   						if(sReturn != null && !sReturn.equals("")){
   							sDeviceIP = sIP;
   							break;
   						}
    				}
    				// The date-setting thread starts only once a device has been found.
    				if(!sDeviceIP.equals("")){
    					new SettingDateThread(sDeviceIP).start();
    				}
    				
    				// A stop (pause) or a switch to the other channel since this worker started wins; the
    				// lock keeps stop and another worker out while this one builds its stream.
    				synchronized (LiveActivity.this) {
    				if (!bIsRunning || iCH != CurrCH) {
    					return;
    				}
    				// The previous stream is stopped first: its running flag is cleared, it gets
    				// 100 ms, and then its TimerTask is cancelled.
    				if(getVideoThread != null){
    					try {
    						getVideoThread.SetRunning(false);
    						Thread.sleep(100);
    						getVideoThread.cancel();
    						getVideoThread = null;
    					} catch (Exception e) {}
    				}
    				
    				if(m_videoTimer != null){
    					m_videoTimer.cancel();
    					m_videoTimer = null;
    				}
    				
    				// The proxy credential is the Base64 of the user:password string, with no line
    				// breaks.
    				String sProxyAuth = new String(Base64.encode(sAuth.getBytes(), Base64.NO_WRAP));
    				getVideoThread = new GetVideoThread_HW(LiveActivity.this, iCH, sDeviceIP, Constants.DEFAULT_CX001_STREAM_PORT, "admin", "admin", sProxyAuth, sfv_Video, handler);
    				m_videoTimer = new Timer("videoTimer");
    				// The stream task runs once, after 100 ms, on the timer's own thread rather
    				// than the UI thread.
    				m_videoTimer.schedule(getVideoThread, 100);
    				}
    			}
    		}).start();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Built during construction on the UI thread, so messages sent from worker threads are handled
     * there. Message 1 removes the placeholder and spinner, message 3 hides the REC text, and any
     * other code is ignored.
     */
    final private  Handler handler = new Handler() {
	   	public void handleMessage(Message msg) {
       		switch(msg.what){
       		case 1:
   				sfv_Video.setBackgroundDrawable(null);
   				progBar.setVisibility(View.GONE);
       		break;            
       		case 3:
       			if(null != tvRec){
       				tvRec.setVisibility(View.GONE);
       			}
       		break;
       		}
       		super.handleMessage(msg);
       	}
    };
    
    /**
     * Synchronized with playVideo's worker block. Clearing bIsRunning first makes a worker that is
     * still probing abandon its stream.
     */
    public synchronized void stop(boolean setHideSurface){
    	bIsRunning=false;
		if(getVideoThread != null){
			try {
				stopRecord();
				getVideoThread.SetRunning(false);
				Thread.sleep(50);
				getVideoThread.cancel();
				getVideoThread = null;
				// Only onPause passes true; the surface is made visible again in onResume.
				if(setHideSurface){
					sfv_Video.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {}
		}
		
		if(m_videoTimer != null){
			m_videoTimer.cancel();
			m_videoTimer = null;
		}
	}
    
	/**
	 * This is not an override, so it runs only when called. The isPort checks make repeat calls
	 * with the same orientation do nothing.
	 */
	public void configurationChanged(Configuration newConfig) {

		// This calls the framework's handler directly, since the method itself is not the
		// override.
		super.onConfigurationChanged(newConfig);

		// The first assignment of display happens here.
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		/*
		 * 換直向?
		 */
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			
			// Going back to portrait restores the channel rows and the parent Table_Flow's tab and
			// title bars.
			if (!isPort) {
				isPort = true;
				oriChanged = true;
				isLandscapeMode = false;
				mScreenWidth = getWidth(display);
					
				ll_video1.setVisibility(View.VISIBLE);
				ll_video2.setVisibility(View.VISIBLE);
				llCH.setVisibility(View.VISIBLE);
					
				Table_Flow.ll_tabbtn.setVisibility(View.VISIBLE);
				Table_Flow.ll_title.setVisibility(View.VISIBLE);
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			/*
			 * 換橫向?
			 */
			if (isPort) {
				
				// Going to landscape hides the channel rows and the parent's tab and title bars.
				isPort = false;
				oriChanged = true;
				isLandscapeMode = true;
				mScreenWidth = getWidth(display);
							
				ll_video1.setVisibility(View.GONE);
				ll_video2.setVisibility(View.GONE);
				llCH.setVisibility(View.GONE);
							
				Table_Flow.ll_tabbtn.setVisibility(View.GONE);
				Table_Flow.ll_title.setVisibility(View.GONE);
									
				Log.i("2MobileView", "PORT -> LAND");
				
			}
		}
	}
	
	/**
	 * The parameter is ignored. Each call asks the window manager for the default display's width
	 * in pixels.
	 */
	private int getWidth(Display display) {
		return ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getWidth();
	}

	private void setListener(){
		// The tags are boxed ints that the listeners cast back to Integer to compare with CurrCH.
		btn_CH1.setTag(CH1);
		btn_CH2.setTag(CH2);
		btn_CH1.setOnClickListener(iBtn_CHOnClickListener);
		btn_CH2.setOnClickListener(iBtn_CHOnClickListener);
		btn_CH1.setOnTouchListener(iBtnTouchListenerfocolor_CH);
		btn_CH2.setOnTouchListener(iBtnTouchListenerfocolor_CH);
		
		sfv_Video.setLongClickable(true);
		// The surface is made long-clickable so the slide listener, which is given this activity,
		// receives the full gesture.
		sfv_Video.setOnTouchListener(new MySlideOnTouchListener(this));
		
		ibtn_Recode.setOnClickListener(iBtn_RecordOnClickListener);
		ibtn_Recode.setOnTouchListener(iBtnTouchListenerfocolor_Recode);
		ibtn_Lock.setOnClickListener(iBtn_LockOnClickListener);	
		ibtn_Lock.setOnTouchListener(iBtnTouchListenerfocolor_Lock);
		
	} 
	
	private View.OnClickListener iBtn_CHOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A tap on the channel that is already selected does nothing. Otherwise recording
			// stops before the switch, and playVideo's worker later replaces the old stream.
			if((Integer)v.getTag() == CH1 && CurrCH != CH1){
				stopRecord();
				setCH(CH1);
				playVideo(CH1);
				sfv_Video.setBackgroundDrawable(getResources().getDrawable(R.drawable.video_background));
			}else if((Integer)v.getTag() == CH2 && CurrCH != CH2){
				stopRecord();
				setCH(CH2);
				playVideo(CH2);
				sfv_Video.setBackgroundDrawable(getResources().getDrawable(R.drawable.video_background));
			}
		}
	};
	
	public void setSurfaceViewCallBack(){
		SurfaceHolder surfaceHolder = sfv_Video.getHolder();
		surfaceHolder.addCallback(new SurfaceHolder.Callback(){
			
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				
			}
			
		});
	}
	
	/**
	 * isRecode decides the direction of the toggle. The icon switches to recording before
	 * startRecord, which may switch it back.
	 */
	private void setRecode(){
		if(isRecode){
			ibtn_Recode.setImageResource(R.drawable.live_record);
			stopRecord(); 
		}else{
			ibtn_Recode.setImageResource(R.drawable.live_record_recording);
			startRecord();
		}
	}
	
	public void startRecord(){
		try{
			// isRecode is set true at once and is reverted below if storage is not mounted.
			isRecode = true;
			// Without mounted storage nothing records, so the state and the icon go back.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
				Toast.makeText(this, this.getResources().getString(R.string.insert_sd), Toast.LENGTH_LONG).show();
				isRecode = false;
				ibtn_Recode.setImageResource(R.drawable.live_record);
				return;
			}
			// File recording starts only when a stream task exists and is not already recording,
			// but the blink timer below starts in either case.
			if(getVideoThread != null && !getVideoThread.isRecording())
				getVideoThread.startRecordingToFile();
            
            if(mShowRecTextTimer ==null){
            	mShowRecTextTask = new TimerTask()
            	{
            		@Override
            		public void run()
            		{
            			if(null != tvRec){
            				runOnUiThread(new Runnable(){
                                public void run(){
                        			// Each tick flips the REC text. A visible text goes invisible;
                        			// a hidden one comes back only while the stream is recording,
                        			// giving one second on and one second off.
                        			if(tvRec.isShown()){
                        				tvRec.setVisibility(View.INVISIBLE);
                        			}else if(getVideoThread != null && getVideoThread.isRecording()){
                        				tvRec.setVisibility(View.VISIBLE);
                        			}
                        		}
                        	});
            			}
            		}
            	};
            	mShowRecTextTimer = new Timer("ShowRecTextTimer");
            	// The first tick runs immediately and later ones follow every 1000 ms.
            	mShowRecTextTimer.schedule(mShowRecTextTask,0 , 1000);
            }
		}catch(Exception exception){Log.d("TAG","startRecord err");}	
	}
	
	void stopRecord(){
		try {
		// Resets both this screen's record icon and the parent Table_Flow's record button.
		ibtn_Recode.setImageResource(R.drawable.live_record);
        isRecode = false;
        Table_Flow.btn_Record.setImageResource(R.drawable.btn_record);
			
		// The timers are cancelled and the file is closed off the UI thread, on what this recording
		// had: stop may clear the stream task and a new recording make new timers meanwhile.
		// Message 3 then hides the text on the UI thread.
		final TimerTask recTextTask = mShowRecTextTask;
		final Timer recTextTimer = mShowRecTextTimer;
		// The fields are cleared right away on the calling thread, so a startRecord that follows
		// builds a fresh timer.
		final GetVideoThread_HW videoThread = getVideoThread;
		mShowRecTextTask = null;
		mShowRecTextTimer = null;
		new Thread(new Runnable(){
			public void run()
			{
				if (recTextTask != null) {
	            	recTextTask.cancel();
	            }
	            if (recTextTimer != null) {
	            	recTextTimer.cancel();
	            }
	            if(videoThread != null)
	            {
					if(videoThread.isRecording()){
						videoThread.stopRecordingToFile();
					}
	            }
	              
				Message message = new Message();
				message.what = 3;
				handler.sendMessage(message);
	                	
			}		
		}).start();
		}catch(Exception exception){Log.d("TAG","stopRecord err");}
	}
	
	/**
	 * Both slide handlers only log.
	 */
	void slideToLeft(){
		try{
			Log.d("TAG","slideToLeft");
		}catch(Exception exception){Log.d("TAG","slideToLeft err");}
	}
	
	void slideToRight(){
		try{
			Log.d("TAG","slideToRight");
		}catch(Exception exception){Log.d("TAG","slideToRight err");}
	}
	
	void changeCH(){
		try{
			sfv_Video.setBackgroundDrawable(getResources().getDrawable(R.drawable.video_background));
			// Switches to the other channel, CH1 to CH2 or CH2 to CH1, and plays it.
			if(CurrCH != CH2){
				setCH(CH2);
				playVideo(CH2);
			}else{
				setCH(CH1);
				playVideo(CH1);
			}		
		}catch(Exception exception){Log.d("TAG","changeCH err");}
	}

}
