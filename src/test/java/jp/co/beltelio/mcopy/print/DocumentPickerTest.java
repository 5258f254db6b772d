/*
 * Tests for TalrovelDocumentFileSelectBySafActivity, which asks the system document picker
 * (ACTION_OPEN_DOCUMENT with multiple selection) and copies the picked documents into AppBean's
 * current directory. plainPaper sets up ImportHost and the plain paper service before each test.
 * openPicker reaches the screen through a file choice button and checks the picker request. pick
 * answers that request with RESULT_OK and the given URIs. One test holds AsyncTask work in a list
 * so it can run the check and copy steps by hand around the screen's destruction.
 */
package jp.co.beltelio.mcopy.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.beltelio.mcopy.ImportHost;
import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.FileSearchType;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.print.activities.TalrovelDocumentFileSelectBySafActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileChoiceModeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J13: documents picked with the system picker are copied into the current service folder. */
@RunWith(RobolectricTestRunner.class)
public class DocumentPickerTest {

    @Before
    public void plainPaper() {
        ImportHost.setUp();
        AppBean.getInstance().setServiceType(ServiceType.PLAIN_PAPER_PRINT);
    }

    /** Opens the picker screen from the file choice button; the picker request is its next start. */
    private static TalrovelDocumentFileSelectBySafActivity openPicker(int button, FileSearchType type, String mime) {
        TalrovelFileChoiceModeActivity choice = Robolectric.setupActivity(TalrovelFileChoiceModeActivity.class);
        choice.findViewById(button).performClick();
        Intent screen = ImportHost.nextStarted(choice);
        assertEquals(type, screen.getSerializableExtra("FILE_SEARCH_TYPE"));
        TalrovelDocumentFileSelectBySafActivity saf = ImportHost.open(screen);
        // peek leaves the request queued for the later steps of the caller.
        Intent request = shadowOf(saf).peekNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals(mime, request.getType());
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        return saf;
    }

    private static TalrovelDocumentFileSelectBySafActivity pick(Uri... uris) {
        TalrovelDocumentFileSelectBySafActivity saf = openPicker(R.id.talrovel_document_picker_btn, FileSearchType.DOCUMENT, "*/*");
        ImportHost.answer(saf, Activity.RESULT_OK, uris);
        return saf;
    }

    @Test
    public void pickedDocumentsAreCopiedAfterTheUnsupportedOneIsReported() throws Exception {
        File pdf = ImportHost.file("Download", "report.pdf", "%PDF-1.4 report".getBytes());
        File tiff = ImportHost.file("Download", "scan.tif", new byte[]{'I', 'I', 42, 0, 7});
        Uri text = ImportHost.row(ImportHost.file("Download", "notes.txt", "notes".getBytes()), "text/plain");

        // Cancelling the picker goes back to file choice.
        TalrovelDocumentFileSelectBySafActivity cancelled = openPicker(R.id.talrovel_zip_picker_btn, FileSearchType.OTHER, "image/tiff");
        ImportHost.answer(cancelled, Activity.RESULT_CANCELED);
        assertTrue(cancelled.isFinishing());
        assertEquals(TalrovelFileChoiceModeActivity.class.getName(), ImportHost.nextStarted(cancelled).getComponent().getClassName());

        // Of three picked files, the pdf and the tif pass. The text file is reported as
        // unsupported for printing (count 1), so 2 are listed.
        TalrovelDocumentFileSelectBySafActivity saf = pick(ImportHost.row(pdf, "application/pdf"), ImportHost.row(tiff, "image/tiff"), text);
        ImportHost.expect(saf, saf.getString(R.string.has_file_unsupported_printing, 1, saf.getString(R.string.file_unit)));
        assertEquals(2, ImportHost.listed(ImportHost.nextStarted(saf)));
        assertTrue(saf.isFinishing());
        ImportHost.assertCopied(pdf);
        ImportHost.assertCopied(tiff);
    }

