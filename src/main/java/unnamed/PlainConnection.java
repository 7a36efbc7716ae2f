/*
 * Creates an unconnected TCP socket at construction and connects it to the stored address only in
 * connect, so the streams are usable only after connect. The same socket is kept for the object's
 * life, and a closed socket cannot connect again.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;

public class PlainConnection implements Connection {
    SocketAddress address;
    Socket socket;

    public PlainConnection(SocketAddress address) {
        this.address = address;
        this.socket = new Socket();
    }

    @Override
    public Socket getSocket() {
        return this.socket;
    }

    @Override
    public void connect() throws IOException {
        socket.connect(this.address);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return this.socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return this.socket.getOutputStream();
    }
}
