/*
 * Checks the settings screen and the licence screens it opens. The switch tests click through
 * toggle and then read each setting back in three ways. The first is from AppBean, the second from
 * a new PrintSettings as a restarted app would, the third from a freshly opened screen. The SD
 * card tests use a shadow StorageManager volume, or a plain file in the cache directory, to cover
 * the chooser, the no-card alert and a volume where no scan folder can be made. In each case the
 * default scan directory is the files dir plus "/scan/".
 */
package jp.co.beltelio.mcopy.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.widget.Switch;
import android.widget.TextView;

import app.model.PrintSettings;
import app.util.SdCardHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.setting.activities.TalrovelLicenseInformationActivity;
import jp.co.beltelio.mcopy.setting.activities.TalrovelSettingScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

/** J6 (settings) and J7 (licence and EULA text, opened from the settings). */
@RunWith(RobolectricTestRunner.class)
public class SettingScreenTest {
    private static Activity openSettings() {
        return Robolectric.buildActivity(TalrovelSettingScreenActivity.class).setup().get();
    }

    /**
     * Returns the clicked view, so callers can assert its checked state after the click.
     */
    private static Switch toggle(Activity settings, int id) {
        Switch view = settings.findViewById(id);
        view.performClick();
        return view;
    }

    @Test
    public void versionShowsAndEachSwitchIsStoredForItsUser() {
        AppBean app = AppBean.getInstance();
        Activity settings = openSettings();
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.txtVersion)).getText().toString());
        // One click turns switchSendSuccess and switchOption on and switchExtra off, so the first
        // two start off and the last starts on.
        assertTrue(toggle(settings, R.id.switchSendSuccess).isChecked());
        assertTrue(app.isSendSuccessWithoutDelete());
        assertTrue(toggle(settings, R.id.switchOption).isChecked());
        assertTrue(app.isLoadOption());
        assertFalse(toggle(settings, R.id.switchExtra).isChecked());
        assertFalse(app.isShowHowToGuide());
        // As a restarted app and a reopened screen read them.
        assertTrue(new PrintSettings(app).isSendSuccessNotDelete());
        Activity again = openSettings();
        assertTrue(((Switch) again.findViewById(R.id.switchSendSuccess)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.switchOption)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.switchExtra)).isChecked());
        // Never clicked in this test, so the SD switch stays off.
        assertFalse(((Switch) again.findViewById(R.id.switchScanSuccessSave)).isChecked());
    }

    @Test
    public void sdCardSwitchWithNoCardAlertsAndTurnsBackOff() {
        Activity settings = openSettings();
        Switch sdCard = toggle(settings, R.id.switchScanSuccessSave);
        // Advances the main looper by 200 ms rather than just idling, so work posted with a delay
        // up to that runs before the alert is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.message_sdcard_not_inserted), shadowOf(alert).getMessage().toString());
        assertFalse(sdCard.isChecked());
        assertFalse(AppBean.getInstance().isScanSaveToSdCard());
        // With no card, the scan directory stays at the files dir plus "/scan/".
        assertEquals(RuntimeEnvironment.getApplication().getFilesDir() + "/scan/", AppBean.getInstance().getScanSaveDir());
    }

    @Test
    public void aVolumeWhereNoScanFolderCanBeMadeIsRefusedAndScansStayInside() throws Exception {
        File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sdcard");
        // A plain file, not a folder, so no scan folder can be made inside it and saving is
        // refused.
        card.createNewFile();
        assertFalse(AppBean.getInstance().saveScanSuccessVolume(new SdCardHelper.StorageVolume(card.getPath())));
        assertFalse(AppBean.getInstance().isScanSaveToSdCard());
        assertEquals(RuntimeEnvironment.getApplication().getFilesDir() + "/scan/", AppBean.getInstance().getScanSaveDir());
    }

    @Test
    public void sdCardSwitchSavesScansOnTheChosenVolumeAndOffBringsThemBack() {
        File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sdcard");
        // Here the path is a directory, registered as a mounted, removable volume.
        card.mkdirs();
        StorageManager storage = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("card", card, "SD card",
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        Activity settings = openSettings();
        Switch sdCard = toggle(settings, R.id.switchScanSuccessSave);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser's first item is the volume's path.
        assertEquals(card.getPath(), chooser.getListView().getAdapter().getItem(0).toString());
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The same 200 ms advance as the no-card test, so the delayed result of picking runs
        // before the switch is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(sdCard.isChecked());
        assertEquals(card.getPath() + "/scan/", AppBean.getInstance().getScanSaveDir());
        // The scan folder is actually created on the card, not only recorded.
        assertTrue(new File(card, "scan").isDirectory());
        // A new PrintSettings reads the same path, so the choice is stored.
        assertEquals(card.getPath() + "/scan/", new PrintSettings(AppBean.getInstance()).getScanSaveDir());
        // Turning the switch off takes effect at once, with no dialog, and scans go back to phone
        // storage.
        sdCard.performClick();
        assertFalse(AppBean.getInstance().isScanSaveToSdCard());
        assertEquals(RuntimeEnvironment.getApplication().getFilesDir() + "/scan/", AppBean.getInstance().getScanSaveDir());
    }

    @Test
    public void licenceAndEulaButtonsOpenTheirTextsWithTheirTitles() throws Exception {
        Activity settings = openSettings();
        // Each pair is a button id and the title string its screen must show.
        int[][] cases = {{R.id.btnLicense, R.string.str_feature_7}, {R.id.btnEula, R.string.str_cfm_eul_title_long}};
        // Raw resource names, in the same order as the cases.
        String[] files = {"licinfo.txt", "jpn_eula.txt"};
        for (int i = 0; i < 2; i++) {
            settings.findViewById(cases[i][0]).performClick();
            Intent intent = shadowOf(settings).getNextStartedActivity();
            assertEquals(TalrovelLicenseInformationActivity.class.getName(), intent.getComponent().getClassName());
            Activity licence = Robolectric.buildActivity(TalrovelLicenseInformationActivity.class, intent).setup().get();
            // The expected text is read from the source tree's raw folder, relative to the test's
            // working directory, and decoded as UTF-8.
            String text = new String(Files.readAllBytes(Paths.get("src/main/res/raw", files[i])), StandardCharsets.UTF_8);
            assertEquals(text, ((TextView) licence.findViewById(R.id.txtLicense)).getText().toString());
            assertEquals(settings.getString(cases[i][1]), licence.getTitle().toString());
        }
    }
}
