/*
 * Runs a byte-stream session with one Bluetooth LE device over two GATT characteristics: writes to
 * TX carry outgoing data, and indications on RX bring incoming data. GATT callbacks are posted to
 * a main-looper handler, so dispatchMessage and the handle methods change all connection state on
 * one thread. Setup runs connect, then (when the services are not yet known) service discovery,
 * then the RX descriptor write, and reaches CONNECTED only when that write is acknowledged.
 * Outgoing bytes queue in txBuffer and leave in chunks of at most 20 bytes, one write in flight at
 * a time. Credits for the freed space are handed back to the receiver through a posted message.
 */
package ru.telvevan.androidclient;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

import ru.telvevan.portableclient.IDevice;
import ru.telvevan.portableclient.IDeviceReceiver;

final class BleDevice implements IDevice {
    /**
     * Upper bound on one characteristic write; flushTransmit cuts queued data into chunks of at
     * most this many bytes.
     */
    private static final int SEND_SIZE = 20;
    /**
     * Reported by receptionBufferSize as 511, one less than the 512 bytes each RingBuffer is
     * created with.
     */
    private static final int BUFFER_SIZE = 512 - 1;

    /**
     * Message codes for the handler; each GATT callback posts one of these, so dispatchMessage
     * handles every event on the main looper.
     */
    private static final int GATT_OP_CONNECTION_STATE = 0;
    private static final int GATT_OP_SERVICES_DISCOVERED = 1;
    private static final int GATT_OP_RECEIVED_DATA = 2;
    private static final int GATT_OP_WRITE_COMPLETE = 3;
    private static final int GATT_OP_DESCRIPTOR_WRITE = 4;
    private static final int GATT_OP_TRANSMIT_COMPLETE = 5;
    private static final int GATT_OP_READ_RSSI = 6;
    private static final int GATT_OP_PING = 7;

    /**
     * Setup runs CLOSED, then WAITING_FOR_SERVICE_LIST during discovery, then WAITING_FOR_CFG_ACK
     * until the descriptor write is acknowledged, then CONNECTED; RESTARTING marks a restart on
     * the same GATT, and CLOSING marks a requested close.
     */
    private static final int STATE_CLOSED = 0;
    private static final int STATE_WAITING_FOR_SERVICE_LIST = 1;
    private static final int STATE_RESTARTING = 2;
    private static final int STATE_WAITING_FOR_CFG_ACK = 3;
    private static final int STATE_CONNECTED = 4;
    private static final int STATE_CLOSING = 5;

    private final BluetoothDevice device;
    private final IDeviceReceiver receiver;
    private final RingBuffer txBuffer, rxBuffer;
    private final DeviceHandler handler;
    private final BluetoothGattCallback gattCallback;
    /**
     * Non-null exactly while a connection is requested; isConnectionRequested and the stale-event
     * check in handleConnectionState rely on this.
     */
    private BluetoothGatt gatt = null;
    private BluetoothGattCharacteristic rxCharacteristic, txCharacteristic;

    private int state = STATE_CLOSED;
    /**
     * Length of the characteristic write in flight, or -1 when none is; at most one write is
     * outstanding.
     */
    private int pendingTxLength = -1;
    /**
     * Records a commitTransmit that arrived while a write was in flight, so each completion keeps
     * flushing short chunks until the buffer is empty.
     */
    private boolean writePending = false;
    /**
     * Bytes taken out of txBuffer whose credits the receiver has not yet been given back;
     * consumeCredits raises it and the TRANSMIT_COMPLETE message lowers it.
     */
    private int outstandingCredits = 0;
    /**
     * Taken from the device name in requestServices; stays 0 until a name with a numeric suffix is
     * parsed.
     */
    private int serialNumber = 0;

