/*
 * ImageView used as a boolean callback: a true result shows the mark, and a false result hides it.
 */
package jp.co.beltelio.mcopy.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.callback.BooleanCallback;

public class PrintNotConfirmedMark extends ImageView implements BooleanCallback {

    public PrintNotConfirmedMark(Context context) {
        this(context, null);
    }

    public PrintNotConfirmedMark(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrintNotConfirmedMark(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onResult(boolean value) {
        // GONE rather than INVISIBLE, so the hidden mark takes no layout space.
        setVisibility(value ? VISIBLE : GONE);
    }
}
