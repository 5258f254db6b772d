/*
 * Shows the permission explanation screen; its single button records that permissions were asked
 * for and opens the system request for fine location and external storage read.
 */
package jp.co.beltelio.mcopy.help.fragment;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.app.AppBean;
import jp.co.beltelio.mcopy.ui.fragment.TalrovelBaseFragment;

public class TalrovelExplainPermissionFragment extends TalrovelBaseFragment implements View.OnClickListener {

    public View mView;
    public Button mPermissionButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_permission_alert, container, false);

        // Must follow inflation, because initValues finds the button in mView.
        initValues();

        return mView;
    }

    @Override
    public String getLogName() {
        return "TalrovelExplainPermissionFragment";
    }

    /**
     * ジオロケーションやデバイスストレージ(SDカード)のアクセスを許可する.
     *      各項目をユーザーが実際に許可するかしないかはこのトリガーで呼び出されたユーザーによる選択に依る.
     */
    public final void requestPermissions() {
        // Recorded before the system dialog appears, so the flag is set whatever the user answers.
        AppBean.getInstance().setPermissionRequested(true);

        // Requested through the activity, so the answer is delivered to the activity's
        // onRequestPermissionsResult with request code 9002, not to this fragment.
        ActivityCompat.requestPermissions(getActivity(),
            new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE
            }, 9002);
    }

    @Override
    public void onClick(View buttonView) {
        // Identity check against the one button that registers this listener.
        if (buttonView == mPermissionButton) {
            requestPermissions();
        }
    }

    private void initValues() {
        mPermissionButton = (Button) mView.findViewById(R.id.button_Permission_Next_1);
        mPermissionButton.setOnClickListener(this);
    }
}
