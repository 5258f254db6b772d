/*
 * Runs each caller's call on one daemon watch thread fed by a queue, and limits how long the
 * caller waits for it. runWithTimeout wraps the call in a FutureTask, queues it under this
 * object's lock and waits for it. enqueueTimeout marks the runner as timed out and queues STOP
 * behind any blocked call. joinWatchThread then waits a bounded time for that thread to finish.
 * The queue, thread and flags are shared and are changed only under this object's lock.
 */
package app.network.timeout;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs calls one at a time on its watch thread while the caller waits at most timeout
 * milliseconds for each. A call that is still running then is left to its thread, and the caller
 * gets a TimeoutException; the caller is to close the connection so that the blocked call ends.
 */
public class TimeoutRunner {

    /** Queued to end the watch thread once the calls before it have ended. */
    private static final Runnable STOP = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Milliseconds; it limits both each caller's wait and the join in joinWatchThread.
     */
    private final int timeout;
    private BlockingQueue<Runnable> queue;
    private Thread watchThread;
    /**
     * True once STOP is in the current queue. A later call then gets a new thread and queue,
     * because a task placed after STOP would never be taken.
     */
    private boolean stopQueued;
    /**
     * Set only by enqueueTimeout and never cleared, so after it every runWithTimeout fails before
     * queuing anything.
     */
    private boolean timedOut;

    public TimeoutRunner(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Runs the call and passes on its IOException. After a timeout every later call fails at
     * once with a TimeoutException, since the stream behind it is closed.
     */
    public void runWithTimeout(final ThrowingRunnable runnable) throws IOException, TimeoutException, InterruptedException {
        FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                runnable.run();
                return null;
            }
        });
        synchronized (this) {
            if (timedOut) {
                throw new TimeoutException("an earlier call timed out");
            }
            // The first call, or the first call after a stop, makes a new thread and queue.
            if (watchThread == null || stopQueued) {
                startWatchThread();
            }
            // The task is added while the lock is still held, so a concurrent enqueueTimeout
            // cannot queue STOP between the check above and this add.
            queue.add(task);
        }
        try {
            // The wait includes time spent queued behind earlier calls, because the thread runs
            // them one at a time. On timeout the task is not cancelled and stays queued or
            // running.
            task.get(timeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            // call() declares only IOException, so any other cause is unchecked and is either a
            // RuntimeException or an Error.
            throw (Error) cause;
        }
    }

    /**
     * Records the timeout and queues the end of the watch thread behind the blocked call, so the
     * thread ends as soon as closing the connection releases that call.
     */
    public synchronized void enqueueTimeout() {
        timedOut = true;
        stopWatchThread();
    }

    public synchronized void stopWatchThread() {
        if (watchThread != null && !stopQueued) {
            queue.add(STOP);
            stopQueued = true;
        }
    }

    /**
     * Waits at most timeout milliseconds for a stopped watch thread to end.
     */
    public void joinWatchThread() {
        Thread thread;
        synchronized (this) {
            thread = watchThread;
        }
        if (thread == null) {
            return;
        }
        try {
            // Returns after timeout milliseconds even if the thread is still blocked. An interrupt
            // of the caller is restored on its flag rather than thrown.
            thread.join(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void startWatchThread() {
        // The loop holds its own reference to this queue, so replacing the field later never
        // redirects an older thread.
        final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
        queue = tasks;
        stopQueued = false;
        watchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // STOP is matched by identity and is never run; anything after it in the same
                    // queue is never taken.
                    for (Runnable task = tasks.take(); task != STOP; task = tasks.take()) {
                        task.run();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }, "TimeoutRunner");
        // Daemon, so a call still blocked after a timeout does not keep the process alive.
        watchThread.setDaemon(true);
        watchThread.start();
    }
}
