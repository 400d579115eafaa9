package com.selnotec.xiquku.proxy.utils;

import android.content.Context;

import com.selnotec.xiquku.tool.AppConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * Local HTTP relay for the audio stream: a client on 127.0.0.1 asks for an origin URL (absolute
 * request target, as to any HTTP proxy), optionally with a Range; each request is handed to a new
 * HttpRelayThread, which becomes serverThread so that an older relay stops.
 */
public class ProxyServer {

    /**
     * The relay now serving; older relays end when this no longer points at them.
     */
    public static volatile Thread serverThread = null;

    /**
     * The local port the relay listens on, 0 until it is listening; StringUtils.buildPlayUrl hands
     * the player a URL on it.
     */
    public static volatile int port = 0;

    private final Context context;
    private ServerSocket serverSocket;

    public ProxyServer(Context context) {
        this.context = context;
    }

    /**
     * Opens the listening socket on a free local port.
     */
    public void start() {
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            // Stays 0 if binding fails, and init then does nothing.
            port = serverSocket.getLocalPort();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts accepting clients on a background thread.
     */
    public void init() {
        // Needs start to have succeeded first.
        if (serverSocket == null) {
            return;
        }
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs until the listening socket is closed. A failing client is logged and the
                // loop goes on.
                while (!serverSocket.isClosed()) {
                    try {
                        Socket client = serverSocket.accept();
                        HttpURLConnection con = openUpstream(client);
                        if (con == null) {
                            // A request that cannot be relayed is dropped by closing its socket.
                            client.close();
                            continue;
                        }
                        HttpRelayThread relay = new HttpRelayThread(context, con, client);
                        // Set before the relay starts, so the older relay sees at once that it is
                        // no longer current.
                        serverThread = relay;
                        relay.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "ProxyServer");
        // A daemon thread does not keep the process alive on its own.
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /**
     * Reads the request line and headers and prepares (without connecting) the origin request,
     * passing the client's Range on.
     */
    private HttpURLConnection openUpstream(Socket client) throws IOException {
        // The reader is not closed here; closing a socket's stream closes the socket the relay
        // still needs.
        BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
        String requestLine = reader.readLine();
        if (requestLine == null) {
            return null;
        }
        String[] parts = requestLine.split(" ");
        // The player asks for "/<origin URL>" (see StringUtils.buildPlayUrl), a proxy client for
        // the origin URL itself.
        if (parts.length > 1 && parts[1].startsWith("/")) {
            parts[1] = parts[1].substring(1);
        }
        if (parts.length < 2 || !parts[1].startsWith("http")) {
            return null;
        }
        String range = null;
        String line;
        // Headers end at the first empty line or at the end of the stream.
        while ((line = reader.readLine()) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(AppConstants.RANGE_HEADER)) {
                range = line.substring(colon + 1).trim();
            }
        }
        // openConnection prepares the request without connecting; HttpRelayThread makes the
        // connection.
        HttpURLConnection con = (HttpURLConnection) new URL(parts[1]).openConnection();
        if (range != null) {
            con.setRequestProperty(AppConstants.RANGE_HEADER, range);
        }
        return con;
    }
}
