/*
 * Bluetooth profile callback that only logs when the proxy connects and does nothing on
 * disconnect; the stored context, tethering flag and static state are not read here.
 */
package com.gartalix.protech;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

public class BTPanServiceListener 
		implements BluetoothProfile.ServiceListener 
{
	private final Context context;
	private boolean isOpenBTTethering = false;	
	public static boolean state = false;
	
	public BTPanServiceListener(Context in){
		this.context = in;
		isOpenBTTethering = false;
	}
	
	@Override
	public void onServiceConnected(int profile,BluetoothProfile proxy){
		Log.i("MyApp","BTPan proxy connected");
	}
	
	@Override
	public void onServiceDisconnected(int profile){
		
	}
}
