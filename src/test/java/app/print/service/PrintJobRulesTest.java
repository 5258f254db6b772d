/*
 * Robolectric test that takes a print session from DfeServiceFactory and pulls its private encrypt
 * thread out by reflection. It checks that a stop request ends that thread within two seconds,
 * even though no zip ever arrives.
 */
package app.print.service;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The print session's rule that a stop ends its encrypt thread. */
@RunWith(RobolectricTestRunner.class)
public class PrintJobRulesTest {
    @Test
    public void aStopEndsTheEncryptThreadWhenTheCompressThreadEndedEarly() throws Exception {
        PrintJobService job = (PrintJobService) DfeServiceFactory.create(new ArrayList<>(), null, "01", "01", "1234");
        Field field = PrintJobService.class.getDeclaredField("encryptThread");
        field.setAccessible(true);
        PrintJobService.EncryptThread encrypt = (PrintJobService.EncryptThread) field.get(job);
        // Two zips are due, but the compress thread stopped before it queued any.
        job.transferTotal = 2;
        encrypt.start();
        encrypt.requestStop();
        // join waits at most 2000 ms; isAlive then tells a thread that ended from one still
        // waiting for zips.
        encrypt.join(2000);
        assertFalse(encrypt.isAlive());
    }
}
