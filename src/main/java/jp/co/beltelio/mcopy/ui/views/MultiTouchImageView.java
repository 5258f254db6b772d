/*
 * ImageView that lets the user pan and zoom its drawable by editing a single Matrix. When the view
 * is measured, the image is fitted and centred, and currentScale, the zoom relative to that fit,
 * is set to 1. Pinch gestures and double-tap zoom steps keep this zoom between 1 and 3, and after
 * each change clampTranslation moves the image so that it fills the view or stays within it. Drags
 * pan the image once the zoom is above 1.1, and the last drag delta is replayed as decaying
 * momentum through a Handler every 10 ms. An optional external GestureDetector sees each touch
 * first, and handleDoubleTap starts the animated zoom.
 */
package jp.co.beltelio.mcopy.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import static app.util.AppLog.formatTag;
import static app.util.AppLog.logDebug;
import static app.util.AppLog.logInfo;

public class MultiTouchImageView extends ImageView implements View.OnTouchListener {
	public static final String TAG = formatTag("MultiTouchImageView");

	public static enum Mode {
		NONE, DRAG, ZOOM;
	}

	public final Matrix mImageMatrix = new Matrix();
	/**
	 * Scratch buffer that clampTranslation fills with the nine matrix values.
	 */
	public final float[] mMatrixValues = new float[9];
	public int mViewWidth, mViewHeight;
	/**
	 * Size of the image on screen at fit scale, set by fitToView; times currentScale it gives the
	 * displayed content size.
	 */
	public float mFittedWidth, mFittedHeight;
	/**
	 * Last non-zero measured size; onMeasure refits only when the size differs from this.
	 */
	public int last_w, last_h;
	public Mode mMode = Mode.NONE;
	public ScaleGestureDetector mScaleDetector;
	public GestureDetector mGestureDetector;

	/**
	 * Stays -1 until the first hardware-accelerated draw reads the canvas limits.
	 */
	public int maxBitmapWidth = -1, maxBitmapHeight = -1;

	public final PointF startTouch = new PointF();
	public final PointF lastTouch = new PointF();
	/**
	 * Last drag delta in pixels, replayed and decayed by stepMomentum.
	 */
	public final PointF translation = new PointF();

	public float currentScale = 1f;

	public final Handler handler = new Handler();
	/**
	 * Reposts itself every 10 ms for as long as stepMomentum reports more motion.
	 */
	public final Runnable momentumRunnable = new Runnable() {
		@Override
		public void run() {
			if (stepMomentum()) {
				handler.postDelayed(this, 10);
			}
		}
	};

	public static enum ZoomMode {
		/**
		 * Each animated step multiplies the zoom by 1.1 or 0.9.
		 */
		ZOOM_IN(1.1f), ZOOM_OUT(0.9f);

		public final float scaleFactor;
		private ZoomMode(final float scaleFactor) {
			this.scaleFactor = scaleFactor;
		}
	}
	/**
	 * Repeats one zoom step every 10 ms around a fixed point until zoomAt returns false.
	 */
	public class ZoomRunnable implements Runnable {

		public final ZoomMode mode;
		public final PointF point;

		public ZoomRunnable(final ZoomMode mode, final PointF point) {
			this.mode = mode;
			this.point = point;
		}

		@Override
		public void run() {
			if (zoomAt(mode, point)) {
				handler.postDelayed(this, 10);
			}
		}
	}

	public MultiTouchImageView(final Context context) {
		this(context, null);
	}

	public MultiTouchImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MultiTouchImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * Returns null for a missing drawable or a zero intrinsic size, so scale calculations never
	 * divide by zero.
	 */
	private Drawable getAvailableDrawable() {
		Drawable drawable = this.getDrawable();
		if(null == drawable || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
			return null;
		}
		return drawable;
	}

	public final void init(final Context context) {
		super.setClickable(true);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		// MATRIX scale type makes the view draw with mImageMatrix exactly as set.
		setImageMatrix(mImageMatrix);
		setScaleType(ScaleType.MATRIX);

		setOnTouchListener(this);
	}

	public void setGestureDetector(final GestureDetector gestureDetector) {
		mGestureDetector = gestureDetector;
	}

