/*
 * Sets up a TLS socket in the constructor and checks the server in connect. The SSL context comes
 * from the configurer in NetworkConfigHolder when one is set; otherwise it starts with default key
 * and trust managers. The address must be an InetSocketAddress; the factory call opens the TCP
 * connection at once, and connect then runs the handshake and checks the host name before the
 * streams should be used.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SslConnection implements Connection {
    SocketAddress address;
    SSLSocket socket;

    public SslConnection(Context context, SocketAddress address) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        this.address = address;

        SSLContext sslContext = SSLContext.getInstance("TLS");
        if (NetworkConfigHolder.getSslConfigurer() != null) {
            NetworkConfigHolder.getSslConfigurer().configureSsl(context, sslContext);
        } else {
            // Null key and trust managers make init fall back to the platform defaults.
            sslContext.init(null, null, new SecureRandom());
        }

        SSLSocketFactory sf = sslContext.getSocketFactory();

        InetSocketAddress inetSocketAddress = (InetSocketAddress)address;

        // This factory method returns a socket already connected to the address and port.
        this.socket = (SSLSocket)sf.createSocket(inetSocketAddress.getAddress(), inetSocketAddress.getPort());
        this.socket.setTcpNoDelay(true);

        String[] supportedCipherSuites = this.socket.getEnabledCipherSuites();
        this.socket.setEnabledCipherSuites(supportedCipherSuites);

        // Enables every protocol the socket supports, not only those enabled by default.
        String[] supportedProtocols = this.socket.getSupportedProtocols();
        this.socket.setEnabledProtocols(supportedProtocols);
    }

    @Override
    public Socket getSocket() {
        return this.socket;
    }

    @Override
    public void connect() throws IOException {
        DebugLog.logInfo("TBSSLSocket", "SSLSocket start handshake");

        this.socket.startHandshake();

        // getHostString gives the host name or literal without a reverse lookup, so the check uses
        // the name the caller supplied.
        String host = ((InetSocketAddress)this.address).getHostString();
        // On a name mismatch the socket is closed before throwing, so a failed connect leaves
        // nothing open.
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, this.socket.getSession())) {
            this.socket.close();
            throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
        }

        this.socket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
            @Override
            public void handshakeCompleted(HandshakeCompletedEvent event) {
                DebugLog.logInfo("TBSSLSocket", "SSLSocket handshake complete: \n" + event.getCipherSuite());
            }
        });
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }
}
