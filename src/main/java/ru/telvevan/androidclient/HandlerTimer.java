/*
 * Delivers one-shot or repeating timer callbacks on the main thread by posting a delayed empty
 * message (what 0) to a Handler bound to the main Looper. Both arming methods write periodMs,
 * which the callback reads, and then schedule the message. When the message arrives, the callback
 * re-arms itself if a period is set and then notifies the receiver. A periodMs of -1 marks a
 * single shot.
 */
package ru.telvevan.androidclient;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ru.telvevan.portableclient.IPlatformTimer;
import ru.telvevan.portableclient.IPlatformTimerEventReceiver;

/**
 * IPlatformTimer implementation based on android Handler
 */
final class HandlerTimer implements IPlatformTimer {

    private final Handler handler;
    private final IPlatformTimerEventReceiver receiver;

    // Period passed to armPeriodic, -1 for a single shot
    private long periodMs;

    HandlerTimer(IPlatformTimerEventReceiver receiver) {
        this.receiver = receiver;
        this.periodMs = -1;
        this.handler = new Handler(Looper.getMainLooper(), new HandlerCallback());
    }

    /**
     * The pending message is removed before the new one is sent, so at most one timer message is
     * queued at any time.
     */
    private void scheduleMessage(long delayMs) {
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, delayMs);
    }

    @Override
    public void armPeriodic(long periodMs) {
        // A message still pending from an earlier arming is replaced.
        this.periodMs = periodMs;
        scheduleMessage(periodMs);
    }

    @Override
    public void armSingleShot(long fireMs) {
        this.periodMs = -1;
        scheduleMessage(fireMs);
    }

    @Override
    public void close() {
        disarm();
    }

    @Override
    public void disarm() {
        handler.removeMessages(0);
    }

    private class HandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {

            if (message.what != 0) {
                return true;
            }

            // The timer is re-armed before the receiver is notified. If timerSignaled calls disarm
            // or armSingleShot, that call therefore replaces the repeat. A period of 0 repeats on
            // every pass of the main loop.
            if (periodMs >= 0) {
                armPeriodic(periodMs);
            }

            receiver.timerSignaled();

            return true;

        }

    }

}