	public void handleDoubleTap(final MotionEvent event) {
		logInfo(TAG, "doubleTapZoom Mode=>"+mMode);
		// The zoom animation starts only when no drag or pinch is in progress.
		if (mMode == Mode.NONE) {
			animateZoomToggle(event);
		}
	}

	public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(final ScaleGestureDetector detector) {
			mMode = Mode.ZOOM;
			return true;
		}

		@Override
		public boolean onScale(final ScaleGestureDetector detector) {
			float mScaleFactor = detector.getScaleFactor();
			float origScale = currentScale;
			// Example: at a zoom of 2.5, a factor of 1.5 gives 3.75, which is clamped to 3, and
			// the factor becomes 3/2.5 = 1.2, so the matrix lands exactly on 3x.
			currentScale *= mScaleFactor;
			if (currentScale > 3f) {
				currentScale = 3f;
				mScaleFactor = 3f / origScale;
			} else if (currentScale < 1) {
				currentScale = 1;
				mScaleFactor = 1 / origScale;
			}

			// While the scaled image is no larger than the view on either axis, scaling about the
			// view centre keeps it centred; otherwise it scales about the pinch focus.
			if (mFittedWidth * currentScale <= mViewWidth || mFittedHeight * currentScale <= mViewHeight) {
				mImageMatrix.postScale(mScaleFactor, mScaleFactor, mViewWidth / 2, mViewHeight / 2);
			} else {
				mImageMatrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
			}

			clampTranslation();
			return true;
		}
	}

	public final void animateZoomToggle(final MotionEvent event) {
		final ZoomMode mode;
		// From the fitted state it zooms in, and from any other zoom it zooms out; the steps
		// continue until the zoom reaches 3 or 1.
		if (currentScale == 1) {
			logDebug(TAG, "ToZoom CuurentScale=>"+currentScale);
			mode = ZoomMode.ZOOM_IN;
		} else {
			logDebug(TAG, "ToFit CuurentScale=>"+currentScale);
			mode = ZoomMode.ZOOM_OUT;
		}
		handler.postDelayed(new ZoomRunnable(mode, pointFromEvent(event)), 10);
	}

	public final PointF pointFromEvent(MotionEvent event) {
		float touchX = event.getX();
		float touchY = event.getY();
		return new PointF(touchX, touchY);
	}

	/**
	 * Returns whether another step should run, and stops when there is no drawable or a gesture is
	 * active.
	 */
	public final boolean zoomAt(final ZoomMode mode, final PointF point) {
		if (getAvailableDrawable() == null) {
			return false;
		}

		if (mMode != Mode.NONE) {
			return false;
		}

		// ZOOM_OUT at a zoom of 1 rebuilds the fitted matrix from scratch.
		if (!canZoom(mode)) {
			if (mode == ZoomMode.ZOOM_OUT) {
				fitToView();
			}
			return false;
		}

		final float mScaleFactor = mode.scaleFactor;
		final float origScale = currentScale;

		if (ZoomMode.ZOOM_OUT == mode) {
			// Example: at a zoom of 1.05, a factor of 0.9 gives 0.945, which is clamped to 1 with
			// a factor of 1/1.05. Zooming out pivots on the view centre, and zooming in pivots on
			// the tap point.
			currentScale *= mScaleFactor;
			final float mScaleFactorTuned;
			if (currentScale < 1) {
				currentScale = 1;
				mScaleFactorTuned = 1 / origScale;
				mImageMatrix.postScale(mScaleFactorTuned, mScaleFactorTuned, mViewWidth / 2, mViewHeight / 2);
			} else {
				mImageMatrix.postScale(mScaleFactor, mScaleFactor, mViewWidth / 2, mViewHeight / 2);
			}
		} else if (ZoomMode.ZOOM_IN == mode) {
			currentScale *= mScaleFactor;
			final float mScaleFactorTuned;
			if (currentScale > 3f) {
				currentScale = 3f;
				mScaleFactorTuned = 3f / origScale;
				mImageMatrix.postScale(mScaleFactorTuned, mScaleFactorTuned, point.x, point.y);
			} else {
				mImageMatrix.postScale(mScaleFactor, mScaleFactor, point.x, point.y);
			}
		}

		clampTranslation();
		setImageMatrix(mImageMatrix);
		return true;
	}

	public final boolean canZoom(final ZoomMode mode) {
		// Exact float comparisons hold because both clamps assign exactly 3f and 1.
		return !(mode == ZoomMode.ZOOM_IN && currentScale == 3f) &&
				!(mode == ZoomMode.ZOOM_OUT && currentScale == 1);
	}

	public final void fitToView() {
		Drawable drawable = getAvailableDrawable();
		if (drawable == null) {
			return;
		}

		int drawableWidth = drawable.getIntrinsicWidth();
		int drawableHeight = drawable.getIntrinsicHeight();

		// Example: a 1080x1920 view and a 2000x1000 drawable give a scale of min(0.54, 1.92) =
		// 0.54, so the image is 1080x540, with 690 px of space above and below it and none at the
		// sides.
		float scale = Math.min((float) mViewWidth / (float) drawableWidth, (float) mViewHeight / (float) drawableHeight);
		mImageMatrix.setScale(scale, scale);

		// Center the image
		float redundantYSpace = (float) mViewHeight - (scale * (float) drawableHeight);
		float redundantXSpace = (float) mViewWidth - (scale * (float) drawableWidth);
		redundantYSpace /= 2f;
		redundantXSpace /= 2f;

		mImageMatrix.postTranslate(redundantXSpace, redundantYSpace);

		mFittedWidth = mViewWidth - 2 * redundantXSpace;
		mFittedHeight = mViewHeight - 2 * redundantYSpace;

		// The matrix now holds the fit, so the relative zoom returns to 1.
		currentScale = 1;
		setImageMatrix(mImageMatrix);
	}

	/**
	 * Returns true only when a correction was applied.
	 */
	public final boolean clampTranslation() {
		mImageMatrix.getValues(mMatrixValues);
		float xTrans = mMatrixValues[Matrix.MTRANS_X];
		float yTrans = mMatrixValues[Matrix.MTRANS_Y];

		float fixTransX = getFixTrans(xTrans, mViewWidth, mFittedWidth * currentScale);
		float fixTransY = getFixTrans(yTrans, mViewHeight, mFittedHeight * currentScale);

		if (fixTransX != 0 || fixTransY != 0) {
			mImageMatrix.postTranslate(fixTransX, fixTransY);
			return true;
		}

		return false;
	}

	@Override
	public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The sizes come from the measure specs, not from the measured dimensions.
		int newWidth = MeasureSpec.getSize(widthMeasureSpec);
		int newHeight = MeasureSpec.getSize(heightMeasureSpec);
		mViewWidth  = newWidth;
		mViewHeight = newHeight;

		logInfo(TAG, String.format("onMeasure newWidth=%d newHeight=%d ", newWidth, newHeight));

		if (last_w != newWidth || last_h != newHeight) {
			// A zero size is skipped without being recorded, so the next non-zero size still
			// triggers the fit.
			if (newWidth == 0 || newHeight == 0) {
				return;
			}

			last_w = newWidth;
			last_h = newHeight;
			// When zoomed, the zoom is kept and only the position is clamped to the new size.
			if (currentScale == 1) {
				fitToView();
			}
			clampTranslation();
		}
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		// An event consumed by the external detector skips pinch and drag handling.
		if (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) {
			return true;
		}
		mScaleDetector.onTouchEvent(event);
		PointF current = new PointF(event.getX(), event.getY());
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastTouch.set(current);
				startTouch.set(lastTouch);
				mMode = Mode.DRAG;
				break;
			case MotionEvent.ACTION_MOVE:
				if ((mMode == Mode.DRAG && currentScale > 1.1f)) {
					float deltaX = current.x - lastTouch.x;
					float deltaY = current.y - lastTouch.y;
					float fixTransX = getFixDragTrans(deltaX, mViewWidth, mFittedWidth * currentScale);
					float fixTransY = getFixDragTrans(deltaY, mViewHeight, mFittedHeight * currentScale);
					mImageMatrix.postTranslate(fixTransX, fixTransY);
					clampTranslation();
					// The stored delta is zero on any axis where the content fits, so momentum
					// moves only along the axes that can scroll.
					translation.set(fixTransX, fixTransY);
					lastTouch.set(current.x, current.y);
					if (currentScale != 1f) {
						scheduleMomentum();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				mMode = Mode.NONE;
				// Releasing at a zoom of 1.1 or less snaps the image back to the fit.
				if (currentScale <= 1.1f) {
					fitToView();
					clampTranslation();
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting one finger ends the gesture; the remaining finger does not drag until a
				// new ACTION_DOWN arrives.
				mMode = Mode.NONE;
				break;
		}

		setImageMatrix(mImageMatrix);
		invalidate();
		return true;
	}

	public final void scheduleMomentum() {
		handler.postDelayed(momentumRunnable, 10);
	}

	/**
	 * Passes the delta through only when the content exceeds the view on that axis; otherwise it
	 * returns 0, so a fitted axis cannot be dragged.
	 */
	public final float getFixDragTrans(final float delta, final float viewSize, final float contentSize) {
		if (contentSize <= viewSize) {
			return 0;
		}
		return delta;
	}

	/**
	 * Returns the shift that brings trans into the allowed range. Example: with a view of 1080 and
	 * content of 2160, the range is [-1080, 0], so a trans of 50 gives -50 and -1200 gives 120.
	 * When the content is smaller, the range is [0, view - content].
	 */
	public final float getFixTrans(final float trans, final float viewSize, final float contentSize) {
		float minTrans, maxTrans;

		if (contentSize <= viewSize) {
			minTrans = 0;
			maxTrans = viewSize - contentSize;
		} else {
			minTrans = viewSize - contentSize;
			maxTrans = 0;
		}

		if (trans < minTrans)
			return -trans + minTrans;
		if (trans > maxTrans)
			return -trans + maxTrans;
		return 0;
	}

	public final boolean stepMomentum() {
		// A run that happens during a drag ends the loop, so momentum plays only if the finger
		// lifts within 10 ms of the last move.
		if (mMode != Mode.NONE) {
			return false;
		}

		boolean atXEdge = translation.x == 0;
		boolean atYEdge = translation.y == 0;
		if ((atXEdge && atYEdge) || currentScale == 1) {
			return false;
		}

		lastTouch.set(lastTouch.x + translation.x, lastTouch.y + translation.y);
		mImageMatrix.postTranslate(translation.x, translation.y);
		// Example: 20 px decays to 19, then 18.05, and so on; components below 1 px snap to 0.
		final float decayFactor = .95f;
		translation.set(translation.x*decayFactor, translation.y*decayFactor);

		if (-1.0f < translation.x && translation.x < 1.0f) {
			translation.x = 0;
		}
		if (-1.0f < translation.y && translation.y < 1.0f) {
			translation.y = 0;
		}

		// Reaching an edge ends momentum, with the clamped position shown.
		if ( !clampTranslation() ) {
			setImageMatrix(mImageMatrix);
			return true;
		} else {
			setImageMatrix(mImageMatrix);
			return false;
		}
	}

	@Override
	public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if(!canvas.isHardwareAccelerated()) {
			return;
		}

		// The limits are read only once; if there is no drawable at that first draw, the size
		// check is never repeated.
		if(maxBitmapWidth < 0 || maxBitmapHeight < 0) {
			maxBitmapWidth = canvas.getMaximumBitmapWidth();
			maxBitmapHeight = canvas.getMaximumBitmapHeight();
			logInfo(TAG, String.format("canvas max: (%d, %d)", maxBitmapWidth, maxBitmapHeight));

			final Drawable drawable = getAvailableDrawable();
			if(null == drawable) {
				return;
			}

			int drawableWidth = drawable.getIntrinsicWidth();
			int drawableHeight = drawable.getIntrinsicHeight();
			logInfo(TAG, String.format("bm max: (%d, %d)", drawableWidth, drawableHeight));

			// A drawable larger than the canvas's maximum bitmap size switches the view to a
			// software layer.
			if(maxBitmapWidth < drawableWidth || maxBitmapHeight < drawableHeight) {
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				logInfo(TAG, "Disable HardwareAccelerated");
			}
		}
	}
}
