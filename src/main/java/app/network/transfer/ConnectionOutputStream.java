/*
 * Adapts an HttpURLConnection's request body stream to TimeoutOutputStream, so every write and
 * flush is bounded by the timeout and a timeout disconnects the connection.
 */
package app.network.transfer;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * HttpURLConnectionをタイムアウトを考慮しながらOutputStreamとして扱うことが出来る。
 *
 */
public class ConnectionOutputStream extends TimeoutOutputStream {

    public HttpURLConnection connection;

    /**
     * 指定したタイムアウトにより{@link HttpURLConnection}をラップした{@link java.io.OutputStream}を生成する。
     *
     * @param connection 基底となるHttpURLConnection
     * @param timeout タイムアウト
     * @throws IOException 基底となるHttpURLConnectionのOutputStreamの生成で発生し得る例外
     */
    public ConnectionOutputStream(HttpURLConnection connection, int timeout) throws IOException {
        // The body stream is taken from the connection here, so the constructor throws before the
        // field is set if that call fails.
        super(connection.getOutputStream(), timeout);
        this.connection = connection;
    }

    @Override
    public void closeConnection() {
        // Called by TimeoutOutputStream when a guarded write or flush times out.
        connection.disconnect();
    }
}
