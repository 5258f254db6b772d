/*
 * Holds an upload open on a local socket that never answers, so cancel can be pressed while
 * sending is in progress. The first cancel is declined and the second confirmed. The test then
 * checks the device status, that the source file remains, and the path to the cancel screen and
 * from its button back to the imported-file list. PrintRig supplies the device, the send screen
 * and the waits.
 */
package jp.co.beltelio.mcopy.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.common.activities.TalrovelProcessCancelActivity;
import jp.co.beltelio.mcopy.dfe.DFEConnectionService;
import jp.co.beltelio.mcopy.print.PrintRig;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileSendActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelImportedFileListActivity;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J24: cancel during the upload asks, stops the send and opens the print cancel screen. */
@RunWith(RobolectricTestRunner.class)
public class ProcessCancelTest {
    @Rule
    public PrintRig rig = new PrintRig();

    @Test
    public void cancelDuringTheUploadOpensTheCancelScreenWhoseButtonReturnsToTheList() throws Exception {
        File a = PrintRig.addFile("a.jpg", 1000);
        // The device takes its time over the upload: the request reaches a port that does not answer.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Port 0 asks the system for a free port, with a backlog of 1, on loopback only; the
            // http.proxyPort system property is pointed at that port.
            System.setProperty("http.proxyPort", String.valueOf(slow.getLocalPort()));
            // accept waits at most 20 s; if no connection comes, it throws SocketTimeoutException
            // and the test fails.
            slow.setSoTimeout(20000);
            TalrovelFileSendActivity send = PrintRig.send();
            // The accepted socket is never read or answered, so the upload stays pending until the
            // try ends and closes it.
            try (Socket upload = slow.accept()) {
                // The first answer keeps sending; the second stops it.
                shadowOf(send).clickMenuItem(R.id.talrovel_action_btn_cancel);
                PrintRig.idle();
                PrintRig.clickDialog(AlertDialog.BUTTON_NEGATIVE);
                // Declining must not mark DFEConnectionService as cancelled.
                assertFalse(DFEConnectionService.isCancelled());
                // Spaces the second menu click 150 ms after the first.
                Thread.sleep(150);
                shadowOf(send).clickMenuItem(R.id.talrovel_action_btn_cancel);
                PrintRig.idle();
                PrintRig.clickDialog(AlertDialog.BUTTON_POSITIVE);
                // Waits until the send screen starts its next screen.
                PrintRig.await(() -> shadowOf(send).peekNextStartedActivity() != null);
            }
            assertEquals(3, rig.device.lastStatus()[0]);
            // The cancelled send leaves the source file in place.
            assertTrue(a.exists());
            // follow opens the screen the send screen started, which must be the cancel screen
            // while the send screen is finishing.
            TalrovelProcessCancelActivity cancel = PrintRig.follow(send, TalrovelProcessCancelActivity.class);
            assertTrue(send.isFinishing());

            Button back = cancel.findViewById(R.id.import_mcopy_button);
            // The back button is expected to be labelled with the service name.
            assertEquals(TalrovelHelper.getServiceName(), back.getText().toString());
            back.performClick();
            // Its click starts the imported-file list and finishes the cancel screen.
            Intent list = shadowOf(cancel).getNextStartedActivity();
            assertEquals(TalrovelImportedFileListActivity.class.getName(), list.getComponent().getClassName());
            assertTrue(cancel.isFinishing());
        }
    }
}
