/*
 * Relaunches the Splash activity whenever this receiver gets a broadcast, marking the launch with
 * self_update set to true; the incoming intent's action and extras are not checked.
 */
package com.dalvolio.pna.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvolio.pna.Splash;

/*
    @description Receives intent from system when being updated by package installer/PackageManager
*/
public class SelfUpdateReceiver extends BroadcastReceiver {
    private final String logTag = "w4s:OnUpdateReceiver";
    String action = "android.intent.action.MY_PACKAGE_REPLACED";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w(logTag, "w4s:OnUpdateReceiver onReceive MY_PACKAGE_REPLACED: startActivity Splash");
        Intent intent2 = new Intent(context, Splash.class);
        // NEW_TASK is required when starting an activity from a receiver context; CLEAR_TOP with
        // SINGLE_TOP reuses a running Splash.
        intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent2.putExtra("self_update", true);

        context.startActivity(intent2);
    }
}
