/*
 * Builds the cancel screen for the app type in the launching intent. Type "01" inflates the print
 * cancel layout with a button labelled by the service name. Type "02" inflates the scan cancel
 * layout and shows the cancel message from the intent. The matching title is then set on the
 * action bar.
 */
package jp.co.beltelio.mcopy.common.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.util.AppLog;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.ui.fragment.TalrovelBaseFragment;
import jp.co.beltelio.mcopy.utils.TalrovelHelper;

public class TalrovelProcessCancelFragment  extends TalrovelBaseFragment {
  
  public static final String TAG = AppLog.formatTag("TalrovelProcessCancelFragment");

  public View rootView;

  @Override
  public String getLogName() {
      return TAG;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState) {
    AppLog.logInfo(TAG, "TalrovelProcessCancelFragmentonCreateView");
    int titleId = 0;
    // Read from an extra in the hosting activity's intent. A null value matches neither type.
    String apptype = getAppType();
    if ("01".equals(apptype)) {
      titleId = R.string.im_cancel_screen_title_text;
      rootView = inflater.inflate(R.layout.print_cancel_fragment, container, false);
      Button importMcopybutton = (Button) rootView.findViewById(R.id.import_mcopy_button);
      // The button label comes from TalrovelHelper.getServiceName().
      importMcopybutton.setText(TalrovelHelper.getServiceName());
    } else if ("02".equals(apptype)) {
      titleId = R.string.scan_cancel_screen_title_text;
      rootView = inflater.inflate(R.layout.scan_cancel_fragment, container, false);
      String message = getCancelMessage();
      TextView messageView = (TextView) rootView.findViewById(R.id.scan_process_canceled_message);
      messageView.setText(message);
    }
    
    // With no matching type, titleId stays 0 and rootView is not assigned here. The error log also
    // runs when the activity has no action bar.
    if (titleId != 0 && getActivity().getActionBar() != null) {
      getActivity().getActionBar().setTitle(titleId);
    } else {
      AppLog.logError(TAG, "apptype is Empty...");
    }
    return rootView;
  }

  /**
   * Both readers use getActivity() without a check, so they must only be called while the fragment
   * is attached.
   */
  public final String getAppType() {
    Intent args = getActivity().getIntent();
    return args.getStringExtra("INTENT_KEY_APP_TYPE");
  }

  public final String getCancelMessage() {
    Intent args = getActivity().getIntent();
    return args.getStringExtra("INTENT_SCAN_CANCEL_MESSAGE");
  }
}
