/*
 * Keeps the picture's transform in matrix. A gesture starts by copying matrix into startMatrix,
 * and every move rebuilds matrix from that copy, so moves never add up. zoomed remembers whether
 * the hide-title request was sent, so each of the two callbacks fires once per zoom.
 */
package GalviZa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Picture viewer: the picture is fitted to the screen, one finger moves it, two fingers zoom it
 * around their middle. The screen feeds it the touch events (mouseDown, mousePointDown, mouseMove,
 * mouseUp) in window coordinates. A picture zoomed in asks the screen to hide its title bar; one
 * back at (or below) the fitted size springs back there and asks to show it again.
 */
public class YxdImageControl extends ImageView {

	public interface ICustomMethod {
		/** true: hide the title bar, false: show it. */
		void customMethod(Boolean currentStatus);
	}

	private static final float MAXZOOM = 4f;

	private final Matrix matrix = new Matrix();
	private final Matrix startMatrix = new Matrix();
	private ICustomMethod customMethod = null;
	private int statusBarHeight = 0;
	private Matrix fitMatrix = new Matrix();
	private float fitScale = 1f;
	/** 0 none, 1 moving, 2 zooming. */
	private int mode = 0;
	private boolean zoomed = false;
	private float startX, startY, startDist, midX, midY;

	public YxdImageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows bmp fitted and centred in screenW x screenH (the screen below the status bar). */
	public void imageInit(Bitmap bmp, int screenW, int screenH, int statusBarHeight, ICustomMethod cb) {
		this.statusBarHeight = statusBarHeight;
		this.customMethod = cb;
		setScaleType(ScaleType.MATRIX);
		setImageBitmap(bmp);
		// Example: a 1000x500 picture on 480x800 gives min(0.48, 1.6) = 0.48, shown 480x240 and
		// moved down (800 - 240) / 2 = 280.
		fitScale = Math.min((float) screenW / bmp.getWidth(), (float) screenH / bmp.getHeight());
		fitMatrix = new Matrix();
		fitMatrix.postScale(fitScale, fitScale);
		fitMatrix.postTranslate((screenW - bmp.getWidth() * fitScale) / 2, (screenH - bmp.getHeight() * fitScale) / 2);
		matrix.set(fitMatrix);
		setImageMatrix(matrix);
	}

	private float getScale() {
		float[] v = new float[9];
		matrix.getValues(v);
		// Only equal x and y scales are ever applied, so the x scale is the zoom.
		return v[Matrix.MSCALE_X];
	}

	private static float distance(MotionEvent e) {
		float x = e.getX(0) - e.getX(1);
		float y = e.getY(0) - e.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	public void mouseDown(MotionEvent e) {
		startMatrix.set(matrix);
		startX = e.getX();
		startY = e.getY();
		mode = 1;
	}

	public void mousePointDown(MotionEvent e) {
		startDist = distance(e);
		// Fingers 10 pixels or less apart start no zoom, which keeps the later ratio from dividing
		// by almost 0; a one-finger move already under way carries on.
		if (startDist > 10f) {
			startMatrix.set(matrix);
			midX = (e.getX(0) + e.getX(1)) / 2;
			// Subtracting the status bar height turns the window y into the view's y.
			midY = (e.getY(0) + e.getY(1)) / 2 - statusBarHeight;
			mode = 2;
		}
	}

	public void mouseMove(MotionEvent e) {
		if (mode == 1) {
			matrix.set(startMatrix);
			matrix.postTranslate(e.getX() - startX, e.getY() - startY);
		} else if (mode == 2 && e.getPointerCount() > 1) {
			float scale = distance(e) / startDist;
			matrix.set(startMatrix);
			matrix.postScale(scale, scale, midX, midY);
			// Capped at 4 times the fitted size: fitScale 0.5 and a pinch to 2.5 give back = 2 /
			// 2.5 = 0.8, leaving exactly 2.
			if (getScale() > fitScale * MAXZOOM) {
				float back = fitScale * MAXZOOM / getScale();
				matrix.postScale(back, back, midX, midY);
			}
			if (!zoomed && getScale() > fitScale) {
				zoomed = true;
				if (customMethod != null)
					customMethod.customMethod(true);
			}
		} else
			return;
		setImageMatrix(matrix);
	}

	public void mouseUp() {
		mode = 0;
		// At or below the fitted size the whole picture snaps back to fitMatrix, so a one-finger
		// drag of an unzoomed picture also returns on release.
		if (getDrawable() != null && getScale() <= fitScale) {
			matrix.set(fitMatrix);
			setImageMatrix(matrix);
			if (zoomed && customMethod != null)
				customMethod.customMethod(false);
			zoomed = false;
		}
	}
}
