/*
 * Robolectric test that sets a recording default handler before the application starts, then
 * crashes two threads and checks the wake lock and the recorded exceptions. The first crash must
 * release a lock taken just before it. The second must leave a freshly taken lock held while its
 * exception still reaches the recording handler.
 */
package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.beltelio.mcopy.app.AppBean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J26: AppBean installs CrashHandler; an uncaught exception runs its callback once and goes on to
 * the handler it replaced. CrashHandler keeps the handler that was the default when it loaded, once
 * a sandbox: this class has a sandbox of its own (the config below), so, as on a phone, the
 * platform's handler is in place before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.crash")
public class CrashHandlerTest {
    /**
     * Exceptions that reached the handler set in platformHandler, in arrival order.
     */
    static final List<Throwable> platform = new ArrayList<>();

    @BeforeClass
    public static void platformHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> platform.add(ex));
    }

    private static void crash(RuntimeException ex) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw ex;
        });
        thread.start();
        // The uncaught handler runs on the dying thread before it ends, so after join its effects
        // are visible here.
        thread.join();
    }

    @Test
    public void uncaughtExceptionRunsTheCallbackOnceThenReachesTheReplacedHandler() throws Exception {
        AppBean app = AppBean.getInstance();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        app.acquireLock();
        RuntimeException first = new RuntimeException("first");
        crash(first);
        // The callback ran, and its releaseLock freed the lock taken just before.
        assertFalse(app.lock.isHeld());
        assertEquals(Arrays.asList(first), platform);
        app.acquireLock();
        RuntimeException second = new RuntimeException("second");
        crash(second);
        // Taken again and still held, because the callback did not run for the second crash.
        assertTrue(app.lock.isHeld());
        // Both exceptions still reached the recording handler, in order.
        assertEquals(Arrays.asList(first, second), platform);
    }
}
