package ru.telvevan.androidclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.telvevan.portableclient.IDevice;
import ru.telvevan.portableclient.IDeviceReceiver;

/**
 * Class that implements IDevice over Wi-Fi network.
 */
public final class WifiDevice implements IDevice, SocketHost {
	private final static String logTag = "c0";
	private IDeviceReceiver deviceReceiver;

	private WifiManager wifiManager;
	private WifiManager.WifiLock wifiLock;
	private ConnectivityManager connectivityManager;
	private boolean connectionRequested = false;

	private WifiStateReceiver networkStateReceiver = null;

	private SocketChannel socketChannel = null;
	private SocketIoThread socketThread;
	private RingBuffer transmitBuffer, receiveBuffer;
	/**
	 * Bytes accepted by prepareTransmit that the socket thread has not yet reported as sent. On
	 * reset they are handed back to the receiver as credits.
	 */
	private int pendingCredits = 0;

	/**
	 * Static methods reach the most recently created device through this field. It is null until
	 * the first device exists, which is why those methods catch NullPointerException.
	 */
	static WifiDevice instance;

	/**
	 * The state is static, so getState works without an instance, and each new device resets it to
	 * 0. The values 0 to 4 are described at getState.
	 */
	private static int state, connectedNetworkId = -1;
	private static boolean networkDisabling = false;
	public static boolean enabled = false;
	private boolean connectedToOurNetwork = false;
	private boolean scanResultsReceived;

	/* This is the SSID for the network to which we currently want to connect. */
	private final String ssid;

	private int networkId;
	private InetAddress remoteAddress = null;

	// Pattern to extract device serial number from its AP name.
	public static final Pattern mayakSsidPattern = Pattern.compile("\\A\"?(?:mayak|7bwf)-([0-9]+)\"?\\z");

	// Pattern for purely numeric SSIDs.
	private static final Pattern numericSsidPattern = Pattern.compile("^[0-9]+$");

	private final SocketMessageHandler socketHandler;

	private static int activeNetworkId = -1;

	private final static int SO_TIMEOUT = 1000;

	private void initialize(){

	}

	/**
	 * Creates a WifiDevice.
	 * @param network specification for the network to connect to.
	 * @param receiver ReceiverDevice - destination of all data read from network
	 * @throws IOException in case socket creation fails.
	 */
	WifiDevice(WifiConfiguration network, IDeviceReceiver receiver) throws IOException {
		Log.d(logTag, "WifiDevice created");

		instance = this;
		initialize();

        state = 0;
		deviceReceiver = receiver;
		transmitBuffer = new RingBuffer(1024*1024);
		receiveBuffer = new RingBuffer(1024*1024);

		Context context = AndroidClientApplication.getInstance().getApplicationContext();
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AndroidClient-Session");
		connectivityManager = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Keeps the previously remembered id when Wi-Fi is already on the network this class last
		// activated. Otherwise it records the network the phone was using.
		connectedNetworkId = wifiInfo.getNetworkId() != activeNetworkId ? wifiInfo.getNetworkId() : connectedNetworkId;

		setNetworkId(-1);

		ssid = network.SSID;

		List<WifiConfiguration> configuredNetworks;
		// Network id the purge starts from and works downwards; doubled when nothing could be dropped.
		int maxSeen = 256;
		// Only the first failure gets the detailed message.
		boolean firstFailure = true;
		// Runs only while Wi-Fi is enabled. A null list then means the list could not be fetched,
		// so networks are removed until it can. The search ceiling goes 256, 512, 1024, 2048,
		// 4096, and the loop gives up when nothing is removable below 4096.
		while(true) {
			configuredNetworks = wifiManager.getConfiguredNetworks();
			if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) break;

			if (configuredNetworks == null) {
				if (firstFailure) {
					Log.e(logTag, "getConfiguredNetworks failed with wifi on, possible binder overflow. If you're reading this, please drop an email to support@vendor.example.");
					firstFailure = false;
				}
				else {
					Log.e(logTag, "getConfiguredNetworks is still failing");
				}

				// Drop the highest network id that can be removed, then retry the list.
				int netId;
				boolean dropped = false;
				for (netId = maxSeen; netId >= 0; --netId) {
					if (wifiManager.removeNetwork(netId)) {
						Log.e(logTag, String.format("  dropped network %d", netId));
						dropped = true;
						break;
					}
				}
				if (!dropped) {
					if (maxSeen == 4096) {
						Log.e(logTag, "No more networks to drop. Giving up.");
						break;
					}
					else {
						maxSeen *= 2;
						continue;
					}
				}
				// Retrying network list if any network was dropped.
			}
			// Reached only after a network was dropped, so the list is fetched again.
			if (configuredNetworks == null) continue;

			break;
		}

