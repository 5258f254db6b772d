/*
 * Tests for the gallery path. The first test is a full walk from the image button through the
 * bucket list and the grid, with sorting and selection, to the copy. The second checks the
 * progress dialog's cancel callback. The third checks that select screens destroyed during their
 * search end without failing. ImportHost creates the images and their media rows. name reads the
 * document at a grid position. sort opens the edit popup and fires one item through the popup's
 * listener rather than a tap on a shown menu.
 */
package jp.co.beltelio.mcopy.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.util.AppLog;
import app.util.DialogUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.beltelio.mcopy.ImportHost;
import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.FileSearchType;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.print.activities.TalrovelBucketSelectActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelFileChoiceModeActivity;
import jp.co.beltelio.mcopy.print.activities.TalrovelMultiFileSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * J11: image button -> bucket list -> grid (selection, too-small warning, sort) -> confirm copies
 * the images into the photo print folder and opens the imported-file list.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryImportTest {

    private static String name(GridView grid, int position) {
        return ((TalrovelDocument) grid.getAdapter().getItem(position)).getName();
    }

    private static void sort(TalrovelMultiFileSelectActivity grid, int item) {
        grid.findViewById(R.id.edit_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void bucketGridSelectionSortAndConfirmCopyTheImages() throws Exception {
        ImportHost.setUp();
        AppBean.getInstance().setServiceType(ServiceType.PHOTO_PRINT);
        File big = ImportHost.image("DCIM/Camera", "big.jpg", 400, 300);
        File small = ImportHost.image("DCIM/Camera", "small.png", 120, 90);
        // As on a phone, the store may name a file through a link (/sdcard -> /storage/emulated/0).
        File root = Environment.getExternalStorageDirectory();
        // small now names the same file through the link, so its media row records the linked path
        // while big keeps the real one.
        File sdcard = Files.createSymbolicLink(new File(root.getParentFile(), "sdcard").toPath(), root.toPath()).toFile();
        small = new File(sdcard, "DCIM/Camera/small.png");
        File other = ImportHost.image("Pictures/Other", "other.png", 400, 400);
        // Bucket 11 holds big and small, and bucket 22 holds other. With big at 2000 and small at
        // 1000, an ascending date sort puts small first and a descending one puts big first, as
        // asserted below.
        ImportHost.row(big, 11, "Camera", 2000, 1, "image/jpeg");
        ImportHost.row(small, 11, "Camera", 1000, 1, "image/png");
        ImportHost.row(other, 22, "Other", 3000, 1, "image/png");

        TalrovelFileChoiceModeActivity choice = Robolectric.setupActivity(TalrovelFileChoiceModeActivity.class);
        choice.findViewById(R.id.talrovel_image_picker_btn).performClick();
        TalrovelBucketSelectActivity bucketScreen = ImportHost.open(ImportHost.nextStarted(choice));

        // "Latest images" first with the total count, then the buckets by name, with thumbnails.
        ListView buckets = bucketScreen.findViewById(R.id.folder_list);
        ImportHost.idleUntil(() -> buckets.getAdapter() != null);
        // Three rows: latest images, counting all 3 images, then Camera(2) and Other(1) in name
        // order.
        assertEquals(3, buckets.getAdapter().getCount());
        String[] labels = new String[3];
        View[] rows = new View[3];
        for (int i = 0; i < 3; i++) {
            rows[i] = buckets.getAdapter().getView(i, null, buckets);
            labels[i] = ((TextView) rows[i].findViewById(R.id.bucketTitle)).getText().toString();
        }
        assertArrayEquals(new String[]{bucketScreen.getString(R.string.latest_images) + "(3)", "Camera(2)", "Other(1)"}, labels);
        ImageView thumbnail = rows[1].findViewById(R.id.bucketImage);
        // The decoded image, not the placeholder shown while it loads.
        assertTrue(ImportHost.idleUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable
                && shadowOf(thumbnail.getDrawable()).getCreatedFromResId() != R.drawable.thumbnail_default));

        // Row 1 is Camera, so the grid screen that opens takes that title and shows its 2 images.
        buckets.performItemClick(rows[1], 1, 1);
        TalrovelMultiFileSelectActivity gridScreen = ImportHost.open(ImportHost.nextStarted(bucketScreen));
        assertEquals("Camera", gridScreen.getTitle());
        GridView grid = gridScreen.findViewById(R.id.gallery_grid);
        // The test waits for both cells to be laid out because the clicks below use getChildAt(0)
        // and getChildAt(1).
        ImportHost.idleUntil(() -> grid.getAdapter() != null && grid.getChildCount() == 2);
        // The default order puts big.jpg first, the same as the descending date sort.
        assertEquals("big.jpg", name(grid, 0));

        sort(gridScreen, R.id.sort_by_date_asc);
        assertTrue(ImportHost.idleUntil(() -> name(grid, 0).equals("small.png")));
        sort(gridScreen, R.id.sort_by_date_desc);
        assertTrue(ImportHost.idleUntil(() -> name(grid, 0).equals("big.jpg")));

        // A tap selects; the too-small image asks first, and "select anyway" marks it.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(gridScreen.confirmButton.isEnabled());
        // Cell 1 is small.png. Tapping it shows a dialog found by the fragment's formatted log
        // tag, and the positive button selects the image anyway.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        ImportHost.press(ImportHost.dialog(gridScreen, AppLog.formatTag("TalrovelGalleryFileSelectFragment")),
                AlertDialog.BUTTON_POSITIVE);
        // Cells are tagged with their position as a string, so "1" is small.png.
        View smallCell = grid.findViewWithTag("1");
        assertEquals(View.VISIBLE, smallCell.findViewById(R.id.check_mark).getVisibility());
        assertEquals(View.VISIBLE, smallCell.findViewById(R.id.gallery_item_over_size).getVisibility());
        // Rebound (as on a scroll), the cell gets its "not confirmed" mark back once its thumbnail loads.
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        // Until the rebind runs the old cell still shows the mark; the rebind hides it until the load.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ImportHost.idleUntil(() -> grid.findViewWithTag("1").findViewById(R.id.gallery_item_over_size).getVisibility() == View.VISIBLE));

        gridScreen.confirmButton.performClick();
        // Both selected images, the too-small one included, are listed and copied.
        assertEquals(2, ImportHost.listed(ImportHost.nextStarted(gridScreen)));
        ImportHost.assertCopied(big);
        ImportHost.assertCopied(small);
    }

    /** The progress dialog of the search and the sort: its cancel button tells the screen and closes it. */
    @Test
    public void theProgressDialogsCancelButtonClosesIt() {
        // An array, so the lambda can count the calls.
        int[] told = {0};
        Dialog progress = DialogUtil.createMessageDialog(Robolectric.setupActivity(TalrovelFileChoiceModeActivity.class),
                "Searching", true, "Cancel", () -> told[0]++);
        progress.show();
        // Runs the main-thread work queued by show before the button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        progress.findViewById(R.id.btn_cancel).performClick();
        assertEquals(1, told[0]);
        assertFalse(progress.isShowing());
    }

    /**
     * The bucket list, the grid and the document list (the same select screen), closed while they
     * search, stop the search: it finds nothing, which an open screen would report in a dialog.
     */
    @Test
    public void selectScreensClosedWhileSearchingStopTheSearch() {
        ImportHost.setUp();
        List<Runnable> held = new ArrayList<>();
        // Searches are held so that each screen below is destroyed before its search runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Intent select = new Intent(RuntimeEnvironment.getApplication(), TalrovelMultiFileSelectActivity.class);
        // Three screens are built and destroyed: the bucket list, the grid for bucket "1", and the
        // document list.
        Robolectric.buildActivity(TalrovelBucketSelectActivity.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(TalrovelMultiFileSelectActivity.class, new Intent(select).putExtra("FILE_SEARCH_TYPE",
                FileSearchType.GALLERY).putExtra("INTENT_KEY_SELECTED_BUCKET_ID", "1")).setup().pause().stop().destroy();
        Robolectric.buildActivity(TalrovelMultiFileSelectActivity.class, new Intent(select).putExtra("FILE_SEARCH_TYPE",
                FileSearchType.DOCUMENT)).setup().pause().stop().destroy();
        // The loop runs until held is empty, so tasks queued by running ones also run.
        while (!held.isEmpty()) {
            held.remove(0).run();
        }
        // No assertion follows. The test passes when the searches and their main-thread results
        // run for the destroyed screens without throwing.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
