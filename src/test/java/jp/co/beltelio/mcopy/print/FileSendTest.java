/*
 * One end-to-end send through PrintRig, a JUnit rule that gives the files, a device and the folder
 * where the device's files land. The test opens the imported list, presses send, confirms the
 * dialog and answers the network request. It then follows to the send screen, starts the service
 * and waits for COMPLETE. Each step needs the one before it, which is why await polls for each
 * start and state before the next step runs.
 */
package jp.co.beltelio.mcopy.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;

import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileSendActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelImportedFileListActivity;
import jp.co.beltelio.mcopy.print.fragment.TalrovelFileSendFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17: the selected documents go to the device one by one, then the completed view shows. */
@RunWith(RobolectricTestRunner.class)
public class FileSendTest {
    @Rule
    public PrintRig rig = new PrintRig();

    @Test
    public void theDeviceGetsEachSelectedDocumentAndTheSentFilesGo() throws Exception {
        File a = PrintRig.addFile("a.jpg", 3000);
        File b = PrintRig.addFile("b.jpg", 70000);
        // The bytes are read before the send because the sent files are deleted afterwards, as the
        // last assertion checks.
        byte[] aData = Files.readAllBytes(a.toPath());
        byte[] bData = Files.readAllBytes(b.toPath());
        // Guide off and not on the device's network: the list connects on its own.
        AppBean.getInstance().setShowHowToConnectDfe(false);
        TalrovelImportedFileListActivity list = PrintRig.openList();
        list.fragment.sendButton.performClick();
        PrintRig.idle();
        PrintRig.clickDialog(AlertDialog.BUTTON_POSITIVE);
        PrintRig.answerNetworkRequest();
        // The list starts the send screen only after the network request is answered; await polls
        // until that start is queued.
        PrintRig.await(() -> shadowOf(list).peekNextStartedActivity() != null);
        TalrovelFileSendFragment fragment = PrintRig.follow(list, TalrovelFileSendActivity.class).fragment;
        PrintRig.startService();
        PrintRig.await(() -> fragment.uiState == TalrovelFileSendFragment.UIState.COMPLETE);

        // The fragment's count and the device's count must both be 2, and each file the device
        // received must match its original byte for byte.
        assertEquals(2, fragment.sentCount);
        assertEquals(2, rig.device.printedFiles().size());
        assertArrayEquals(aData, Files.readAllBytes(new File(rig.printed, "a.jpg").toPath()));
        assertArrayEquals(bData, Files.readAllBytes(new File(rig.printed, "b.jpg").toPath()));
        assertEquals(2, rig.device.lastStatus()[0]);
        assertFalse(a.exists() || b.exists());
    }
}
