/*
 * Finds document, gallery-image and TIFF files through MediaStore and turns the matching rows into
 * TalrovelDocument lists. search picks a query method by FileSearchType. Each query method builds
 * a FileQuery or ImageQuery, runs it through the context's ContentResolver, and passes the cursor
 * to cursorToList or cursorToPlainList, which also close it. The aborted flag is the state shared
 * between calls: cancel sets it from any thread, and the query methods and both cursor loops test
 * it, so a search stops early with whatever it has collected.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.app.FileSearchType;
import jp.co.beltelio.mcopy.app.ServiceType;
import jp.co.beltelio.mcopy.app.SortType;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.exception.FileSearchAbortedException;

/**
 * Runs MediaStore queries for the three FileSearchType values and turns the rows into
 * TalrovelDocument lists. The cancel flag belongs to the instance, and nothing in this class resets
 * it, so once cancelled an instance stays cancelled.
 */
public class FileSearcher {

	/**
	 * Volatile, so a cancel from another thread is seen by a loop that is already running. It is
	 * read once before the cursor is used and twice per row.
	 */
	public volatile boolean aborted;
	
	/**
	 * ファイル検索を中断します。
	 * <br>
	 * 呼び出されると、メインスレッドから{@link #search(Context, FileSearchType, String, SortType)}メソッド呼び出し後に設定した
	 * 処理が中断されます。スレッドをロックすることはありません。
	 */
	public void cancel() {
		// Only sets the flag. A running search notices it at its next check and returns its
		// partial list instead of throwing.
		aborted = true;
	}
	
