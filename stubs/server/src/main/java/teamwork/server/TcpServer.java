// Stand-in for the app's own server (which cannot be had): a small local replacement for tests.
package teamwork.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;

import javax.net.ssl.SSLContext;

/**
 * The message socket on 127.0.0.1: plain TCP, or TLS when the login tells the app sslEnabled.
 * Each accepted socket is served by a ClientConnection on its own thread.
 */
final class TcpServer {
    private final MessageHub hub;
    private final DataStore store;
    private final ServerSocket serverSocket;
    private final Timer timer = new Timer("stub-tcp-timer", true);
    private volatile boolean running = true;

    TcpServer(MessageHub hub, DataStore store, SSLContext tls, int port) throws IOException {
        this.hub = hub;
        this.store = store;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        this.serverSocket = tls == null
                ? new ServerSocket(port, 50, loopback)
                : tls.getServerSocketFactory().createServerSocket(port, 50, loopback);
        Thread acceptor = new Thread(this::acceptLoop, "stub-tcp-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = serverSocket.accept();
                Thread t = new Thread(new ClientConnection(s, hub, store, timer), "stub-tcp-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        hub.closeAll();
        timer.cancel();
    }
}
