/*
 * Tests the main menu activity. Its buttons set AppBean's service type and open their screens, and
 * its start-up work moves old print files and recovers an interrupted scan. Helpers write 100-byte
 * files, click a view and read the next intent, and find the confirm dialog by its fragment tag.
 * leftovers() sets up the start-up case shared by two tests, which differ only in whether free
 * space is registered with ShadowStatFs. The last test installs the process lifecycle provider. It
 * checks that the store guide shows on the first resume, but not after a return while the app
 * stayed in the foreground, nor after a second in the background.
 */
package jp.co.beltelio.mcopy.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.HelpType;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.help.activities.TalrovelHowToUseActivity;
import jp.co.beltelio.mcopy.help.activities.TalrovelShowHowToUseActivity;
import jp.co.beltelio.mcopy.main.activities.TalrovelMainMenuActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileChoiceModeActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelImportedFileListActivity;
import jp.co.beltelio.mcopy.scan.activities.TalrovelScanFileListActivity;
import jp.co.beltelio.mcopy.setting.activities.TalrovelSettingScreenActivity;
import jp.co.beltelio.mcopy.ui.dialog.TalrovelGuideDialog;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** J5: the main menu's buttons and menu, its start-up checks and the store guide on resume. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Creates parent directories first, so nested paths work. Every file is 100 zero bytes, the
     * size the later length and message checks expect.
     */
    private static void file(String path) throws IOException {
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[100]);
        }
    }

    /**
     * Takes the next started intent; this is null if the click started nothing.
     */
    private static Intent click(Activity menu, int id) {
        menu.findViewById(id).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void buttonsSetTheServiceAndOpenTheirScreens() throws IOException {
        // Placed before setup, so the menu starts with a plain-paper print file already present.
        file(AppBean.getInstance().getPlainPaperPrintFolderPath() + "doc.pdf/doc.pdf");
        Activity menu = Robolectric.buildActivity(TalrovelMainMenuActivity.class).setup().get();
        // The service type is read right after each click, because each button overwrites the type
        // set by the one before.
        assertEquals(TalrovelFileChoiceModeActivity.class.getName(), screen(click(menu, R.id.buttonPhotoPrint)));
        assertEquals(ServiceType.PHOTO_PRINT, AppBean.getInstance().getServiceType());
        assertEquals(TalrovelImportedFileListActivity.class.getName(), screen(click(menu, R.id.buttonPlainPaperPrint)));
        assertEquals(ServiceType.PLAIN_PAPER_PRINT, AppBean.getInstance().getServiceType());
        assertEquals(TalrovelFileChoiceModeActivity.class.getName(), screen(click(menu, R.id.buttonPostCardPrint)));
        assertEquals(ServiceType.POSTCARD_PRINT, AppBean.getInstance().getServiceType());
        assertEquals(TalrovelScanFileListActivity.class.getName(), screen(click(menu, R.id.my_files_entrance_button)));
        assertEquals(ServiceType.SCAN, AppBean.getInstance().getServiceType());
        assertEquals(TalrovelHowToUseActivity.class.getName(), screen(click(menu, R.id.how_to_use_button)));
        Intent migrateHelp = click(menu, R.id.what_is_migrate_scanned_file_button);
        assertEquals(TalrovelShowHowToUseActivity.class.getName(), screen(migrateHelp));
        assertEquals(HelpType.MIGRATE_SCANNED_FILE_HELP, migrateHelp.getSerializableExtra("HELP_TYPE"));
        // Settings is an options menu item, not a button, so it goes through clickMenuItem.
        assertTrue(shadowOf(menu).clickMenuItem(R.id.action_settings));
        assertEquals(TalrovelSettingScreenActivity.class.getName(), screen(shadowOf(menu).getNextStartedActivity()));
    }

    /** Old print files and an interrupted scan's file, as an earlier version and run left them. */
    private static AppBean leftovers() throws IOException {
        // addRecoveryFile registers only the name. The file with that name is written just above
        // in the scan temp dir, and the save dir is created to receive it.
        AppBean app = AppBean.getInstance();
        file(app.getMigratePrintDir() + "/old/a.jpg");
        file(app.getScanTempDir() + "scan1.pdf");
        app.addRecoveryFile("scan1.pdf");
        // The temp and save dir paths are joined to file names with no separator added here.
        // getMigratePrintDir is a File and is joined with "/".
        new File(app.getScanSaveDir()).mkdirs();
        return app;
    }

    private static AlertDialog confirm(Activity menu) {
        // Looks up the dialog through its DialogFragment by tag. After the first confirm is
        // answered, the same lookup returns the newer dialog.
        return (AlertDialog) ((DialogFragment) menu.getFragmentManager().findFragmentByTag("CONFIRM_DIALOG_TAG")).getDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void startMigratesOldPrintsAndRecoversScansUnderOneProgressDialog() throws Exception {
        AppBean app = leftovers();
        // Registers 1000 total, free and available blocks for the data dir, so the space check
        // finds room for the 100-byte files.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getDataDir(), 1000, 1000, 1000);
        Activity menu = Robolectric.buildActivity(TalrovelMainMenuActivity.class).setup().get();
        File recovered = new File(app.getScanSaveDir() + "scan1.pdf");
        // Polls up to 500 times with 10 ms sleeps, about five seconds. It stops once the scan file
        // exists and the old print dir is gone. Each pass idles the main looper so results posted
        // from background work run.
        for (int i = 0; i < 500 && (!recovered.exists() || app.getMigratePrintDir().exists()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs any steps posted after the last check, such as the confirm dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recovered.exists());
        assertTrue(app.getRecoveryFileList().isEmpty());
        assertTrue(new File(app.getPhotoPrintFolderPath() + "old/a.jpg").exists());
        assertFalse(app.getMigratePrintDir().exists());
        // Dialogs that are not AlertDialogs are the progress dialogs. Exactly one means migration
        // and recovery shared it, and it must be closed by now.
        List<Dialog> progress = ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof AlertDialog)).collect(Collectors.toList());
        assertEquals(1, progress.size());
        assertFalse(progress.get(0).isShowing());
        // A migration that went well says nothing; the recovery tells its result.
        assertEquals(menu.getString(R.string.alert_success_scan_recovery), message(confirm(menu)));
        // The work copy is moved whole into the scan folder.
        assertEquals(100, recovered.length());
        // The temp copy is gone after the move.
        assertFalse(new File(app.getScanTempDir() + "scan1.pdf").exists());
    }

    @Test
    public void startWithoutSpaceShowsTheRecoveryThenTheMigrationMessage() throws Exception {
        AppBean app = leftovers();
        // No stats are registered for the data dir here, so the space check finds no room.
        Activity menu = Robolectric.buildActivity(TalrovelMainMenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog first = confirm(menu);
        // The message is formatted with the needed size, here the 100-byte scan as
        // getDisplayFileSize shows it.
        assertEquals(String.format(menu.getString(R.string.error_scan_recovery_storage),
                TalrovelHelper.getDisplayFileSize(100, menu)), message(first));
        // Without room the old print files are dropped; the scan waits for a later start.
        assertFalse(app.getMigratePrintDir().exists());
        // The scan stays in the recovery list, so a later start retries it.
        assertEquals(Arrays.asList("scan1.pdf"), app.getRecoveryFileList());
        // Answering the first dialog leads to the migration message; confirm() then returns the
        // second, and only it is showing.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog second = confirm(menu);
        assertEquals(menu.getString(R.string.error_migrate_print_storage), message(second));
        assertTrue(second.isShowing());
        assertFalse(first.isShowing());
    }

    @Test
    public void storeGuideShowsOnTheFirstResumeOnlyWhileTheProcessLifecycleRuns() {
        // The platform creates the manifest's providers before the application; Robolectric does not.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "jp.co.beltelio.mcopy.lifecycle-process");
        // The provider above is installed before the activity is built.
        ActivityController<TalrovelMainMenuActivity> controller = Robolectric.buildActivity(TalrovelMainMenuActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment guide = controller.get().getFragmentManager().findFragmentByTag("GUIDE_DIALOG_TAG");
        // The first resume adds the store guide as a TalrovelGuideDialog.
        assertTrue(guide instanceof TalrovelGuideDialog && guide.isAdded());
        ((DialogFragment) guide).getDialog().findViewById(R.id.closeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The close button removes the guide's fragment.
        assertNull(controller.get().getFragmentManager().findFragmentByTag("GUIDE_DIALOG_TAG"));
        // Another screen of the app on top, then back: the app stays in the foreground.
        controller.pause().stop();
        // ProcessLifecycleOwner delays its stop event, so a stop followed at once by a restart
        // never reports the app as backgrounded, and the guide stays hidden.
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getFragmentManager().findFragmentByTag("GUIDE_DIALOG_TAG"));
        // Home, then back to the app.
        controller.pause().stop();
        // Idling for a second lets that delay pass, so the app is seen going to the background.
        // The guide still stays hidden on return, so it appears only on the first resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getFragmentManager().findFragmentByTag("GUIDE_DIALOG_TAG"));
    }
}
