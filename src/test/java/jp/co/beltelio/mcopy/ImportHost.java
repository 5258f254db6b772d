/*
 * Stands in for the device around the import screens under Robolectric. setUp must run first in
 * each test: it clears FileProvider's cached roots, opens a fresh in-memory SQLite table and
 * registers Store under both the MediaStore authority and DOCS. image, file and row then put real
 * files in external storage and describe them in that shared table. Screens are driven through
 * open, nextStarted, dialog, press and answer, and each of these idles the main looper so posted
 * work lands before the next assertion. idleUntil is the common wait: it alternates looper idling
 * with short real sleeps so background threads can finish.
 */
package jp.co.beltelio.mcopy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.FileSearchType;
import jp.co.beltelio.mcopy.print.activities.TalrovelMultiFileSelectActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's parts the import jobs need, given through Robolectric: the MediaStore and a document
 * provider over real files (one SQLite table), storage permission, free space, and a wait that
 * lets the app's background work post its results to the main looper.
 */
public final class ImportHost {
    public static final String DOCS = "com.example.docs";

    private ImportHost() {
    }

    /** FileProvider keeps its roots in a static cache, but each test has a data folder of its own. */
    public static void forgetFileProviderRoots() {
        // Reads the private static field sCache by reflection and empties its map, so the next
        // FileProvider lookup builds its roots from the current test's folders rather than an
        // earlier test's; a missing field fails loudly as IllegalStateException.
        try {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers the providers, grants the storage permission and gives the files dir 1 GiB free. */
    public static void setUp() {
        forgetFileProviderRoots();
        // Store.db is static and outlives a test, so the previous test's database is closed before
        // a new one replaces it.
        if (Store.db != null) {
            Store.db.close();
        }
        // A null path gives an in-memory database, so every test starts with an empty files table
        // and row ids counting from 1.
        Store.db = SQLiteDatabase.create(null);
        // One table serves both authorities; a row inserted by row answers MediaStore queries and
        // document lookups alike.
        Store.db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER,"
                + " date_modified INTEGER, last_modified INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
                + " media_type INTEGER, _display_name TEXT, mime_type TEXT)");
        // Both registrations use the Store class; their instances see the same rows because db is
        // static.
        Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(Store.class, DOCS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        freeSpace(1L << 30);
    }

    public static void freeSpace(long bytes) {
        // The files dir is reported as 1<<20 blocks with 0 free and bytes /
        // ShadowStatFs.BLOCK_SIZE available: setUp's 1<<30 becomes 262144 blocks of 4096 bytes,
        // and any amount under one block rounds down to 0.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1 << 20, 0,
                (int) (bytes / ShadowStatFs.BLOCK_SIZE));
    }

    /** A real image file of the given pixel size ("png" or "jpg" by its name). */
    public static File image(String folder, String name, int width, int height) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // One centre pixel gets a colour from the name's hash, masked to 24-bit RGB, so two images
        // of one size but different names differ in content; the rest stays black.
        image.setRGB(width / 2, height / 2, name.hashCode() & 0xffffff);
        // Any name not ending in "png" is written as JPEG, including "a.jpeg" or "a.gif".
        ImageIO.write(image, name.endsWith("png") ? "png" : "jpg", file);
        return file;
    }

