/*
 * Lays out work and saved copies for four recorded paths in different states and checks which ones
 * the recovery manager keeps. It also checks how the manager judges room in the save folder and
 * what it says when room is short. Clearing one path must then drop only that path.
 */
package jp.co.beltelio.mcopy.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import jp.co.beltelio.mcopy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * J20: the rule that picks the scanned files whose copy into the scan folder was interrupted
 * (listed by AppBean.addRecoveryFile, not yet cleared by removeRecoveryFile). The main menu's
 * recovery of them at start is in MainMenuTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanRecoveryTest {
    /**
     * The path is appended to getScanTempDir() with no separator; the bytes are zeros, since only
     * the length matters.
     */
    private static void workCopy(String path, int size) throws Exception {
        File file = new File(AppBean.getInstance().getScanTempDir() + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
    }

    private static void savedCopy(String path, int size) throws Exception {
        // Same as workCopy, but under getScanSaveDir().
        File file = new File(AppBean.getInstance().getScanSaveDir() + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
    }

    @Test
    public void onlyAWorkCopyLongerThanItsSavedCopyIsRecoveredWhenThereIsRoom() throws Exception {
        workCopy("d/new.jpg", 1500);
        workCopy("d/short.jpg", 10);
        savedCopy("d/short.jpg", 5);
        workCopy("d/same.jpg", 10);
        savedCopy("d/same.jpg", 10);
        // gone.jpg has no work copy, new.jpg no saved copy, short.jpg a work copy longer than its
        // saved one, and same.jpg equal lengths.
        for (String path : new String[] {"d/gone.jpg", "d/new.jpg", "d/short.jpg", "d/same.jpg"}) {
            AppBean.getInstance().addRecoveryFile(path);
        }
        ScanRecoveryManager manager = new ScanRecoveryManager();
        assertTrue(manager.hasFilesToRecover());
        // After the manager is built, the recovery list is expected to hold only the kept paths,
        // in the order they were added.
        assertEquals(Arrays.asList("d/new.jpg", "d/short.jpg"), AppBean.getInstance().getRecoveryFileList());

        // 1510 bytes needed, 1 block (4096 bytes) free: enough; none free: the shortfall is told
        ShadowStatFs.registerStats(AppBean.getInstance().getScanSaveDir(), 2, 1, 1);
        assertTrue(manager.checkStorage());
        ShadowStatFs.registerStats(AppBean.getInstance().getScanSaveDir(), 2, 0, 0);
        assertFalse(manager.checkStorage());
        // The message is expected to give the shortfall as 2KB when 1510 bytes are needed and none
        // are available.
        assertEquals(AppBean.getContext().getString(R.string.error_scan_recovery_storage, "2KB"), manager.getErrorMessage());

        AppBean.getInstance().removeRecoveryFile("d/new.jpg");
        // Removing one path leaves the others in place.
        assertEquals(Arrays.asList("d/short.jpg"), AppBean.getInstance().getRecoveryFileList());
    }
}
