/*
 * Lists image folders (MediaStore buckets) in external storage as DocumentInfo entries, each
 * holding a bucket id, display name, newest modification time, a sample path and an image count.
 * The entries are sorted with DocumentNameComparator, and a summary "latest images" entry with the
 * total count is placed first. Before Android Q, one query groups the rows in SQL through text
 * appended to the selection. On Q and later, rows are read newest first, the first row of each
 * bucket is kept, and each bucket's count comes from a separate query. Both paths use the same
 * filter, and cancel() stops either loop early.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.file.DocumentInfo;
import app.file.DocumentNameComparator;
import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.ServiceType;

public class BucketSearcher {

    /**
     * searchBuckets reads the last two columns by position, 3 and 4, so their order here must
     * stay. Under GROUP BY they give each bucket's newest modification time and its row count.
     */
    public static final String[] GROUP_PROJECTION = new String[]{
            ImageColumns.BUCKET_ID,
            ImageColumns.BUCKET_DISPLAY_NAME,
            ImageColumns.DATA,
            "MAX(" + ImageColumns.DATE_MODIFIED + ")",
            "count(*)",
    };

    /**
     * Per-image columns, used by the Q path and by countImagesInBucket.
     */
    public static final String[] IMAGE_PROJECTION = new String[]{
            ImageColumns.BUCKET_ID,
            ImageColumns.BUCKET_DISPLAY_NAME,
            ImageColumns.DATA,
            ImageColumns.DATE_MODIFIED,
    };

    /**
     * Volatile so that a cancel() from another thread is seen inside the loops. Nothing in this
     * class clears it, so an instance stays cancelled.
     */
    public volatile boolean cancelled;

    /**
     * Runs the whole query again and counts the rows whose bucket id equals the target; for
     * example, rows with the ids a, b, b give 2 for "b". The files are not checked for existence
     * here. A null or empty cursor gives 0, and a missing column is logged and gives whatever was
     * counted so far.
     */
    public final int countImagesInBucket(Context context, Uri uri,
                                         String[] projection, String selection,
                                         String[] selectionArgs,
                                         String targetBucketId) {
        final ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);
        int count = 0;
        if (cursor != null && cursor.moveToFirst()) {
            try {
                final int INDEX_BUCKET_ID =
                        cursor.getColumnIndexOrThrow(ImageColumns.BUCKET_ID);
                do {
                    final String bucketId = cursor.getString(INDEX_BUCKET_ID);
                    if (bucketId.equals(targetBucketId)) {
                        count++;
                    }
                } while (cursor.moveToNext());
            } catch (IllegalArgumentException e) {
                AppLog.logInfoWithError("BucketSearcher", "get count", e);
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    public ArrayList<DocumentInfo> searchBuckets(Context context) {

        // From Q onward, the grouping is done in Java by searchBucketsFromCursor.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return searchBucketsFromCursor(context);
        }

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = GROUP_PROJECTION;
        // These values bind by position to the "?" placeholders that buildGroupedSelection
        // produces.
        String[] exts = getExtensionPatterns();
        StringBuilder selectionBuffer = buildGroupedSelection();
        String selection = selectionBuffer.toString();
        String sortOrder = null;

        final ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, projection, selection, exts, sortOrder);

        if (cursor == null) {
            return new ArrayList<DocumentInfo>();
        }

        // A cancel during the query returns an empty list. A cancel during the loop returns the
        // buckets gathered so far, unsorted and without the summary entry.
        if (cancelled) {
            cursor.close();
            return new ArrayList<DocumentInfo>();
        }

        AppLog.logInfo("BucketSearcher", " query count=" + cursor.getCount());

        DocumentInfo latestDoc = null;

        ArrayList<DocumentInfo> docs = new ArrayList<DocumentInfo>();
        int totalCount = 0;

        if (cursor.moveToFirst()) {
            final int INDEX_BUCKET_ID = cursor.getColumnIndex(ImageColumns.BUCKET_ID);
            final int INDEX_BUCKET_DISPLAY_NAME = cursor.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME);
            final int INDEX_DATA = cursor.getColumnIndex(
                    ImageColumns.DATA);

            do {
                if (cancelled) {
                    cursor.close();
                    return docs;
                }

                // In the grouped query each row stands for a whole bucket, so a missing or
                // directory path drops that entire bucket.
                String imagePath = cursor.getString(INDEX_DATA);
                File f = new File(imagePath);
                if (!f.exists()) {
                    continue;
                }
                if (f.isDirectory()) {
                    continue;
                }
                int id = cursor.getInt(INDEX_BUCKET_ID);
                String name = cursor.getString(INDEX_BUCKET_DISPLAY_NAME);
                // columns 3 and 4 are MAX(date_modified) and count(*) of GROUP_PROJECTION
                int count = cursor.getInt(4);

                long lastModified = cursor.getLong(3);
                // The total counts only the buckets kept, and it becomes the count of the summary
                // entry.
                totalCount += count;

                DocumentInfo doc = new DocumentInfo(String.valueOf(id), name, lastModified, imagePath, count);

                // Strictly newer wins, so on a tie the bucket met first stays as the latest.
                if (latestDoc == null || latestDoc.lastModified < doc.lastModified) {
                    latestDoc = doc;
                }

                docs.add(doc);

            } while (cursor.moveToNext());
        }
        cursor.close();

        if (!docs.isEmpty()) {
            // The summary entry is inserted after sorting so that it stays at index 0 whatever the
            // comparator does.
            Collections.sort(docs, new DocumentNameComparator());

            if (latestDoc != null) {
                docs.add(0, new DocumentInfo("", AppBean.getContext().getString(R.string.latest_images), latestDoc.lastModified, latestDoc.path, totalCount));
            }
        }
        return docs;
    }

    /**
     * The order matters: "0" binds to SIZE != ?, the extension patterns bind to the LIKE
     * placeholders, and the last value binds to NOT LIKE. For example, a service type other than
     * plain-paper print gives seven values: "0", five patterns and "%/.%". The extra bmp pattern
     * and the extra LIKE placeholder depend on the same service-type check, so the counts always
     * match.
     */
    public final String[] getExtensionPatterns() {
        List<String> extensionList = new ArrayList<String>();
        extensionList.add("0");
        extensionList.add("%.jpg");
        extensionList.add("%.jpeg");
        extensionList.add("%.jpe");
        extensionList.add("%.png");

        if (AppBean.getInstance().getServiceType() != ServiceType.PLAIN_PAPER_PRINT) {
            extensionList.add("%.bmp");
        }

        // Matches any path with a segment starting with a dot, so NOT LIKE leaves out hidden files
        // and folders.
        extensionList.add("%/.%");
        return extensionList.toArray(new String[0]);
    }

    /**
     * This has the same filter as buildSelection, followed by text that turns the selection into a
     * grouped query.
     */
    public final StringBuilder buildGroupedSelection() {
        StringBuilder selectionBuffer = new StringBuilder();
        selectionBuffer.append(ImageColumns.SIZE);
        selectionBuffer.append(" != ? ");
        selectionBuffer.append(" AND ");
        selectionBuffer.append(" ( ");
        selectionBuffer.append(ImageColumns.DATA);
        selectionBuffer.append(" LIKE ? OR ");
        selectionBuffer.append(ImageColumns.DATA);
        selectionBuffer.append(" LIKE ? OR ");

        if (AppBean.getInstance().getServiceType() != ServiceType.PLAIN_PAPER_PRINT) {
            selectionBuffer.append(ImageColumns.DATA);
            selectionBuffer.append(" LIKE ? OR ");
        }

        selectionBuffer.append(ImageColumns.DATA);
        selectionBuffer.append(" LIKE ? OR ");
        selectionBuffer.append(ImageColumns.DATA);
        selectionBuffer.append(" LIKE ? ");
        selectionBuffer.append(") AND (");
        selectionBuffer.append(ImageColumns.DATA);
        selectionBuffer.append(" NOT LIKE ? ");
        selectionBuffer.append(")");
        selectionBuffer.append(" AND ");
        // This depends on the selection being wrapped in parentheses when the query is built. "AND
        // 1" is an always-true term that takes the selection's closing bracket, and "GROUP BY
        // 1,(2" is closed by the wrapper's bracket. The result is "(... AND 1) GROUP BY 1,(2)",
        // which groups by result columns 1 and 2: bucket id and display name.
        selectionBuffer.append("1) ");
        selectionBuffer.append("GROUP BY 1,(2");
        return selectionBuffer;
    }

    public final ArrayList<DocumentInfo> searchBucketsFromCursor(Context context) {

        ArrayList<DocumentInfo> docs = new ArrayList<>();

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = IMAGE_PROJECTION;
        StringBuilder selectionBuffer = buildSelection();
        String[] selectionArgs = getExtensionPatterns();
        // With newest-first order, the first row kept for a bucket is its newest existing image,
        // and that row supplies the bucket's time and path.
        String sortOrder = ImageColumns.DATE_MODIFIED + " DESC";

        String selection = selectionBuffer.toString();
        final ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, projection, selection,
                selectionArgs, sortOrder);

        if (cursor == null) {
            return docs;
        }

        if (cancelled) {
            cursor.close();
            return docs;
        }

        DocumentInfo latestDoc = null;
        int totalCount = 0;
        if (cursor.moveToFirst()) {
            HashMap<String, DocumentInfo> map = new HashMap<String, DocumentInfo>();
            try {
                final int DATA =
                        cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                final int INDEX_BUCKET_ID =
                        cursor.getColumnIndexOrThrow(ImageColumns.BUCKET_ID);
                final int INDEX__BUCKET_NAME =
                        cursor.getColumnIndexOrThrow(ImageColumns.BUCKET_DISPLAY_NAME);
                final int INDEX_DATE =
                        cursor.getColumnIndexOrThrow(ImageColumns.DATE_MODIFIED);
                do {
                    if (cancelled) {
                        cursor.close();
                        return docs;
                    }

                    String imagePath = cursor.getString(DATA);
                    File f = new File(imagePath);
                    if (!f.exists()) {
                        continue;
                    }
                    if (f.isDirectory()) {
                        continue;
                    }
                    String id = cursor.getString(INDEX_BUCKET_ID);
                    String name = cursor.getString(INDEX__BUCKET_NAME);
                    long lastModified = cursor.getLong(INDEX_DATE);

                    // Later, older rows of a bucket that is already recorded are skipped.
                    if (map.containsKey(id)) {
                        continue;
                    }

                    int count;

                    // This is one extra query for each new bucket; for example, three buckets make
                    // four queries in all.
                    count = countImagesInBucket(context, uri, projection, selection, selectionArgs, id);
                    totalCount += count;

                    DocumentInfo doc = new DocumentInfo(id, name, lastModified, imagePath, count);

                    if (latestDoc == null || latestDoc.lastModified < doc.lastModified) {
                        latestDoc = doc;
                    }

                    docs.add(doc);
                    map.put(id, doc);

                } while (cursor.moveToNext());
            } catch (IllegalArgumentException e) {
                // A missing column ends the loop, but the buckets found so far are still sorted
                // and summarized below.
                AppLog.logInfoWithError("BucketSearcher", "cursor to List", e);
            } finally {
                cursor.close();
            }
        }

        if (!docs.isEmpty()) {
            Collections.sort(docs, new DocumentNameComparator());

            if (latestDoc != null) {
                docs.add(0, new DocumentInfo("", AppBean.getContext().getString(R.string.latest_images), latestDoc.lastModified, latestDoc.path, totalCount));
            }
        }
        return docs;
    }

    /**
     * Each "?" binds by position to getExtensionPatterns: one size value, four or five LIKE
     * patterns, then one NOT LIKE pattern. The LIKE terms are joined by OR and can be swapped
     * freely, so only their count has to match.
     */
    public final StringBuilder buildSelection() {
        StringBuilder selectionBuffer = new StringBuilder();
        selectionBuffer.append(ImageColumns.SIZE);
        selectionBuffer.append(" != ? ");
        selectionBuffer.append(" AND ");
        selectionBuffer.append(" ( ");
        selectionBuffer.append(ImageColumns.DATA);
        selectionBuffer.append(" LIKE ? OR ");
        selectionBuffer.append(ImageColumns.DATA);
        selectionBuffer.append(" LIKE ? OR ");

        if (AppBean.getInstance().getServiceType() != ServiceType.PLAIN_PAPER_PRINT) {
            selectionBuffer.append(ImageColumns.DATA);
            selectionBuffer.append(" LIKE ? OR ");
        }

        selectionBuffer.append(ImageColumns.DATA);
        selectionBuffer.append(" LIKE ? OR ");
        selectionBuffer.append(ImageColumns.DATA);
        selectionBuffer.append(" LIKE ? ");
        selectionBuffer.append(") AND (");
        selectionBuffer.append(ImageColumns.DATA);
        selectionBuffer.append(" NOT LIKE ? ");
        selectionBuffer.append(")");
        return selectionBuffer;
    }

    /**
     * Takes effect at the next check of the flag inside a running search; it does not interrupt a
     * query already under way.
     */
    public void cancel() {
        cancelled = true;
    }
}
