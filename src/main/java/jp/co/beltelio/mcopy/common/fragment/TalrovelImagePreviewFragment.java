/*
 * Shows a bitmap in a MultiTouchImageView and controls the preview screen's bars: a single tap
 * toggles the action bar and slides the bottom button bar in or out, and a double tap goes to the
 * image view. The hosting activity supplies the bitmap and calls showDocumentInfo or
 * startExternalIntent. The info text is built from the label helpers and shown in a confirm
 * dialog, and dialog button results come back through onPositiveClicked and onNegativeClicked. The
 * preview type in the launching intent decides whether the external-app buttons stay visible.
 */
package jp.co.beltelio.mcopy.common.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import app.talrovel.dialog.BaseTalrovelDialogFragment;
import app.util.AppLog;
import app.util.DialogHelper;

import java.util.ArrayList;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.PreviewType;
import jp.co.beltelio.mcopy.document.TalrovelDocument;
import jp.co.beltelio.mcopy.ui.dialog.TalrovelConfirmDialog;
import jp.co.beltelio.mcopy.ui.fragment.TalrovelBaseFragment;
import jp.co.beltelio.mcopy.ui.views.MultiTouchImageView;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

public class TalrovelImagePreviewFragment extends TalrovelBaseFragment implements
    BaseTalrovelDialogFragment.OnDialogButtonListener {
  
  public static final String TAG = AppLog.formatTag("TalrovelImagePreviewFragment");
  
  /** separator between label and value */
  public static String separator = " ";
  
  public ActionBar actionBar;
  /** bottom button bar */
  public View bottomBar;
  
  public MultiTouchImageView imageView;
  
  /**
   * Holds the bitmap given to setBitmap. onCreate clears it, so onCreateView only shows a bitmap
   * set after that.
   */
  public Bitmap bitmap;
  
  public PreviewType previewType;
  
  @Override
  public String getLogName() {
    return "TalrovelImagePreviewFragment";
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    AppLog.logInfo(TAG, "TalrovelImagePreviewFragment-CreateView");
    
    View rootView = inflater.inflate(R.layout.preview_fragment, container,
        false);
    imageView = (MultiTouchImageView) rootView
        .findViewById(R.id.preview_fragment_imageView);
    
    // setupGestures uses imageView, so it must run after the lookup above.
    setupGestures();
    
    if (bitmap != null) {
      imageView.setImageBitmap(bitmap);
    }
    
    // show info button
    ImageButton showInfoButton = (ImageButton) rootView
        .findViewById(R.id.preview_show_info_button);
    showInfoButton.setEnabled(true);
    showInfoButton
        .setImageResource(R.drawable.title_preview_show_info_button_selector);
    
    // open App button
    ImageButton previewOpenappButton = (ImageButton) rootView
        .findViewById(R.id.preview_openapp_button);
    previewOpenappButton.setEnabled(true);
    previewOpenappButton
        .setImageResource(R.drawable.title_preview_openapp_button_selector);
    // use Talrovel button
    ImageButton previewUsejukouButton = (ImageButton) rootView
        .findViewById(R.id.preview_usejukou_button);
    previewUsejukouButton.setEnabled(true);
    previewUsejukouButton
        .setImageResource(R.drawable.title_preview_usejukou_button_selector);
    
    bottomBar = rootView.findViewById(R.id.preview_bottom_bar);

    actionBar = getActivity().getActionBar();
    if (actionBar != null) {
      // The mask clears only DISPLAY_SHOW_HOME and leaves the other display options as they are;
      // the up arrow is shown instead.
      actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    
    // Runs last because it reads bottomBar, which is assigned just above.
    applyPreviewType();
    
    return rootView;
  }
  
  public final String formatNameLabel(String name) {
    return getString(R.string.preview_scan_file_name)
        + getString(R.string.lbl_colon) + separator + name;
  }
  
  public final String formatImageSizeLabel(String path) {
    // inJustDecodeBounds reads only the image header and fills outWidth and outHeight without
    // loading pixels.
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    
    // Produces two lines, width then height, each value followed by the px string; a 1200x1600
    // image gives 1200 on the first line and 1600 on the second.
    return getString(R.string.preview_scan_image_size)
        + getString(R.string.lbl_colon)
        + // Width
        separator + options.outWidth + getString(R.string.px) + "\n" + // Height
        getString(R.string.preview_scan_height)
        + getString(R.string.lbl_colon) + separator + options.outHeight
        + getString(R.string.px);
  }
  
  /**
   * Label text comes from preview_scan_date, and the value is the size formatted by
   * TalrovelHelper.formatFileSizeAndUnit.
   */
  public final String formatFileSizeLabel(long fileSize) {
    return getString(R.string.preview_scan_date)
        + getString(R.string.lbl_colon)
        + separator
        + TalrovelHelper.formatFileSizeAndUnit(fileSize, getActivity());
  }
  
  public final String formatPathLabel(String path) {
    return getString(R.string.preview_scan_file_path)
        + getString(R.string.lbl_colon) + separator + path;
  }
  
  /**
   * Compares the start of path with the app's private files directory. A path shorter than that
   * directory counts as outside; otherwise only an exact prefix match counts as inside. With files
   * dir /data/x/files, /data/x/files/a.jpg is inside and /sdcard/a.jpg is outside.
   */
  public final boolean isOutsideAppDir(String path) {
    String appDir = getActivity().getFilesDir().getAbsolutePath();
    
    if (path.length() < appDir.length()) {
      return true;
    }
    
    String fileDir = path.substring(0, appDir.length());
    if (fileDir.compareTo(appDir) == 0) {
      return false;
    } else {
      return true;
    }
  }
  
  /**
   * Joins the name, pixel size and file size lines with newlines. The full path is added only for
   * files outside the app directory.
   */
  public final String buildDetailText(String name, String path,
      long fileSize) {
    String details = formatNameLabel(name);
    details += "\n" + formatImageSizeLabel(path);
    details += "\n" + formatFileSizeLabel(fileSize);
    if (isOutsideAppDir(path)) {
      details += "\n" + formatPathLabel(path);
    }
    return details;
  }
  
  /**
   * Needs the fragment's view to exist, because it writes to imageView directly.
   */
  public void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
    imageView.setImageBitmap(this.bitmap);
  }
  
  public final void showConfirmDialog(String title, String message,
      String buttonString) {
    TalrovelConfirmDialog.DialogSettings settings = new TalrovelConfirmDialog.DialogSettings(title, message, true,
        buttonString, false, "", "", true);
    TalrovelConfirmDialog dialog = TalrovelConfirmDialog.newInstance(settings);
    // The dialog is not cancelable, so it closes only through its button. The target fragment lets
    // it report that click back to this fragment.
    dialog.setCancelable(false);
    dialog.setTargetFragment(TalrovelImagePreviewFragment.this, 0);
    dialog.show(getFragmentManager(), "CONFIRM_DIALOG_TAG");
  }
  
  public void showDocumentInfo(TalrovelDocument document) {
    showConfirmDialog(document.getName(),
        buildDetailText(document.getName(), document.getPath(), document.getSize()),
        getString(R.string.button_close));
  }
  
  /**
   * Leaves the launch to TalrovelHelper.launchDocumentIntent. A note dialog appears only for the
   * two failure results checked here; any other result shows nothing.
   */
  public void startExternalIntent(TalrovelHelper.IntentType type, ArrayList<TalrovelDocument> documents) {
    TalrovelHelper.ThrowIntentResult result = TalrovelHelper.launchDocumentIntent(
        getActivity().getApplicationContext(), documents, type);
    
    FragmentManager fm = getFragmentManager();
    // Both error dialogs use this tag, and onPositiveClicked matches it.
    final String tag = "SEND_EXTERNAL_APP_ERROR";
    
    if (result == TalrovelHelper.ThrowIntentResult.CANNOT_START_INTENT) {
      DialogHelper.showConfirmDialog(fm, TalrovelImagePreviewFragment.this,
          getString(R.string.dialog_title_note),
          getString(R.string.dialog_error_msg_irregular_file_selected),
          getString(R.string.button_ok), tag);
      
    } else if (result == TalrovelHelper.ThrowIntentResult.CANNOT_CREATE_INTENT) {
      DialogHelper.showConfirmDialog(fm, TalrovelImagePreviewFragment.this,
          getString(R.string.dialog_title_note),
          getString(R.string.dialog_error_msg_file_is_not_found),
          getString(R.string.button_ok), tag);
    }
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Each fragment instance starts without a bitmap; the activity supplies one through setBitmap.
    bitmap = null;
  }
  
  @Override
  public void onPositiveClicked(String tag) {
    // Only the external-app error tag is handled, and only by logging. Other tags are ignored.
    if ("SEND_EXTERNAL_APP_ERROR".equals(tag)) {
      AppLog.logError(TAG, "application not found error!!!");
    }
  }
  
  @Override
  public void onNegativeClicked(String tag) {
  }
  
  /**
   * Called from onCreateView. Returns early if there is no activity or no intent.
   */
  public final void applyPreviewType() {
    if (getActivity() == null) {
      return;
    }
    Intent activityIntent = getActivity().getIntent();
    if (activityIntent == null) {
      return;
    }
    
    previewType = (PreviewType)activityIntent.getSerializableExtra(
        "INTENT_KEY_PREVIEW_TYPE");
    
    AppLog.logInfo(TAG, "PreviewType : " + previewType);
    // A missing extra gives null, which also hides both external-app buttons; only SCAN_PREVIEW
    // keeps them.
    if (previewType != PreviewType.SCAN_PREVIEW) {
      bottomBar.findViewById(R.id.preview_openapp_button).setVisibility(View.GONE);
      bottomBar.findViewById(R.id.preview_usejukou_button).setVisibility(View.GONE);
    }
  }
  
  public final void setupGestures() {
    GestureDetector detector = new GestureDetector(getActivity()
        .getApplicationContext(),
        new GestureDetector.SimpleOnGestureListener() {
          
          @Override
          public boolean onDoubleTap(MotionEvent e) {
            // Double taps go to the image view and are consumed. The default handler runs only
            // while imageView is null.
            if (imageView != null) {
              imageView.handleDoubleTap(e);
            } else {
              return super.onDoubleTap(e);
            }
            return true;
          }
          
          @Override
          public boolean onSingleTapConfirmed(MotionEvent e) {
            if (actionBar != null) {
              if (actionBar.isShowing()) {
                actionBar.hide();
              } else {
                actionBar.show();
              }
            }
            // To show, the bar is made visible and slid back to translationY 0. To hide, it slides
            // down by its own height (for example 96 px) over 250 ms, and the listener sets it
            // GONE when the slide ends.
            ObjectAnimator animator;
            if (bottomBar.getVisibility() == View.GONE) {
              bottomBar.setVisibility(View.VISIBLE);
              animator = ObjectAnimator.ofFloat(bottomBar, "translationY", 0);
            } else {
              animator = ObjectAnimator.ofFloat(bottomBar, "translationY", bottomBar.getHeight());
              // The listener is attached only when hiding, so the end of a show animation never
              // hides the bar.
              animator.addListener(animatorListener);
            }
            animator.setDuration(250);
            animator.start();
            return true;
          }
        });
    
    imageView.setGestureDetector(detector);
  }
  
  /**
   * Used by every hide animation. Apart from logging, only onAnimationEnd acts: it sets the bar
   * GONE, so the next tap takes the show branch.
   */
  public final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {

    @Override
    public void onAnimationStart(Animator animation) {
      AppLog.logInfo(TAG, "onAnimationStart");
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
      AppLog.logInfo(TAG, "onAnimationRepeat");
    }

    @Override
    public void onAnimationEnd(Animator animation) {
      AppLog.logInfo(TAG, "onAnimationEnd");
      bottomBar.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
      AppLog.logInfo(TAG, "onAnimationCancel");
    }
  };
}
