/*
 * Drives a full scan through a stub copier under Robolectric, from the scan list's manual-connect
 * button to the saved files showing in the list. The click starts the pre-scan service, and when
 * that service ends the list opens the process screen. The test then steps the service again and
 * polls the screen, recording each distinct title and progress text. At the save-confirmation step
 * it drops two files into the device's folder. Setup starts the device over temporary folders, and
 * teardown stops it, so the stub never outlives what it reads.
 */
package jp.co.beltelio.mcopy.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.scan.activities.TalrovelScanFileListActivity;
import jp.co.beltelio.mcopy.scan.activities.TalrovelScanProcessActivity;
import jp.co.beltelio.mcopy.scan.fragment.TalrovelScanProcessFragment;
import jp.co.beltelio.mcopy.scan.fragment.TalrovelScanProcessFragment.UIState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.device.DeviceStub;

/**
 * J19: manual connect on the scan list runs the pre-scan, whose end opens the scan process screen;
 * it shows the connection number, the save confirmation after the key exchange and the progress
 * after the file list, and returns to the list with the device's files saved byte for byte.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanFromDeviceTest {
    /**
     * JUnit creates fresh folders under this root for each test and deletes them afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DeviceStub device;
    private File scanned;

    @Before
    public void setUp() throws Exception {
        // The path is only named, not created, so the device has no scanned folder until the
        // atomic move below renames one into place.
        scanned = new File(tmp.getRoot(), "scanned");
        device = ScanBed.startDevice(scanned, tmp.newFolder("printed"));
        ScanBed.joinDeviceWifi();
        // Enough free space that the scan is not refused; ScanProcessOutcomesTest shows a small
        // count making it fail.
        ScanBed.freeBlocks(1000);
        AppBean.getInstance().setServiceType(ServiceType.SCAN);
        // With the guide off, manual connect starts the pre-scan service directly instead of
        // opening the guide screen, as ScanListTest shows.
        AppBean.getInstance().setShowHowToConnectDfe(false);
    }

    @After
    public void tearDown() {
        ScanBed.stopDevice(device);
    }

    @Test
    public void theDevicesFilesAreSavedAndTheListShowsThem() throws Exception {
        ActivityController<TalrovelScanFileListActivity> list = Robolectric.buildActivity(TalrovelScanFileListActivity.class).setup();
        // The click goes to the view inside the item's action view, the same view ScanListTest
        // clicks.
        ScanBed.click(shadowOf(list.get()).getOptionsMenu().findItem(R.id.talrovel_menu_manual_connect).getActionView()
                .findViewById(R.id.talrovel_menu_manual_connect_id));
        // Steps the pre-scan service the click started; its end is what makes the list start the
        // process screen.
        ScanBed.runStartedService();
        // The empty second lambda adds no work between polls; only the condition is rechecked.
        ScanBed.runUntil(() -> shadowOf(list.get()).peekNextStartedActivity() != null, () -> { });
        Intent open = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(TalrovelScanProcessActivity.class.getName(), open.getComponent().getClassName());

        // Built from the very intent the list started, so the process screen receives its extras.
        TalrovelScanProcessActivity screen = Robolectric.buildActivity(TalrovelScanProcessActivity.class, open).setup().get();
        TalrovelScanProcessFragment fragment = screen.processFragment;
        assertEquals(UIState.CONFIRM_CONNECTION_NUMBER, fragment.uiState);
        // The number on screen must be the fragment's, which the device later receives.
        assertEquals(fragment.connectionNumber, ((TextView) screen.findViewById(R.id.connection_number_text)).getText().toString());
        // Second service step: the connection and transfer the screen now waits on.
        ScanBed.runStartedService();
        List<String> seen = new ArrayList<>();
        File a = new File(scanned, "a.jpg");
        File b = new File(scanned, "b.pdf");
        ScanBed.runUntil(screen::isFinishing, () -> {
            String state = screen.getTitle() + (fragment.uiState == UIState.IN_PROGRESS ? " " + text(fragment, R.id.scan_progress_detail)
                    + " " + text(fragment, R.id.scan_progress_count) : "");
            // Only changes are kept, so the list does not depend on how often runUntil polls.
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(state)) {
                seen.add(state);
            }
            // The a.exists check makes this run once, since after the move the file is there.
            if (fragment.uiState == UIState.CONFIRM_SAVE_FILE && !a.exists()) {
                try { // the user saves on the copier: the scanned files appear there, both at once
                    File staged = tmp.newFolder("staged");
                    ScanBed.randomFile(staged, "a.jpg", 30000, 1);
                    ScanBed.randomFile(staged, "b.pdf", 5000, 2);
                    // Renaming the whole staged folder onto the absent scanned path means the
                    // device never lists one file without the other.
                    Files.move(staged.toPath(), scanned.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        assertEquals("Connection number", seen.get(0));
        assertEquals("Save scanned files", seen.get(1));
        // 30000 + 5000 = 35000 bytes, 34.18 KB at 1024 bytes per KB, shown as 34KB.
        assertEquals("Receiving    Files   2   file(s)\nSize: 34KB in total 2", seen.get(seen.size() - 1));
        assertEquals(Integer.parseInt(fragment.connectionNumber), device.connectNo());
        assertEquals(2, device.lastStatus()[0]);
        // Files land in a subfolder, named by the device, under the current scan save directory.
        File saved = new File(AppBean.getInstance().getScanSaveDir(), device.saveDir());
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(saved, "a.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(saved, "b.pdf").toPath()));
        assertTrue(AppBean.getInstance().getRecoveryFileList().isEmpty());

        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(TalrovelScanFileListActivity.class.getName(), back.getComponent().getClassName());
        // The returning intent is delivered to the existing list, not to a new instance, and the
        // list must reload to count both files.
        list.newIntent(back);
        ScanBed.runUntil(() -> list.get().importedFileFragment.mAdapter.countActive() == 2, () -> { });
    }

    /**
     * Reads through the fragment's content view, where the progress texts live.
     */
    private static String text(TalrovelScanProcessFragment fragment, int id) {
        return ((TextView) fragment.contentView.findViewById(id)).getText().toString();
    }
}
