/*
 * Runs the scan process screen against the stub device in the ways a scan ends without saving.
 * These are a refusal, too little space, a confirmed cancel, a result after the screen is gone,
 * and a declined cancel followed by a lost file. Tests build the screen with start, which steps
 * the service once, then wait in next for the screen it opens. assertErrorDetail checks the
 * recorded last error and, unless given -1, the last status the device received.
 */
package jp.co.beltelio.mcopy.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import app.model.PrintSettings;
import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.Constant.TalrovelErrorType;
import jp.co.beltelio.mcopy.app.DFEServiceMessageType;
import jp.co.beltelio.mcopy.common.activities.TalrovelProcessCancelActivity;
import jp.co.beltelio.mcopy.error.activities.TalrovelErrorDetailActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.device.DeviceStub;

/** How a scan ends other than in success: refusal, too little space, cancel, a failed download. */
@RunWith(RobolectricTestRunner.class)
public class ScanProcessOutcomesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DeviceStub device;
    private File scanned;
    private TalrovelScanProcessActivity screen;

    @Before
    public void setUp() throws Exception {
        // Unlike ScanFromDeviceTest, the device folder exists from the start, so tests can put
        // files straight into it.
        scanned = tmp.newFolder("scanned");
        device = ScanBed.startDevice(scanned, tmp.newFolder("printed"));
        ScanBed.joinDeviceWifi();
        ScanBed.freeBlocks(1000);
    }

    @After
    public void tearDown() {
        ScanBed.stopDevice(device);
    }

    /**
     * Sets the screen field that next and cancelAsked read, so start must run before them.
     */
    private TalrovelScanProcessFragment start() {
        screen = Robolectric.buildActivity(TalrovelScanProcessActivity.class).setup().get();
        ScanBed.runStartedService();
        return screen.processFragment;
    }

    /**
     * getNextStartedActivity removes what it returns, so each call yields the next started screen.
     */
    private Intent next() throws InterruptedException {
        ScanBed.runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, () -> { });
        return shadowOf(screen).getNextStartedActivity();
    }

    private void assertErrorDetail(TalrovelErrorType error, int status) throws InterruptedException {
        assertEquals(TalrovelErrorDetailActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(error, PrintSettings.getLastError());
        // A negative status skips the device check; the refusal case passes -1.
        if (status >= 0) {
            assertEquals(status, device.lastStatus()[0]);
        }
    }

    private AlertDialog cancelAsked(TalrovelScanProcessFragment fragment) throws InterruptedException {
        // The cancel is only offered once the screen reaches save confirmation.
        ScanBed.runUntil(() -> fragment.uiState == UIState.CONFIRM_SAVE_FILE, () -> { });
        Thread.sleep(110); // DialogHelper.canExecuteClickEvent
        shadowOf(screen).clickMenuItem(R.id.action_cancel_scan);
        // Runs the main looper so the cancel question is shown before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aRefusalShowsTheConnectionError() throws Exception {
        // Set before start, so the very first connection is refused.
        device.setRefuse(true);
        start();
        assertErrorDetail(TalrovelErrorType.SCAN_ERR_CONFIRM_PIN_DFE_SERVICE_STOPPED, -1);
    }

    @Test
    public void tooLittleSpaceSends06AndShowsItsError() throws Exception {
        ScanBed.randomFile(scanned, "a.jpg", 30000, 1);
        ScanBed.freeBlocks(14); // 57344 bytes, less than twice the 30 KB to receive
        start();
        assertErrorDetail(TalrovelErrorType.SCAN_ERR_DEVICE_HAS_NOT_ENOUGH, 6);
    }

    @Test
    public void aConfirmedCancelSends03AndEndsOnTheScanCancelScreen() throws Exception {
        AlertDialog ask = cancelAsked(start());
        // The positive button confirms the cancel.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent cancelled = next();
        assertEquals(TalrovelProcessCancelActivity.class.getName(), cancelled.getComponent().getClassName());
        assertEquals("02", cancelled.getStringExtra("INTENT_KEY_APP_TYPE"));
        assertEquals(screen.getString(R.string.scan_receive_cancelled), cancelled.getStringExtra("INTENT_SCAN_CANCEL_MESSAGE"));
        assertEquals(3, device.lastStatus()[0]);
    }

    @Test
    public void aResultThatArrivesOnceTheScreenIsGoneIsDropped() {
        ActivityController<TalrovelScanProcessActivity> gone = Robolectric.buildActivity(TalrovelScanProcessActivity.class).setup();
        TalrovelScanProcessFragment fragment = gone.get().processFragment;
        // The activity is destroyed before the message is posted, so the handler runs with no
        // screen left.
        gone.pause().stop().destroy();
        // Sends what 0 with RESULT_CANCEL as obj straight to the fragment's handler, as the
        // service would.
        fragment.messageHandler.obtainMessage(0, DFEServiceMessageType.RESULT_CANCEL).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        // Null means the dropped result started no screen.
        assertNull(shadowOf(gone.get()).getNextStartedActivity());
    }

    @Test
    public void aDeclinedCancelGoesOnAndAFailedDownloadShowsTheError() throws Exception {
        TalrovelScanProcessFragment fragment = start();
        AlertDialog ask = cancelAsked(fragment);
        // while the question is open the transfer waits before its first file; the file list
        // arrives, and then the device loses the file
        File a = ScanBed.randomFile(scanned, "a.jpg", 3000, 1);
        // The file is added only after the question is open; waiting for IN_PROGRESS shows the
        // file list arrived.
        ScanBed.runUntil(() -> fragment.uiState == UIState.IN_PROGRESS, () -> { });
        // Deleted before the answer, so the resumed transfer asks for a file the device no longer
        // has.
        a.delete();
        // Declining lets the transfer continue, and it fails on the missing file.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertErrorDetail(TalrovelErrorType.SCAN_ERR_GET_FILE_DFE_SERVICE_STOPPED, 4);
    }
}
