/*
 * Supplies the message Handler and the incoming and outgoing ring buffers that SocketIoThread
 * works with.
 */
package ru.telvevan.androidclient;

import android.os.Handler;

interface SocketHost {
    Handler getHandler();
    RingBuffer getInBuffer();
    RingBuffer getOutBuffer();
}
