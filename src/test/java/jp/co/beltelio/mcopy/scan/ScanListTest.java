/*
 * Checks the scan list screen against real folders in the scan save directory. It covers row order
 * and sizes, the storage and save-location lines, and the Wi-Fi name in the menu. It then covers
 * preview, sharing and deleting of checked files, and both branches of manual connect. The test is
 * one long sequence, so each step relies on the selection and folders that earlier steps left.
 * Setup calls forgetFileProviderRoots before anything is shared.
 */
package jp.co.beltelio.mcopy.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.common.activities.TalrovelImagePreviewActivity;
import jp.co.beltelio.mcopy.dfe.DFEConnectionService;
import jp.co.beltelio.mcopy.help.activities.TalrovelHowToConnectDfeActivity;
import jp.co.beltelio.mcopy.scan.activities.TalrovelScanFileListActivity;
import jp.co.beltelio.mcopy.scan.fragment.TalrovelImportedScanFileListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J18: the scan list shows the scan folder, shares and deletes the selected files, and connects. */
@RunWith(RobolectricTestRunner.class)
public class ScanListTest {
    @Before
    public void setUp() throws Exception {
        jp.co.beltelio.mcopy.ImportHost.forgetFileProviderRoots();
        ScanBed.joinDeviceWifi();
        ScanBed.freeBlocks(1000);
        AppBean.getInstance().setServiceType(ServiceType.SCAN);
    }

    @Test
    public void listsSharesDeletesTheSelectedAndConnects() throws Exception {
        // The two folders differ only in name; the list shows scan-2612020900 first.
        File first = new File(AppBean.getInstance().getScanSaveDir(), "scan-2612010900");
        File second = new File(AppBean.getInstance().getScanSaveDir(), "scan-2612020900");
        first.mkdirs();
        second.mkdirs();
        ScanBed.randomFile(first, "a.jpg", 3000, 1);
        ScanBed.randomFile(first, "b.jpg", 2000, 2);
        ScanBed.randomFile(second, "c.jpg", 5000, 3);
        TalrovelScanFileListActivity screen = Robolectric.buildActivity(TalrovelScanFileListActivity.class).setup().get();
        TalrovelImportedScanFileListFragment list = screen.importedFileFragment;
        // The adapter is set after the screen is built, so the rows can only be read once it
        // exists.
        ScanBed.runUntil(() -> list.mAdapter != null, () -> { });

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.mAdapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time, so no row is
            // reused between indices.
            View row = list.mAdapter.getView(i, null, list.mListView);
            rows.add(list.mAdapter.getItem(i).isFolder() ? "[" + text(row, R.id.scan_file_folder_name) + "]"
                    : text(row, R.id.scan_file_name) + " " + text(row, R.id.scan_file_size));
        }
        // Each folder is followed by its files, and sizes are whole KB rounded down: 5000/1024 =
        // 4.88 shows 4KB, 3000 shows 2KB, 2000 shows 1KB. That fixes the indices used below: 1 is
        // c.jpg, 3 is a.jpg, 4 is b.jpg.
        assertEquals("[[scan-2612020900], c.jpg 4KB, [scan-2612010900], a.jpg 2KB, b.jpg 1KB]", rows.toString());
        assertEquals("Free space: 2.0MB", text(screen.getWindow().getDecorView(), R.id.talrovel_storage_information));
        assertEquals("Save location: Phone storage.", text(screen.getWindow().getDecorView(), R.id.talrovel_print_mode_information));

        assertEquals(AppBean.getInstance().getDeviceSsid(), text(shadowOf(screen).getOptionsMenu()
                .findItem(R.id.talrovel_menu_wifi_state).getActionView(), R.id.talrovel_menu_wifi_text));
        // Row 3 is a.jpg; its preview button opens the image preview screen.
        ScanBed.click(list.mAdapter.getView(3, null, list.mListView).findViewById(R.id.scan_file_preview_button));
        assertEquals(TalrovelImagePreviewActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // c.jpg and b.jpg selected: sent to another app through the FileProvider (a photo app among
        // those that take them), then deleted
        ComponentName photos = new ComponentName("com.example.photos", "com.example.photos.Share");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(photos);
        IntentFilter images = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        images.addCategory(Intent.CATEGORY_DEFAULT);
        images.addDataType("image/*");
        // The filter lets the package manager query below find this app for a multi-image send.
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(photos, images);
        // Checks c.jpg and b.jpg, one file in each folder.
        for (int i : new int[] {1, 4}) {
            ScanBed.click(list.mAdapter.getView(i, null, list.mListView).findViewById(R.id.document_check_area));
        }
        ScanBed.click(screen.findViewById(R.id.send_button));
        // The screen starts a chooser from the application context; the real send intent is the
        // chooser's EXTRA_INTENT.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(streams.get(0).toString().startsWith("content://jp.co.beltelio.mcopy.fileprovider/"));
        assertEquals(2, streams.size());
        assertTrue(screen.getPackageManager().queryIntentActivities(send, 0).stream()
                .anyMatch(app -> app.activityInfo.packageName.equals(photos.getPackageName())));
        // This button asks for confirmation, and the dialog's positive button deletes the checked
        // files.
        ScanBed.click(screen.findViewById(R.id.preview_button));
        // Runs the main looper so the dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only a.jpg stays active after the delete.
        ScanBed.runUntil(() -> list.mAdapter.countActive() == 1, () -> { });
        assertTrue(new File(first, "a.jpg").exists());
        assertFalse(new File(first, "b.jpg").exists());
        // The second folder is removed as well, because its only file was deleted.
        assertFalse(second.exists());

        // manual connect: the connect guide while it is on, else the pre-scan (service "30") starts
        View connect = shadowOf(screen).getOptionsMenu().findItem(R.id.talrovel_menu_manual_connect).getActionView()
                .findViewById(R.id.talrovel_menu_manual_connect_id);
        // The guide is on by default, so this first click opens the guide instead of connecting.
        ScanBed.click(connect);
        Intent guide = shadowOf(screen).getNextStartedActivity();
        assertEquals(TalrovelHowToConnectDfeActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("02", guide.getStringExtra("INTENT_KEY_APP_TYPE"));
        AppBean.getInstance().setShowHowToConnectDfe(false);
        ScanBed.click(connect);
        // With the guide off, the same click starts the connection service from the application
        // context.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DFEConnectionService.class.getName(), service.getComponent().getClassName());
        assertEquals("30", service.getStringExtra("INTENT_KEY_SEND_DFE_SERVICE_TYPE"));
    }

    /**
     * Finds the TextView by id under any parent, whether a list row or the window's decor view.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
