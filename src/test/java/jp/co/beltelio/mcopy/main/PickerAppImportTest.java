package jp.co.beltelio.mcopy.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import jp.co.beltelio.mcopy.ImportHost;
import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.main.activities.ImportImageFromImagePickerActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileChoiceModeActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelImportedFileListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J14: images picked in another picker app pass the checks and are copied. */
@RunWith(RobolectricTestRunner.class)
public class PickerAppImportTest {

    /** File choice -> image button -> the picker app's row: the import screen, which asks the picker. */
    public static ImportImageFromImagePickerActivity openPicker() {
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.example.picker";
        picker.activityInfo.name = "com.example.picker.Pick";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), Collections.singletonList(picker));
        TalrovelFileChoiceModeActivity choice = Robolectric.setupActivity(TalrovelFileChoiceModeActivity.class);
        choice.findViewById(R.id.talrovel_image_picker_btn).performClick();
        ListView apps = choice.appPickerDialog.appListView;
        apps.getAdapter().getView(1, null, apps).performClick();
        ImportImageFromImagePickerActivity screen = ImportHost.open(ImportHost.nextStarted(choice));
        Intent request = shadowOf(screen).peekNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, request.getAction());
        assertEquals("image/*", request.getType());
        assertEquals("com.example.picker", request.getPackage());
        return screen;
    }

    /** The picker answers with the given uris. */
    public static void answer(Activity screen, int resultCode, Uri... uris) {
        Intent data = null;
        if (uris.length > 0) {
            ClipData clip = ClipData.newRawUri("", uris[0]);
            for (int i = 1; i < uris.length; i++) {
                clip.addItem(new ClipData.Item(uris[i]));
            }
            data = new Intent();
            data.setClipData(clip);
        }
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), resultCode, data);
    }

    @Test
    public void pickedImagesSupportedByTheServiceAreCopied() throws Exception {
        ImportHost.setUp();
        AppBean.getInstance().setServiceType(ServiceType.PLAIN_PAPER_PRINT);

        ImportImageFromImagePickerActivity cancelled = openPicker();
        answer(cancelled, Activity.RESULT_CANCELED);
        assertEquals(TalrovelFileChoiceModeActivity.class.getName(), ImportHost.nextStarted(cancelled).getComponent().getClassName());
        assertTrue(cancelled.isFinishing());

        File jpg = ImportHost.image("Pictures", "photo.jpg", 400, 300);
        File bmp = ImportHost.image("Pictures", "paint.bmp", 400, 300);
        File gif = ImportHost.image("Pictures", "anim.gif", 40, 30);
        ImportImageFromImagePickerActivity screen = openPicker();
        answer(screen, Activity.RESULT_OK, ImportHost.row(jpg, 1, "Pictures", 1000, 1, "image/jpeg"),
                Uri.fromFile(bmp), ImportHost.row(gif, 1, "Pictures", 1000, 1, "image/gif"));

        // The gif is no print kind; the bmp is one, but plain paper print takes none.
        AlertDialog unsupported = ImportHost.confirm(screen);
        assertEquals(screen.getString(R.string.message_unsupported_files_continue, 1, screen.getString(R.string.unit_files)),
                ImportHost.message(unsupported));
        ImportHost.press(unsupported, AlertDialog.BUTTON_POSITIVE);
        AlertDialog partly = ImportHost.confirm(screen);
        assertEquals(screen.getString(R.string.message_service_unsupported_files_continue, 1, screen.getString(R.string.unit_files)),
                ImportHost.message(partly));
        ImportHost.press(partly, AlertDialog.BUTTON_POSITIVE);

        TalrovelImportedFileListActivity list = ImportHost.open(ImportHost.nextStarted(screen));
        ListView files = list.findViewById(R.id.imglist);
        ImportHost.idleUntil(() -> files.getAdapter() != null);
        assertEquals(1, files.getAdapter().getCount());
        File copy = new File(AppBean.getInstance().getCurrentDir() + "photo.jpg/photo.jpg");
        assertArrayEquals(Files.readAllBytes(jpg.toPath()), Files.readAllBytes(copy.toPath()));
    }
}
