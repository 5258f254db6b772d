/*
 * Wraps an OutputStream so that every write and flush runs through a TimeoutRunner built from the
 * given timeout. When the runner reports a TimeoutException, the subclass's closeConnection hook
 * closes the transport and the timeout is enqueued on the runner. The caller then receives an
 * IOTimeoutException. Subclasses supply only closeConnection, and close also stops and joins the
 * runner's watch thread.
 */
package app.network.transfer;

import app.network.timeout.ThrowingRunnable;
import app.network.timeout.TimeoutRunner;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeoutException;

import jp.co.beltelio.mcopy.exception.IOTimeoutException;

/**
 * 既存のOutputStreamに対し、書き込みタイムアウトを実装します。
 *
 */
public abstract class TimeoutOutputStream extends FilterOutputStream {

    /**
     * Shared by every guarded call on this stream and stopped in close.
     */
    public final TimeoutRunner timeoutGuard;

    public TimeoutOutputStream(OutputStream out, int timeout) {
        super(out);
        this.timeoutGuard = new TimeoutRunner(timeout);
    }

    /**
     * 基底のOutputStreamを取得する。
     *
     * @return 基底のOutputStream。
     */
    private OutputStream getOut() {
        return this.out;
    }

    /**
     * コネクションを閉じる。
     *
     */
    public abstract void closeConnection();

    /**
     * IOExceptions from the wrapped call pass through unchanged; any other exception is wrapped in
     * a RuntimeException, so callers only have to declare IOException.
     */
    public final void runWithTimeout(ThrowingRunnable runnable) throws IOException {
        try {
            timeoutGuard.runWithTimeout(runnable);
        } catch (TimeoutException e) {
            // The transport is closed before the exception is thrown, so the connection is not
            // left open once the caller gives up on it.
            closeConnection();
            timeoutGuard.enqueueTimeout();
            throw new IOTimeoutException(e);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Unexpected exception has occured.", e);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            // FilterOutputStream.close calls this class's flush, so that flush is itself timed;
            // the finally stops the watch thread even if it or the close throws.
            super.close();
            timeoutGuard.stopWatchThread();
            timeoutGuard.joinWatchThread();
        } finally {
            timeoutGuard.stopWatchThread();
        }
    }

    @Override
    public void flush() throws IOException {
        runWithTimeout(new ThrowingRunnable() {
            @Override
            public void run() throws IOException {
                getOut().flush();
            }
        });
    }


    @Override
    public void write(final int oneByte) throws IOException {
        runWithTimeout(new ThrowingRunnable() {
            @Override
            public void run() throws IOException {
                getOut().write(oneByte);
            }
        });
    }

    @Override
    public void write(final byte[] buffer) throws IOException {
        runWithTimeout(new ThrowingRunnable() {
            @Override
            public void run() throws IOException {
                getOut().write(buffer);
            }
        });
    }

    /**
     * Overridden so the whole slice goes to the underlying stream in one guarded call, rather than
     * FilterOutputStream's default of one write per byte.
     */
    @Override
    public void write(final byte[] buffer, final int offset, final int count) throws IOException {
        runWithTimeout(new ThrowingRunnable() {
            @Override
            public void run() throws IOException {
                getOut().write(buffer, offset, count);
            }
        });
    }
}
