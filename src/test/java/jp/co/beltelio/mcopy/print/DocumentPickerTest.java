package jp.co.beltelio.mcopy.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import jp.co.beltelio.mcopy.ImportHost;
import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.FileSearchType;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.print.activities.TalrovelDocumentFileSelectBySafActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileChoiceModeActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelImportedFileListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J13: documents picked with the system picker are copied into the current service folder. */
@RunWith(RobolectricTestRunner.class)
public class DocumentPickerTest {

    /** Opens the picker screen from the file choice button; the picker request is its next start. */
    static TalrovelDocumentFileSelectBySafActivity openPicker(int button, FileSearchType type, String mime) {
        TalrovelFileChoiceModeActivity choice = Robolectric.setupActivity(TalrovelFileChoiceModeActivity.class);
        choice.findViewById(button).performClick();
        Intent screen = ImportHost.nextStarted(choice);
        assertEquals(type, screen.getSerializableExtra("FILE_SEARCH_TYPE"));
        TalrovelDocumentFileSelectBySafActivity saf = ImportHost.open(screen);
        Intent request = shadowOf(saf).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals(mime, request.getType());
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        return saf;
    }

    /** The picker answers the screen's request. */
    static void answer(Activity screen, int resultCode, Intent data) {
        shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, resultCode, data);
    }

    static Intent picked(Uri... uris) {
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    @Test
    public void pickedDocumentsAreCopiedAfterTheUnsupportedOneIsReported() throws Exception {
        ImportHost.setUp();
        AppBean.getInstance().setServiceType(ServiceType.PLAIN_PAPER_PRINT);
        File pdf = ImportHost.file("Download", "report.pdf", "%PDF-1.4 report".getBytes());
        File tiff = ImportHost.file("Download", "scan.tif", new byte[]{'I', 'I', 42, 0, 7});
        File text = ImportHost.file("Download", "notes.txt", "notes".getBytes());
        Uri[] uris = {ImportHost.row(pdf, 0, "", 1000, 0, "application/pdf"),
                ImportHost.row(tiff, 0, "", 1000, 0, "image/tiff"),
                ImportHost.row(text, 0, "", 1000, 0, "text/plain")};

        // Cancelling the picker goes back to file choice.
        TalrovelDocumentFileSelectBySafActivity cancelled = openPicker(R.id.talrovel_zip_picker_btn, FileSearchType.OTHER, "image/tiff");
        answer(cancelled, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertEquals(TalrovelFileChoiceModeActivity.class.getName(), ImportHost.nextStarted(cancelled).getComponent().getClassName());

        TalrovelDocumentFileSelectBySafActivity saf = openPicker(R.id.talrovel_document_picker_btn, FileSearchType.DOCUMENT, "*/*");
        answer(saf, Activity.RESULT_OK, picked(uris));
        AlertDialog unsupported = ImportHost.confirm(saf);
        assertEquals(saf.getString(R.string.has_file_unsupported_printing, 1, saf.getString(R.string.file_unit)),
                ImportHost.message(unsupported));
        ImportHost.press(unsupported, AlertDialog.BUTTON_POSITIVE);

        TalrovelImportedFileListActivity list = ImportHost.open(ImportHost.nextStarted(saf));
        assertTrue(saf.isFinishing());
        ListView files = list.findViewById(R.id.imglist);
        ImportHost.idleUntil(() -> files.getAdapter() != null);
        assertEquals(2, files.getAdapter().getCount());
        for (File picked : new File[]{pdf, tiff}) {
            File copy = new File(AppBean.getInstance().getCurrentDir() + picked.getName() + "/" + picked.getName());
            assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
        }
    }

    /** Presses OK on the next result dialog, which must say the expected message. */
    static void expect(Activity screen, String message) {
        AlertDialog dialog = ImportHost.confirm(screen);
        assertEquals(message, ImportHost.message(dialog));
        ImportHost.press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void tooLongNamesTooLargeAndUnreadableDocumentsAreReportedAndLeftOut() throws Exception {
        ImportHost.setUp();
        AppBean.getInstance().setServiceType(ServiceType.PLAIN_PAPER_PRINT);
        StringBuilder longName = new StringBuilder();
        while (longName.length() < 197) {
            longName.append("long");
        }
        File gone = ImportHost.file("Download", "gone.pdf", new byte[]{1});
        Uri[] uris = {ImportHost.row(ImportHost.file("Download", "fine.pdf", new byte[]{1, 2, 3}), 0, "", 1000, 0, "application/pdf"),
                ImportHost.row(ImportHost.file("Download", longName + ".pdf", new byte[]{1}), 0, "", 1000, 0, "application/pdf"),
                ImportHost.row(ImportHost.file("Download", "large.pdf", new byte[10_538_189]), 0, "", 1000, 0, "application/pdf"),
                ImportHost.row(gone, 0, "", 1000, 0, "application/pdf")};
        gone.delete();
        // An earlier import in the same session leaves its temporary copies behind.
        TalrovelDocumentFileSelectBySafActivity first = openPicker(R.id.talrovel_document_picker_btn, FileSearchType.DOCUMENT, "*/*");
        answer(first, Activity.RESULT_OK, picked(ImportHost.row(ImportHost.file("Download", "first.pdf", new byte[]{9}), 0, "", 1000, 0, "application/pdf")));
        ImportHost.nextStarted(first);

        TalrovelDocumentFileSelectBySafActivity saf = openPicker(R.id.talrovel_document_picker_btn, FileSearchType.DOCUMENT, "*/*");
        answer(saf, Activity.RESULT_OK, picked(uris));
        String unit = saf.getString(R.string.file_unit);
        expect(saf, saf.getString(R.string.dialog_add_failure_file_name_limit, 1, unit));
        String print = saf.getString(R.string.print_function_name);
        expect(saf, saf.getString(R.string.dialog_add_failure_file_size_limit, 10, print, 1, unit, 10, print));
        expect(saf, saf.getString(R.string.dialog_message_failed_to_import_file));

        ImportHost.idleUntil(saf::isFinishing);
        String[] copied = new File(AppBean.getInstance().getCurrentDir()).list();
        Arrays.sort(copied);
        assertArrayEquals(new String[]{"fine.pdf", "first.pdf"}, copied);
    }
}