    /** A file of the given bytes in external storage. */
    public static File file(String folder, String name, byte[] bytes) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        // Files.write creates or truncates, so a second call with the same folder and name
        // replaces the content.
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A MediaStore row for the file (media_type 1 for an image); its document uri is returned. */
    public static Uri row(File file, long bucketId, String bucket, long modifiedSeconds, int mediaType, String mime) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_size", file.length());
        values.put("date_modified", modifiedSeconds);
        // The same moment in milliseconds: 1000 seconds is stored as 1000000.
        values.put("last_modified", modifiedSeconds * 1000);
        values.put("bucket_id", bucketId);
        values.put("bucket_display_name", bucket);
        values.put("media_type", mediaType);
        values.put("_display_name", file.getName());
        values.put("mime_type", mime);
        return Uri.parse("content://" + DOCS + "/document/" + Store.db.insert("files", null, values));
    }

    /** A row for a document (no image, no bucket). */
    public static Uri row(File file, String mime) {
        // Bucket id 0, empty bucket name, modified at 1000 s and media_type 0, so image queries,
        // which add media_type = 1, never return it.
        return row(file, 0, "", 1000, 0, mime);
    }

    /** Idles the main looper until done, letting background tasks run in between; tells if done. */
    public static boolean idleUntil(BooleanSupplier done) {
        // At most 1000 rounds, each idling the main looper and then sleeping 5 ms of real time so
        // background threads can post: about 5 s or more before giving up.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle after the loop runs anything posted in the last round; the supplier is
        // asked again, so a timeout gives false rather than an exception.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** Waits for the activity to start its next screen and returns that intent. */
    public static Intent nextStarted(Activity activity) {
        // peek leaves the intent queued; getNextStartedActivity below takes it out, so a later
        // call sees the following start.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen started by " + activity, intent);
        return intent;
    }

    /** Starts the screen an intent names, as the platform would. */
    public static <T extends Activity> T open(Intent intent) {
        try {
            // The class is resolved from the component's name, so the intent must be explicit;
            // asSubclass throws ClassCastException for a non-Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            @SuppressWarnings("unchecked")
            T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
            // Lets work the screen posted while being created run before the caller inspects it.
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The dialog a DialogFragment of the activity shows under the tag, once it shows. */
    public static AlertDialog dialog(Activity activity, String tag) {
        // True only once the fragment under the tag is a DialogFragment whose dialog exists and is
        // showing; any other fragment under the tag keeps the wait going.
        BooleanSupplier showing = () -> {
            Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
            return fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing();
        };
        assertTrue("no dialog " + tag, idleUntil(showing));
        // Looked up again after the wait; the cast throws if the fragment built a dialog that is
        // not an AlertDialog.
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The confirm dialog (DialogHelper's) the activity shows. */
    public static AlertDialog confirm(Activity activity) {
        return dialog(activity, "CONFIRM_DIALOG_TAG");
    }

    public static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into "null", so an equality check fails with a
        // readable value.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE / NEGATIVE) of the dialog. */
    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the click posted, such as dismissal or the next screen, before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next confirm dialog must say the message; its OK is pressed. */
    public static void expect(Activity activity, String message) {
        AlertDialog dialog = confirm(activity);
        // Fails before pressing, so a wrong message leaves the dialog open.
        assertEquals(message, message(dialog));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Installs a picker app (com.example.picker) that answers ACTION_PICK for images. */
    public static void pickerApp() {
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.example.picker";
        picker.activityInfo.name = "com.example.picker.Pick";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), Collections.singletonList(picker));
    }

    /** The picker the screen started answers it with the uris (as ClipData). */
    public static void answer(Activity screen, int resultCode, Uri... uris) {
        // With no uris, data stays null and the screen gets the result code alone.
        Intent data = null;
        if (uris.length > 0) {
            // The first uri creates the ClipData with an empty label and the rest are added in
            // order, so clip item i is uris[i].
            ClipData clip = ClipData.newRawUri("", uris[0]);
            for (int i = 1; i < uris.length; i++) {
                clip.addItem(new ClipData.Item(uris[i]));
            }
            data = new Intent();
            data.setClipData(clip);
        }
        // Consumes the screen's next started intent as the request being answered, so that intent
        // must be the picker launch.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), resultCode, data);
    }

    /** A file name over the 200-character limit. */
    public static String longName(String extension) {
        // Fifty copies of "long" give 200 characters before the dot; "jpg" makes a 204-character
        // name.
        return String.join("", Collections.nCopies(50, "long")) + "." + extension;
    }

    /** The gallery grid of a bucket, once its images are listed. */
    public static TalrovelMultiFileSelectActivity gallery(String bucketId) {
        TalrovelMultiFileSelectActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), TalrovelMultiFileSelectActivity.class)
                .putExtra("FILE_SEARCH_TYPE", FileSearchType.GALLERY).putExtra("INTENT_KEY_SELECTED_BUCKET_ID", bucketId));
        GridView grid = screen.findViewById(R.id.gallery_grid);
        // Waits until the grid has laid out one child per adapter item, so getChildAt works for
        // every item.
        idleUntil(() -> grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount());
        return screen;
    }

    /** How many files the imported-file list screen shows, once loaded. */
    public static int listed(Intent listScreen) {
        ListView files = open(listScreen).findViewById(R.id.imglist);
        idleUntil(() -> files.getAdapter() != null);
        return files.getAdapter().getCount();
    }

    /** The current service folder holds name/name with these bytes. */
    public static void assertCopied(String name, byte[] bytes) throws IOException {
        // getCurrentDir() is joined to the name with no separator, then the name is repeated
        // inside: for a.jpg the file read is <currentDir>a.jpg/a.jpg.
        assertArrayEquals(bytes, Files.readAllBytes(new File(AppBean.getInstance().getCurrentDir() + name + "/" + name).toPath()));
    }

    public static void assertCopied(File original) throws IOException {
        assertCopied(original.getName(), Files.readAllBytes(original.toPath()));
    }

    /** MediaStore (images and files) and picked documents over one table of real files. */
    public static class Store extends ContentProvider {
        /**
         * Shared by every Store instance; ImportHost.setUp sets it before any query can reach it.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Document uris ignore the caller's selection, arguments and sort; the row is picked
            // by the id in the last path segment, so .../document/3 reads row 3.
            if (DOCS.equals(uri.getAuthority())) {
                return db.query("files", projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
            }
            if (uri.getPath().contains("/images/")) {
                // Image uris keep only media_type 1 rows and wrap the caller's selection:
                // "bucket_id = ?" becomes "media_type = 1 AND (bucket_id = ?)"; other MediaStore
                // uris query the whole table.
                selection = "media_type = 1" + (selection == null ? "" : " AND (" + selection + ")");
            }
            return db.query("files", projection, selection, args, null, null, sort);
        }

        private String column(Uri uri, String column) {
            // Goes through query with a one-column projection; null when no row matches.
            try (Cursor cursor = query(uri, new String[]{column}, null, null, null)) {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The requested mode is not used: the file named by the row's _data is opened
            // read-only.
            return ParcelFileDescriptor.open(new File(column(uri, "_data")), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return column(uri, "mime_type");
        }

        /**
         * Writes are not served: insert gives null, and delete and update change nothing and
         * report 0 rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
