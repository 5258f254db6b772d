/*
 * Drives the image preview with synthetic touch events, clicks and dialogs, using ImportHost for
 * files, screens and waits. The first test reaches the preview from a gallery long click and
 * checks the decoded size, pinch and double-tap zoom, bar toggling and the details dialog. The
 * second decodes a very thin strip off the main thread with a time limit. The third opens a scan
 * preview directly and checks that send and open start intents carrying FileProvider uris.
 */
package jp.co.beltelio.mcopy.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.time.Duration;

import app.util.ImageHelper;

import jp.co.beltelio.mcopy.ImportHost;
import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.PreviewType;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.common.activities.TalrovelImagePreviewActivity;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.print.activities.TalrovelMultiFileSelectActivity;
import jp.co.beltelio.mcopy.ui.views.MultiTouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** J22: the image preview shows, zooms, toggles its bars, tells the file's details and sends or opens it. */
@RunWith(RobolectricTestRunner.class)
public class ImagePreviewTest {

    /** One touch event; each x, y pair is a finger. */
    private static void touch(View view, long downTime, int action, float... xy) {
        // A trailing odd value is ignored because count is xy.length / 2; pointer ids equal the
        // index, so the second finger has id 1 in every event of a gesture.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The event time is the current uptime and the down time is the gesture's start; meta and
        // button state are 0, precision is 1, and device, edge flags, source and flags are 0.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void tap(View view, long downTime) {
        // Down and up at the same point with one down time, 50 ms apart on the SystemClock.
        touch(view, downTime, MotionEvent.ACTION_DOWN, 100, 100);
        SystemClock.sleep(50);
        touch(view, downTime, MotionEvent.ACTION_UP, 100, 100);
    }

