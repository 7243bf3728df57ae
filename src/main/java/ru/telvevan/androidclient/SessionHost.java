package ru.telvevan.androidclient;

import ru.telvevan.portableclient.ClientSession;

/**
 * \ingroup android
 */
public interface SessionHost {
    /**
     * Exposes a ClientSession together with status, seeking, disconnect and release.
     */
    ClientSession getSession();
    NativeSettings getStatus();
    void seekTo(long newPos);
    void disconnect();
    void release();
}
