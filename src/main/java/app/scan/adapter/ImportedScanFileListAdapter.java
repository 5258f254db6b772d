/*
 * Binds a list of scanned documents to recycled rows: folder entries appear as name-only headings,
 * and file entries show name, size, date, thumbnail, a preview button and a selection checkbox.
 * The base adapter owns the document list and supplies the inflater, context, listener and
 * iconsOnly. Selection is kept in each document's selected flag. A checkbox tap flips that flag
 * and then calls the listener, and getSelectedCount reads the flags back. The preview action reads
 * the stored fragment when it is clicked, so setFragment should come before rows are tapped.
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
 * TalrovelImportedScanFileListAdapter
 */
public class ImportedScanFileListAdapter extends ScanFileListBaseAdapter {
    private final static String TAG = AppLog.formatTag("TalrovelImportedScanFileListAdapter");

    /**
     * Fragment handed to the preview helper when a preview button is clicked; it is null for any
     * click made before setFragment.
     */
    private Fragment fragment;

    /**
     * Class constructor.
     *
     * @param listener  The thumbnail data changed listener.
     * @param context   The context.
     * @param documents The array list of thumbnail data.
     */
    public ImportedScanFileListAdapter(NotifyListener listener, Context context, List<TalrovelDocument> documents) {
        super(listener, context, documents);
    }

    @Override
    protected View bindView(final int position, View convertView, ViewGroup parent) {
        // convertView is a row the list recycles from another position, so every view below is
        // reset on each bind rather than only at inflation; a new row is inflated only when none
        // is offered.
        View view = convertView;
        if (view == null) {
            AppLog.logInfo(TAG, "getView createView");
            view = inflater.inflate(R.layout.scan_file_list_item, null);
        }
        // The tag is overwritten on each bind, so a recycled row always carries its current
        // position as a string.
        view.setTag(String.valueOf(position));

        final TalrovelDocument document = getItem(position);
        final RelativeLayout itemLayout = (RelativeLayout) view.findViewById(R.id.item_layout);
        final LinearLayout folderLayout = (LinearLayout) view.findViewById(R.id.folder_layout);

        if (document.isFolder()) {
            // Folders have their selection cleared each time they are shown, so a folder never
            // stays marked.
            document.setSelected(false);
            itemLayout.setVisibility(View.GONE);
            folderLayout.setVisibility(View.VISIBLE);

            final TextView nameView = (TextView) view.findViewById(R.id.scan_file_folder_name);
            nameView.setText(document.getName());
            view.setClickable(false);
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
            // The thumbnail source is the document path turned into a URI string; iconsOnly comes
            // from setIconsOnly on the base adapter.
            ThumbnailLoader.showThumbnail(UriHelper.pathToUriString(document.getPath()), document.getType(), thumbnailView, iconsOnly);
            final ImageView previewView = (ImageView) view.findViewById(R.id.scan_file_preview_view);
            if (ThumbnailLoader.isImageFile(document.getType())) {
                previewView.setVisibility(View.VISIBLE);
            } else {
                previewView.setVisibility(View.GONE);
            }
            //图像查看按钮
            final View previewButton = view.findViewById(R.id.scan_file_preview_button);
            previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    previewButton.setBackgroundResource(R.color.colorSelect);
                    // The adapter's context is cast to Activity here, so the adapter must be built
                    // with an Activity context or this click throws ClassCastException.
                    TalrovelHelper.openDocumentPreview((Activity) context, fragment, document, PreviewType.SCAN_PREVIEW);
                }
            });

            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.document_check);
            // The checkbox is set from the document on every bind, because a recycled row would
            // otherwise keep the tick of the document it last showed.
            checkBox.setChecked(getItem(position).isSelected());
            final View checkArea = view.findViewById(R.id.document_check_area);
            checkArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkArea.setBackgroundResource(R.color.colorSelect);
                    // The new state is the inverse of what the checkbox shows, and the same value
                    // goes to both the view and the document, so a shown tick becomes false in
                    // both.
                    final boolean checked = checkBox.isChecked();

                    checkBox.setChecked(!checked);
                    document.setSelected(!checked);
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
     * Scans the whole list on each call; folders and unselected files are not counted.
     */
    public int getSelectedCount() {
        return getSelectedDocuments().size();
    }

}
