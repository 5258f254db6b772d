/*
 * Builds scan folders holding images and a PDF, opens the multi-file select screen in scan mode,
 * picks one image and confirms. It then checks that the import placed a byte-for-byte copy of that
 * image in the photo print folder. The rows come from the scan folders, filtered to images for
 * photo print, and the confirm leads on to the imported-file list.
 */
package jp.co.beltelio.mcopy.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.scan.adapter.ScanFileListAdapter;
import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.FileSearchType;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.print.activities.TalrovelImportedFileListActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelMultiFileSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J21: scanned files picked on the select screen are copied into the print service's folder. */
@RunWith(RobolectricTestRunner.class)
public class ScanFileSelectTest {
    @Test
    public void theSelectedScansGoIntoThePrintList() throws Exception {
        AppBean.getInstance().setServiceType(ServiceType.PHOTO_PRINT);
        // 100000 blocks of 4 KB are 400000 KB, far more than twice the 6000 bytes of the three
        // files.
        ScanBed.freeBlocks(100000); // the import wants more KB free than twice the files' bytes
        File folder = new File(AppBean.getInstance().getScanSaveDir(), "scan-2612010900");
        folder.mkdirs();
        File a = ScanBed.randomFile(folder, "a.jpg", 3000, 1);
        File documents = new File(AppBean.getInstance().getScanSaveDir(), "scan-2612020900");
        documents.mkdirs();
        // This folder holds only a PDF, so for photo print neither it nor its file is listed.
        ScanBed.randomFile(documents, "b.pdf", 2000, 2);
        ScanBed.randomFile(folder, "c.png", 1000, 3);

        Intent intent = new Intent().putExtra("FILE_SEARCH_TYPE", FileSearchType.SCAN);
        TalrovelMultiFileSelectActivity screen = Robolectric.buildActivity(TalrovelMultiFileSelectActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.document_select_list);
        // The adapter is set once the files are loaded; the step does nothing, so the loop only
        // runs the looper.
        ScanBed.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, () -> { });
        ScanFileListAdapter adapter = (ScanFileListAdapter) list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with a null convertView inflates a new row, so text is read without the
            // ListView laying rows out. Folder rows keep their name in a different view.
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(
                    adapter.getItem(i).isFolder() ? R.id.scan_file_folder_name : R.id.scan_file_name)).getText().toString());
        }
        assertEquals("[scan-2612010900, a.jpg, c.png]", rows.toString()); // photo print takes images only

        // Row 1 is a.jpg, and selecting it enables the confirm button.
        ScanBed.click(adapter.getView(1, null, list).findViewById(R.id.document_check_area));
        assertTrue(screen.confirmButton.isEnabled());
        ScanBed.click(screen.confirmButton);
        // Runs looper tasks until the screen finishes, then reads the start it left.
        ScanBed.runUntil(screen::isFinishing, () -> { });
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(TalrovelImportedFileListActivity.class.getName(), next.getComponent().getClassName());
        File photos = new File(AppBean.getInstance().getPhotoPrintFolderPath());
        // The copy uses the same <name>/<name> layout that PrintRig.addFile writes; c.png, which
        // was not picked, is absent.
        assertArrayEquals(new String[] {"a.jpg"}, photos.list()); // a folder holding the document
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(photos, "a.jpg/a.jpg").toPath()));
    }
}
