/*
 * Shows the splash layout only when AndroidHelper.isBroughtToFront(this) is false; otherwise the
 * activity finishes and returns before any layout is set.
 */
package jp.co.beltelio.mcopy.splash.activities;

import android.app.Activity;
import android.os.Bundle;

import jp.co.beltelio.mcopy.R;
import app.util.AndroidHelper;

/**
 * The splash screen activity.
 */
public class SplashActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AndroidHelper.isBroughtToFront(this)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_talrovel_splash);
    }
}
