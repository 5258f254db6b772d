/*
 * Applies the same write timeout to a socket's stream. The socket is passed separately because the
 * stream alone gives no way to close the connection on timeout.
 */
package app.network.transfer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class SocketOutputStream extends TimeoutOutputStream {
    /* 基底となるソケット */
    public final Socket socket;

    public SocketOutputStream(Socket socket, OutputStream out, int timeout) {
        super(out, timeout);
        this.socket = socket;
    }

    @Override
    public void closeConnection() {
        try {
            // A close failure is only printed, so the timeout path still goes on to throw its own
            // exception.
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
