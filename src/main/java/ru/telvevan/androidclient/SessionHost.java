package ru.telvevan.androidclient;

import ru.telvevan.portableclient.ClientSession;

/**
 * \ingroup android
 */
public interface SessionHost {
    /**
     * Exposes a ClientSession together with its settings, seeking, touch and status updates.
     */
    ClientSession getSession();
    NativeSettings getSettings();
    void seekTo(long newPos);
    void onSonarTouched();
    void updateStatus();
}
