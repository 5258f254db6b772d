/*
 * Lists imported TalrovelDocument entries. Folders appear as disabled rows showing their path, and
 * files appear as selectable rows with name, size, date and type icon. Tapping a file's icon
 * region opens a document preview, and tapping its check region toggles selection, with a file
 * count limit applied when adding. Selection is recorded twice, as positions in selectedPositions
 * and through setSelected on the document, and listener.onNotifyChanged follows each accepted
 * toggle. The fragment from setFragment is read when a tap happens, not when the row is bound.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.R;
import app.util.AppLog;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import jp.co.beltelio.mcopy.app.PreviewType;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

public class TalrovelImportedDocumentFileListAdapter extends BaseAdapter {
    public static final String TAG = AppLog.formatTag("JukouimportedFromDocumentFileListAdapter");
    /**
     * Positions into documents. setDocuments leaves them as they are; only clearSelection empties
     * them.
     */
    public final LinkedList<Integer> selectedPositions = new LinkedList<Integer>();
    public final LayoutInflater inflater;
    public final Context context;
    public List<TalrovelDocument> documents;
    public ImportedDocumentChangeListener listener;
    public Fragment fragment;

    public TalrovelImportedDocumentFileListAdapter(final ImportedDocumentChangeListener importedListener,
            Context context, List<TalrovelDocument> documents) {
        super();
        this.listener = importedListener;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.documents = documents;
        selectedPositions.clear();
    }

    public void clearSelection() {
        selectedPositions.clear();
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setDocuments(List<TalrovelDocument> documents) {
        this.documents = documents;
    }

    public void setAllChecked(boolean isChecked) {
    }

    /**
     * Counts the entries that are not folders, so two folders and three files give 3. Only those
     * rows can be selected.
     */
    public int countFiles() {
        int count = 0;

        for (int i = 0; i < this.documents.size(); i++) {
            if (!this.documents.get(i).isFolder()) {
                count++;
            }
        }
        return count;
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public Collection<Integer> getSelectedItems() {
        // Returns the live list, not a copy.
        return selectedPositions;
    }

    @Override
    public int getCount() {
        return documents.size();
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
    public boolean isEnabled(int position) {
        // Folder rows report as disabled, so the list does not treat them as clickable items.
        return !getItem(position).isFolder();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            AppLog.logInfo(TAG, "getView createView");
            // Inflated with a null parent, so the layout params of the layout's root are not
            // applied from a parent.
            convertView = inflater.inflate(R.layout.talrovel_printable_cache_file_item, null);
        }

        convertView.setTag(String.valueOf(position));
        final TalrovelDocument document = getItem(position);
        RelativeLayout fileInfoLayout = (RelativeLayout) convertView.findViewById(R.id.file);
        LinearLayout folderInfoLayout = (LinearLayout) convertView.findViewById(R.id.folder);

        // Each branch hides the other layout because rows are recycled between folders and files.
        if (document.isFolder()) {
            fileInfoLayout.setVisibility(View.GONE);
            folderInfoLayout.setVisibility(View.VISIBLE);
            TextView srcPathText = (TextView) convertView.findViewById(R.id.txt_folder_name);
            srcPathText.setText(document.getPath());

        } else {
            folderInfoLayout.setVisibility(View.GONE);
            fileInfoLayout.setVisibility(View.VISIBLE);

            TextView fileNameText = (TextView) convertView.findViewById(R.id.txt_file_name);
            fileNameText.setText(document.getName());
            TextView fileSizeText = (TextView) convertView.findViewById(R.id.txt_file_size);
            fileSizeText.setText(TalrovelHelper.formatFileSizeAndUnit(document.getSize(), this.context));
            TextView dateText = (TextView) convertView.findViewById(R.id.txt_date);
            dateText.setText("" + document.getFormattedDate());
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            icon.setImageResource(TalrovelHelper.getFileTypeIcon(document.getType()));
            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_select);
            // The checkbox state comes from selectedPositions, not from the document's own
            // selected flag.
            checkBox.setChecked(selectedPositions.contains(position));
            ImageView printStatusIcon = (ImageView) convertView.findViewById(R.id.print_status);
            printStatusIcon.setVisibility(View.GONE);

            final View previewView = convertView.findViewById(R.id.icon_region);
            // A new listener is set on each bind and replaces the one from the row's previous
            // position, so the captured document and position match the current row.
            previewView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    previewView.setBackgroundResource(app.R.drawable.thumb_background);
                    TalrovelHelper.openDocumentPreview((Activity) context, fragment, document,
                            PreviewType.DOCUMENT_PREVIEW);
                }

            });

            final View checkView = convertView.findViewById(R.id.check_region);
            checkView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    checkView.setBackgroundResource(app.R.drawable.thumb_background);
                    // Unchecking always goes through. Checking first calls checkFileCountLimit
                    // with the count the selection would reach, so with 3 selected it checks 4,
                    // and a false result leaves everything unchanged.
                    boolean isChecked = checkBox.isChecked();
                    // Selecting one more file is only allowed while under the count limit
                    if (isChecked
                            || TalrovelHelper.checkFileCountLimit(fragment,
                                    TalrovelImportedDocumentFileListAdapter.this.getSelectedCount() + 1)) {
                        if (!isChecked) {
                            selectedPositions.add(position);
                        } else {
                            // Boxed so remove matches by value rather than by index.
                            selectedPositions.remove(Integer.valueOf(position));
                        }
                        checkBox.setChecked(!isChecked);
                        document.setSelected(!isChecked);
                        // Reached only when the toggle was applied.
                        listener.onNotifyChanged();
                    }

                }

            });

        }
        return convertView;
    }

    public static interface ImportedDocumentChangeListener {
        void onNotifyChanged();
    }

}