    /** Recreated, the screen waits for the picker it opened; closed while copying, it stops the copy and asks again. */
    @Test
    public void aRecreatedScreenKeepsItsPickerAndAClosedOneStopsItsCopy() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // overrideExecutor queues every AsyncTask in held instead of running it, so the test
        // decides when each background step runs relative to the lifecycle.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Uri pdf = ImportHost.row(ImportHost.file("Download", "report.pdf", "%PDF-1.4 report".getBytes()), "application/pdf");
        Intent intent = new Intent().putExtra("FILE_SEARCH_TYPE", FileSearchType.DOCUMENT);
        Bundle state = new Bundle();
        // A first instance goes through its whole lifecycle, saving its state after pause. The
        // restored instance starts from that state.
        Robolectric.buildActivity(TalrovelDocumentFileSelectBySafActivity.class, intent).setup().pause().saveInstanceState(state).stop().destroy();
        ActivityController<TalrovelDocumentFileSelectBySafActivity> screen = Robolectric.buildActivity(
                TalrovelDocumentFileSelectBySafActivity.class, intent).setup(state);
        ImportHost.answer(screen.get(), Activity.RESULT_OK, pdf);
        // Answered with a PDF, the restored screen starts nothing yet: it neither asks the picker
        // again nor opens the list, because the check waits in held.
        assertNull(shadowOf(screen.get()).getNextStartedActivity());

        held.remove(0).run(); // the check of the picked file, which starts the copy
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is destroyed while its copy is still queued, so the copy runs only after the
        // screen is gone.
        screen.pause().saveInstanceState(state).stop().destroy();
        held.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // Its copy stopped, the screen recreated after the picker's answer asks for the documents again.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(Robolectric.buildActivity(
                TalrovelDocumentFileSelectBySafActivity.class, intent).setup(state).get()).getNextStartedActivity().getAction());
    }

    @Test
    public void tooLongNamesTooLargeAndUnreadableDocumentsAreReportedAndLeftOut() throws Exception {
        // An earlier import in the same session leaves its temporary copies behind.
        ImportHost.nextStarted(pick(ImportHost.row(ImportHost.file("Download", "first.pdf", new byte[]{9}), "application/pdf")));

        File gone = ImportHost.file("Download", "gone.pdf", new byte[]{1});
        Uri goneUri = ImportHost.row(gone, "application/pdf");
        // Deleting the file after its row is made leaves a Uri that cannot be read, which causes
        // the import failure dialog.
        gone.delete();
        TalrovelDocumentFileSelectBySafActivity saf = pick(ImportHost.row(ImportHost.file("Download", "fine.pdf", new byte[]{1}), "application/pdf"),
                ImportHost.row(ImportHost.file("Download", ImportHost.longName("pdf"), new byte[]{1}), "application/pdf"),
                ImportHost.row(ImportHost.file("Download", "large.pdf", new byte[10_538_189]), "application/pdf"), goneUri);
        String unit = saf.getString(R.string.file_unit);
        // Three dialogs come, in this order: a name that is too long (count 1), a file that is too
        // large (limit 10, named with print_function_name), and a file that could not be read.
        ImportHost.expect(saf, saf.getString(R.string.dialog_add_failure_file_name_limit, 1, unit));
        String print = saf.getString(R.string.print_function_name);
        ImportHost.expect(saf, saf.getString(R.string.dialog_add_failure_file_size_limit, 10, print, 1, unit, 10, print));
        ImportHost.expect(saf, saf.getString(R.string.dialog_message_failed_to_import_file));

        // Copies finish off the main thread, so the test waits until the screen finishes before it
        // lists the folder.
        ImportHost.idleUntil(saf::isFinishing);
        String[] copied = new File(AppBean.getInstance().getCurrentDir()).list();
        // File.list gives no fixed order, so the names are sorted before they are compared.
        Arrays.sort(copied);
        // Only fine.pdf from this pick and first.pdf from the earlier pick remain. None of the
        // rejected documents leaves a file in the folder.
        assertArrayEquals(new String[]{"fine.pdf", "first.pdf"}, copied);
    }
}
