/*
 * Four recording states as plain constants: undefined, waiting, recording and stopped.
 */
package ru.telvevan.androidclient;

/**
 * \ingroup android
 */
public enum RecordingState
{
    UNDEFINED,
    WAITING,
    RECORDING,
    STOPPED
}
