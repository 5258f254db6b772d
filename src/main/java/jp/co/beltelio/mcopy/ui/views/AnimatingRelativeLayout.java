/*
 * RelativeLayout that switches between VISIBLE and GONE, optionally playing fade-in and fade-out
 * animations that are loaded once at construction from the app's anim resources. Show and hide
 * calls that would not change visibility return early, so repeated calls do not restart an
 * animation.
 */
package jp.co.beltelio.mcopy.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import jp.co.beltelio.mcopy.R;

public class AnimatingRelativeLayout extends RelativeLayout {

    public final Context context;

    public Animation showAnimation;
    public Animation hideAnimation;

    public AnimatingRelativeLayout(Context context) {
        super(context);
        this.context = context;
        initAnimations();
    }

    public AnimatingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initAnimations();
    }

    public AnimatingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initAnimations();
    }

    /**
     * Each constructor calls this after storing the context, because loadAnimation reads that
     * field.
     */
    public final void initAnimations() {
        showAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
    }

    public void showAnimated(boolean animate) {
        if (isVisible()) {
            return;
        }

        if (animate) {
            startAnimation(showAnimation);
        }

        setVisibility(View.VISIBLE);
    }

    public void hideAnimated(boolean animate) {
        if (!isVisible()) {
            return;
        }

        if (animate) {
            startAnimation(hideAnimation);
        }
        setVisibility(View.GONE);
    }

    /**
     * Only VISIBLE counts as shown, so showAnimated also works from INVISIBLE, while hideAnimated
     * does nothing on an INVISIBLE view.
     */
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }
}
