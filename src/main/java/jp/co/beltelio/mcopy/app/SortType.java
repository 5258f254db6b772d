/*
 * Supplies the two date-based sort orders for media queries as SQL ORDER BY strings, and maps a
 * sort menu item id to one of them.
 */
package jp.co.beltelio.mcopy.app;

import android.provider.MediaStore;

import jp.co.beltelio.mcopy.R;

public enum SortType {
  
  /** Date sort - ascending */
  DATEMODIFIED_ASC {
    @Override
    public String getOrderBy() {
      // Files with the same modification time are ordered by file path ascending, giving
      // "date_modified ASC, _data ASC".
      return MediaStore.MediaColumns.DATE_MODIFIED + " " + "ASC" + ", "
          + MediaStore.MediaColumns.DATA + " ASC";
    }
  },
  /** Date sort - descending */
  DATEMODIFIED_DESC {
    @Override
    public String getOrderBy() {
      return MediaStore.MediaColumns.DATE_MODIFIED + " " + "DESC" + ", "
          + MediaStore.MediaColumns.DATA + " ASC";
    }
  };
  
  public abstract String getOrderBy();
  
  /**
   * Any id other than the descending item, including unknown ones, yields the ascending order.
   */
  public static SortType fromId(int id) {
    switch (id) {
      case R.id.sort_by_date_asc:
        return DATEMODIFIED_ASC;
      case R.id.sort_by_date_desc:
        return DATEMODIFIED_DESC;
      default:
        return DATEMODIFIED_ASC;
    }
  }
}
