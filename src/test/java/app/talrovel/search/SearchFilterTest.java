/*
 * Robolectric tests of the gallery screen's search drawer and of DocumentFilter itself.
 * openGallery gives ImportHost four images dated 10, 20, 25 and 30 January 2020, opens the gallery
 * for bucket "5" and opens the drawer. The helpers tick boxes, fill pickers, press search or
 * clear, and read the names the grid shows. The first two tests drive the screen and check both
 * the message ImportHost.expect waits for and the grid order. The third calls DocumentFilter
 * directly on a mixed list of folders and files.
 */
package app.talrovel.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Fragment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;

import app.talrovel.dialog.CustomDatePickerDialog;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.beltelio.mcopy.ImportHost;
import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.print.activities.TalrovelMultiFileSelectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J12: the search drawer of the gallery grid narrows the list by each criterion it offers. */
@RunWith(RobolectricTestRunner.class)
public class SearchFilterTest {
    private TalrovelMultiFileSelectActivity screen;
    private GridView grid;

    /** Four images of one bucket, modified at noon of the given January 2020 days. */
    @Before
    public void openGallery() throws Exception {
        ImportHost.setUp();
        AppBean.getInstance().setServiceType(ServiceType.PHOTO_PRINT);
        // Name and day of month. The grid lists them newest first: cherry (30th), banana (25th),
        // berry (20th), apple (10th).
        Object[][] images = {{"apple.jpg", 10}, {"berry.png", 20}, {"banana.jpg", 25}, {"cherry.jpg", 30}};
        for (Object[] image : images) {
            Calendar noon = Calendar.getInstance();
            // Calendar.set leaves the millisecond field as it was, and the whole-second division
            // below drops it.
            noon.set(2020, Calendar.JANUARY, (Integer) image[1], 12, 0, 0);
            // The timestamp goes in as seconds, and every row carries "image/jpeg", berry.png
            // included.
            ImportHost.row(ImportHost.image("Trip", (String) image[0], 400, 300), 5, "Trip", noon.getTimeInMillis() / 1000, 1, "image/jpeg");
        }
        // The same bucket id the rows were given; the grid is kept for shown().
        screen = ImportHost.gallery("5");
        grid = screen.findViewById(R.id.gallery_grid);
        click(R.id.preview_button); // opens the search drawer
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // The condition is already true, so this waits no longer than idleUntil's first check.
        ImportHost.idleUntil(() -> true);
    }