		if (configuredNetworks != null) {
			// Reuse our network, drop its duplicates and purge other Mayak networks.
			for (WifiConfiguration config : configuredNetworks) {
				if (config.SSID != null && config.SSID.equals(network.SSID)) {
					// Capture the network we wanted to connect

					if (networkId == -1) {
						setNetworkId(config.networkId);
					} else {
						Log.d(logTag, String.format("Dropping duplicate network with id: %d", config.networkId));
						wifiManager.removeNetwork(config.networkId);
					}
				} else if (config.SSID != null &&
						WifiProvider.isDeviceSsid(config.SSID.substring(1, config.SSID.length() - 1))) {
					Log.d(logTag, String.format("Purging network %d with Mayak SSID %s: different from %s", config.networkId, config.SSID, network.SSID));
					wifiManager.removeNetwork(config.networkId);
				}
			}
		}

		// Marks the network as not expected to provide internet access.
		try {
			// getField sees public fields only. If the field is absent, the failure is logged and
			// the network is still added.
			final Field declaredField = network.getClass().getField("noInternetAccessExpected");
			declaredField.setAccessible(true);
			declaredField.set(network, Boolean.TRUE);
		} catch(Exception e) {
			Log.e(logTag, String.format("Failed to set noInternetAccessExpected: %s", e.toString()));
		}

		// addNetwork returns -1 on failure, so networkId then stays -1.
		if (networkId == -1) {
			setNetworkId(wifiManager.addNetwork(network));
			Log.d(logTag, String.format("Added network with id: %d", networkId));
		} else {
			Log.d(logTag, String.format("Reused network with id: %d", networkId));

			// updateNetwork edits the saved entry only when the config carries that entry's id.
			network.networkId = networkId;
			wifiManager.updateNetwork(network);
		}

