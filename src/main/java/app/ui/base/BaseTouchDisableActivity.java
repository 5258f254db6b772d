/*
 * Abstract Activity base that gives subclasses a public onClick(View), the signature layouts use
 * for click handlers, which makes the view with id touch_disable visible.
 */
package app.ui.base;

import android.app.Activity;
import android.view.View;

import app.util.AppLog;

import jp.co.beltelio.mcopy.R;
import jp.co.beltelio.mcopy.ui.views.TouchAutoDisableLayer;

/**
 * タッチを無効にするための基本クラス
 */
public abstract class BaseTouchDisableActivity extends Activity {
    public static final String TAG = AppLog.formatTag("TouchDisableActivity");

    /**
     * タッチ無効レイヤーを表示してタッチを無効にする
     */
    public void onClick(View v) {
        AppLog.logDebug(TAG, "onClick");
        TouchAutoDisableLayer disable = (TouchAutoDisableLayer) findViewById(R.id.touch_disable);
        // In a layout without a touch_disable view the click does nothing.
        if (null == disable) {
            return;
        }
        disable.setVisibility(View.VISIBLE);
    }
}
