/*
 * Runs one background selector loop that drives a single non-blocking TCP channel at a time. Other
 * threads set or clear a pending channel, address and setup callback under this object's lock,
 * then wake the selector. Each pass of run() picks these up and replaces the old channel if it
 * changed. It then moves bytes from the socket into the host's input ring buffer and from the
 * output ring buffer to the socket, locking each buffer while it is used, and reports progress to
 * the host's Handler as messages 0 to 3. The constructor starts the thread; shutdown stops it,
 * joins it and closes it.
 */
package ru.telvevan.androidclient;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * \ingroup android
 */
final class SocketIoThread extends Thread {

    private static final String TAG = SocketIoThread.class.getSimpleName();

    /**
     * stopRequested and the three pending fields are guarded by this object's lock, and run()
     * reads them together as one snapshot on each pass.
     */
    private boolean stopRequested = false;
    private SocketChannel pendingChannel = null;
    private InetSocketAddress pendingAddress = null;

    // Can be loaded at any time, by synchronized (this)
    private SocketHandler socketSetup = null;

    /**
     * channel and key are used by the loop thread; shutdown closes channel only after join, once
     * the loop has ended.
     */
    private SocketChannel channel = null;
    private final Selector selector;
    private final SocketHost host;
    private SelectionKey key = null;

    SocketIoThread(SocketHost host) throws IOException {
        this.host = host;
        selector = Selector.open();
        // The thread starts before the constructor returns, so the host must already be usable.
        start();
    }

    private void notifyConnection(boolean connected) throws IOException {
        Handler h = host.getHandler();
        // message 0: connection state changed
        h.sendMessage(h.obtainMessage(0, connected ? 1 : 0, 0));
        if (connected) {
            // On success Nagle is disabled and interest is recomputed, which drops OP_CONNECT now
            // that no connection is pending. On failure the key is cancelled and nulled, so the
            // loop stops servicing the channel.
            channel.socket().setTcpNoDelay(true);
            updateInterestOps();
        } else {
            key.cancel();
            key = null;
        }
    }

    private void updateInterestOps() {
        if (key != null) {
            int interest = 0;
            if (channel.isConnectionPending()) {
                interest = SelectionKey.OP_CONNECT;
            }
            RingBuffer inBuffer = host.getInBuffer();
            synchronized (inBuffer) {
                // Reads are requested only while the input buffer has room, and writes only while
                // the output buffer holds data. A full input buffer therefore pauses reading until
                // the selector is woken after space is freed.
                if (inBuffer.getWritableSize() > 0) {
                    interest |= SelectionKey.OP_READ;
                }
            }
            RingBuffer outBuffer = host.getOutBuffer();
            synchronized (outBuffer) {
                if (outBuffer.getReadableSize() > 0) {
                    interest |= SelectionKey.OP_WRITE;
                }
            }
            key.interestOps(interest);
        }
    }

    void clearPending() {
        synchronized (this) {
            // Clearing the pending channel makes the next pass close the current one, since
            // pending then differs from channel.
            pendingChannel = null;
        }
        selector.wakeup();
    }

    void wakeSelector() {
        // select() blocks until a channel is ready or a wakeup arrives, so callers wake it after
        // changing buffer contents to make it recompute the interest set.
        selector.wakeup();
    }

    void setPendingConnection(SocketChannel channel, InetSocketAddress address, SocketHandler socketSetup) {
        synchronized (this) {
            this.pendingChannel = channel;
            this.pendingAddress = address;
            this.socketSetup = socketSetup;
        }
        selector.wakeup();
    }

    void shutdown() throws InterruptedException, IOException {
        synchronized (this) {
            stopRequested = true;
        }
        selector.wakeup();
        // Waits for run() to leave its loop before the channel and selector it uses are closed.
        join();
        if (channel != null) channel.close();
        selector.close();
    }

