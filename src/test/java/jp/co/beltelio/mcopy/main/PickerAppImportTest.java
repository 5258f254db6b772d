/*
 * Robolectric tests for importing images through a separate picker app. openPicker walks from the
 * file choice screen to the import screen and checks the ACTION_PICK request that screen starts.
 * Each test then answers that request through ImportHost with a result code and picked URIs.
 * ImportHost.setUp and pickerApp must run before openPicker, because the app list is expected to
 * hold the picker at row 1. The service type set in AppBean decides which picked images the import
 * keeps.
 */
package jp.co.beltelio.mcopy.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;

import jp.co.beltelio.mcopy.ImportHost;
import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.main.activities.ImportImageFromImagePickerActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileChoiceModeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J14: images picked in another picker app pass the checks and are copied. */
@RunWith(RobolectricTestRunner.class)
public class PickerAppImportTest {

    /** File choice -> image button -> the picker app's row: the import screen, which asks the picker. */
    private static ImportImageFromImagePickerActivity openPicker() {
        TalrovelFileChoiceModeActivity choice = Robolectric.setupActivity(TalrovelFileChoiceModeActivity.class);
        choice.findViewById(R.id.talrovel_image_picker_btn).performClick();
        // appPickerDialog is read straight from the activity. Row 0 is this app and row 1 is the
        // picker app, as FileChoiceTest checks through its label.
        ListView apps = choice.appPickerDialog.appListView;
        apps.getAdapter().getView(1, null, apps).performClick();
        ImportImageFromImagePickerActivity screen = ImportHost.open(ImportHost.nextStarted(choice));
        // peek, not get, leaves the pick request in the started queue, so the later steps still
        // find it.
        Intent request = shadowOf(screen).peekNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, request.getAction());
        assertEquals("image/*", request.getType());
        assertEquals("com.example.picker", request.getPackage());
        return screen;
    }

    @Test
    public void pickedImagesSupportedByTheServiceAreCopied() throws Exception {
        ImportHost.setUp();
        ImportHost.pickerApp();
        AppBean.getInstance().setServiceType(ServiceType.PLAIN_PAPER_PRINT);

        // A cancelled pick must finish the import screen and start the file choice screen again.
        ImportImageFromImagePickerActivity cancelled = openPicker();
        ImportHost.answer(cancelled, Activity.RESULT_CANCELED);
        assertEquals(TalrovelFileChoiceModeActivity.class.getName(), ImportHost.nextStarted(cancelled).getComponent().getClassName());
        assertTrue(cancelled.isFinishing());

        File jpg = ImportHost.image("Pictures", "photo.jpg", 400, 300);
        File bmp = ImportHost.image("Pictures", "paint.bmp", 400, 300);
        File gif = ImportHost.image("Pictures", "anim.gif", 40, 30);
        ImportImageFromImagePickerActivity screen = openPicker();
        // Three images are answered: the jpeg and the gif as ImportHost rows carrying their mime
        // types, and the bmp as a plain file Uri with no row.
        ImportHost.answer(screen, Activity.RESULT_OK, ImportHost.row(jpg, 1, "Pictures", 1000, 1, "image/jpeg"),
                Uri.fromFile(bmp), ImportHost.row(gif, 1, "Pictures", 1000, 1, "image/gif"));

        // The gif is no print kind; the bmp is one, but plain paper print takes none.
        String files = screen.getString(R.string.unit_files);
        // Two dialogs come, in this order: first the kind that no print service takes (the gif,
        // count 1), then the kind the current service refuses (the bmp, count 1).
        ImportHost.expect(screen, screen.getString(R.string.message_unsupported_files_continue, 1, files));
        ImportHost.expect(screen, screen.getString(R.string.message_service_unsupported_files_continue, 1, files));

        // Only the jpeg reaches the imported list: 3 picked, minus 1 unsupported, minus 1 refused
        // by plain paper print, leaves 1.
        assertEquals(1, ImportHost.listed(ImportHost.nextStarted(screen)));
        ImportHost.assertCopied(jpg);
    }

    @Test
    public void aRecreatedImportScreenWaitsForThePickerItAsked() {
        ImportHost.setUp();
        ImportHost.pickerApp();
        // The screen is built straight from an intent naming the picker package under
        // "extra_package_name", without going through file choice.
        ActivityController<ImportImageFromImagePickerActivity> screen = Robolectric.buildActivity(
                ImportImageFromImagePickerActivity.class, new Intent().putExtra("extra_package_name", "com.example.picker")).setup();
        screen.recreate();
        // The started queue is shared by the first instance and its recreation, so one ACTION_PICK
        // followed by an empty queue means the recreated screen did not ask the picker a second
        // time.
        assertEquals(Intent.ACTION_PICK, shadowOf(screen.get()).getNextStartedActivity().getAction());
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }
}
