package ru.telvevan.androidclient;

import ru.telvevan.portableclient.ClientSession;

/**
 * \ingroup android
 */
public interface SessionProvider {
    /**
     * Exposes the current ClientSession and takes a device string to select.
     */
    ClientSession getSession();
    void selectDevice(String device);
}
