/*
 * Broadcast receiver that starts streamTransferService when Util.isServiceRunning reports it is
 * not running, and otherwise only logs.
 */
package com.gartalix.protech.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gartalix.protech.util.Util;

public class StartupStreamTransferCheckReceiver extends BroadcastReceiver {
    public StartupStreamTransferCheckReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("TAG","StartupStreamTransferCheckReceiver onReceive");
        // The check skips a redundant start; calling startService on a running service would still
        // deliver another start command to its onStart.
        if(!Util.isServiceRunning(streamTransferService.class,context)){
            Intent intentStart = new Intent(context,streamTransferService.class);
            context.startService(intentStart);
            Log.i("TAG","StartupStreamTransferCheckReceiver onReceive startService");
        }else{
            Log.i("TAG","StartupStreamTransferCheckReceiver onReceive Service is running");
        }
    }
}
