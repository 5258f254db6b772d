/*
 * Checks how the file select screens react to media eject and mount broadcasts. The first test
 * registers a removable volume with the shadow StorageManager and points scan saving at it. It
 * puts one file on the card and one in phone storage, then removes the volume and sends an eject.
 * The screen then offers to fall back to phone storage, and after a mount it lists the folder
 * again. The other two tests open the gallery and document variants through ImportHost and check
 * that each rebuild leaves one search form.
 */
package jp.co.beltelio.mcopy.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;

import app.scan.adapter.ScanFileListAdapter;
import app.util.SdCardHelper;
import jp.co.beltelio.mcopy.ImportHost;
import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.FileSearchType;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.print.activities.TalrovelMultiFileSelectActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * J25: with scans saved to the SD card, an eject on the scanned-file select screen asks to switch
 * back to phone storage and lists it; a mount lists the files again. The gallery select screen
 * reloads too.
 */
@RunWith(RobolectricTestRunner.class)
public class SdCardEjectTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anEjectSwitchesScansToThePhoneAndAMountReloads() throws Exception {
        File sd = tmp.newFolder("sd");
        StorageManager storage = AppBean.getContext().getSystemService(StorageManager.class);
        // A mounted, removable volume, so it can be picked as the place to save scans.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sd", sd, "SD card", UserHandle.getUserHandleForUid(0),
                Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        // Must succeed, or getScanSaveDir would still name phone storage and both files would land
        // there.
        assertTrue(AppBean.getInstance().saveScanSuccessVolume(new SdCardHelper.StorageVolume(sd.getPath())));
        File onCard = new File(AppBean.getInstance().getScanSaveDir(), "scan-2612010900");
        onCard.mkdirs();
        ScanBed.randomFile(onCard, "a.jpg", 100, 1);
        // The phone-storage scan folder, built by hand as the files dir plus scan, the default
        // SettingScreenTest also expects.
        File onPhone = new File(AppBean.getPrintSettings().getFilesDir(), "scan/scan-2612020900");
        onPhone.mkdirs();
        ScanBed.randomFile(onPhone, "b.jpg", 100, 2);
        AppBean.getInstance().setServiceType(ServiceType.PHOTO_PRINT);

        Intent intent = new Intent().putExtra("FILE_SEARCH_TYPE", FileSearchType.SCAN);
        TalrovelMultiFileSelectActivity screen = Robolectric.buildActivity(TalrovelMultiFileSelectActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.document_select_list);
        // Only a.jpg at first, which shows the list reads the card.
        ScanBed.runUntil(() -> names(list).equals("a.jpg"), () -> { });

        // The volume list is emptied before the eject, so any check the app makes finds no card.
        shadowOf(storage).resetStorageVolumeList();
        Context app = AppBean.getContext();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(sd)));
        // Delivers the broadcast and shows the question before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.sd_eject_error_msg), shadowOf(ask).getMessage().toString());
        // Accepting switches scan saving back to phone storage.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ScanBed.runUntil(() -> names(list).equals("b.jpg"), () -> { });
        assertFalse(AppBean.getInstance().isScanSaveToSdCard());

        // Added after the switch, so only a fresh listing triggered by the mount can show it.
        ScanBed.randomFile(onPhone, "c.jpg", 100, 3);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sd)));
        // The names are in adapter order, joined by single spaces.
        ScanBed.runUntil(() -> names(list).equals("b.jpg c.jpg"), () -> { });
        // Each rebuild of the views kept the one search form.
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.search_container)).getChildCount());
    }

    /** The gallery select screen, whose drawer is set up again on each, lists the bucket anew. */
    @Test
    public void theGallerySelectScreenReloadsOnEjectAndMount() throws Exception {
        ImportHost.setUp();
        AppBean.getInstance().setServiceType(ServiceType.PHOTO_PRINT);
        ImportHost.row(ImportHost.image("DCIM", "a.jpg", 3200, 2400), 7, "DCIM", 1000, 1, "image/jpeg");
        TalrovelMultiFileSelectActivity screen = ImportHost.gallery("7");
        GridView grid = screen.findViewById(R.id.gallery_grid);
        Context app = AppBean.getContext();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(Environment.getExternalStorageDirectory())));
        // Added between eject and mount, so a count of 2 proves the mount reloaded the bucket.
        ImportHost.row(ImportHost.image("DCIM", "b.jpg", 3200, 2400), 7, "DCIM", 2000, 1, "image/jpeg");
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        // idleUntil returns whether the condition was met, so its result is asserted.
        assertTrue(ImportHost.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2));
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.gallery_search_container)).getChildCount());
    }

    /** The document select screen, set up again on each, keeps one search form in its drawer. */
    @Test
    public void theDocumentSelectScreenKeepsOneSearchFormOnEjectAndMount() {
        ImportHost.setUp();
        TalrovelMultiFileSelectActivity screen = ImportHost.open(new Intent(AppBean.getContext(), TalrovelMultiFileSelectActivity.class)
                .putExtra("FILE_SEARCH_TYPE", FileSearchType.DOCUMENT));
        Context app = AppBean.getContext();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(Environment.getExternalStorageDirectory())));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.document_search_fragment_container)).getChildCount());
    }

    /**
     * Skips folders and returns an empty string while there is no adapter, so runUntil keeps
     * polling instead of failing.
     */
    private static String names(ListView list) {
        ScanFileListAdapter adapter = (ScanFileListAdapter) list.getAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (!adapter.getItem(i).isFolder()) {
                names.append(names.length() > 0 ? " " : "").append(adapter.getItem(i).getName());
            }
        }
        return names.toString();
    }
}
