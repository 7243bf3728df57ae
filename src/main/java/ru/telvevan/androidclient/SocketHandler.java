/*
 * Contract for code that handles a connected Socket and may fail with IOException.
 */
package ru.telvevan.androidclient;

import java.io.IOException;
import java.net.Socket;

public interface SocketHandler {

    void handleSocket(Socket socket) throws IOException;

}
