/*
 * Computes a thumbnail cell size once, at construction, by dividing the screen's shorter side
 * among the configured number of columns.
 */
package app.model;

import android.content.Context;

import app.util.AndroidHelper;
import app.util.AppLog;

import jp.co.beltelio.mcopy.R;

public class ThumbnailCellSize {
	public static final String logTag = AppLog.formatTag("ThumbnailCellConstants");
	public final int cellSize;

	public ThumbnailCellSize(Context context) {

		int shortSide = AndroidHelper.getMinScreenSize(context);

		AppLog.logInfo(logTag, "shortSide : " + shortSide);

		int numColumns = context.getResources().getInteger(R.integer.thumbnail_num_columns);

		AppLog.logInfo(logTag, "numColumns : " + numColumns);

		// Integer division drops the remainder; for example, 1080 over 4 columns gives 270. The
		// column resource must be nonzero.
		cellSize = shortSide / numColumns;

		AppLog.logInfo(logTag, "CELL_SIZE : " + cellSize);

	}

	public int getCellSize() {
		return cellSize;
	}
}
