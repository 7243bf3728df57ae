/*
 * Forwards three control broadcasts to VoiceService by retargeting the received intent, so the
 * service gets the command unchanged. Every other action is only logged.
 */
package com.evsara.voicecontrol.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ServiceReceptor extends BroadcastReceiver {
    private static final String logTag = ServiceReceptor.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(logTag, "onReceive: " + intent.getAction());
        Log.d(logTag, "onReceive flags: " + intent.getFlags());
        // Calling equals on the constant means an intent with no action gives false instead of
        // throwing.
        if ("com.evsara.voiceControl.control.START_SERVICE".equals(intent.getAction()) ||
                "com.evsara.voiceControl.control.DESTROY_SERVICE".equals(intent.getAction()) ||
                "com.evsara.voiceControl.control.SHUTDOWN_SERVICE".equals(intent.getAction())) {
            // setClass makes the same intent explicit while keeping its action and extras, so
            // VoiceService can tell start, destroy and shutdown apart.
            context.startService(intent.setClass(context, VoiceService.class));
        }
    }
}
