/*
 * Reports whether the phone's WiFi hotspot is on by calling WifiManager's non-public
 * isWifiApEnabled method through reflection.
 */
package com.gartalix.protech.wifihotspotutils;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * 手機 WiFi 熱點狀態
 */
public class WifiApManager {
	private final WifiManager mWifiManager;

	public WifiApManager(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * WifiManager 隱藏的 isWifiApEnabled；無法得知時為 false
	 */
	public boolean isWifiApEnabled() {
		try {
			// Any failure, such as a missing method or a refused call, returns false instead of
			// throwing.
			return (Boolean) mWifiManager.getClass().getMethod("isWifiApEnabled").invoke(mWifiManager);
		} catch (Exception e) {
			return false;
		}
	}
}
