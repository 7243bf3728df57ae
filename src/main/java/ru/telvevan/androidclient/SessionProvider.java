package ru.telvevan.androidclient;

import ru.telvevan.portableclient.ClientSession;

/**
 * \ingroup android
 */
public interface SessionProvider {
    /**
     * Exposes the current ClientSession and hears of each changed setting key.
     */
    ClientSession getSession();
    void onSettingChanged(String key);
}