    BleDevice(final BluetoothDevice device, IDeviceReceiver receiver) {
        this.device = device;
        this.receiver = receiver;
        this.txBuffer = new RingBuffer(512);
        this.rxBuffer = new RingBuffer(512);

        Context context = AndroidClientApplication.getInstance().getApplicationContext();

        // Callbacks may come from a binder thread; routing them through a handler on the main
        // looper keeps every field on one thread.
        this.handler = new DeviceHandler(this, context.getMainLooper());

        this.gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                handler.obtainMessage(GATT_OP_CONNECTION_STATE, status, newState).sendToTarget();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                handler.obtainMessage(GATT_OP_SERVICES_DISCOVERED, status, 0).sendToTarget();
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Only RX notifications are forwarded, and the value is cloned so the message
                // keeps its own copy of the bytes.
                if (characteristic == rxCharacteristic)
                    handler.obtainMessage(GATT_OP_RECEIVED_DATA, characteristic.getValue().clone()).sendToTarget();
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (characteristic == txCharacteristic)
                    handler.obtainMessage(GATT_OP_WRITE_COMPLETE, status, 0).sendToTarget();
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                handler.obtainMessage(GATT_OP_DESCRIPTOR_WRITE, status, 0).sendToTarget();
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                // The status travels in arg1 and the RSSI in arg2.
                handler.obtainMessage(GATT_OP_READ_RSSI, status, rssi).sendToTarget();
            }
        };

        Log.d("BLEDevice", String.format("Created transport for device %s", device.getAddress()));
    }

    /*
     * Public interface
     */

    @Override
    public boolean isConnectionRequested() {
        return this.gatt != null;
    }

    @Override
    public boolean isConnected() {
        return this.state == STATE_CONNECTED;
    }

    @Override
    public void setConnectionRequested(boolean requested) {
        // Nothing happens when the request matches the current state: requesting while a GATT is
        // open, or releasing while none is.
        if (requested != (this.gatt == null))
            return;

        if (requested)
            reconnect();
        else {
            Log.d("BLEDevice", String.format("Closing transport for device %s",
                    this.device.getAddress()));

            this.gatt.close();
            this.gatt = null;

            // Leaving CONNECTED here fires connectedChanged, and the nulled gatt makes
            // handleConnectionState drop later link events.
            setState(STATE_CLOSING);

            // Unsent bytes are dropped, and their credits are handed back to the receiver.
            consumeCredits(this.txBuffer.getReadableSize());
            this.txBuffer.reset();
        }
    }

    @Override
    public void close() {
        setConnectionRequested(false);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void resetConnection() {
        if (isConnectionRequested()) {
            Log.d("BLEDevice", "Resetting connection");
            reconnect();
        }
    }

    @Override
    public int receptionBufferSize() {
        return BUFFER_SIZE;
    }

    @Override
    public int transmitCreditsAvailable() {
        // Free space minus credits still in transit. Example: flushTransmit reads 20 bytes, so
        // writable space grows by 20, but outstandingCredits also grows by 20. The result stays
        // the same until the TRANSMIT_COMPLETE message returns those 20 credits to the receiver.
        return this.txBuffer.getWritableSize() - this.outstandingCredits;
    }

    @Override
    public boolean prepareTransmit(byte[] data, int offset, int length) {
        if (this.state != STATE_CONNECTED)
            return false;

        // Data is queued only when the whole length fits; any full 20-byte chunk may go out at
        // once, while a shorter tail waits for commitTransmit.
        if (this.txBuffer.write(data, offset, length, 2) == length) {
            flushTransmit(false);
            return true;
        }

        return false;
    }

    @Override
    public void commitTransmit() {
        flushTransmit(true);
    }

    @Override
    public int readData(byte[] data, int offset, int length, int flags) {
        return this.rxBuffer.read(data, offset, length, flags);
    }

    @Override
    public int serialNumber() {
        return this.serialNumber;
    }

    /*
     * Input/output
     */

    private void flushTransmit(boolean force) {
        if (this.state != STATE_CONNECTED)
            return;

        if (this.pendingTxLength == -1) {
            final int availableData = this.txBuffer.getReadableSize();

            if ((availableData > SEND_SIZE) || ((availableData != 0) && force)) {
                final int txLength = (availableData > SEND_SIZE) ? SEND_SIZE : availableData;
                byte[] data = new byte[txLength];
                this.txBuffer.read(data, 0, txLength, 1);

                // Credits are returned as soon as the bytes leave txBuffer, before the write is
                // acknowledged.
                consumeCredits(txLength);

                this.pendingTxLength = txLength;
                this.txCharacteristic.setValue(data);
                this.gatt.writeCharacteristic(this.txCharacteristic);
            } else if (force)
                this.writePending = false;
        } else {
            // A write is in flight, so the commit is remembered and handled when
            // handleWriteComplete calls back in.
            if (force)
                this.writePending = true;
        }
    }

    /*
     * Initialization and reset
     */

    private void reconnect() {
        // Full teardown: any open GATT is closed and a fresh one is opened with autoConnect false.
        // Both buffers and the transmit flags are cleared, and the credits for queued TX bytes are
        // returned first.
        if (this.gatt != null)
            this.gatt.close();

        setState(STATE_CLOSED);

        this.pendingTxLength = -1;
        this.writePending = false;

        this.rxBuffer.reset();
        consumeCredits(this.txBuffer.getReadableSize());
        this.txBuffer.reset();

        Context context = AndroidClientApplication.getInstance().getApplicationContext();
        this.gatt = this.device.connectGatt(context, false, this.gattCallback);
    }

    /**
     * Parses the digits after the first '-' as a decimal serial number, e.g. a name with suffix
     * "-0042" gives 42. A suffix such as "-12a" fails to parse and leaves the previous value.
     */
    private void requestServices() {
        String name = this.device.getName();
        if (name != null) {
            int pos = name.indexOf('-');
            if (pos >= 0) {
                try {
                    this.serialNumber = Integer.parseInt(name.substring(pos + 1), 10);
                } catch (NumberFormatException e) {
                    Log.w("BLEDevice", String.format("Unable to parse serial number from name %s", name));
                }
            }
        }

        Log.d("BLEDevice", "Requesting services");

        setState(STATE_WAITING_FOR_SERVICE_LIST);

        // A false return means no discovery was queued and no callback will arrive, so the
        // connection is restarted at once.
        if (!this.gatt.discoverServices()) {
            Log.w("BLEDevice", "discoverServices was not submitted");
            restartConnection();
        }
    }

    /**
     * Returns true only after the descriptor write has been submitted; its result arrives later in
     * handleDescriptorWrite. A false return means setup stopped at some step, and the caller picks
     * between discovery and restart.
     */
    private boolean configureCharacteristics() {
        BluetoothGattService service = this.gatt.getService(GattUuids.sessionServiceUuid);
        if (service == null) {
            Log.w("BLEDevice", "No Stream Service found");
            return false;
        }

        this.rxCharacteristic = service.getCharacteristic(GattUuids.rxCharacteristicUuid);
        this.txCharacteristic = service.getCharacteristic(GattUuids.txCharacteristicUuid);
        if ((this.rxCharacteristic == null) || (this.txCharacteristic == null)) {
            Log.w("BLEDevice", "Not all required characteristics are present");
            return false;
        }

        if (!this.gatt.setCharacteristicNotification(this.rxCharacteristic, true)) {
            Log.w("BLEDevice", "Request to configure RX characteristic rejected");
            return false;
        }

        // The state is set before the write so that its acknowledgement, and RX data arriving
        // meanwhile, are accepted.
        setState(STATE_WAITING_FOR_CFG_ACK);

        BluetoothGattDescriptor cfd = this.rxCharacteristic.getDescriptor(GattUuids.clientConfigDescriptorUuid);
        // In a Bluetooth client characteristic configuration, the little-endian value 0x0002
        // enables indications.
        cfd.setValue(new byte[]{2, 0});
        if (!this.gatt.writeDescriptor(cfd)) {
            Log.w("BLEDevice", "Request to write RX characteristic description failed");
            return false;
        }

        return true;
    }

    /**
     * Unlike reconnect, this keeps the same BluetoothGatt and leaves both buffers and the transmit
     * flags as they are.
     */
    private void restartConnection() {
        setState(STATE_RESTARTING);
        this.gatt.disconnect();
        this.gatt.connect();
    }

    /*
     * Message Handling
     */

    private void handleConnectionState(int status, int newState) {
        Log.d("BLEDevice", String.format("Connection state change: %d, %d", status, newState));
        // Events still queued when the device was closed are dropped.
        if (this.gatt == null)
            return;

        // Once the link is up, setup first tries services the GATT may already hold and runs
        // discovery only when they are missing. Any other new state leads to a full reconnect.
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            Log.d("BLEDevice", "GAP link established");

            if (Build.VERSION.SDK_INT >= 21)
                this.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

            if (!configureCharacteristics())
                requestServices();
        } else {
            Log.d("BLEDevice", "GAP link terminated");
            reconnect();
        }
    }

    private void handleServicesDiscovered(int status) {
        Log.d("BLEDevice", String.format("Services discovered: status %d, current state %d", status, this.state));

        // Results arriving in any other state, such as one that lands after a restart, are
        // ignored.
        if (this.state == STATE_WAITING_FOR_SERVICE_LIST) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (!configureCharacteristics())
                    restartConnection();
            } else {
                Log.w("BLEDevice", String.format("Service discovery failed with status %d", status));
                restartConnection();
            }
        }
    }

    private void handleDescriptorWrite(int status) {
        // Only the write started by configureCharacteristics is acted on; acknowledgements in
        // other states are ignored.
        if (this.state == STATE_WAITING_FOR_CFG_ACK) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w("BLEDevice", String.format("Descriptor write failed with status %d", status));
                restartConnection();
            } else {
                setState(STATE_CONNECTED);

                this.gatt.readRemoteRssi();

                // Flush what is in the transmit buffer
                flushTransmit(this.writePending);

                // RX data buffered during WAITING_FOR_CFG_ACK did not notify the receiver, so it
                // is announced now.
                if (this.rxBuffer.getReadableSize() != 0)
                    this.receiver.readyForRead();
            }
        }
    }

    private void handleReceivedData(byte[] data) {
        // In WAITING_FOR_CFG_ACK incoming data is buffered without notifying the receiver;
        // handleDescriptorWrite announces it once connected.
        if ((this.state != STATE_CONNECTED) && (this.state != STATE_WAITING_FOR_CFG_ACK))
            Log.e("BLEDevice", String.format("Data received while transport is not connected (in state %d)", this.state));
        else if (this.rxBuffer.write(data, 0, data.length, 2) != data.length) {
            Log.e("BLEDevice", String.format("RX ring buffer overflow: %d bytes already in the buffer, " +
                    "%d more bytes arrived", this.rxBuffer.getReadableSize(), data.length));
            restartConnection();
        } else if (this.state == STATE_CONNECTED)
            this.receiver.readyForRead();
    }

    private void handleWriteComplete(int status) {
        // Cleared before the status check so that flushTransmit can start the next chunk, and a
        // restart begins with no write in flight.
        this.pendingTxLength = -1;

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e("BLEDevice", String.format("TX failed with status %d", status));
            restartConnection();
            return;
        }

        flushTransmit(this.writePending);
    }

    // RSSI readings are currently ignored
    private void handleRemoteRssi(int status, int rssi) {
        if (this.state != STATE_CONNECTED)
            return;
    }

    /*
     * Implementation
     */

    private void consumeCredits(int count) {
        if (count == 0)
            return;

        this.outstandingCredits += count;

        this.handler.obtainMessage(GATT_OP_TRANSMIT_COMPLETE, count, 0).sendToTarget();
    }

    private void setState(int state) {
        // A repeated state is neither logged nor reported.
        if (state == this.state)
            return;

        Log.d("BLEDevice", String.format("State transition: %d -> %d", this.state, state));

        // connectedChanged fires only when a transition enters or leaves CONNECTED, not on moves
        // between the setup states.
        boolean connected = isConnected();
        this.state = state;
        if (connected != isConnected())
            this.receiver.connectedChanged();
        // Like WifiDevice, a new connection is announced to the session screen (the recording clock).
        if (!connected && isConnected())
            AndroidClientApplication.getInstance().sendBroadcast(new Intent("ru.telvevan.network.state"));
    }

    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case GATT_OP_CONNECTION_STATE:
                handleConnectionState(msg.arg1, msg.arg2);
                break;

            case GATT_OP_SERVICES_DISCOVERED:
                handleServicesDiscovered(msg.arg1);
                break;

            case GATT_OP_RECEIVED_DATA:
                handleReceivedData((byte[]) msg.obj);
                break;

            case GATT_OP_WRITE_COMPLETE:
                handleWriteComplete(msg.arg1);
                break;

            case GATT_OP_DESCRIPTOR_WRITE:
                handleDescriptorWrite(msg.arg1);
                break;

            case GATT_OP_TRANSMIT_COMPLETE:
                // Undoes the hold placed by consumeCredits and tells the receiver how many bytes
                // it may queue again.
                this.outstandingCredits -= msg.arg1;
                this.receiver.transmitCreditsAvailable(msg.arg1);
                break;

            case GATT_OP_READ_RSSI:
                handleRemoteRssi(msg.arg1, msg.arg2);
                break;

            case GATT_OP_PING:
                this.gatt.readRemoteRssi();
                break;
        }
    }

    /*
     * Nested and inner classes
     */

    private static class DeviceHandler extends Handler {
        /**
         * The weak reference lets a BleDevice be collected while messages for it are still queued;
         * those messages are then dropped.
         */
        private final WeakReference<BleDevice> owner;

        DeviceHandler(final BleDevice owner, Looper looper) {
            super(looper);
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            BleDevice device = this.owner.get();
            if (device != null)
                device.dispatchMessage(msg);
        }
    }
}
