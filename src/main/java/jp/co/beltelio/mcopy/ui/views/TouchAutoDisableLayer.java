/*
 * Transparent, clickable overlay that starts hidden. While it is visible, it consumes touches
 * aimed at the views beneath it, and each time it is shown, a Handler hides it again one second
 * later.
 */
package jp.co.beltelio.mcopy.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class TouchAutoDisableLayer extends View {

    public final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };
    public final Handler handler = new Handler();

    public TouchAutoDisableLayer(Context context) {
        this(context, null);
    }

    public TouchAutoDisableLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchAutoDisableLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Fully transparent, so the layer blocks touches without being seen.
        setBackgroundColor(Color.argb(0, 0, 0, 0));
        setClickable(true);
        // This goes through the override with GONE, so no hide is scheduled at construction.
        setVisibility(GONE);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            // Every show schedules a hide 1000 ms later, in place of any hide still pending.
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, 1000);
        }
    }
}
