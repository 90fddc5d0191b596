/*
 * A started service that runs a background loop while isRunning stays true, forwarding the phone's
 * GPS position to a gateway on the local network. Each pass checks a phone GPS switch and probes
 * candidate gateway addresses. Through Msg01Handler it starts or stops GPS updates on the
 * handler's thread. NMEA RMC sentences are rewritten with trimmed precision and a new checksum
 * into m_sNmea, which the loop posts to the gateway it found. A repeating alarm re-sends start
 * intents to the service itself, and onStart starts a new loop if the loop's pass timestamp is
 * more than 180 s old. The listener and handler callbacks write m_sNmea and mLocationMgr, and the
 * loop thread reads them.
 */
package com.gartalix.protech.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.gartalix.protech.util.Constants;
import com.gartalix.protech.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class streamTransferService extends Service {
    /**
     * Uppercase hex digits indexed by a nibble value from 0 to 15, used by byteArrayToHexString.
     */
    private final char[] hexArray={'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
    /**
     * Minimum interval between GPS updates, 5000 ms, passed to requestLocationUpdates.
     */
    private final long GPSMinTime = 5*1000;
    private final long GPSMaxTime = 15*1000;
    /**
     * Sleep between loop passes: the loop sets it to 5000 ms while GPS is active and to 15000 ms
     * otherwise.
     */
    private long HEARTBEAT_WAITTIME = 5 * 1000;
    private MyBinder myBinder = new MyBinder();
    private AlarmManager alarmManager;
    private PendingIntent pendingintent;
    /**
     * In seconds; multiplied by 1000 for the alarm interval, so the alarm repeats every 15000 ms.
     */
    private long repeatTime = 15;//15s
    private BroadcastReceiver mReceiver = null;
    /**
     * Last rewritten RMC sentence; empty means there is nothing to post, and stopping GPS clears
     * it.
     */
    private String m_sNmea="";
    private LocationManager mLocationMgr=null;
    private String strBestLocationProvider = "";
    /**
     * Loop condition for HeardBeatThread; onDestroy sets it false, so the loop ends after its
     * current pass.
     */
    private boolean isRunning = true;
    /**
     * catchFailCount must exceed this before GPS is stopped for failed probes. Counting starts at
     * 0 and goes up each pass, so the third consecutive failing pass (3 > 2) sends the stop.
     */
    private final int GatewayCountLimit = 2;
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Gives in-process callers the service instance through MyBinder.getService.
        return myBinder;
    }
    public class MyBinder extends Binder{
        streamTransferService getService(){
            return streamTransferService.this;
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("TAG","streamTransferService Start");
        alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this,streamTransferService.class);
        // The PendingIntent targets this same service, so every alarm firing arrives as a new
        // start command in onStart.
        pendingintent = PendingIntent.getService(this,0,intent,0);
        // RTC with trigger time 0 is already in the past, so the first firing comes at once and
        // then every 15 s. RTC does not wake a sleeping device.
        alarmManager.setRepeating(AlarmManager.RTC,0, repeatTime*1000, pendingintent);
        try{
            // Screen on and off broadcasts reach only receivers registered at runtime, so the
            // receiver is registered here.
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            mReceiver = new receiverScreen();
            registerReceiver(mReceiver, filter);
        }catch (Exception e){
            Log.d("TAG",e.toString());
        }
        // Set before the loop starts so the staleness check in onStart does not fire on the very
        // first start command.
        doHeadBeatThreadTime = new Date().getTime();
        doHeartbeatThread();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i("TAG","Service always Start ...");
        // 180 * 1000 = 180000 ms. Each pass refreshes the timestamp and waits at most 15 s plus
        // its network calls, so a longer gap is taken as a stalled loop and a new one is started.
        if((new Date().getTime()-doHeadBeatThreadTime)>180*1000){
            try{
                dhbt.interrupt();
                dhbt = null;
                doHeartbeatThread();
            }catch (Exception e){}
        }
    }
    @Override
    public void onDestroy() {
        // The alarm is cancelled first so that no further start intents arrive while the loop and
        // the listeners are torn down.
        alarmManager.cancel(pendingintent);
        alarmManager = null;
        pendingintent.cancel();
        pendingintent=null;
        isRunning = false;
        if(mLocationMgr!=null){
            try {
                mLocationMgr.removeUpdates(locationListener);
            }catch(Exception e){}
            try {
                mLocationMgr.removeNmeaListener(nmeaListener);
            }catch(Exception e){}
            mLocationMgr = null;
        }
        if(mReceiver!=null) {
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }
    /**
     * Requests interruption of any existing worker, drops the reference to it, and starts a fresh
     * HeardBeatThread.
     */
    private void doHeartbeatThread(){
        if(dhbt != null){
            try {
                dhbt.interrupt();
            }
            catch(Exception es){}
            dhbt = null;
        }
        dhbt = new HeardBeatThread();
        dhbt.start();
    }
    /**
     * Time in ms at which the latest loop pass began; the worker writes it and onStart reads it.
     */
    private long doHeadBeatThreadTime = 0;

    HeardBeatThread dhbt = null;
    /**
     * Worker loop. Each pass decides whether GPS should run, finds a responding gateway, posts the
     * current sentence to it, and then sleeps HEARTBEAT_WAITTIME.
     */
    class HeardBeatThread extends Thread{
        @Override
        public void run() {
            // Counts passes since GPS was last started or stopped; it is reset whenever a message
            // is sent to Msg01Handler.
            int catchFailCount = 0;
            while(isRunning==true){
                doHeadBeatThreadTime = new Date().getTime();
                catchFailCount++;
                try {
                    // Only the value "Y" enables forwarding; anything else takes the branch that
                    // stops GPS.
                    if(Util.getPhoneGPSSwitch(streamTransferService.this).equals("Y")) {
                        String GatewayIP = "";
                        boolean isGatewayOK = false;
                        // When Util.isOPen is false, no gateway is probed and a stop message is
                        // sent straight away.
                        if(Util.isOPen(streamTransferService.this)) {
                            Log.i("TAG", "isConnectedToWiFiHotSpotList Start");
                            ArrayList<String> listWiFi = Util.ConnectedToWiFiHotSpotList();
                            Log.i("TAG", "isConnectedToWiFiHotSpotList End");
                            String gatewayIP = Util.getGatewayIP(streamTransferService.this);
                            if (gatewayIP != null && !gatewayIP.equals("") && !gatewayIP.equals("0.0.0.0")) {
                                listWiFi.add(gatewayIP);
                            }
                            // The first address whose reply contains "OK" wins, and GatewayIP
                            // keeps it for the post below. Each probe is given a 2000 ms limit.
                            for (int i = 0; i < listWiFi.size(); i++) {
                                GatewayIP = listWiFi.get(i);
                                String GetInfo_Return = Util.GetInfo_DeviceType(GatewayIP, 2 * 1000);
                                if (GetInfo_Return != null && GetInfo_Return.indexOf("OK") >= 0) {
                                    isGatewayOK = true;
                                    break;
                                }
                            }
                            // Message 1 is posted so that LocationManager registration happens on
                            // the handler's thread rather than on this worker.
                            if(isGatewayOK==true){
                                Message message = new Message();
                                message.what = 1;
                                Msg01Handler.sendMessage(message);
                                catchFailCount = 0;
                            }else{
                                // Cleared so that no post is attempted below when no gateway
                                // answered.
                                GatewayIP = "";
                                if(catchFailCount > GatewayCountLimit){
                                    Message message = new Message();
                                    message.what = 2;
                                    Msg01Handler.sendMessage(message);
                                    catchFailCount = 0;
                                }
                            }
                        }else{
                            Message message = new Message();
                            message.what = 2;
                            Msg01Handler.sendMessage(message);
                            catchFailCount = 0;
                        }
                        // A non-null mLocationMgr means an earlier message 1 started GPS. The
                        // handler runs asynchronously, so a pass that has just sent 1 can still
                        // see null here and wait 15 s.
                        if (mLocationMgr != null) {
                            if(m_sNmea!=null && !m_sNmea.equals("")) {
                                if (GatewayIP != null && !GatewayIP.equals("")) {
                                    String str = "GpsRenew=" + m_sNmea;
                                    // Posts "GpsRenew=<sentence>" to /vb.htm on the gateway with a
                                    // stored credential constant. The reply is checked for "OK"
                                    // only for logging.
                                    String ResData = Util.vacronCamHttpAction("http://" + GatewayIP + "/vb.htm", Constants.AdminBase64EncodedStr, str, 2 * 1000);
                                    Log.i("TAG", "ResData:" + ResData);
                                    if (ResData.indexOf("OK") >= 0) {
                                        Log.i("TAG", "OK ResData:" + ResData);
                                    } else {
                                        Log.i("TAG", "not OK ResData:" + ResData);
                                    }
                                }
                            }else{
                                Log.i("TAG", "m_sNmea is empty!");
                            }
                            // A 5 s polling interval while GPS is active, matching GPSMinTime.
                            HEARTBEAT_WAITTIME = 5 * 1000;
                        } else {
                            HEARTBEAT_WAITTIME = 15 * 1000;
                            Log.i("TAG", "mLocationMgr == null");
                        }
                    }else{
                        Log.i("TAG", "getPhoneGPSSwitch == N");
                        HEARTBEAT_WAITTIME = 15 * 1000;
                        Message message = new Message();
                        message.what = 2;
                        Msg01Handler.sendMessage(message);
                        catchFailCount = 0;
                    }
                    // The sleep sits inside the try, so an interrupt lands in the catch and the
                    // loop goes on to its next pass while isRunning holds.
                    Thread.sleep(HEARTBEAT_WAITTIME);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Built with the no-argument Handler constructor, so it runs on the thread that creates the
     * service. Message 1 starts GPS only if it is not already started; message 2 stops it and
     * clears m_sNmea.
     */
    @SuppressLint("HandlerLeak")
    Handler Msg01Handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1://start GPS
                    if(mLocationMgr==null) {
                        mLocationMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                        // A minimum distance of 0 m means updates are limited by time only: at
                        // least 5000 ms apart.
                        mLocationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPSMinTime, 0, locationListener);
                        mLocationMgr.addNmeaListener(nmeaListener);
                        Log.i("TAG","Msg01Handler 001");
                    }
                    break;
                case 2://stop GPS
                    if(mLocationMgr != null) {
                        try
                        {
                            mLocationMgr.removeUpdates(locationListener);
                        }
                        catch(Exception e){}
                        try
                        {
                            mLocationMgr.removeNmeaListener(nmeaListener);
                        }catch(Exception e){}
                        mLocationMgr = null;
                    }
                    // Cleared even when GPS was already stopped, so an old fix is never posted
                    // after GPS restarts.
                    m_sNmea = "";
                    break;
            }
        }
    };
    /**
     * Positions here are only logged; the data posted to the gateway comes from the NMEA listener.
     */
    LocationListener locationListener = new LocationListener(){

        @Override
        public void onLocationChanged(Location location)
        {
            if (location != null) {
                // Degrees multiplied by 1e6, for example 25.05 becomes 25050000.0.
                Log.i("TAG","locationListener GPS-NMEA:"+location.getLatitude()*1000000 +"," + location.getLongitude()*1000000);
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Log.i("TAG","onProviderDisabled");
            mLocationMgr.removeUpdates(this);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Log.i("TAG","onProviderEnabled");
            mLocationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPSMinTime, 0, locationListener);
        }

        @Override
        public void onStatusChanged(String provider, int status,  Bundle extras)
        {
            Log.i("TAG","onStatusChanged");
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(true);
            criteria.setSpeedRequired(true);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            // Picks an enabled provider with fine accuracy, low power, and bearing and speed
            // support.
            strBestLocationProvider = mLocationMgr.getBestProvider(criteria, true);
        }
    };
    /**
     * Needs API 24. Rewrites each valid RMC sentence into m_sNmea.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private OnNmeaMessageListener nmeaListener = new OnNmeaMessageListener() {
        public void onNmeaMessage(String message, long timestamp)
        {
            // RMC fields: 1 time, 2 status (A means valid), 3/4 latitude and hemisphere, 5/6
            // longitude, 7 speed, 8 course, 9 date, 10/11 magnetic variation, last field plus
            // checksum.
            if(message.indexOf("RMC")>=0) {
                if (message.split(",")[2].equalsIgnoreCase("A")) {
                    String[] NewNmea = message.split(",");
                    // Splits on a literal dot. A value with no fractional part gives one element
                    // and is written out as empty.
                    String[] asLatitude = NewNmea[3].split("\\.");
                    String[] asLongitude = NewNmea[5].split("\\.");
                    // Keeps only the text before '*' in the last field, dropping the old checksum.
                    String[] asEOnds = NewNmea[NewNmea.length-1].split("\\*");
                    String[] latitudeSpeed = NewNmea[7].split("\\.");
                    String[] latitudeDirection = NewNmea[8].split("\\.");
                    // Example: latitude 2503.123456 splits into 2503 and 123456 and becomes
                    // 2503.1234. Speed 0.027 becomes 0.0, and course 123.45 becomes 123.4.
                    if(asLatitude.length==2){
                        if(asLatitude[1].length()>4){
                            asLatitude[1] = asLatitude[1].substring(0,4);
                        }
                    }
                    if(asLongitude.length==2){
                        if(asLongitude[1].length()>4){
                            asLongitude[1] = asLongitude[1].substring(0,4);
                        }
                    }
                    if(latitudeSpeed.length==2){
                        if(latitudeSpeed[1].length()>1){
                            latitudeSpeed[1] = latitudeSpeed[1].substring(0,1);
                        }
                    }
                    if(latitudeDirection.length==2){
                        if(latitudeDirection[1].length()>1){
                            latitudeDirection[1] = latitudeDirection[1].substring(0,1);
                        }
                    }
                    // Rebuilds 13 fields. Field 12 is always taken from the last field, so any
                    // fields between 11 and the last one are dropped.
                    String NewMagData = String.format(
                            "%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", NewNmea[0],NewNmea[1],NewNmea[2],
                            asLatitude.length==2?asLatitude[0]+"."+asLatitude[1]:"",
                            NewNmea[4],
                            asLongitude.length==2?asLongitude[0]+"."+asLongitude[1]:"",
                            NewNmea[6],
                            latitudeSpeed.length==2?latitudeSpeed[0]+"."+latitudeSpeed[1]:"",
                            latitudeDirection.length==2?latitudeDirection[0]+"."+latitudeDirection[1]:"",
                            NewNmea[9], NewNmea[10], NewNmea[11], asEOnds[0]);
                    // Util.GetCheckSum computes a new checksum over the rebuilt text, since
                    // trimming the digits changes it.
                    String tempData = NewMagData +"*" +Util.GetCheckSum(NewMagData);
                    // Written on the callback thread and read by the worker thread on its next
                    // pass.
                    m_sNmea = tempData;
                }
            }
        }
    };
    /**
     * The same RMC rewrite as nmeaListener, for the older GpsStatus callback interface; it also
     * logs the result.
     */
    GpsStatus.NmeaListener nmeaListener_old = new GpsStatus.NmeaListener(){

        @Override
        public void onNmeaReceived(long timestamp, String message) {
            if(message.indexOf("RMC")>=0) {
                if (message.split(",")[2].equalsIgnoreCase("A")) {
                    String[] NewNmea = message.split(",");
                    String[] asLatitude = NewNmea[3].split("\\.");
                    String[] asLongitude = NewNmea[5].split("\\.");
                    String[] asEOnds = NewNmea[NewNmea.length-1].split("\\*");
                    String[] latitudeSpeed = NewNmea[7].split("\\.");
                    String[] latitudeDirection = NewNmea[8].split("\\.");
                    if(asLatitude.length==2){
                        if(asLatitude[1].length()>4){
                            asLatitude[1] = asLatitude[1].substring(0,4);
                        }
                    }
                    if(asLongitude.length==2){
                        if(asLongitude[1].length()>4){
                            asLongitude[1] = asLongitude[1].substring(0,4);
                        }
                    }
                    if(latitudeSpeed.length==2){
                        if(latitudeSpeed[1].length()>1){
                            latitudeSpeed[1] = latitudeSpeed[1].substring(0,1);
                        }
                    }
                    if(latitudeDirection.length==2){
                        if(latitudeDirection[1].length()>1){
                            latitudeDirection[1] = latitudeDirection[1].substring(0,1);
                        }
                    }
                    String NewMagData = String.format(
                            "%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", NewNmea[0],NewNmea[1],NewNmea[2],
                            asLatitude.length==2?asLatitude[0]+"."+asLatitude[1]:"",
                            NewNmea[4],
                            asLongitude.length==2?asLongitude[0]+"."+asLongitude[1]:"",
                            NewNmea[6],
                            latitudeSpeed.length==2?latitudeSpeed[0]+"."+latitudeSpeed[1]:"",
                            latitudeDirection.length==2?latitudeDirection[0]+"."+latitudeDirection[1]:"",
                            NewNmea[9], NewNmea[10], NewNmea[11], asEOnds[0]);
                    String tempData = NewMagData +"*" +Util.GetCheckSum(NewMagData);
                    Log.i("TAG","002 GPS-NMEA:"+ tempData);
                    m_sNmea = tempData;
                }
            }
        }
    };

    /**
     * isLive picks the broadcast: the live action carries IP, PORT and STOP ("Y" or "N"); the
     * other action carries msg prefixed with the local time in yyyy-MM-dd HH:mm:ss.
     */
    public void sendBroadcastToUI(String msg, String HlsIP, String HlsPort, boolean isLive, boolean stop){
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern("yyyy-MM-dd HH:mm:ss");
        String nowTime = formatter.format(new Date());
        if(isLive){
            final Intent intent = new Intent();
            intent.putExtra("IP", HlsIP);
            intent.putExtra("PORT", HlsPort);
            intent.putExtra("STOP", stop?"Y":"N");
            intent.setAction("com.fuho.vacroncam.livetransfer");
            sendBroadcast(intent);
        }else{
            final Intent intent = new Intent();
            intent.putExtra("msg", nowTime+": "+msg);
            intent.setAction("com.fuho.vacroncam.msgtransfer");
            sendBroadcast(intent);
        }
    }


    /**
     * Two uppercase hex characters per byte, high nibble first. For example, byte -1 gives FF and
     * byte 10 gives 0A; an empty array gives an empty string.
     */
    private String byteArrayToHexString(byte[] bytes){
        char[] hexChars=new char[bytes.length*2];
        for(int i=0;i<bytes.length;i++){
            int v=bytes[i]&0xFF;//byte型轉int型以免轉hex後為負數無法出現0開頭的2位數
            // For 0x3C, v>>>4 is 3 and v&0x0F is 12, giving the characters 3 and C.
            hexChars[i*2]=hexArray[v>>>4];
            hexChars[i*2+1]=hexArray[v&0x0F];
        }
        return new String(hexChars);
    }
}
