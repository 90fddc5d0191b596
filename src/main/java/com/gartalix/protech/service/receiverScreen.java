/*
 * Receiver that streamTransferService registers at runtime for screen on and screen off; each such
 * broadcast restarts that service if Util.isServiceRunning reports it stopped.
 */
package com.gartalix.protech.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gartalix.protech.util.Util;

public class receiverScreen extends BroadcastReceiver {
    public receiverScreen() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("TAG","receiverScreen onReceive");
        // Any screen state change triggers the same check, so the service gets a chance to restart
        // whenever the user turns the display on or off.
        if(!Util.isServiceRunning(streamTransferService.class,context)){
            Intent startServiceIntent = new Intent(context, streamTransferService.class);
            context.startService(startServiceIntent);
            Log.i("TAG","receiverScreen onReceive startService");
        }else{
            Log.i("TAG","receiverScreen onReceive Service is running");
        }
    }
}