		// Socket thread messages are handled on the main looper, the same thread as the state
		// handler.
		socketHandler = new SocketMessageHandler(this, Looper.getMainLooper());
		socketThread = new SocketIoThread(this);
	}

	/**
	 * The last saved entry matching our SSID wins. If none matches, networkId is left at -1.
	 */
	private void reassignNetworkId() {
		// The list is unavailable while Wi-Fi is off or failing; the current id is then kept.
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs == null) return;
		int oldNetworkId = networkId;
		setNetworkId(-1);
		for (WifiConfiguration config : configs) {
			Log.d(logTag, config.toString());
			if (config.SSID != null && config.SSID.equals(ssid)) {
				setNetworkId(config.networkId);
			}
		}
		Log.d(logTag, String.format("Reassigned network id from %d to %d", oldNetworkId, networkId));
	}

	/**
	 * Resets active transmit and receive buffers, and closes any open network channels.
	 * A connected device falls back to state 3, and the socket is reopened while in state 3.
	 */
	private void resetTransfer() {
		// Dropping to state 3 first makes isConnected false before the buffers are emptied, so the
		// receiver sees the disconnect first.
		if (state > 3) {
			changeState(3);
		}
		closeSocket();
		synchronized (transmitBuffer) {
			transmitBuffer.reset();
		}
		synchronized (receiveBuffer) {
			receiveBuffer.reset();
		}
		// Unsent bytes are returned as credits so the receiver's transmit budget goes back to
		// full.
		int obsoleteCredits = pendingCredits;
		pendingCredits = 0;
		deviceReceiver.transmitCreditsAvailable(obsoleteCredits);

		// Only a device that had reached Wi-Fi (state 3) reconnects. Lower states wait for the
		// network.
		if (state == 3) {
			openSocketToActiveNetwork();
		}
	}

	public static void disableActiveNetwork() {
		requestNetworkDisable();
		WifiManager wifiManager = (WifiManager) AndroidClientApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (!networkDisabling) {
			return;
		}

		// -1 means no network has been activated.
		if (activeNetworkId != -1) {
			Log.d(logTag, "Disable WiFi network: " + activeNetworkId);
			wifiManager.disableNetwork(activeNetworkId);
		}
	}

	public static void restartConnection() {
		cancelChangeNetwork();
		networkDisabling = false;

		try {
			instance.scheduleForceConnect();
			instance.handler.sendEmptyMessageDelayed(CONFIRM_NETWORK_CHANGE, 1000);
		}
		catch (NullPointerException e) {}
	}

	private void setNetworkId(int networkId) {
		this.networkId = networkId;
		// The static copy lets disableActiveNetwork reach the id without an instance.
		activeNetworkId = networkId;
	}



	/**
	 * All state changes go through here. Notifies the receiver when connectivity
	 * changes and broadcasts the new connection state.
	 * @param newState new class state.
	 */
	private void changeState(int newState) {
		boolean wasConnected = isConnected();

		try {
			// Every transition cancels a pending transfer reset. States
			// 2 and 3 schedule a fresh one below.
			handler.removeMessages(MSG_RESET_TRANSFER);
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}

		Log.d(logTag, String.format("State transition: %d -> %d", state, newState));
		state = newState;

		if (wasConnected != isConnected()) {
			deviceReceiver.connectedChanged();
		}

		Context context = AndroidClientApplication.getInstance().getApplicationContext();
		// Once connected, forcing and the other retry messages stop.
		if (newState == 4) {
			context.sendBroadcast(
					new Intent(
							"ru.telvevan.network.state"
					)
			);
			handler.removeMessages(1);
			handler.removeMessages(FORCE_CONNECT);
			handler.removeMessages(2);
		} else if (newState != 0) {
			if ((newState == 2) || (newState == 3)) {
				handler.sendEmptyMessageDelayed(MSG_RESET_TRANSFER, 1000);
			}
			context.sendBroadcast(
					new Intent(
							"ru.telvevan.network.stateCONNECTION_LOST"
					)
			);
			// Any state from 1 to 3 counts as off our network until the next network state
			// broadcast.
			connectedToOurNetwork = false;
			if (newState == 2)
				scheduleForceConnect();
		} else {
			// Returning to idle while enabled starts the network change cycle.
			if (enabled) {
				requestNetworkChange();
			}
		}
	}

	public static void requestNetworkDisable() {
		networkDisabling = true;
	}


	protected static final int CHANGE_WIFI_NETWORK = 4;
	protected static final int CONFIRM_NETWORK_CHANGE = 5;
	protected static final int MSG_RESET_TRANSFER = 6;
	public static void cancelChangeNetwork() {
		try {
			instance.handler.removeMessages(CHANGE_WIFI_NETWORK);
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A Handler built without a looper binds to the creating thread's Looper. The device must
	 * therefore be created on a thread that has one.
	 */
	Handler handler = new Handler() {

		@Override
		public synchronized void handleMessage(Message msg) {
			switch (msg.what) {
				case CHANGE_WIFI_NETWORK: {
					Log.i(logTag, "CHANGE_WIFI_NETWORK");
					disableActiveNetwork();
					// Stops the confirm loop that was started by restartConnection.
					removeMessages(CONFIRM_NETWORK_CHANGE);
					break;
				}
				case CONFIRM_NETWORK_CHANGE: {
					networkDisabling = false;
					// Reschedules itself every 500 ms until CHANGE_WIFI_NETWORK removes it.
					sendEmptyMessageDelayed(CONFIRM_NETWORK_CHANGE, 500);

					if ((getState() == 0) && !enabled && !networkDisabling) {
						setConnectionRequested(true);
						openSocketToActiveNetwork();
					}
					break;
				}

				case MSG_RESET_TRANSFER:
					if (!enabled && !networkDisabling) {
						resetTransfer();
					}
					break;
				case FORCE_CONNECT: {
					// Clears duplicates so only the message posted below stays pending.
					removeMessages(FORCE_CONNECT);

					if (MainMenuActivity.finishing) {
						Log.e(logTag, "MainMenuActivity.IS_FINISHED!");
						break;
					}

					// Keep pushing the system towards our network until we are on it.
					if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
						if (!connectedToOurNetwork) {
							Log.d(logTag, "Force connect to Mayak");
							if(!networkDisabling)
								wifiManager.enableNetwork(networkId, true);
							else {
								close();
							}
						}
					}

					// Retries every 2 s. The loop ends only when changeState(4) or
					// cancelForceConnect removes it.
					sendEmptyMessageDelayed(FORCE_CONNECT, 2000);
					break;
				}
			}
		}
	};

	/**
	 * Delivers messages from the socket thread to the device on the main looper
	 * without keeping the device alive.
	 */
	private static class SocketMessageHandler extends Handler {
		/**
		 * Codes 0 to 3 come from the socket thread, and 1000 and up are internal. A separate
		 * handler keeps them apart from the state handler's codes 1 to 6.
		 */
		private final static int MSG_SOCKET_STATE = 0;
		private final static int MSG_CLOSED = 1;
		private final static int MSG_READY_FOR_READ = 2;
		private final static int MSG_TRANSMIT_CREDITS = 3;
		private final static int MSG_RECONNECT = 1000;
		private final static int COMMAND_RESET_SOCKET = 1001;
		private final WeakReference<WifiDevice> owner;

		SocketMessageHandler(WifiDevice device, Looper looper) {
			super(looper);
			owner = new WeakReference<>(device);
		}

		@Override
		public void handleMessage(Message msg) {
			WifiDevice device = owner.get();
			if (device != null) {
				device.handleSocketMessage(msg);
			}
		}
	}

	/**
	 * Drops the current socket and cancels any pending reconnect message.
	 */
	private void closeSocket() {
		Log.d(logTag, "closeAnySocket");
		// Removing the reconnect message keeps a stale retry from reopening a dropped socket.
		socketHandler.removeMessages(SocketMessageHandler.MSG_RECONNECT);
		if (socketChannel != null) {
			socketThread.clearPending();
			socketChannel = null;
		}
	}

	/**
	 * Returns current state.
	 * Class states:
	 * 	0. Not connected and not requesting connection.
	 *  1. Connection no longer requested, network is being disabled.
	 *  2. Connection requested, waiting for our Wi-Fi network.
	 *  3. Wi-Fi is connected, connection with the device (through socket) is attempted.
	 *  4. Connected to Wi-Fi and connected to the device.
	 * @return current state.
	 */
	public static int getState() {
		return state;
	}

	private void handleSocketMessage(Message msg) {
		switch (msg.what) {
			case SocketMessageHandler.MSG_SOCKET_STATE:
				// Socket connected={1,0}
				if (msg.arg1 != 0) {
					socketHandler.removeMessages(SocketMessageHandler.MSG_RECONNECT);
					Log.d(logTag, "Socket is connected");
					changeState(4);
				} else {
					Log.d(logTag, "Connection attempt failed, restarting after timeout");
					// SO_TIMEOUT / 2 gives 500 ms.
					socketHandler.sendEmptyMessageDelayed(SocketMessageHandler.MSG_RECONNECT, SO_TIMEOUT / 2);
				}
				break;
			case SocketMessageHandler.MSG_TRANSMIT_CREDITS:
				pendingCredits -= msg.arg1;
				// The clamp keeps transmitCreditsAvailable at or below 1024*1024-1.
				if (pendingCredits < 0) pendingCredits = 0;
				deviceReceiver.transmitCreditsAvailable(msg.arg1);
				break;
			case SocketMessageHandler.MSG_READY_FOR_READ:
				if (isConnected()) {
					deviceReceiver.readyForRead();
				}
				break;
			case SocketMessageHandler.MSG_CLOSED:
				Log.d(logTag, "Socket closed");
				resetTransfer();
				break;
			case SocketMessageHandler.MSG_RECONNECT:
				resetTransfer();
				break;
			case SocketMessageHandler.COMMAND_RESET_SOCKET:
				wifiManager.disableNetwork(networkId);
				// Reaching state 0 first lets updateConnectionState start over if a connection is
				// requested again.
				changeState(0);
				updateConnectionState();
				break;
		}
	}

	private void handleNetworkStateChanged(NetworkInfo info, WifiInfo wifiInfo) {
		Log.i(logTag, "handleNetworkStateChanged: " + info.toString());
		// WifiInfo reports the SSID in quotes like the saved config. An IP of 0 means no address
		// has been assigned yet.
		connectedToOurNetwork = info.isConnected() && (wifiInfo != null) &&
				wifiInfo.getSSID().equals(ssid) && (wifiInfo.getIpAddress() != 0);
		// Only state 2 moves on to the socket. Losing the network from state 3 or 4 goes back to
		// state 2.
		if (connectedToOurNetwork && (state == 2)) {
			int ipAddress = wifiInfo.getIpAddress();
			try {
				// Stop forcing the connection now that we are on our network.
				cancelForceConnect();

				InetAddress address = intToAddress(ipAddress);

				// The device is expected at address .1 of our subnet.
				remoteAddress = intToAddress((ipAddress & 0x00FFFFFF) | 0x01000000);

				Log.d(logTag, String.format("Connected to our network, proceeding with socket connection. Our IP address is: %s, remote IP: %s",
						address.toString(), remoteAddress.toString()));
				changeState(3);
				openSocketToActiveNetwork();
			} catch (IOException e) {
				Log.e(logTag, String.format("IOException during connection: %s", e.toString()));
			}
		} else if (!connectedToOurNetwork && (state > 2)) {
			Log.d(logTag, "No longer connected to our network, reporting disconnection");
			closeSocket();
			changeState(2);
		}
	}

	private void findAndReactivateNetwork() {
		if (!connectedToOurNetwork) {
			for (ScanResult result : wifiManager.getScanResults()) {
				Log.d(logTag, String.format("Find network: %s", result.SSID));
				// ScanResult SSIDs are unquoted, so quotes are added before comparing with the
				// saved SSID.
				if (result.SSID != null && ("\"" + result.SSID + "\"").equals(ssid)) {
					Log.d(logTag, String.format("Reactivating our network %d", networkId));
					wifiManager.enableNetwork(networkId, true);
					return;
				}
			}
			// changeState(4) removes this message.
			handler.sendEmptyMessageDelayed(1, 5000);
		}
	}

	/**
	 * Binds sockets to the given Network, falling back to another binder on failure.
	 */
	private final static class NetworkBinder implements SocketHandler {
		private final Network network;
		private final SocketHandler fallback;

		NetworkBinder(Network network, SocketHandler fallback) {
			this.network = network;
			this.fallback = fallback;
		}

		@Override
		public void handleSocket(Socket socket) throws IOException {
			try {
				// If binding fails, the local address binding is used instead.
				network.bindSocket(socket);
			} catch (IOException e) {
				Log.e(logTag, String.format("Network.bindSocket failed, using fallback: %s", e.toString()));
				fallback.handleSocket(socket);
			}
		}
	}

	/**
	 * Binds sockets to the local Wi-Fi address.
	 */
	private final static class LocalAddressBinder implements SocketHandler {
		private final int address;

		LocalAddressBinder(int address) {this.address = address;}

		@Override
		public void handleSocket(Socket socket) throws IOException {
			byte[] bytes = new byte[4];
			// In native order on little-endian hardware, 0x1704A8C0 becomes the bytes C0 A8 04 17,
			// which is 192.168.4.23. Port 0 takes any free port.
			ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).putInt(address);
			socket.bind(new InetSocketAddress(
					Inet4Address.getByAddress(bytes), 0));
		}
	}

	/**
	 * Called during socket-opening procedure, when open connection with the device is needed.
	 */
	private void openSocketToActiveNetwork() {
		Log.d(logTag, "openSocketToActiveNetwork");
		// Bind to the local address unless a connected Wi-Fi Network is available.
		SocketHandler handler = new LocalAddressBinder(wifiManager.getConnectionInfo().getIpAddress());
		if (connectivityManager != null && Build.VERSION.SDK_INT >= 21) {
			// Network objects need API 21. The first connected Wi-Fi network wins, with the local
			// address binder kept as its fallback.
			for (Network network : connectivityManager.getAllNetworks()) {
				NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
				NetworkInfo info = connectivityManager.getNetworkInfo(network);
				if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
						info.isConnected())
				{
					handler = new NetworkBinder(network, handler);
					Log.d(logTag, "Binding socket through ConnectivityManager");
					break;
				}
			}
		}

		try {
			socketChannel = SocketChannel.open();
			// A reconnect is scheduled before the connect is handed to the socket thread. A
			// successful socket state report removes it.
			socketHandler.sendEmptyMessageDelayed(SocketMessageHandler.MSG_RECONNECT, SO_TIMEOUT / 2);
			socketThread.setPendingConnection(socketChannel, new InetSocketAddress(remoteAddress, 37517), handler);
		} catch (IOException e) {
			Log.e(logTag, String.format("Unable to open socket: %s", e.toString()));
		}
	}

	public static void requestNetworkChange() {
		try {
			instance.handler.sendEmptyMessageDelayed(CHANGE_WIFI_NETWORK, 100);
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	private InetAddress intToAddress(int ipAddress) throws IOException {
		byte[] arr = new byte[4];
		// The byte cast keeps only the low 8 bits, so sign extension from >> 24 has no effect.
		arr[3] = (byte)((ipAddress & 0xFF000000) >> 24);
		arr[2] = (byte)((ipAddress & 0x00FF0000) >> 16);
		arr[1] = (byte)((ipAddress & 0x0000FF00) >> 8);
		arr[0] = (byte)(ipAddress & 0x000000FF);

		return Inet4Address.getByAddress(arr);
	}

	private final static int FORCE_CONNECT = 3;

	private void updateConnectionState() {
		if (connectionRequested && (state == 0)) {
			// Connection requested while idle: enable our network and wait for it.
			Log.d(logTag, "State: Connection is now requested, performing transition");
			changeState(2);
			// Ids may have changed since construction, so they are refreshed before enabling the
			// network.
			reassignNetworkId();
			wifiManager.enableNetwork(networkId, true);
		} else if (!connectionRequested && (state != 0)) {
			Log.d(logTag, "State: Connection is no longer requested, disabling network");
			closeSocket();
			// At most one reset is pending. The device stays in state 1 for about 100 ms until it
			// runs and moves to state 0.
			socketHandler.removeMessages(SocketMessageHandler.COMMAND_RESET_SOCKET);
			socketHandler.sendEmptyMessageDelayed(SocketMessageHandler.COMMAND_RESET_SOCKET, 100);
			changeState(1);
		}
	}

	void scheduleForceConnect() {
		// Repeated calls do not push back a pending force connect.
		if (!handler.hasMessages(FORCE_CONNECT)) {
			handler.sendEmptyMessageDelayed(FORCE_CONNECT, 1000);
		}
	}

	void cancelForceConnect() {
		handler.removeMessages(FORCE_CONNECT);
	}

	/**
	 * Receives network state, network id and scan result broadcasts.
	 * STATE_CHANGE updates the connection state, NETWORK_IDS_CHANGED
	 * refreshes the saved network id, SCAN_RESULTS helps to find our AP.
	 */
	private final class WifiStateReceiver extends BroadcastReceiver {
		/**
		 * Registered only while a connection is requested.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();

				handleNetworkStateChanged(info, wifiInfo);

			} else if (intent.getAction().equals(WifiManager.NETWORK_IDS_CHANGED_ACTION)) {
				reassignNetworkId();
			} else if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				if (intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)) {
					findAndReactivateNetwork();
					scanResultsReceived = true;
				}
			}
		}
	}

	@Override
	public RingBuffer getInBuffer() {
		return receiveBuffer;
	}

	@Override
	public Handler getHandler() {
		return socketHandler;
	}

	@Override
	public RingBuffer getOutBuffer() {
		return transmitBuffer;
	}

	@Override
	public void close() {
		setConnectionRequested(false);
		try {
			socketThread.shutdown();
		}
		catch (Exception e) {
			Log.e(logTag, String.format("Exception during network device thread shutdown: %s", e.toString()));
		}
	}

	@Override
	public void commitTransmit() {
		socketThread.wakeSelector();
	}

	@Override
	public void destroy() {
		close();
		// Messages queued by close or the retry loops would run on the fields cleared below.
		handler.removeCallbacksAndMessages(null);
		socketHandler.removeCallbacksAndMessages(null);
		deviceReceiver = null;
		wifiManager = null;
		wifiLock = null;
		connectivityManager = null;
		socketChannel = null;
		socketThread = null;
		transmitBuffer = null;
		receiveBuffer = null;
		remoteAddress = null;
		try {
			// Unregistering a receiver that is not registered throws, which is ignored here.
			AndroidClientApplication.getInstance().getApplicationContext().unregisterReceiver(networkStateReceiver);
		}
		catch (Exception e) {

		}
		networkStateReceiver = null;
	}

	@Override
	public void finalize() {
		Log.d(logTag, "Finalize.");
		destroy();
	}

	/**
	 * Returns whether connection with remote device has been established on top of the lower network layers.
	 * @return true only in state 4.
	 */
	@Override
	public boolean isConnected() {
		return (state == 4);
	}

	/**
	 *
	 * @return current request state
	 */
	@Override
	public boolean isConnectionRequested() {
		return connectionRequested;
	}

	@Override
	public boolean prepareTransmit(byte[] buffer, int offset, int length) {
		// Data is accepted only when connected to the device.
		if (state != 4) return false;

		int result = 0;
		synchronized(transmitBuffer) {
			result = transmitBuffer.write(buffer, offset, length, 2);
		}
		// Credits are counted only when the whole length fits. A partial write returns false.
		if (result == length) {
			pendingCredits += result;

			return true;
		}
		return false;
	}

	@Override
	public int readData(byte[] buffer, int offset, int length, int flags) {
		synchronized(receiveBuffer) {
			return receiveBuffer.read(buffer, offset, length, flags);
		}
	}

	/**
	 * One byte less than the size of the receive buffer.
	 */
	@Override
	public int receptionBufferSize() {
		return (1024*1024-1);
	}

	@Override
	public void resetConnection() {
		resetTransfer();
	}

	@Override
	public int serialNumber() {
		Matcher matcher = mayakSsidPattern.matcher(ssid);
		// For example, "\"mayak-1234\"" gives 1234. Any SSID that does not match gives 0.
		int serialNumber = matcher.matches() ? Integer.parseInt(matcher.group(1)) : 0;

		Log.d(logTag, "Serial number: " + serialNumber);

		return serialNumber;
	}

	/**
	 * Sets connection requested state. Setting the same state twice doesn't lead to repetition
	 * of the requested state - we only change state if change indeed takes place.
	 * @param state new requested state.
	 */
	@Override
	public void setConnectionRequested(boolean state) {
		// Requests are ignored once the main menu activity has finished.
		if(MainMenuActivity.finishing) {
			return;
		}

		Log.d(logTag, "setConnectionRequested: " + state + " isConnectionRequested: " + this.connectionRequested);
		// Only a real change touches the lock, the receiver and the state.
		if (connectionRequested != state) {
			connectionRequested = state;
			Context context = AndroidClientApplication.getInstance().getApplicationContext();

			// The Wi-Fi lock is held exactly while a connection is requested.
			if (state && !wifiLock.isHeld()) {
				wifiLock.acquire();
			}
			if (!state && wifiLock.isHeld()) {
				wifiLock.release();
			}

            if (state && (networkStateReceiver == null)) {
                // Setup network state receiver to respond to events about networks.
				networkStateReceiver = new WifiStateReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                intentFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
                intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                context.registerReceiver(networkStateReceiver, intentFilter);

            } else if (!state && (networkStateReceiver != null)) {
                // Delete network state receiver to get rid of the networking callbacks
                // when they're no longer needed.
                context.unregisterReceiver(networkStateReceiver);
                networkStateReceiver = null;
            }

			updateConnectionState();
		}
	}

	/**
	 * @return number of bytes available in reserve.
	 */
	@Override
	public int transmitCreditsAvailable() {
		// For example, with 1000 bytes pending, 1048576 - 1000 - 1 gives 1047575.
		return 1024*1024 - pendingCredits - 1;
	}
}