    private void pick(int field, int index) {
        click(field);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.doc_numberpicker_text)).setValue(index);
        picker.findViewById(R.id.doc_ok).performClick();
    }

    private void date(int day) {
        click(R.id.search_date_updated_field);
        CustomDatePickerDialog picker = (CustomDatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the date on the picker widget directly; OK then writes it into the field.
        picker.datePicker.updateDate(2020, Calendar.JANUARY, day);
        picker.okButton.performClick();
    }

    private List<String> shown() {
        List<String> names = new ArrayList<>();
        // Reads the adapter rather than the views, so names come in list order whether or not a
        // cell has been laid out.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((TalrovelDocument) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private void clear() {
        click(R.id.clear_button);
        ImportHost.expect(screen, screen.getString(R.string.clear_search_criteria));
        // Clearing must bring back all four images.
        assertTrue(ImportHost.idleUntil(() -> grid.getAdapter().getCount() == 4));
    }

    private void assertFound(String... names) {
        click(R.id.search_button);
        // The message carries the match count, so a wrong number of matches fails here before the
        // names are compared.
        ImportHost.expect(screen, screen.getString(R.string.found_documents, names.length, screen.getString(R.string.documents)));
        assertEquals(Arrays.asList(names), shown());
    }

    @Test
    public void eachCriterionNarrowsTheListAndClearRestoresIt() {
        assertEquals(Arrays.asList("cherry.jpg", "banana.jpg", "berry.png", "apple.jpg"), shown());

        click(R.id.search_file_name_check);
        EditText name = screen.findViewById(R.id.search_file_name_field);
        int dialogs = ShadowDialog.getShownDialogs().size();
        name.setText(ImportHost.longName("jpg")); // pasted: cut to 200 characters with one warning
        ImportHost.expect(screen, screen.getString(R.string.file_name_max_length_error));
        assertEquals(200, name.length());
        // Exactly one more dialog than before the paste: the warning is shown once, not once per
        // extra character.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        name.setText("B");
        // Matching ignores case: "B" finds banana and berry, and the newer one comes first.
        assertFound("banana.jpg", "berry.png");
        clear();

        click(R.id.search_file_format_check);
        pick(R.id.search_file_format_field, 0); // JPEG
        // berry.png drops out even though its row has the same "image/jpeg" type as the others.
        assertFound("cherry.jpg", "banana.jpg", "apple.jpg");
        clear();

        click(R.id.search_date_range_check);
        pick(R.id.search_date_range_field, 0); // newer than the date, the day included
        click(R.id.search_date_updated_check);
        date(25);
        // Newer than the 25th, with that day included, keeps the 25th and the 30th.
        assertFound("cherry.jpg", "banana.jpg");
        clear();
    }

    @Test
    public void aTickedDateIsAskedForAndFiltersWithTheTickedCondition() {
        click(R.id.search_date_updated_check); // the date alone is a criterion too
        // The date box is ticked but empty, so the search asks for a date and opens the picker
        // instead of filtering.
        click(R.id.search_button);
        ImportHost.expect(screen, screen.getString(R.string.input_search_criteria));
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDatePickerDialog);
        ShadowDialog.getLatestDialog().dismiss();

        date(20);
        click(R.id.search_date_range_check);
        pick(R.id.search_date_range_field, 1); // on the date
        // On the 20th leaves only berry.
        assertFound("berry.png");

        // Unticked, the period no longer filters, though its field keeps the pick.
        click(R.id.search_date_range_check);
        click(R.id.search_file_name_check);
        ((EditText) screen.findViewById(R.id.search_file_name_field)).setText("b");
        // With the period off, the ticked date alone does not filter: banana (25th) shows although
        // the date is the 20th. The lowercase "b" matches just as "B" did.
        assertFound("banana.jpg", "berry.png");
    }

    private static List<String> filter(String keyword, String type, String date, String condition,
                                       ArrayList<TalrovelDocument> documents, Fragment host) {
        List<String> names = new ArrayList<>();
        // filterDocuments returns the kept documents in the order of the input list.
        for (TalrovelDocument document : new DocumentFilter(keyword, type, date, condition, false, false, documents, host).filterDocuments()) {
            names.add(document.getName());
        }
        return names;
    }

    @Test
    public void filterMatchesNamePrefixTypeGroupsAndDaysAndThinsFolders() {
        Fragment host = screen.getFragmentManager().findFragmentById(R.id.talrovel_fragment_file_multi_select);
        File root = RuntimeEnvironment.getApplication().getCacheDir();
        Calendar day = Calendar.getInstance();
        day.set(2020, Calendar.JANUARY, 20, 23, 0, 0);
        // 23:00 on 20 January, so two hours later is already the 21st and one day earlier is 23:00
        // on the 19th.
        long jan20 = day.getTimeInMillis();
        long hour = 3600_000L;
        // Real folders in the cache directory, for the TalrovelDocument constructor that takes a
        // File.
        for (String folder : new String[]{"A", "B", "C"}) {
            new File(root, folder).mkdir();
        }
        ArrayList<TalrovelDocument> documents = new ArrayList<>(Arrays.asList(
                new TalrovelDocument(new File(root, "A")),
                new TalrovelDocument(new File(root, "B")),
                new TalrovelDocument("/p/Photo.jpe", "Photo.jpe", "jpe", jan20, 1),
                new TalrovelDocument("/p/photo2.png", "photo2.png", "png", jan20 + 2 * hour, 1),
                new TalrovelDocument("/p/my photo.jpg", "my photo.jpg", "jpg", jan20 - 24 * hour, 1),
                new TalrovelDocument(new File(root, "C"))));

        // A folder followed by a folder, and a last folder, are dropped; names match from the start.
        assertEquals(Arrays.asList("B", "Photo.jpe", "photo2.png"), filter("PHOTO", "", "", "", documents, host));
        // "jpg" also picks up the .jpe file, while "png" takes only photo2.png; folder B stays
        // because a file follows it.
        assertEquals(Arrays.asList("B", "Photo.jpe", "my photo.jpg"), filter("", "jpg", "", "", documents, host));
        assertEquals(Arrays.asList("B", "photo2.png"), filter("", "png", "", "", documents, host));

        // Dates compare by calendar day: newer and older include the day itself.
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(jan20));
        // Newer keeps the 20th and the 21st.
        assertEquals(Arrays.asList("B", "Photo.jpe", "photo2.png"), filter("", "", date, host.getString(R.string.searchfilter_newer), documents, host));
        // photo2.png is only two hours later but falls on the 21st, so "on" leaves it out.
        assertEquals(Arrays.asList("B", "Photo.jpe"), filter("", "", date, host.getString(R.string.searchfilter_on), documents, host));
        // Older keeps the 20th and the 19th.
        assertEquals(Arrays.asList("B", "Photo.jpe", "my photo.jpg"), filter("", "", date, host.getString(R.string.searchfilter_older), documents, host));
    }
}
