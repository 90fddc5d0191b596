/*
 * Background thread that configures a camera reached over its Wi-Fi hotspot. run() probes hotspot
 * clients, then the gateway, and keeps the first IP that answers. It reads that device's info,
 * then makes up to three attempts at a fixed sequence of requests to /vb.htm: viewer id, date,
 * server address and port, then Wi-Fi SSID and key. Results go back to Msg01Handler: what=52 with
 * a map of device details on success, what=9 with message text on any failure.
 */
package com.gartalix.protech.setting;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.gartalix.protech.R;
import com.gartalix.protech.util.Util;
import com.gartalix.protech.wifihotspotutils.WifiApManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * WiFi及其他設定(透過WIFI HOTSPOT AP設定)
 *
 */
public class SettingDevice_AP extends Thread {

	/**
	 * A new Message is created for every send, because a Message cannot be sent again once handed
	 * to sendMessage.
	 */
	Message msg = null;
	Context cnt = null;
	WifiManager wiFiManager = null;
	Handler Msg01Handler = null;
	String ssid = "";
	String password = "";
	private WifiApManager wifiApManager = null;
	
	String sAddress = "";
	String sPort = "";
	String deviceID = "";
	
	private ArrayList<String[]> dataList = new ArrayList<String[]>();
	/**
	 * Stays "N" unless chkMBView is 0. It is only echoed back as IS_MOBI_SERVER.
	 */
	String sISMOBI = "N"; // 手機優先判斷
	int settingType = 0;
	
	/**
	 * sPort must not be null, because equals is called on it. An empty port falls back to the
	 * DevicePort string resource.
	 */
	public SettingDevice_AP(Context cnt, Handler Msg01Handler, String ssid, String password, String sAddress, String sPort, int settingType, int chkMBView) {
		this.cnt = cnt;
		wiFiManager = (WifiManager) cnt.getSystemService(Context.WIFI_SERVICE);
		this.Msg01Handler = Msg01Handler;
		this.ssid = ssid;
		this.password = password;
		wifiApManager = new WifiApManager(this.cnt);
		this.sAddress = sAddress; //Cloud Server
		this.sPort = sPort; //Port
		
		this.settingType = settingType;
 
		if(chkMBView == 0) this.sISMOBI = "Y"; //手機優先判斷
 
		if(this.sPort.equals("")) this.sPort = this.cnt.getResources().getString(R.string.DevicePort); //使用預設Port
	}

