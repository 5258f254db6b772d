/*
 * Base list adapter that holds the caller's document list by reference and hands row building to
 * the subclass's bindView through getView. Selection is not stored here but in each document's
 * selected flag. uncheckAll clears those flags, and getSelectedDocuments and
 * getSelectedCount-style callers read them. countActive and getSelectedDocuments both leave
 * folders out, and folder rows are disabled as list items.
 */
package app.scan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.util.AppLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.beltelio.mcopy.document.TalrovelDocument;

/**
 * TalrovelScanFileListBaseAdapter
 */
public abstract class ScanFileListBaseAdapter extends BaseAdapter {
    private final static String TAG = AppLog.formatTag("TalrovelScanFileListBaseAdapter");

    protected final LayoutInflater inflater;
    protected final Context context;
    /**
     * Subclasses call this after a row's selection changes.
     */
    protected NotifyListener listener;
    /**
     * Subclasses pass this to the thumbnail loader; it is set through setIconsOnly.
     */
    protected boolean iconsOnly;

    private List<TalrovelDocument> documents = new ArrayList<TalrovelDocument>();

    public ScanFileListBaseAdapter(NotifyListener listener, Context context, List<TalrovelDocument> documents) {
        this.listener = listener;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // The caller's list is kept, not copied, so later changes made to it show up in the
        // adapter.
        this.documents = documents;
        AppLog.logInfo(TAG, "TalrovelScanFileListBaseAdapter create!!!");
    }

    /**
     * Clears the flag on every entry, folders included. It does not redraw the list, so visible
     * rows keep their old ticks until the list is refreshed.
     */
    public void uncheckAll() {
        Iterator<TalrovelDocument> iterator = documents.iterator();
        while (iterator.hasNext()) {
            TalrovelDocument thumbnailData = iterator.next();
            thumbnailData.setSelected(false);
        }
    }

    /**
     * Replaces only the list reference; rows change once the list is told to redraw.
     */
    public void setDocuments(List<TalrovelDocument> documents) {
        this.documents = documents;
    }

    public void setIconsOnly(boolean value) {
        iconsOnly = value;
    }

    public List<TalrovelDocument> getDocuments() {
        return documents;
    }

    /**
     * Counts entries that are not folders; for example, 2 folders and 5 files give 5.
     */
    public int countActive() {
        int count = 0;
        for (int i = 0; i < documents.size(); i++) {
            if (!documents.get(i).isFolder()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a new list of the selected non-folder entries, in list order; it is empty when
     * nothing is selected.
     */
    public ArrayList<TalrovelDocument> getSelectedDocuments() {
        ArrayList<TalrovelDocument> list = new ArrayList<TalrovelDocument>();
        Iterator<TalrovelDocument> iterator = documents.iterator();
        while (iterator.hasNext()) {
            TalrovelDocument thumbnailData = iterator.next();
            if (!thumbnailData.isFolder() && thumbnailData.isSelected()) {
                list.add(thumbnailData);
            }
        }
        return list;
    }

    /**
     * Returns the number of items in the list.
     */
    @Override
    public int getCount() {
        return documents.size();
    }

    /**
     * Returns the item at index.
     */
    @Override
    public TalrovelDocument getItem(int index) {
        return documents.get(index);
    }

    /**
     * Returns the index as id of the item.
     */
    @Override
    public long getItemId(int index) {
        // Ids are positions, so an id does not follow its document when the list changes.
        return index;
    }

    /**
     * Creates the list view.
     */
    @Override
    public View getView(int index, View view, ViewGroup parent) {
        return bindView(index, view, parent);
    }


    /**
     * Binds the thumbnail data to the list view.
     */
    protected abstract View bindView(int index, View view, ViewGroup parent);

    /**
     * Folder rows are disabled, so the list does not treat them as clickable items.
     */
    @Override
    public boolean isEnabled(int position) {
        return !this.getItem(position).isFolder();
    }


    /**
     * The thumbnail changed listener.
     */
    public interface NotifyListener {
        void onNotifyChanged();
    }
}
