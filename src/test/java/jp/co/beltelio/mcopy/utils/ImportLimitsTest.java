/*
 * Tests the import limits under Robolectric, using ImportHost to prepare a fake environment: a
 * free-space figure, image files and gallery rows. The first test checks
 * TalrovelHelper.hasEnoughSpace against free-space values just above and at twice one file's size.
 * The second test fills the current folder to one entry short of the count limit, then opens the
 * gallery screen, picks files and reads the error dialogs. Each test calls ImportHost.setUp first
 * and then sets the service type on AppBean before touching any import code.
 */
package jp.co.beltelio.mcopy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;

import jp.co.beltelio.mcopy.ImportHost;
import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.print.activities.TalrovelMultiFileSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The limits every import rests on: free space, the 999-file list and the 10 MB file size. */
@RunWith(RobolectricTestRunner.class)
public class ImportLimitsTest {

    @Test
    public void freeSpaceMustExceedTwiceTheFilesSize() throws Exception {
        ImportHost.setUp();
        AppBean.getInstance().setServiceType(ServiceType.PLAIN_PAPER_PRINT);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "one-mib.jpg");
        // The file holds 1 << 20 = 1,048,576 zero bytes, so twice its size is 2 MiB.
        Files.write(file.toPath(), new byte[1 << 20]);
        List<String> files = Collections.singletonList(file.getPath());

        ImportHost.freeSpace(8 << 20);
        assertTrue(TalrovelHelper.hasEnoughSpace(files));
        // Twice the size plus 4096 bytes still passes.
        ImportHost.freeSpace((2 << 20) + 4096);
        assertTrue(TalrovelHelper.hasEnoughSpace(files));
        // Free space of exactly twice the size fails, so equality is not enough.
        ImportHost.freeSpace(2 << 20);
        assertFalse(TalrovelHelper.hasEnoughSpace(files));
    }

    @Test
    public void theGalleryStopsAtTheFileLimitAndRefusesFilesOverTenMegabytes() throws Exception {
        ImportHost.setUp();
        AppBean.getInstance().setServiceType(ServiceType.PHOTO_PRINT);
        String folder = AppBean.getInstance().getCurrentDir();
        // Makes 998 empty directories named 0.jpg to 997.jpg, which leaves the folder one entry
        // short of 999 without writing any data.
        for (int i = 0; i < 998; i++) {
            new File(folder + i + ".jpg").mkdir();
        }
        File huge = ImportHost.image("DCIM", "huge.jpg", 400, 300);
        // Appends 10,538,189 bytes, which by itself exceeds 10 MiB (10,485,760 bytes).
        Files.write(huge.toPath(), new byte[10_538_189], StandardOpenOption.APPEND);
        ImportHost.row(huge, 3, "DCIM", 2000, 1, "image/jpeg");
        ImportHost.row(ImportHost.image("DCIM", "small.jpg", 400, 300), 3, "DCIM", 1000, 1, "image/jpeg");

        // The "3" matches the 3 given to both ImportHost.row calls above.
        TalrovelMultiFileSelectActivity screen = ImportHost.gallery("3");
        GridView grid = screen.findViewById(R.id.gallery_grid);

        // The clicked positions rely on huge.jpg being the first grid child and small.jpg the
        // second.
        grid.performItemClick(grid.getChildAt(0), 0, 0); // the 999th file
        grid.performItemClick(grid.getChildAt(1), 1, 1); // would be the 1000th
        // The second pick is refused with the count-limit message for 999. The first pick still
        // stands, so the confirm button stays enabled.
        ImportHost.expect(screen, screen.getString(R.string.dialog_error_file_count_limit, 999, screen.getString(R.string._count)));
        assertTrue(screen.confirmButton.isEnabled());

        // Confirming with huge.jpg selected must raise the size-limit dialog, and the check on the
        // last line confirms the file was not copied into the current folder.
        screen.confirmButton.performClick();
        ImportHost.expect(screen, screen.getString(R.string.dialog_error_file_size_limit_over, 10, screen.getString(R.string._mb),
                1, screen.getString(R.string._byte), 10, screen.getString(R.string._mb)));
        assertFalse(new File(folder + "huge.jpg").exists());
    }
}
