package jp.co.beltelio.mcopy.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.main.activities.TalrovelMainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * J20: a scanned file whose copy into the scan folder was interrupted (listed by
 * AppBean.setCurrentFilePath, not yet cleared by addSavedFilePath) is copied there when the main
 * menu starts; and the rule that picks such files.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanRecoveryTest {
    private static byte[] workCopy(String path, int size) throws Exception {
        File file = new File(AppBean.getInstance().getScanTempDir() + path);
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) size);
        Files.write(file.toPath(), data);
        return data;
    }

    private static void savedCopy(String path, int size) throws Exception {
        File file = new File(AppBean.getInstance().getScanSaveDir() + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
    }

    @Test
    public void theMainMenuRecoversAnInterruptedSave() throws Exception {
        String path = "scan-2612010900/a.jpg";
        byte[] data = workCopy(path, 3000);
        AppBean.getInstance().setCurrentFilePath(path);
        ShadowStatFs.registerStats(AppBean.getPrintSettings().getFilesDir(), 200, 100, 100);

        Robolectric.buildActivity(TalrovelMainMenuActivity.class).setup();
        String success = AppBean.getContext().getString(R.string.alert_success_scan_recovery);
        long end = System.currentTimeMillis() + 20000;
        while (!success.equals(message())) {
            assertTrue("no recovery result", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertArrayEquals(data, Files.readAllBytes(new File(AppBean.getInstance().getScanSaveDir() + path).toPath()));
        assertFalse(new File(AppBean.getInstance().getScanTempDir() + path).exists());
        assertTrue(AppBean.getInstance().getRecoveryFileList().isEmpty());
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void onlyAWorkCopyLongerThanItsSavedCopyIsRecoveredWhenThereIsRoom() throws Exception {
        workCopy("d/new.jpg", 1500);
        workCopy("d/short.jpg", 10);
        savedCopy("d/short.jpg", 5);
        workCopy("d/same.jpg", 10);
        savedCopy("d/same.jpg", 10);
        for (String path : new String[] {"d/gone.jpg", "d/new.jpg", "d/short.jpg", "d/same.jpg"}) {
            AppBean.getInstance().setCurrentFilePath(path);
        }
        ScanRecoveryManager manager = new ScanRecoveryManager();
        assertTrue(manager.hasFilesToRecover());
        assertEquals(Arrays.asList("d/new.jpg", "d/short.jpg"), AppBean.getInstance().getRecoveryFileList());

        // 1510 bytes needed, 1 block (4096 bytes) free: enough; none free: the shortfall is told
        ShadowStatFs.registerStats(AppBean.getInstance().getScanSaveDir(), 2, 1, 1);
        assertTrue(manager.checkStorage());
        ShadowStatFs.registerStats(AppBean.getInstance().getScanSaveDir(), 2, 0, 0);
        assertFalse(manager.checkStorage());
        assertEquals(AppBean.getContext().getString(R.string.error_scan_recovery_storage, "2KB"), manager.getErrorMessage());

        AppBean.getInstance().addSavedFilePath("d/new.jpg");
        assertEquals(Arrays.asList("d/short.jpg"), AppBean.getInstance().getRecoveryFileList());
    }
}