	@Override
	public void run() {
		super.run();
		try {
			// Kept as the target only if no candidate below answers.
			String sGatewayIP = Util.getDefaultGateway(cnt);
			ArrayList<String> list = Util.ConnectedToWiFiHotSpotList();
			String sGWIP = Util.getGatewayIP(cnt);
			
			if(sGWIP != null && !sGWIP.equals("") && !sGWIP.equals("0.0.0.0")){
				list.add(sGWIP);
			}
			
			// 找出第一個有回應的設備IP
			for (int i = 0; i < list.size(); i++) {  
				String tmpStr = list.get(i);
				
				// A reply containing "OK" accepts this IP. Otherwise the second probe accepts it
				// on any non-empty reply, and a null or empty reply moves on to the next
				// candidate.
				String tmpStr02 = Util.GetInfo_DeviceType(tmpStr, 2000);  
				if (tmpStr02 != null && tmpStr02.indexOf("OK") >= 0){
					sGatewayIP = tmpStr;
					break;
				}else{
					tmpStr02 = Util.GetInfo_DeviceType_2(tmpStr);
					
					if(tmpStr02 == null || tmpStr02.equals(""))
						continue;
					else
						sGatewayIP = tmpStr;
					
					break;
				}
			}	
			
			if(sGatewayIP == null || sGatewayIP.equals("") || sGatewayIP.equals("0.0.0.0")){
				msg = new Message();
				msg.what = 9;
				msg.obj = cnt.getResources().getString(R.string.ConnectionErr);
				Msg01Handler.sendMessage(msg);

				return;
			}
			
			// A null map would throw at size() and be reported as setting_Err by the catch below.
			HashMap<String, String> hmDeviceInfo = Util.getInfo_DeviceInfo(sGatewayIP);			
			
			if (hmDeviceInfo.size() <= 0) {
				msg = new Message();
				msg.what = 9;
				msg.obj = cnt.getResources().getString(R.string.ConnectionErr);
				Msg01Handler.sendMessage(msg);
				
				return;
			}
			
			deviceID = hmDeviceInfo.get("ID");
			// Keeps the result map from ever holding a null ID.
			deviceID = deviceID == null ? "" : deviceID;
			Log.i("TAG", "deviceID:" + deviceID);

			int isSettintStatus = 0;
			// A reply without "OK" at the viewer-id or server-address step retries from the top.
			// The Wi-Fi step always ends the loop, breaking on success or returning on failure.
			for (int j=0; j<3; j++) {
				// Milliseconds since the epoch, so each attempt sends a fresh value.
				String strViewerId = String.valueOf((new Date()).getTime()); 
				// util.Constants is named in full because this package has its own Constants
				// class.
				String ResData = Util.vacronCamHttpAction("http://" + sGatewayIP + "/vb.htm", com.gartalix.protech.util.Constants.AdminBase64EncodedStr, "viewerid=" + strViewerId);
				Log.i("TAG", "ResData:" + ResData);
				
				if (ResData.indexOf("OK") < 0) {
					continue;
				}

				// 設定日期
				if (Util.isSetDate(sGatewayIP))
					Log.i("TAG", "isSetDate OK");
				else
					Log.i("TAG", "isSetDate NG");

				// The date result above is only logged and never stops the attempt.
				Thread.sleep(1000);
	 
				// URL-encoding keeps characters such as '&' or '=' from splitting the query. For
				// example, "a&b" is sent as "a%26b".
				String Res_SetServerAddr = Util.vacronCamHttpAction("http://" + sGatewayIP + "/vb.htm", com.gartalix.protech.util.Constants.AdminBase64EncodedStr, "CmsAddr=" + URLEncoder.encode(sAddress, "UTF-8") + "&CmsPort=" + URLEncoder.encode(sPort, "UTF-8"));
				Log.d("TAG", "ResData03:" + Res_SetServerAddr + "," + sAddress + "," + sPort);
				if (Res_SetServerAddr.indexOf("OK") < 0) {
					continue;
				}
						
				// 設定WIFI
				String Res_SetWiFi = Util.vacronCamHttpAction(
						"http://" + sGatewayIP + "/vb.htm",
						com.gartalix.protech.util.Constants.AdminBase64EncodedStr,
						"apply=0&WlanMode=1&WlanSsid=" + URLEncoder.encode(ssid, "UTF-8")
								+ "&WlanWpaPsk=" + URLEncoder.encode(password, "UTF-8"));	
				
				Log.d("TAG", "ResData01:" + Res_SetWiFi + "," + ssid);
				
				if (Res_SetWiFi.indexOf("OK") >= 0) {
					HashMap<String,String> mapData = new HashMap<String, String>();

					mapData.put("IP", sGatewayIP);
					mapData.put("ID", deviceID);
					mapData.put("SETTING_TYPE", String.valueOf(settingType));
					mapData.put("IS_MOBI_SERVER", sISMOBI);							
					
					// Pauses two seconds before reporting success.
					Thread.sleep(2000);

					msg = new Message();
					msg.what = 52;
					msg.obj = mapData;
					Msg01Handler.sendMessage(msg);
					
					isSettintStatus = 1;
					break;
				}

				// A Wi-Fi reply without "OK" reports a message naming the SSID and returns without
				// retrying, so setting_Err below is not sent.
				msg = new Message();
				msg.what = 9;
				msg.obj = cnt.getResources().getString(R.string.Msg24) + " " + ssid + " " + cnt.getResources().getString(R.string.Msg25);
				Msg01Handler.sendMessage(msg);
				
				return;
			}
			
			// Reached with 0 only when all three attempts failed before the Wi-Fi step.
			if(isSettintStatus == 0){
				msg = new Message();
				msg.what = 9;
				msg.obj = cnt.getResources().getString(R.string.setting_Err);
				Msg01Handler.sendMessage(msg);
			}
			
			Log.d("TAG", "");			
			
			
		} catch (Exception e) {
			// Any exception lands here, including a null reply hitting indexOf and an interrupted
			// sleep.
			msg = new Message();
			msg.what = 9;
			msg.obj = cnt.getResources().getString(R.string.setting_Err);
			Msg01Handler.sendMessage(msg);
		}
	}
}
