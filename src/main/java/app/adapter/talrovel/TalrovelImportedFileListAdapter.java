/*
 * Shows printable TalrovelDocument files as rows with name, size, date, a thumbnail and a
 * checkbox. getSelectedDocuments, getSelectedCount and getSelectedSize scan the whole current list
 * on each call, so they follow whatever list setDocuments installed. Tapping the icon region opens
 * a print preview. Tapping the check region flips the document's flag with no count limit and
 * notifies the listener.
 */
package app.adapter.talrovel;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.R;
import app.util.AppLog;
import app.util.ThumbnailLoader;
import app.util.UriHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.beltelio.mcopy.app.PreviewType;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

/**
 * The selection lives on each TalrovelDocument through setSelected, not in the adapter. It therefore
 * follows the document objects across setDocuments.
 */
public class TalrovelImportedFileListAdapter extends BaseAdapter {
    public static final String TAG = AppLog.formatTag("TalrovelImportedFileListAdapter");
    public final LayoutInflater inflater;
    public final Context context;
    public List<TalrovelDocument> documents;
    public ImportedFileChangeListener listener;
    public Fragment fragment;
    /**
     * Set by setSelectable and passed to showThumbnail.
     */
    public boolean iconsOnly;

    public TalrovelImportedFileListAdapter(final ImportedFileChangeListener importedListener, Context context,
            List<TalrovelDocument> documents) {
        super();
        this.listener = importedListener;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.documents = documents;
    }

    /**
     * Clears flags only on documents in the current list; documents outside it keep theirs.
     */
    public void deselectAll() {
        Iterator<TalrovelDocument> it = documents.iterator();
        while (it.hasNext()) {
            it.next().setSelected(false);
        }
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setDocuments(List<TalrovelDocument> documents) {
        this.documents = documents;
    }

    public List<TalrovelDocument> getDocuments() {
        return documents;
    }

    public void setSelectable(boolean iconsOnly) {
        this.iconsOnly = iconsOnly;
    }

    /**
     * Returns a new list in document order, rebuilt on every call.
     */
    public ArrayList<TalrovelDocument> getSelectedDocuments() {
        ArrayList<TalrovelDocument> selectedDocuments = new ArrayList<TalrovelDocument>();
        Iterator<TalrovelDocument> it = documents.iterator();
        while (it.hasNext()) {
            TalrovelDocument document = it.next();
            if (document.isSelected()) {
                selectedDocuments.add(document);
            }
        }
        return selectedDocuments;
    }

    public int getSelectedCount() {
        // Builds the full selected list just to count it, so each call is linear in the list size.
        return getSelectedDocuments().size();
    }

    /**
     * Sums getSize over selected documents, so selected sizes 100 and 250 give 350. The result is
     * 0 when none is selected.
     */
    public long getSelectedSize() {
        long totalSize = 0;
        for (TalrovelDocument document : documents) {
            if (document.isSelected()) {
                totalSize += document.getSize();
            }
        }
        return totalSize;
    }

    public void selectAll() {
        for (TalrovelDocument document : documents) {
            document.setSelected(true);
        }
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return this.documents != null ? this.documents.size() : 0;
    }

    @Override
    public TalrovelDocument getItem(int position) {
        return documents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            AppLog.logInfo(TAG, "getView createView");
            // Inflated with a null parent, so the layout params of the layout's root are not
            // applied from a parent.
            convertView = inflater.inflate(R.layout.talrovel_printable_document_file_item, null);
        }

        convertView.setTag(String.valueOf(position));

        final TalrovelDocument document = getItem(position);

        TextView fileNameText = (TextView) convertView.findViewById(R.id.txt_file_name);
        fileNameText.setText(document.getName());
        TextView fileSizeText = (TextView) convertView.findViewById(R.id.txt_file_size);
        fileSizeText.setText(TalrovelHelper.formatFileSizeAndUnit(document.getSize(), this.context));
        TextView dateText = (TextView) convertView.findViewById(R.id.txt_date);
        dateText.setText("" + document.getFormattedDate());
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        ThumbnailLoader
                .showThumbnail(UriHelper.pathToUriString(document.getPath()), document.getType(), icon, iconsOnly);
        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_select);
        checkBox.setVisibility(View.VISIBLE);
        // The checkbox is set from the document's flag on each bind, which keeps recycled rows in
        // step with the selection.
        checkBox.setChecked(document.isSelected());
        ImageView printStatusIcon = (ImageView) convertView.findViewById(R.id.print_status);
        // The print status icon shows only for types that ThumbnailLoader treats as images.
        printStatusIcon.setVisibility(!ThumbnailLoader.isImageFile(document.getType()) ? View.GONE : View.VISIBLE);

        final View previewView = convertView.findViewById(R.id.icon_region);
        previewView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                previewView.setBackgroundResource(app.R.drawable.thumb_background);
                TalrovelHelper.openDocumentPreview((Activity) context, fragment, document, PreviewType.PRINT_PREVIEW);

            }

        });

        final View checkView = convertView.findViewById(R.id.check_region);
        // Replaced on each bind so the captured document matches the row's current position.
        checkView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                checkView.setBackgroundResource(app.R.drawable.thumb_background);
                // Reads the checkbox's current state.
                boolean isChecked = checkBox.isChecked();
                // The checkbox was set from document.isSelected at bind time, so flipping the
                // checkbox also sets the document's flag to the opposite of its old value.
                checkBox.setChecked(!isChecked);
                document.setSelected(!isChecked);
                listener.onNotifyChanged();
            }

        });

        return convertView;
    }

    public static interface ImportedFileChangeListener {
        void onNotifyChanged();
    }

}
