/*
 * Stand-in device for tests and the start example: the sonar's Wi-Fi side. The real sonar is an
 * access point that serves its data over TCP port 37517 at the .1 address of its network; this is
 * a small TCP server on 127.0.0.1:37517 that sends each client the sample lines it is given
 * ("<time ms> <depth m> <water temperature C> <battery %>", the lines the native engine stand-in
 * reads), each at its time counted from the client's connection, as plain text lines: the Java
 * transport (WifiDevice, SocketIoThread) adds no framing.
 *
 * How a Robolectric test uses it:
 *   WifiSonarDevice sonar = new WifiSonarDevice(samples);   // e.g. the demo.bnscap asset
 *   sonar.start();                                          // before the session opens its socket
 *   WifiSonarDevice.showInScan("mayak-1234", "aa:bb:cc:dd:ee:ff");   // only to find it by a search
 *   ... start the session for "wifi:aa:bb:cc:dd:ee:ff!mayak-1234", idle the main looper ...
 *   WifiSonarDevice.joinNetwork("mayak-1234");   // once the device asked for the connection
 *   ... idle the main looper in short steps with short real sleeps: the socket runs on its own
 *   thread ...
 *   sonar.close();
 * joinNetwork gives the phone's Wi-Fi the loopback address 127.0.0.2, so the .1 of its subnet, the
 * address WifiDevice dials, is this server; no outside address is used. The default
 * ConnectivityManager state of Robolectric is kept (its Wi-Fi network is not connected), so the
 * socket is bound to that local address. WifiProvider scans again on every scan result, so after
 * showInScan a search is stepped a bounded number of tasks (ShadowLooper.runOneTask) rather than
 * idled to the end.
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class WifiSonarDevice implements Closeable {

    /** The sonar data port, the literal in WifiDevice.openSocketToActiveNetwork. */
    public static final int PORT = 37517;
    /** The phone's Wi-Fi address given by joinNetwork; WifiDevice then dials 127.0.0.1. */
    public static final String PHONE_ADDRESS = "127.0.0.2";

    private final List<String> lines;
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
    private ServerSocket server;

    public WifiSonarDevice(InputStream samples) throws IOException {
        lines = readLines(samples);
    }

    public WifiSonarDevice(File samples) throws IOException {
        try (InputStream in = new FileInputStream(samples)) {
            lines = readLines(in);
        }
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        Thread acceptor = new Thread(this::accept, "WifiSonarDevice");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Stops listening and drops every client. */
    @Override
    public void close() throws IOException {
        if (server != null)
            server.close();
        synchronized (clients) {
            for (Socket client : clients)
                client.close();
            clients.clear();
        }
    }

    private void accept() {
        try {
            for (;;) {
                final Socket client = server.accept();
                clients.add(client);
                Thread sender = new Thread(() -> send(client), "WifiSonarDevice client");
                sender.setDaemon(true);
                sender.start();
            }
        } catch (IOException closed) {
            // the server was closed
        }
    }

    /** Sends every line at its time; the connection then stays open until close. */
    private void send(Socket client) {
        long start = System.currentTimeMillis();
        try {
            OutputStream out = client.getOutputStream();
            // Every client hears the whole capture again from its first line, whenever it
            // connects; nothing the client sends is read, so it cannot change what is sent.
            for (String line : lines) {
                // Times are counted from the first line's time, so the first line goes out at
                // once: with times 1000 and 1500, the second line is sent about 500 ms after the
                // connection.
                long wait = start + time(line) - time(lines.get(0)) - System.currentTimeMillis();
                if (wait > 0)
                    Thread.sleep(wait);
                out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException | InterruptedException closed) {
            // the client or the server went away
        }
    }

    /** The non-empty lines of a sample stream. */
    static List<String> readLines(InputStream samples) throws IOException {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(samples, StandardCharsets.US_ASCII));
        for (String line; (line = reader.readLine()) != null; )
            if (!line.trim().isEmpty())
                lines.add(line);
        return lines;
    }

    /** The time of a sample line in ms, its first field. */
    static long time(String line) {
        try {
            return Long.parseLong(line.trim().split("\\s+")[0]);
        } catch (NumberFormatException e) {
            // A line whose first field is not a number counts as time 0, so it is sent without
            // waiting when the first line's time is 0 or more.
            return 0;
        }
    }

    /** Phone side: Wi-Fi scans list the sonar's access point (open network, SSID unquoted). */
    public static void showInScan(String ssid, String bssid) {
        shadowOf(wifiManager()).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance(ssid, bssid, "[ESS]", -40, 2412)));
    }

    /**
     * Phone side: the phone joins the sonar's Wi-Fi with the address 127.0.0.2 and says so with a
     * NETWORK_STATE_CHANGED broadcast. Call it after the device asked for the connection
     * (WifiDevice state 2), since WifiDevice listens for it only from then on.
     */
    public static void joinNetwork(String ssid) throws IOException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(PHONE_ADDRESS));
        shadowOf(wifiManager()).setConnectionInfo(info);
        Intent joined = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        joined.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(joined);
    }

    private static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }
}
