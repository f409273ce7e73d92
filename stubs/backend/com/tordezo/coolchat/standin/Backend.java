/*
 * Stand-in for the CoolChat server, which cannot be had here: one small program that serves the
 * app's HTTP API (HttpApi) and its IM socket protocol (SocketApi) on this machine, both over one
 * in-memory State. Tests start it in-process; `main` starts it on its own.
 */
package com.tordezo.coolchat.standin;

import java.io.IOException;

public class Backend {

    /** The ports of the app's setting in res/values/server.xml. */
    public static final int HTTP_PORT = 18080;
    public static final int SOCKET_PORT = 18282;

    public final State state = new State();
    private HttpApi http;
    private SocketApi socket;

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend();
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : HTTP_PORT;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : SOCKET_PORT;
        backend.start(httpPort, socketPort);
        System.out.println("CoolChat stand-in backend: HTTP on 127.0.0.1:" + httpPort
                + ", IM socket on 127.0.0.1:" + socketPort);
    }

    public synchronized void start(int httpPort, int socketPort) throws IOException {
        if (http == null) {
            state.baseUrl = "http://127.0.0.1:" + httpPort + "/";
            socket = new SocketApi(state, socketPort);
            state.pusher = socket;
            http = new HttpApi(state, httpPort);
        }
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop();
            socket.stop();
            http = null;
            socket = null;
        }
    }

    /** Closes every socket connection, as a restart of the server would; the state stays. */
    public void dropConnections() {
        if (socket != null) {
            socket.closeAll();
        }
    }

    /** Forgets every account, order and connection. */
    public void reset() {
        if (socket != null) {
            socket.closeAll();
        }
        state.clear();
    }
}
