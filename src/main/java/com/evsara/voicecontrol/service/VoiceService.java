/*
 * An unbound Android service that only reacts to start commands. It logs each action, stops itself
 * for either of the two stop actions, and otherwise stays started.
 */
package com.evsara.voicecontrol.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * The service ServiceReceptor hands its control actions to: START_SERVICE keeps it running,
 * DESTROY_SERVICE and SHUTDOWN_SERVICE stop it.
 */
public class VoiceService extends Service {
    private static final String logTag = VoiceService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        Log.d(logTag, "onStartCommand: " + action);
        // Calling equals on the literal keeps a null action from throwing.
        if ("com.evsara.voiceControl.control.DESTROY_SERVICE".equals(action) ||
                "com.evsara.voiceControl.control.SHUTDOWN_SERVICE".equals(action)) {
            stopSelf();
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed, unless
        // start commands are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
