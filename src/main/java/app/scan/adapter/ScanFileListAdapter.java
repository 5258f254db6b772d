/*
 * Shows scanned documents as recycled rows: folders as name-only headings, and files with size,
 * date, thumbnail, preview button and selection checkbox. Selection lives in each document's
 * selected flag, inside the list owned by the base adapter. A checkbox tap flips that flag and
 * then calls the listener. Before a file is ticked, the file-count limit check is asked with the
 * count the selection would reach, and nothing changes if it refuses. The preview and limit calls
 * read the stored fragment at click time, so setFragment should come before taps.
 */
package app.scan.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.AppLog;
import app.util.ThumbnailLoader;
import app.util.UriHelper;

import java.util.List;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.PreviewType;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

/**
 * TalrovelScanFileListAdapter
 */
public class ScanFileListAdapter extends ScanFileListBaseAdapter {
    private final static String TAG = AppLog.formatTag("TalrovelScanFileListAdapter");

    /**
     * Used by the preview and file-count limit calls; it is null until setFragment and is read
     * only when a row is clicked.
     */
    private Fragment fragment;

    /**
     * Class constructor.
     *
     * @param listener  The thumbnail data changed listener.
     * @param context   The context.
     * @param documents The array list of thumbnail data.
     */
    public ScanFileListAdapter(NotifyListener listener, Context context, List<TalrovelDocument> documents) {
        super(listener, context, documents);
    }

    @Override
    protected View bindView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows arrive holding another document's values, so each field below is set on
        // every bind.
        View view = convertView;
        if (view == null) {
            AppLog.logInfo(TAG, "getView createView");
            view = inflater.inflate(R.layout.scan_file_list_item, null);
        }
        view.setTag(String.valueOf(position));

        final TalrovelDocument document = getItem(position);
        final RelativeLayout itemLayout = (RelativeLayout) view.findViewById(R.id.item_layout);
        final LinearLayout folderLayout = (LinearLayout) view.findViewById(R.id.folder_layout);

        // Folder rows show only the name and leave the selection flag as it is;
        // getSelectedDocuments skips folders regardless.
        if (document.isFolder()) {
            itemLayout.setVisibility(View.GONE);
            folderLayout.setVisibility(View.VISIBLE);

            final TextView nameView = (TextView) view.findViewById(R.id.scan_file_folder_name);
            nameView.setText(document.getName());
        } else {
            folderLayout.setVisibility(View.GONE);
            itemLayout.setVisibility(View.VISIBLE);

            final TextView nameView = (TextView) view.findViewById(R.id.scan_file_name);
            nameView.setText(document.getName());

            final TextView sizeView = (TextView) view.findViewById(R.id.scan_file_size);
            sizeView.setText(TalrovelHelper.formatFileSizeAndUnit(document.getSize(), context));

            final TextView dateView = (TextView) view.findViewById(R.id.scan_last_update_date);
            dateView.setText("" + document.getFormattedDate());

            final ImageView thumbnailView = (ImageView) view.findViewById(R.id.scan_thumbnail_view);
            ThumbnailLoader.showThumbnail(UriHelper.pathToUriString(document.getPath()), document.getType(), thumbnailView, iconsOnly);
            final ImageView previewView = (ImageView) view.findViewById(R.id.scan_file_preview_view);
            // The preview icon is shown only for types that ThumbnailLoader reports as images.
            previewView.setVisibility(ThumbnailLoader.isImageFile(document.getType()) ? View.VISIBLE : View.GONE);

            final View previewButton = view.findViewById(R.id.scan_file_preview_button);
            previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    previewButton.setBackgroundResource(R.color.colorSelect);
                    // Needs an Activity context, because the adapter's context is cast to Activity
                    // here.
                    TalrovelHelper.openDocumentPreview((Activity)context, fragment, document, PreviewType.SCAN_PREVIEW);
                }
            });

            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.document_check);
            // Reset from the document so that a recycled row does not keep the tick from its
            // previous position.
            checkBox.setChecked(getItem(position).isSelected());
            final View checkArea = view.findViewById(R.id.document_check_area);
            checkArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkArea.setBackgroundResource(R.color.colorSelect);
                    final boolean checked = checkBox.isChecked();
                    // Only checking is limited. The helper receives the count after this tick, for
                    // example 4 when 3 files are already selected. A false result returns before
                    // the checkbox, the document or the listener change. Unchecking always goes
                    // through.
                    if (!checked && !TalrovelHelper.checkFileCountLimit(fragment, getSelectedCount() + 1)) {
                        return;
                    }

                    checkBox.setChecked(!checked);
                    document.setSelected(!checked);
                    // Called after the document flag is updated, so a getSelectedCount made by the
                    // owner at this point sees the new state.
                    listener.onNotifyChanged();
                }
            });
        }
        return view;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Counts selected non-folder documents by building a fresh list on each call.
     */
    public int getSelectedCount() {
        return getSelectedDocuments().size();
    }
}
