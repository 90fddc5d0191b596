/*
 * Background thread that sets the date on one device by IP, but only when a device-type probe
 * reports a supported model. Outcomes are only logged, and exceptions are swallowed.
 */
package com.gartalix.protech.util;

import android.util.Log;

/**
 * 進行設定日期到每台設備
 * 
 *
 */
public class SettingDateThread extends Thread {

	String device_IP = "";
	String deviceInfo = "";
	String deviceInfoNew = "";

	public SettingDateThread(String IP) {
		device_IP = IP;
	}

	@Override
	public void run() {
		super.run();
		try {
			// 只對支援的機型設定日期
			deviceInfo = Util.GetInfo_DeviceType(device_IP);
			deviceInfoNew = Util.GetInfo_DeviceType_2(device_IP);

			// The first probe's reply is matched against three type constants, the second's
			// against six. A match in either enables the date step. A null reply throws, and the
			// empty catch swallows it, so no date is set.
			if (deviceInfo.indexOf(Util.DEVICE_TYPE_E08) >= 0 || deviceInfo.indexOf(Util.DEVICE_TYPE_E31A) >= 0 || deviceInfo.indexOf(Util.DEVICE_TYPE_E16) >= 0 || deviceInfoNew.indexOf(Util.DEVICE_TYPE_e08b) >= 0 || deviceInfoNew.indexOf(Util.DEVICE_TYPE_e31b) >= 0 || deviceInfoNew.indexOf(Util.DEVICE_TYPE_e55) >= 0 || deviceInfoNew.indexOf(Util.DEVICE_TYPE_e56) >= 0 || deviceInfoNew.indexOf(Util.DEVICE_TYPE_e31c) >= 0 || deviceInfoNew.indexOf(Util.DEVICE_TYPE_e31d) >= 0) {									
				if (Util.isSetDate(device_IP))
					Log.d("TAG", "isSetDate OK");
				else
					Log.d("TAG", "isSetDate NG");
			} else
				Log.d("TAG", "No SetDate Device");

		} catch (Exception e) {
		}
	}
}
