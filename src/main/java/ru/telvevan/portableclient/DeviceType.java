package ru.telvevan.portableclient;

/**
 * Reordering these constants changes their ordinal values and compareTo results.
 */
public enum DeviceType {
    UNDEFINED,          // устройство не определено
    BT_MAYAK,           // одно из подключаемых устройств -- блютуз-маяк
    WIFI_MAYAK,         // одно из подключаемых устройств -- wifi-маяк
    WIFI_7BWF,          // одно из подключаемых устройств -- 7bwf по wi-fi
}
