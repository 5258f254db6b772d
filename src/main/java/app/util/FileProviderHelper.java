package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import jp.co.beltelio.mcopy.app.AppBean;

public class FileProviderHelper {
	public static final String TAG = AppLog.formatTag("FileProviderHelper");
	/**
	 * Copy the file pointed to by uri to the destination specified by dest
	 *
	 * @param uri The content url pointing to the file that is about to be copied
	 * @param dest The expected path to where the file will be copied
	 * @return File represents the copied file, null if the contentUri is not valid
	 */
	public static File copyUriToFile(Context context, Uri uri, File dest) {
		File result = null;
		try {
			final ContentResolver resolver = AppBean.getInstance().getContentResolver();
			AssetFileDescriptor fileDescriptor = resolver.openTypedAssetFileDescriptor(uri,"*/*", null);
			if (fileDescriptor == null) {
				return result;
			}

			InputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
			OutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(dest);
				FileHelper.copyStream(inputStream, outputStream);
			} finally {
				try {
					inputStream.close();
					if (outputStream != null) outputStream.close();
				} catch (IOException e) {
					AppLog.logWarn(TAG, e.toString());
				}
			}
			// dest is returned only after the copy and the close attempts. Any exception while
			// opening or copying returns null.
			result = dest;
		} catch (Exception e) {
			AppLog.logInfoWithError(TAG, "", e);
		}

		return result;
	}

	/**
	 * Copy a file to a unique folder, under "/shared_files" folder, in the internal storage
	 */
	public static File copyToSharedDir(Context context, File file) {
		// A random UUID folder per call keeps files with the same name from overwriting each
		// other.
		File sharedDir = new File(context.getFilesDir(), "shared_files" + File.separator + UUID.randomUUID().toString());
		// mkdir does not create shared_files itself, but copyFile creates missing parent
		// directories, so the copy can still succeed.
		if (!sharedDir.mkdir()) {
			// If directory already exists, error will be output to log
			AppLog.logWarn(TAG, "Failed in create copy folder");
		}

		File copyFile = new File(sharedDir, file.getName());
		if (!FileHelper.copyFile(file.getPath(), copyFile.getPath())) {
			AppLog.logInfo(TAG, "copyFile failed");
			return null;
		}

		AppLog.logInfo(TAG, "copyFile successful");
		return copyFile;
	}

	/**
	 * Queries the column value from a Uri
	 *
	 * @param uri uri
	 * @param columnName the column's name to be returned if it is valid
	 * @return the column's value
	 */
	public static String queryColumnValue(Context context, Uri uri, String columnName) {
		Cursor cursor = null;

		try {
			// Note. When the column is invalid, the return value is blank
			cursor = context.getContentResolver().query(uri, new String[]{columnName}, null, null, null);
			// A null cursor, a SecurityException and an unknown column all yield "".
			if (cursor == null) {
				return "";
			}

			return FileProviderHelper.readColumn(cursor, columnName);
		} catch (SecurityException e) {
			return "";
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Read content of a column in a cursor
	 *
	 * @param cursor
	 * @param columnName
	 * @return the column's value
	 */
	public static String readColumn(Cursor cursor, String columnName) {
		if (!cursor.moveToFirst()) {
			return "";
		}

		do {
			for(int i=0; i < cursor.getColumnCount(); i++){
				AppLog.logInfo(TAG, "colmun name=" + cursor.getColumnName(i) + ", content=" + cursor.getString(i));
			}
		} while (cursor.moveToNext());

		// Rewinds after logging every row, so the value always comes from the first row.
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex == -1) {
			// The column is invalid
			return "";
		}

		return cursor.getString(columnIndex);
	}
}
