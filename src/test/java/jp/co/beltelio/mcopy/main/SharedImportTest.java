/*
 * Tests for shares from other apps arriving at ImportFileFromExternalAppActivity. serve runs
 * before each test: it sets up ImportHost and starts a local HttpServer, so that URLs in
 * EXTRA_TEXT download without leaving the machine. stop shuts the server down afterwards. share
 * builds the incoming intent, ImportHost.open starts it, and each test follows the next started
 * screens through the service choice to the imported file list, or to the dialogs that end the
 * share.
 */
package jp.co.beltelio.mcopy.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import jp.co.beltelio.mcopy.ImportHost;
import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.main.activities.ImportFileFromExternalAppActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelImportedFileListActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelSelectServiceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J15: files and URLs shared from another app reach the service choice and are copied. */
@RunWith(RobolectricTestRunner.class)
public class SharedImportTest {
    /**
     * The exact body served for /flyer.pdf, and the content assertCopied later compares the
     * downloaded copy against.
     */
    private final byte[] flyer = "%PDF-1.4 flyer".getBytes();
    private HttpServer server;
    private String site;

    /** A web server on this machine: /flyer.pdf is served, anything else is 404. */
    @Before
    public void serve() throws Exception {
        ImportHost.setUp();
        // Port 0 lets the system choose a free port, which is read back when site is built. A
        // backlog of 0 lets HttpServer use its default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/flyer.pdf");
            // A length of -1 tells HttpServer there is no body, so a 404 sends headers only. The
            // body stream is still closed by try-with-resources, which ends the exchange.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? flyer.length : -1);
            try (OutputStream body = exchange.getResponseBody()) {
                if (found) {
                    body.write(flyer);
                }
            }
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private static Intent share(String action, String type) {
        // The explicit class sends the intent straight to the share screen rather than resolving
        // it by action and type.
        return new Intent(action).setType(type).setClass(RuntimeEnvironment.getApplication(), ImportFileFromExternalAppActivity.class);
    }

    @Test
    public void sharedFilesAndUrlsAreCopiedIntoTheChosenService() throws Exception {
        File doc = ImportHost.file("Download", "doc.pdf", "%PDF-1.4 doc".getBytes());
        // One PDF arrives as a stream and two URLs arrive as text. flyer.pdf is served, but
        // gone.pdf gets a 404.
        Intent intent = share(Intent.ACTION_SEND_MULTIPLE, "*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(ImportHost.row(doc, "application/pdf"))))
                .putStringArrayListExtra(Intent.EXTRA_TEXT, new ArrayList<>(Arrays.asList(site + "flyer.pdf", site + "gone.pdf")));
        ImportFileFromExternalAppActivity shared = ImportHost.open(intent);

        // The 404 for gone.pdf is reported as one failed download, and the share still goes on
        // with the other two files.
        ImportHost.expect(shared, shared.getString(R.string.message_download_failed, 1, shared.getString(R.string.unit_files)));

        TalrovelSelectServiceActivity services = ImportHost.open(ImportHost.nextStarted(shared));
        assertTrue(shared.isFinishing());
        View photo = services.findViewById(R.id.service_photo_print_layout);
        // Photo print is dimmed to alpha 0.5 and made unclickable because neither the PDF nor the
        // downloaded flyer is an image.
        assertFalse(photo.isClickable()); // no image among the files
        assertEquals(0.5f, photo.getAlpha(), 0);
        services.findViewById(R.id.service_plain_paper_print_layout).performClick();

        TalrovelImportedFileListActivity list = ImportHost.open(ImportHost.nextStarted(services));
        assertEquals(ServiceType.PLAIN_PAPER_PRINT, AppBean.getInstance().getServiceType());
        ImportHost.expect(list, list.getString(R.string.import_exist_message, list.getString(R.string.str_plain_paper)));
        // Two rows: doc.pdf and flyer.pdf, with the failed URL left out.
        assertEquals(2, ((ListView) list.findViewById(R.id.imglist)).getAdapter().getCount());
        ImportHost.assertCopied(doc);
        ImportHost.assertCopied("flyer.pdf", flyer);
    }

    @Test
    public void aShareOfMixedKindsAsksBeforeImportingThePartTheServiceTakes() throws Exception {
        File photo = ImportHost.image("Pictures", "photo.jpg", 400, 300);
        Uri stream = ImportHost.row(photo, 1, "Pictures", 1000, 1, "image/jpeg");
        // ACTION_SEND carries a single jpeg stream and a single URL string, so the share holds one
        // image and one PDF.
        ImportFileFromExternalAppActivity shared = ImportHost.open(share(Intent.ACTION_SEND, "image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, stream).putExtra(Intent.EXTRA_TEXT, site + "flyer.pdf"));
        TalrovelSelectServiceActivity services = ImportHost.open(ImportHost.nextStarted(shared));

        // With photo print chosen, the PDF counts as one file the service does not take, so only
        // the photo is listed after the dialog.
        services.findViewById(R.id.service_photo_print_layout).performClick();
        ImportHost.expect(services, services.getString(R.string.message_service_unsupported_files_continue, 1,
                services.getString(R.string.unit_files)));
        assertEquals(1, ImportHost.listed(ImportHost.nextStarted(services)));
        ImportHost.assertCopied(photo);
    }

    @Test
    public void resultDialogsComeOneKindAtATimeAndNoNetworkEndsTheShare() throws Exception {
        ArrayList<Uri> streams = new ArrayList<>();
        // Each pair is a file name and a byte size. notes.txt is of no supported kind, the
        // longName file has a name that is too long, large.pdf is too large, and fine.pdf passes.
        for (Object[] file : new Object[][]{{"notes.txt", 5}, {ImportHost.longName("pdf"), 5}, {"large.pdf", 10_538_189}, {"fine.pdf", 5}}) {
            streams.add(ImportHost.row(ImportHost.file("Download", (String) file[0], new byte[(Integer) file[1]]), "*/*"));
        }
        ImportFileFromExternalAppActivity shared = ImportHost.open(share(Intent.ACTION_SEND_MULTIPLE, "*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        String files = shared.getString(R.string.unit_files);
        String mb = shared.getString(R.string.unit_mb);
        // The three checks each report in their own dialog, in this order: unsupported kind, name
        // too long, too large. After them, fine.pdf alone still reaches the service choice.
        ImportHost.expect(shared, shared.getString(R.string.message_unsupported_files_continue, 1, files));
        ImportHost.expect(shared, shared.getString(R.string.message_file_name_too_long, 1, files));
        ImportHost.expect(shared, shared.getString(R.string.message_file_too_large, 10, mb, 1, files, 10, mb));
        assertEquals(TalrovelSelectServiceActivity.class.getName(), ImportHost.nextStarted(shared).getComponent().getClassName());

        // Clearing the active network makes the next share, which holds only a URL, end with the
        // no-internet dialog and finish the screen.
        shadowOf((ConnectivityManager) shared.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ImportFileFromExternalAppActivity offline = ImportHost.open(share(Intent.ACTION_SEND, "text/plain")
                .putExtra(Intent.EXTRA_TEXT, site + "flyer.pdf"));
        ImportHost.expect(offline, offline.getString(R.string.message_no_internet));
        assertTrue(offline.isFinishing());
    }
}