	/**
	 * Adds a directory entry for a file's parent the first time that parent is seen, then the
	 * file, so each folder appears once, just before its first file. For rows /a/x, /b/y, /a/z the
	 * result is [dir /a, /a/x, dir /b, /b/y, /a/z]. The cursor is closed on every exit, including
	 * the early returns. Any exception ends the loop and returns the entries gathered so far.
	 */
	public final ArrayList<TalrovelDocument> cursorToList(final Cursor cursor) {

		ArrayList<TalrovelDocument> documents = new ArrayList<TalrovelDocument>();
		
		HashSet<String> directories = new HashSet<String>();

		try {

			// getColumnIndexOrThrow throws if a column is missing from the projection, and the
			// catch below then yields an empty list.
			final int pathGetIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
			final int modDateGetIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED);
			final int fileSizeGetIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
			
			// On an empty cursor isAfterLast is already true, so the loop never runs and an empty
			// list comes back.
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				if (this.aborted)
					return documents;

				String absolutePath = cursor.getString(pathGetIndex);

				File f = new File(absolutePath);
				// Each row's path is checked on disk, and missing files and directories are
				// skipped. moveToNext must come before continue, or the same row would be read
				// forever.
				if (!f.exists() || f.isDirectory()) {
					cursor.moveToNext();
					continue;
				}
				
				String dir = FileHelper.getParentPath(absolutePath, false);
				if (!directories.contains(dir)) {
					// 最初に登録するのは必ずディレクトリだが...
					TalrovelDocument directory = new TalrovelDocument(f.getParentFile());
					
					directories.add(dir);
					documents.add(directory);
				}
				
				String filename = FileHelper.getFileName(absolutePath);
				
				String ext = FileHelper.getExtension(filename);
				
				// DATE_MODIFIED is in seconds; multiplying by 1000 gives milliseconds, e.g. 1500
				// becomes 1,500,000.
				long modified = cursor.getLong(modDateGetIndex) * 1000L;
				long size = cursor.getLong(fileSizeGetIndex);
				TalrovelDocument document = new TalrovelDocument(absolutePath, filename, ext, modified, size);

				documents.add(document);

				// Checked again after adding, so a cancel during this row returns a list that
				// still includes the row.
				if (this.aborted) {
					AppLog.logInfo("FileSearcher", "Terminating database query...");
					return documents;
				}

				cursor.moveToNext();
			}

		} catch (Exception ex) {
			AppLog.logWarnWithError("FileSearcher", "cursor2List", ex);
		} finally {
			cursor.close();
		}
		return documents;
	}
	
	/**
	 * The same loop as cursorToList but without directory entries, so the result holds only
	 * existing files in cursor order. The gallery search uses it, where the order may be by date
	 * rather than by path.
	 */
	public final ArrayList<TalrovelDocument> cursorToPlainList(final Cursor cursor) {

		ArrayList<TalrovelDocument> documents = new ArrayList<TalrovelDocument>();

		try {

			final int pathGetIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
			final int modDateGetIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED);
			final int fileSizeGetIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
			
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				if (this.aborted)
					return documents;

				String absolutePath = cursor.getString(pathGetIndex);

				File f = new File(absolutePath);
				if (!f.exists() || f.isDirectory()) {
					cursor.moveToNext();
					continue;
				}
				
				String filename = FileHelper.getFileName(absolutePath);
				
				String ext = FileHelper.getExtension(filename);
				
				long modified = cursor.getLong(modDateGetIndex) * 1000L;
				long size = cursor.getLong(fileSizeGetIndex);
				TalrovelDocument document = new TalrovelDocument(absolutePath, filename, ext, modified, size);

				documents.add(document);

				if (this.aborted) {
					AppLog.logInfo("FileSearcher", "Terminating database query...");
					return documents;
				}

				cursor.moveToNext();
			}

		} catch (Exception ex) {
			AppLog.logWarnWithError("FileSearcher", "cursor2List", ex);
		} finally {
			cursor.close();
		}
		return documents;
	}

	/**
	 * The document query on the Files table: non-media rows of non-zero size, not under a hidden
	 * path, whose path ends in one of the type's extensions, sorted by path.
	 */
	public static class FileQuery {
		
		public final FileSearchType type;
		
		public final Context context;

		public final Uri contentUri;

		public final String selection;
		
		public final String[] selectionArgs;
		
		public final String sortOrder;
		
		public static final String[] projection = {
        	MediaStore.Files.FileColumns.DATA,
        	MediaStore.Files.FileColumns.SIZE,
        	MediaStore.Files.FileColumns.DATE_MODIFIED
        };
		
		/**
		 * selectionArgs is built first with three fixed values and empty slots. The loop then
		 * fills slot i + 3 with the pattern for extension i, adds a matching LIKE term, and closes
		 * the bracket that buildSelection opened after the last term. With extensions x and y, the
		 * args are [MEDIA_TYPE_NONE, 0, %/.%, %.x, %.y].
		 */
		public FileQuery(Context context, FileSearchType fileType) {
			
			this.type = fileType;
			this.context = context;
			
			this.contentUri = MediaStore.Files.getContentUri("external");
			AppLog.logInfo("FileSearcher", "uri : " + this.contentUri);
			
			this.selectionArgs = buildSelectionArgs();
			StringBuilder sb = buildSelection();
			
			for (int i = 0; i < this.type.getExtensions().length; i++) {
				sb.append(MediaStore.Files.FileColumns.DATA);
				sb.append((i != (this.type.getExtensions().length - 1)) ? " LIKE ? OR " : " LIKE ? ) ");
				this.selectionArgs[i + 3] = "%." + this.type.getExtensions()[i];
			}
			this.selection = sb.toString();
			
			this.sortOrder = "_data ASC";
		}
		
		public Cursor query() {
			return context.getContentResolver().query(this.contentUri,
	        		projection, this.selection, this.selectionArgs, this.sortOrder);
		}
		
		/**
		 * The fixed values fill buildSelection's first three placeholders in order: media type
		 * none, a size that must differ from 0, and a pattern that excludes any path containing
		 * "/." (a name starting with a dot). There is one extra slot per extension.
		 */
		public final String[] buildSelectionArgs() {
			String[] selectionArgs;
			selectionArgs = new String[this.type.getExtensions().length + 3];
			selectionArgs[0] = String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
			selectionArgs[1] = "0";
			selectionArgs[2] = "%/.%";
			return selectionArgs;
		}
		
		public final StringBuilder buildSelection() {
			StringBuilder sb = new StringBuilder();
			sb.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
			sb.append(" = ?  AND ");
			sb.append(MediaStore.Files.FileColumns.SIZE);
			sb.append(" != ?  AND ");
			sb.append(MediaStore.Files.FileColumns.DATA);
			sb.append(" NOT LIKE ? AND ( ");
			return sb;
		}
	}
	
	/**
	 * Builds either the gallery query on the Images table, optionally limited to one bucket, or
	 * the TIFF query on the Files table. Each selection builder's placeholders are matched one to
	 * one, in order, by its args builder.
	 */
	public static class ImageQuery {
		
		public final Context context;
		
		public final Uri contentUri;

		public final String selection;
		
		public final String[] selectionArgs;

		/**
		 * Kept unless the constructor receives a non-null SortType.
		 */
		public String sortOrder = "date_modified DESC";

		public final String bucketId;
		
		public static final String[] projection = {
        	MediaStore.Files.FileColumns.DATA,
        	MediaStore.Files.FileColumns.SIZE,
        	MediaStore.Files.FileColumns.DATE_MODIFIED
        };
		
		/**
		 * bucketId is assigned before the builders run, because both image builders read it to
		 * decide whether to add the bucket condition.
		 */
		public ImageQuery(Context context, boolean isTiff, String bucketId, SortType sortType) {
			
			this.context = context;
			this.bucketId = bucketId;

			if (isTiff) {
				this.contentUri = MediaStore.Files.getContentUri("external");
			} else {
				this.contentUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			}
			AppLog.logInfo("FileSearcher", "uri : " + this.contentUri);
			
			StringBuilder sb;
			if (isTiff) {
				this.selectionArgs = tiffSelectionArgs();
				sb = buildTiffSelection();
			} else {
				this.selectionArgs = buildImageSelectionArgs();
				sb = buildImageSelection();
			}
			this.selection = sb.toString();
			
			if (sortType != null) {
				this.sortOrder = sortType.getOrderBy();
			}
		}
		
		public static String[] tiffSelectionArgs() {
			String[] selectionArgs;
			selectionArgs = new String[4];
			selectionArgs[0] = "0";
			selectionArgs[1] = "%/.%";
			selectionArgs[2] = "%.tif";
			selectionArgs[3] = "%.tiff";
			return selectionArgs;
		}
		
		/**
		 * Values follow buildImageSelection's placeholders: size 0, four or five extension
		 * patterns, the hidden-path pattern, and the bucket id if one is given. bmp is added under
		 * the same service-type test as its LIKE term, so the counts stay equal: 6 args for
		 * plain-paper print without a bucket, 8 for other services with one.
		 */
		public final String[] buildImageSelectionArgs() {
			List<String> args = new ArrayList<String>();
			args.add("0");

			args.add("%." + "jpg");
			args.add("%." + "jpeg");
			args.add("%." + "jpe");
			args.add("%." + "png");
			if (AppBean.getInstance().getServiceType() != ServiceType.PLAIN_PAPER_PRINT) {
				args.add("%." + "bmp");
			}
			args.add("%/.%");
			if (!TextUtils.isEmpty(this.bucketId)) {
				args.add(this.bucketId);
			}
			
			return args.toArray(new String[]{});
		}
		
		public Cursor query() {
			return context.getContentResolver().query(this.contentUri,
	        		projection, this.selection, this.selectionArgs, this.sortOrder);
		}
		
		/**
		 * Every condition uses placeholders, so all values come from buildImageSelectionArgs. The
		 * bucket_id condition is added only for a non-empty bucketId.
		 */
		public final StringBuilder buildImageSelection() {
			
			StringBuilder sb = new StringBuilder();
			sb.append(MediaStore.Files.FileColumns.SIZE);
			sb.append(" != ?  AND  ( ");
			sb.append(MediaStore.Files.FileColumns.DATA);
			sb.append(" LIKE ? OR ");
			sb.append(MediaStore.Files.FileColumns.DATA);
			sb.append(" LIKE ? OR ");
			sb.append(MediaStore.Files.FileColumns.DATA);
			sb.append(" LIKE ? OR ");
			if (AppBean.getInstance().getServiceType() != ServiceType.PLAIN_PAPER_PRINT) {
				sb.append(MediaStore.Files.FileColumns.DATA);
				sb.append(" LIKE ? OR ");
			}
			sb.append(MediaStore.Files.FileColumns.DATA);
			sb.append(" LIKE ? ) AND (");
			sb.append(MediaStore.Files.FileColumns.DATA);
			sb.append(" NOT LIKE ? )");
			if (!TextUtils.isEmpty(this.bucketId)) {
				sb.append(" AND ");
				sb.append(MediaStore.Images.ImageColumns.BUCKET_ID);
				sb.append(" == ? ");
			}

			return sb;
		}
		
		public final StringBuilder buildTiffSelection() {
			
			StringBuilder sb = new StringBuilder();
			sb.append(MediaStore.Files.FileColumns.SIZE);
			sb.append(" != ?  AND  ");
			sb.append(MediaStore.Files.FileColumns.DATA);
			sb.append(" NOT LIKE ? AND ( ");
			sb.append(MediaStore.Files.FileColumns.DATA);
			sb.append(" LIKE ? OR ");
			sb.append(MediaStore.Files.FileColumns.DATA);
			sb.append(" LIKE ? ) ");

			return sb;
		}
	}
	
	/**
	 * A null cursor gives an empty list. A cancel made before the query returns closes the cursor
	 * and also gives an empty list. The result includes directory entries.
	 */
	public final ArrayList<TalrovelDocument> queryAllFiles(Context context, FileSearchType type) {

		FileQuery fileQuery = new FileQuery(context, type);
		Cursor cursor = fileQuery.query();
		
        if (cursor == null) {
        	return new ArrayList<TalrovelDocument>();
	    }
        
        if (this.aborted) {
        	cursor.close();
        	return new ArrayList<TalrovelDocument>();
        }
        
        ArrayList<TalrovelDocument> list = cursorToList(cursor);
        

        AppLog.logInfo("FileSearcher", "allFiles count=>" + list.size());
        
        return list;
    }
	
	public final ArrayList<TalrovelDocument> queryTiffFiles(Context context, SortType sortType) {

		ImageQuery imageQuery = new ImageQuery(context, true, null, sortType);
		Cursor cursor = imageQuery.query();
		
        if (cursor == null) {
        	return new ArrayList<TalrovelDocument>();
	    }
        
        if (this.aborted) {
        	cursor.close();
        	return new ArrayList<TalrovelDocument>();
        }
        
        ArrayList<TalrovelDocument> list = this.cursorToList(cursor);

        AppLog.logInfo("FileSearcher", "allTiffFiles count=>" + list.size());
        
        return list;
    }
	
	/**
	 * Uses cursorToPlainList, so only image files are returned, in the query's sort order.
	 */
	public final ArrayList<TalrovelDocument> queryImageFiles(Context context, String bucketId, SortType sortType) {

		ImageQuery imageQuery = new ImageQuery(context, false, bucketId, sortType);
		Cursor cursor = imageQuery.query();

        if (cursor == null) {
        	return new ArrayList<TalrovelDocument>();
	    }
        
        if (this.aborted) {
        	cursor.close();
        	return new ArrayList<TalrovelDocument>();
        }
        
        ArrayList<TalrovelDocument> list = this.cursorToPlainList(cursor);

        AppLog.logInfo("FileSearcher", "allImageFiles count=>" + list.size());
        
        return list;
    }
	
	/**
	 * A null type causes no NullPointerException here: it matches none of the three values and
	 * ends in IllegalArgumentException. A NullPointerException raised inside a query is rethrown
	 * as FileSearchAbortedException.
	 */
	public ArrayList<TalrovelDocument> search(final Context context, final FileSearchType type, String bucketId, final SortType sortType) throws FileSearchAbortedException {

		try {
			
			if (FileSearchType.DOCUMENT.equals(type)) {
				return queryAllFiles(context, type);
				
			} else if (FileSearchType.GALLERY.equals(type)) {
				return queryImageFiles(context, bucketId, sortType);
				
			} else if (FileSearchType.OTHER.equals(type)) {
				return queryTiffFiles(context, sortType);

			} else {
				throw new IllegalArgumentException("unkown FileSearchType " + type);
			}
		} catch (NullPointerException ex) {
			throw new FileSearchAbortedException(ex);
		}
	}
}
