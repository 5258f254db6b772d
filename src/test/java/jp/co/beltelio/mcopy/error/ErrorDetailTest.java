/*
 * Runs a print send against the rig's simulated device after telling it to refuse, then checks the
 * error detail screen and its back button. The PrintRig rule supplies the device and the helpers.
 * The test adds one file and starts the send. It waits until the send screen queues another
 * activity and follows it into the error screen, expecting the PRINT_ERR_SYSTEM_OTHER type.
 * Pressing back must lead to the imported file list.
 */
package jp.co.beltelio.mcopy.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.Constant.TalrovelErrorType;
import jp.co.beltelio.mcopy.error.activities.TalrovelErrorDetailActivity;
import jp.co.beltelio.mcopy.print.PrintRig;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileSendActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelImportedFileListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J23: a device that refuses the key exchange ends the send on the error detail screen. */
@RunWith(RobolectricTestRunner.class)
public class ErrorDetailTest {
    @Rule
    public PrintRig rig = new PrintRig();

    @Test
    public void aRefusalShowsItsErrorRowAndBackReturnsToTheList() throws Exception {
        File a = PrintRig.addFile("a.jpg", 1000);
        // Set before send() so the refusal applies to this send.
        rig.device.setRefuse(true);
        TalrovelFileSendActivity send = PrintRig.send();
        // The error screen is started some time after send() returns, so the test polls until an
        // activity is queued.
        PrintRig.await(() -> shadowOf(send).peekNextStartedActivity() != null);
        TalrovelErrorDetailActivity error = PrintRig.followError(send, TalrovelErrorType.PRINT_ERR_SYSTEM_OTHER);
        // The refused send leaves the source file in place, and the device's printed list stays
        // empty.
        assertTrue(a.exists());
        assertEquals(0, rig.device.printedFiles().size());

        error.findViewById(R.id.backButton).performClick();
        Intent list = shadowOf(error).getNextStartedActivity();
        assertEquals(TalrovelImportedFileListActivity.class.getName(), list.getComponent().getClassName());
        // assertEquals compares the whole flag set, so any extra flag on the intent fails this
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, list.getFlags());
        assertTrue(error.isFinishing());
    }
}
