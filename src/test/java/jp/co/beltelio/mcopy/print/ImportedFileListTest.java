/*
 * Drives the photo print imported-file list from start to finish, using files that
 * PrintRig.addFile writes, each in its own folder. Rows are ordered by the folders' modification
 * times, and sizes show as whole kilobytes. The selection drives the counts, the delete dialog and
 * which buttons are enabled. Each screen the list starts is read back in start order through
 * PrintRig.follow, so every start must be consumed before the next one can be checked.
 */
package jp.co.beltelio.mcopy.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.common.activities.TalrovelImagePreviewActivity;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.help.activities.TalrovelHowToConnectDfeActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileChoiceModeActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelImportedFileListActivity;
import jp.co.beltelio.mcopy.print.fragment.TalrovelImportedFileListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J16: the imported-file list: counts, selection, delete of the selected files, add, preview, send. */
@RunWith(RobolectricTestRunner.class)
public class ImportedFileListTest {
    @Rule
    public PrintRig rig = new PrintRig();

    /**
     * Reads a TextView of a laid-out row. getChildAt counts on-screen children, so row equals the
     * adapter position only while the list sits at its top, as it does here with few files.
     */
    private static String text(TalrovelImportedFileListActivity list, int row, int id) {
        return ((TextView) list.fragment.listView.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static void click(TalrovelImportedFileListActivity list, int row, int id) {
        // The idle runs what the click posted, and the relayout, before the next read.
        list.fragment.listView.getChildAt(row).findViewById(id).performClick();
        PrintRig.idle();
    }

    @Test
    public void theListShowsSelectsDeletesAddsPreviewsAndSends() throws Exception {
        File a = PrintRig.addFile("a.jpg", 1000);
        File b = PrintRig.addFile("b.jpg", 5000);
        File c = PrintRig.addFile("c.jpg", 4000);
        // The list orders by the folder addFile creates for each file, so the times go on the
        // parent folders: a is newest, then b, then c.
        a.getParentFile().setLastModified(3_000_000_000_000L);
        b.getParentFile().setLastModified(2_000_000_000_000L);
        c.getParentFile().setLastModified(1_000_000_000_000L);
        // Photo print takes images only, so a PDF in its folder is not listed.
        PrintRig.addFile("d.pdf", 100);
        TalrovelImportedFileListActivity list = PrintRig.openList();
        TalrovelImportedFileListFragment fragment = list.fragment;
        // Newest first; new files come selected.
        assertEquals("a.jpg", text(list, 0, R.id.txt_file_name));
        assertEquals("b.jpg", text(list, 1, R.id.txt_file_name));
        // Row 1 is b, with 5000 bytes; 5000 / 1024 is 4.88, shown truncated as 4KB.
        assertEquals("4KB", text(list, 1, R.id.txt_file_size));
        assertEquals("3", fragment.totalCountText.getText().toString());
        assertEquals("3", fragment.selectedCountText.getText().toString());
        // The three files total 1000 + 5000 + 4000 = 10000 bytes, and 10000 / 1024 = 9.77, again
        // truncated, so 9KB.
        assertEquals(" / 9KB", fragment.sizeText.getText().toString());

        // The Wi-Fi view follows the Wi-Fi state.
        assertEquals(list.getString(R.string.wifi_connected_other_company), fragment.wifiNameText.getText().toString());
        PrintRig.joinDeviceNetwork();
        // The list reads the Wi-Fi state again on this broadcast, which the test sends itself
        // after changing the connection info.
        list.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        PrintRig.idle();
        assertEquals(AppBean.getInstance().getDeviceSsid(), fragment.wifiNameText.getText().toString());

        // With all three files selected, the toggle clears every selection, and send and delete
        // stay disabled until a row is picked.
        fragment.selectAllToggle.performClick();
        PrintRig.idle();
        assertEquals("0", fragment.selectedCountText.getText().toString());
        assertFalse(fragment.sendButton.isEnabled() || fragment.deleteButton.isEnabled());
        click(list, 0, R.id.check_region);
        click(list, 1, R.id.check_region);
        assertEquals("2", fragment.selectedCountText.getText().toString());

        // Delete asks with the selected count and removes those files only.
        fragment.deleteButton.performClick();
        PrintRig.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete 2 file(s)?", shadowOf(dialog).getMessage().toString());
        PrintRig.clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Rather than checking right after the click, the test runs the looper until the adapter
        // holds one row.
        PrintRig.await(() -> fragment.adapter.getCount() == 1);
        assertFalse(a.exists() || b.exists());
        assertTrue(c.exists());
        assertEquals("c.jpg", text(list, 0, R.id.txt_file_name));

        fragment.addButton.performClick();
        // Following the add screen consumes its start, so the next follow sees the preview started
        // by the icon click.
        PrintRig.follow(list, TalrovelFileChoiceModeActivity.class);
        click(list, 0, R.id.icon_region);
        assertEquals(c.getPath(), PrintRig.follow(list, TalrovelImagePreviewActivity.class).getIntent()
                .<TalrovelDocument>getParcelableExtra("INTENT_KEY_SCAN_SELECTED_DOCUMENT").getPath());

        // Send goes through the connect guide (on by default) with the selected file.
        fragment.selectAllToggle.performClick();
        fragment.sendButton.performClick();
        ArrayList<TalrovelDocument> sent = PrintRig.follow(list, TalrovelHowToConnectDfeActivity.class).getIntent()
                .getParcelableArrayListExtra("INTENT_KEY_SEND_SELECTED_DOCUMENT");
        assertEquals(c.getPath(), sent.get(0).getPath());
        assertEquals(1, sent.size());
    }
}
