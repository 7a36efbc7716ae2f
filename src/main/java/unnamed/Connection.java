/*
 * Lets callers connect, use the streams of and close a socket in one way, whether PlainConnection
 * or SslConnection backs it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public interface Connection {
    public Socket getSocket();
    public void connect() throws IOException;
    public void close() throws IOException;
    public InputStream getInputStream() throws IOException;
    public OutputStream getOutputStream() throws IOException;
}
