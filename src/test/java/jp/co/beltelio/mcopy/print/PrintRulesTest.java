/*
 * Checks the limits and pre-send checks a print send goes through, and how a failed or completed
 * send treats the imported files, using the list and send screens. Each test starts from the
 * PrintRig defaults: photo print, location on and allowed, 4 GiB free, and a device on the fixed
 * port. Sends from the list land on TalrovelHowToConnectDfeActivity because the guide is on by
 * default. PrintRig.send turns the guide off to run the whole upload against the device.
 */
package jp.co.beltelio.mcopy.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.Constant.TalrovelErrorType;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.help.activities.TalrovelHowToConnectDfeActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileSendActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelImportedFileListActivity;
import jp.co.beltelio.mcopy.print.fragment.TalrovelFileSendFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rules the print jobs rest on: send limits, the checks before a send, refusals, kept files. */
@RunWith(RobolectricTestRunner.class)
public class PrintRulesTest {
    @Rule
    public PrintRig rig = new PrintRig();

    /** Sends from the list; over the limits the warning is answered with "send". */
    private static ArrayList<TalrovelDocument> sendFromList(TalrovelImportedFileListActivity list, boolean warned) {
        list.fragment.sendButton.performClick();
        PrintRig.idle();
        // The warning names the limit of 60; answering with the positive button goes on with the
        // trimmed selection.
        if (warned) {
            assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("60"));
            PrintRig.clickDialog(AlertDialog.BUTTON_POSITIVE);
        }
        // The sent documents are read back from the guide screen's intent, in the order the send
        // built them.
        return PrintRig.follow(list, TalrovelHowToConnectDfeActivity.class).getIntent()
                .getParcelableArrayListExtra("INTENT_KEY_SEND_SELECTED_DOCUMENT");
    }

    private static File sparse(String name, long size) throws Exception {
        // addFile with size 0 makes the folder and an empty file. setLength then gives the file
        // its length without writing the bytes.
        File file = PrintRig.addFile(name, 0);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }

    @Test
    public void overSixtyFilesOrTheSizeLimitTheSendWarnsThenTakesTheLeadingSelectedFilesWithinThem() throws Exception {
        AppBean.getInstance().setServiceType(ServiceType.PLAIN_PAPER_PRINT);
        // Free space is registered again after the service change, since it is bound to the folder
        // getCurrentDir returns at the call.
        PrintRig.setFreeSpace(1L << 40);
        for (int i = 0; i < 60; i++) {
            PrintRig.addFile(i + ".pdf", 10);
        }
        // Exactly 60 files is within the limit, so no warning appears.
        assertEquals(60, sendFromList(PrintRig.openList(), false).size());
        PrintRig.addFile("60.pdf", 10);
        // 61 files bring the warning and send the leading 60.
        assertEquals(60, sendFromList(PrintRig.openList(), true).size());
        // The leading files of the selection only: an unselected file stays behind.
        PrintRig.addFile("61.pdf", 10);
        TalrovelImportedFileListActivity list = PrintRig.openList();
        // Position 0 is deselected below. The 61 files still selected exceed 60, so the send warns
        // and takes 60 of them without this one.
        TalrovelDocument unselected = list.fragment.adapter.getItem(0);
        list.fragment.listView.getChildAt(0).findViewById(R.id.check_region).performClick();
        ArrayList<TalrovelDocument> sent = sendFromList(list, true);
        assertEquals(60, sent.size());
        assertFalse(sent.contains(unselected));

        // 377539788 bytes at most: the walk stops at the first file over it, never skipping ahead.
        AppBean.getInstance().setServiceType(ServiceType.POSTCARD_PRINT);
        PrintRig.setFreeSpace(1L << 40);
        // The folder times order the list as first, second, third. first's 100000000 bytes fit;
        // adding second makes 400000000, over 377539788, so the walk stops. third's 10 bytes would
        // fit beside first but are never reached, which leaves one file.
        File first = sparse("first.pdf", 100_000_000L);
        sparse("second.pdf", 300_000_000L).getParentFile().setLastModified(2_000_000_000_000L);
        PrintRig.addFile("third.pdf", 10).getParentFile().setLastModified(1_000_000_000_000L);
        first.getParentFile().setLastModified(3_000_000_000_000L);
        sent = sendFromList(PrintRig.openList(), true);
        assertEquals(1, sent.size());
        assertEquals(first.getPath(), sent.get(0).getPath());
    }

    @Test
    public void theSendChecksLocationPermissionThenLocationThenFreeSpace() throws Exception {
        // 3280 bytes and the 42152752-byte margin make 10292 blocks of 4096.
        PrintRig.addFile("a.jpg", 3280);
        TalrovelImportedFileListActivity list = PrintRig.openList();
        // The list is opened while the permission still holds; it is taken away only for the send.
        PrintRig.grantLocation(false);
        list.fragment.sendButton.performClick();
        // Each refusal starts the error screen from the list, and followError consumes that start,
        // so the same list can send again.
        Activity error = PrintRig.followError(list, TalrovelErrorType.WIFI_ERR_AUTO_LOCATION_PERMISSION_OFF);
        error.findViewById(R.id.settingsButton).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(error).getNextStartedActivity().getAction());

        PrintRig.grantLocation(true);
        // With the permission back, the location switch is the next check to fail.
        shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        list.fragment.sendButton.performClick();
        error = PrintRig.followError(list, TalrovelErrorType.WIFI_ERR_AUTO_LOCATION_OFF);
        error.findViewById(R.id.settingsButton).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(error).getNextStartedActivity().getAction());

        shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // One block short: 42152128 bytes give 10291 blocks against the 10292 needed, so the space
        // check refuses. The next setting gives exactly 10292 and passes.
        PrintRig.setFreeSpace(42156032L - 4096);
        list.fragment.sendButton.performClick();
        PrintRig.followError(list, TalrovelErrorType.PRINT_ERR_DEVICE_MEMORY_HAS_NOT_ENOUGH);
        PrintRig.setFreeSpace(42156032L);
        list.fragment.sendButton.performClick();
        PrintRig.follow(list, TalrovelHowToConnectDfeActivity.class);
    }

    @Test
    public void aDeviceInAnotherServiceAFailedUploadOrAMissingFileEndsOnTheErrorRowAndKeepsTheFiles() throws Exception {
        File a = PrintRig.addFile("a.jpg", 1000);
        // A device service type that differs from the one the rig set makes the photo print send
        // end on SERVICE_ERR_APP_DIFF_FROM_DFE.
        rig.device.setServiceType("04");
        TalrovelFileSendActivity send = PrintRig.send();
        // peek leaves the start in the queue for followError to take.
        PrintRig.await(() -> shadowOf(send).peekNextStartedActivity() != null);
        PrintRig.followError(send, TalrovelErrorType.SERVICE_ERR_APP_DIFF_FROM_DFE);

        rig.device.setServiceType("01");
        rig.device.setFailUpload(true);
        TalrovelFileSendActivity again = PrintRig.send();
        PrintRig.await(() -> shadowOf(again).peekNextStartedActivity() != null);
        PrintRig.followError(again, TalrovelErrorType.PRINT_ERR_SYSTEM_OTHER);
        assertEquals(4, rig.device.lastStatus()[0]);
        // The failed upload leaves nothing in the device's print folder and the imported file in
        // place.
        assertEquals(0, rig.device.printedFiles().size());
        assertTrue(a.exists());

        // A listed file gone before it is zipped fails the job rather than sending an empty entry.
        rig.device.setFailUpload(false);
        File b = PrintRig.addFile("b.jpg", 1000);
        TalrovelImportedFileListActivity list = PrintRig.openList();
        // The list already holds b, next to a, which the failed sends kept, so the send still
        // includes the missing file.
        assertTrue(b.delete());
        TalrovelFileSendActivity gone = PrintRig.send(list);
        PrintRig.await(() -> shadowOf(gone).peekNextStartedActivity() != null);
        PrintRig.followError(gone, TalrovelErrorType.PRINT_ERR_SYSTEM_TMP_FILE_CREATE);
    }

    @Test
    public void keepFilesAfterSendingKeepsThePrintedFilesUnselected() throws Exception {
        File a = PrintRig.addFile("a.jpg", 1000);
        // With this set, a completed send must keep the file.
        AppBean.getInstance().setSendSuccessWithoutDelete(true);
        TalrovelImportedFileListActivity list = PrintRig.openList();
        TalrovelFileSendActivity send = PrintRig.send(list);
        // Runs the looper until the send screen's fragment reports COMPLETE.
        PrintRig.await(() -> send.fragment.uiState == TalrovelFileSendFragment.UIState.COMPLETE);
        assertTrue(a.exists());
        assertEquals(1, rig.device.printedFiles().size());

        // Closing the completed view hands the result back, and the list reloads.
        send.findViewById(R.id.talrovel_file_send_cancel_btn).performClick();
        assertTrue(send.isFinishing());
        // The two activities were built apart, so the result goes to the list by hand, with the
        // send screen's intent and result intent.
        shadowOf(list).receiveResult(send.getIntent(), Activity.RESULT_OK, shadowOf(send).getResultIntent());
        // After the reload, the kept file is listed again but not selected.
        PrintRig.await(() -> list.fragment.adapter.getSelectedCount() == 0);
        assertEquals(1, list.fragment.adapter.getCount());
    }
}
