/*
 * Names the single stream call that TimeoutRunner.runWithTimeout runs on its watch thread.
 */
package app.network.timeout;

import java.io.IOException;

/**
 * One stream call that TimeoutRunner runs under its time limit.
 */
public interface ThrowingRunnable {
    void run() throws IOException;
}