    private static void doubleTap(View view) {
        long down = SystemClock.uptimeMillis();
        // The second tap begins 100 ms after the first ends, with its own down time; a second of
        // looper time then lets the pending tap handling run.
        tap(view, down);
        SystemClock.sleep(100);
        tap(view, SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void click(View button) throws InterruptedException {
        Thread.sleep(120); // the app takes one click per 100 ms
        button.performClick();
    }

    @Test
    public void previewShowsZoomsTogglesBarsAndTellsTheDetails() throws Exception {
        ImportHost.setUp();
        AppBean.getInstance().setServiceType(ServiceType.PHOTO_PRINT);
        File photo = ImportHost.image("DCIM", "photo.jpg", 3200, 2400);
        ImportHost.row(photo, 7, "DCIM", 1000, 1, "image/jpeg");
        TalrovelMultiFileSelectActivity gallery = ImportHost.gallery("7");
        GridView grid = gallery.findViewById(R.id.gallery_grid);
        // Calls the grid's long-click listener directly for the first item (position 0, id 0)
        // instead of sending touches.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        Intent opened = ImportHost.nextStarted(gallery);
        assertEquals(PreviewType.Gallery_PREVIEW, opened.getSerializableExtra("INTENT_KEY_PREVIEW_TYPE"));

        TalrovelImagePreviewActivity preview = ImportHost.open(opened);
        assertEquals("photo.jpg", preview.getActionBar().getTitle());
        MultiTouchImageView image = preview.findViewById(R.id.preview_fragment_imageView);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(1600, shown.getWidth()); // decoded at half size for a 1540 px reference
        // In a PHOTO_PRINT gallery preview, the send button is expected to be hidden.
        assertEquals(View.GONE, preview.findViewById(R.id.preview_usejukou_button).getVisibility());

        // Pinch out, double tap back to fit, double tap again to 3x.
        long down = SystemClock.uptimeMillis();
        // The first finger goes down at (60,200), then the second at (260,200) as pointer index 1,
        // shifted into the action bits.
        touch(image, down, MotionEvent.ACTION_DOWN, 60, 200);
        touch(image, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200);
        for (int step = 1; step <= 5; step++) {
            SystemClock.sleep(20);
            // Each of five steps moves both fingers 10 px outwards, so their gap grows from 200 to
            // 300 px, a ratio of 1.5, against the asserted minimum of 1.2.
            touch(image, down, MotionEvent.ACTION_MOVE, 60 - 10 * step, 200, 260 + 10 * step, 200);
        }
        touch(image, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 200, 310, 200);
        touch(image, down, MotionEvent.ACTION_UP, 10, 200);
        assertTrue(image.currentScale > 1.2f);
        // After the pinch, one double tap must return to scale 1 and the next must go to 3.
        doubleTap(image);
        assertEquals(1f, image.currentScale, 0);
        doubleTap(image);
        assertEquals(3f, image.currentScale, 0);

        // A single tap hides the action bar and the bottom bar; the next shows them again.
        View bottomBar = preview.findViewById(R.id.preview_bottom_bar);
        // Idling a second after each tap lets delayed single-tap handling run before the bars are
        // checked.
        tap(image, SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(preview.getActionBar().isShowing());
        assertEquals(View.GONE, bottomBar.getVisibility());
        tap(image, SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(preview.getActionBar().isShowing());
        assertEquals(View.VISIBLE, bottomBar.getVisibility());

        click(preview.findViewById(R.id.preview_show_info_button));
        // The details appear in the confirm dialog under CONFIRM_DIALOG_TAG.
        String info = ImportHost.message(ImportHost.confirm(preview));
        // Expected lines: name, width, height, size in whole KB (photo.length() / 1024, rounded
        // down) and full path, each label followed by ": ".
        assertEquals(preview.getString(R.string.preview_scan_file_name) + ": photo.jpg\n"
                + preview.getString(R.string.preview_scan_image_size) + ": 3200px\n"
                + preview.getString(R.string.preview_scan_height) + ": 2400px\n"
                + preview.getString(R.string.preview_scan_date) + ": " + (photo.length() / 1024) + "KB\n"
                + preview.getString(R.string.preview_scan_file_path) + ": " + photo.getPath(), info);
    }

    @Test
    public void aLongNarrowImageIsDecodedAtAtLeastOnePixelHigh() throws Exception {
        // 1540 x 2/3100 rounds to 0 px high; the preview's decode must still end (here off the main thread).
        File strip = ImportHost.image("DCIM", "strip.png", 3100, 2);
        Bitmap[] decoded = new Bitmap[1];
        // The decode runs in its own thread, so a decode that never ends fails the test instead of
        // hanging it.
        Thread decode = new Thread(() -> decoded[0] = ImageHelper.decodeScaled(1540, strip.getPath(), null));
        // As a daemon, a stuck thread does not keep the JVM alive after the run.
        decode.setDaemon(true);
        decode.start();
        // Waits at most 20 s; if the decode is unfinished, decoded[0] is still null and the
        // assertion below throws.
        decode.join(20000);
        // 1550 is half of the 3100 px width.
        assertEquals(1550, decoded[0].getWidth());
    }

    @Test
    public void sendAndOpenStartTheShareAndViewIntents() throws Exception {
        // Also clears FileProvider's cached roots, so the shared uri is built from this test's
        // folders.
        ImportHost.setUp();
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        pm.addIntentFilterForActivity(viewer, IntentFilter.create(Intent.ACTION_VIEW, "image/*"));
        File photo = ImportHost.image("DCIM", "photo.jpg", 400, 300);
        TalrovelImagePreviewActivity preview = ImportHost.open(new Intent(RuntimeEnvironment.getApplication(),
                TalrovelImagePreviewActivity.class).putExtra("INTENT_KEY_SCAN_SELECTED_DOCUMENT",
                new TalrovelDocument(photo)).putExtra("INTENT_KEY_PREVIEW_TYPE", PreviewType.SCAN_PREVIEW));

        // Each pair is a button id and the action its click must start.
        for (Object[] button : new Object[][]{{R.id.preview_usejukou_button, Intent.ACTION_SEND}, {R.id.preview_openapp_button, Intent.ACTION_VIEW}}) {
            click(preview.findViewById((Integer) button[0]));
            // One started intent is taken per click, so the send button's intent does not answer
            // the open button's check.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) { // an app takes it: offered through a chooser
                started = started.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertEquals(button[1], started.getAction());
            assertEquals("image/jpeg", started.getType());
            // SEND carries the file in EXTRA_STREAM and VIEW in the intent data; both must be
            // content uris of the app's FileProvider, not file paths.
            Uri shared = button[1] == Intent.ACTION_SEND ? started.getParcelableExtra(Intent.EXTRA_STREAM) : started.getData();
            assertEquals("jp.co.beltelio.mcopy.fileprovider", shared.getAuthority());
        }
    }
}
