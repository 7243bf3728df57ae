/*
 * Plain constants for the three back-press outcomes, with no behavior attached.
 */
package ru.telvevan.androidclient;

/**
 * \ingroup android
 */
public enum BackAction {
    FINISH,
    REOPEN_ACTIVITY,
    NONE
}