    @Override
    public void run() {

        try {
            for (;;) {
                boolean stop = false;
                SocketChannel pending = null;
                InetSocketAddress pendingAddress = null;
                SocketHandler pendingSetup = null;
                synchronized (this) {
                    stop = stopRequested;
                    pending = pendingChannel;
                    pendingAddress = this.pendingAddress;
                    pendingSetup = this.socketSetup;
                }
                if (stop) break;
                // A change covers both a new channel and a cleared one: the old key is cancelled
                // and the old channel closed, and close errors are only logged.
                if (pending != channel) {
                    if (key != null) {
                        key.cancel();
                        key = null;
                    }
                    if (channel != null) {
                        try {
                            channel.close();
                        } catch (IOException ex) {
                            Log.e(TAG, String.format("IOException during socket close: %s", ex.toString()));
                        }
                        channel = null;
                    }
                    channel = pending;
                    if (channel != null) {
                        channel.configureBlocking(false);
                        key = channel.register(selector, SelectionKey.OP_CONNECT);
                        try {
                            // The setup callback sees the socket before connect. connect returns
                            // true only when the connection completes at once; otherwise
                            // OP_CONNECT reports it later.
                            pendingSetup.handleSocket(channel.socket());
                            if (channel.connect(pendingAddress)) {
                                notifyConnection(true);
                            }
                        } catch (IOException ex) {
                            // The pending field still holds this channel, so later passes leave it
                            // alone with a null key.
                            notifyConnection(false);
                        }
                    }
                }
                if (key != null) {
                    updateInterestOps();
                }
                selector.select();
                if (key != null) {
                    if (key.isConnectable()) {
                        // Read before finishConnect, which ends the pending state. Only a connect
                        // that was pending is reported, with false when finishConnect throws.
                        boolean connectionPending = channel.isConnectionPending();
                        boolean connected;
                        try {
                            connected = channel.finishConnect();
                        } catch (IOException ex) {
                            Log.e(TAG, String.format("IOException during connect: %s", ex.toString()));
                            connected = false;
                        }
                        if (connectionPending) {
                            notifyConnection(connected);
                        }
                    }
                    try {
                        // Read from socket -> input buffer
                        if (key != null && key.isReadable()) {
                            RingBuffer inBuffer = host.getInBuffer();
                            int nonblockingReadBytes = 0;
                            int readSize;
                            for (;;) {
                                readSize = 0;
                                synchronized (inBuffer) {
                                    ByteBuffer buf = inBuffer.getWriteBuffer();
                                    if (buf != null) {
                                        // The channel reads straight into the ring buffer's array,
                                        // so a mode 1 write with null bytes only advances
                                        // writePos, by no more than the region just returned. The
                                        // loop repeats to fill the wrapped head, and it stops on
                                        // no data, end of stream or a full buffer.
                                        readSize = channel.read(buf);
                                        if (readSize > 0) {
                                            int written = inBuffer.write(null, 0, readSize, 1);
                                            Log.i(TAG, "Write: " + inBuffer.toString());
                                            if (written != readSize) {
                                                throw new AssertionError();
                                            }
                                            nonblockingReadBytes += readSize;
                                        }
                                    }
                                }
                                if (readSize <= 0) {
                                    break;
                                }
                            }
                            // On end of stream the pending channel is cleared so that the next
                            // pass closes it, and message 1 is sent instead of a byte count.
                            if (readSize == -1) {
                                // Connection closed by peer
                                synchronized (this) {
                                    pendingChannel = null;
                                }
                                // message 1: connection closed
                                host.getHandler().sendEmptyMessage(1);
                            } else if (nonblockingReadBytes > 0) {
                                Handler h = host.getHandler();
                                // message 2: bytes read
                                h.sendMessage(h.obtainMessage(2, nonblockingReadBytes, 0));
                            }
                        }
                        // Write from output buffer -> socket
                        if (key != null && key.isWritable()) {
                            int nonblockingWriteBytes = 0;
                            RingBuffer outBuffer = host.getOutBuffer();
                            for (;;) {
                                int writeSize = 0;
                                synchronized (outBuffer) {
                                    ByteBuffer buf = outBuffer.getReadBuffer();
                                    if (buf != null) {
                                        // Mirrors the read path: the channel drains the contiguous
                                        // readable run, a mode 1 read with null bytes advances
                                        // readPos, and a second pass sends the wrapped head.
                                        writeSize = channel.write(buf);
                                        if (writeSize > 0) {
                                            int consumed = outBuffer.read(null, 0, writeSize, 1);
                                            Log.d(TAG, "Read: " + outBuffer.toString());
                                            if (consumed != writeSize) {
                                                throw new AssertionError();
                                            }
                                            nonblockingWriteBytes += writeSize;
                                        }
                                    }
                                }
                                if (writeSize <= 0) {
                                    break;
                                }
                            }
                            if (nonblockingWriteBytes > 0) {
                                Handler h = host.getHandler();
                                // message 3: bytes written
                                h.sendMessage(h.obtainMessage(3, nonblockingWriteBytes, 0));
                            }
                        }
                    } catch (IOException ex) {
                        // An I/O error is handled like a peer close: the channel is set to close
                        // on the next pass and message 1 is sent.
                        Log.e(TAG, String.format("IOException during IO: %s", ex.toString()));
                        synchronized (this) {
                            pendingChannel = null;
                        }
                        host.getHandler().sendEmptyMessage(1);
                    }
                }
            }
        } catch (IOException ex) {
            // Errors from select, registration or notifyConnection end the thread after logging.
            Log.e(TAG, String.format("IOException: %s", ex.toString()));
        }
    }
}
