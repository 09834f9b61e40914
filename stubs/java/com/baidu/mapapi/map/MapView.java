// Stand-in for the Baidu map SDK (no registry serves it): the map view as a plain renderer. It keeps
// the centre, zoom level, overlays, popup views and the satellite/traffic flags, draws a background
// and the overlays as plain shapes (Web Mercator, 256-pixel world at level 0), places child views
// at their map point, and hands taps to the overlays.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	GeoPoint center = new GeoPoint(39915000, 116404000);
	float zoom = 12;
	private boolean satellite, traffic;

	private final Projection projection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) out = new Point();
			double scale = worldSize();
			out.x = (int) Math.round(getWidth() / 2d + (mercX(in) - mercX(center)) * scale);
			out.y = (int) Math.round(getHeight() / 2d + (mercY(in) - mercY(center)) * scale);
			return out;
		}
	};

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/**
	 * Shows no zoom buttons here, unlike the SDK, which adds them to the map.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
		satellite = on;
		refresh();
	}

	public void setTraffic(boolean on) {
		traffic = on;
		refresh();
	}

	/** Lays out the popup views again and redraws. */
	public void refresh() {
		requestLayout();
		invalidate();
	}

	/**
	 * This and onResume do nothing here, where the SDK pauses and resumes drawing the map.
	 */
	public void onPause() {
	}

	public void onResume() {
	}

	/**
	 * Only empties the overlay list here; the SDK's destroy also releases the map engine.
	 */
	public void destroy() {
		overlays.clear();
	}

	public void onSaveInstanceState(Bundle state) {
		state.putInt("map.lat", center.getLatitudeE6());
		state.putInt("map.lng", center.getLongitudeE6());
		state.putFloat("map.zoom", zoom);
	}

	public void onRestoreInstanceState(Bundle state) {
		if (state != null && state.containsKey("map.lat")) {
			center = new GeoPoint(state.getInt("map.lat"), state.getInt("map.lng"));
			zoom = state.getFloat("map.zoom");
			refresh();
		}
	}

	private double worldSize() {
		return 256 * Math.pow(2, zoom);
	}

	private static double mercX(GeoPoint p) {
		return (p.getLongitudeE6() / 1e6 + 180) / 360;
	}

	private static double mercY(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1e6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
	}

	/** The map point under view pixel (x, y). */
	GeoPoint fromPixels(int x, int y) {
		double mx = mercX(center) + (x - getWidth() / 2d) / worldSize();
		double my = mercY(center) + (y - getHeight() / 2d) / worldSize();
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
		return new GeoPoint((int) (lat * 1e6), (int) ((mx * 360 - 180) * 1e6));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(60, 80, 60) : Color.rgb(242, 239, 233));
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(4);
		for (Overlay o : new ArrayList<Overlay>(overlays)) {
			o.draw(canvas, this, paint);
		}
		if (traffic) {
			paint.setColor(Color.rgb(0, 150, 0));
			paint.setTextSize(24);
			canvas.drawText("路况", 10, getHeight() - 10, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a finished touch counts here: drags and pinches neither pan nor zoom as they do in
		// the SDK, and each ACTION_UP is both a tap offered to the overlays, topmost first, and a
		// click.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			List<Overlay> list = new ArrayList<Overlay>(overlays);
			for (int i = list.size() - 1; i >= 0; i--) {
				if (list.get(i).tap(event.getX(), event.getY(), this)) break;
			}
			performClick();
		}
		return true;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/** Each child sits at its map point (or at x, y when it has none) plus the offsets, aligned by its gravity. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int x = lp.x, y = lp.y;
			if (lp.point != null) {
				Point p = projection.toPixels(lp.point, null);
				x += p.x;
				y += p.y;
			}
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int hg = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
			int vg = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
			if (hg == Gravity.CENTER_HORIZONTAL) x -= w / 2;
			else if (hg == Gravity.RIGHT) x -= w;
			if (vg == Gravity.CENTER_VERTICAL) y -= h / 2;
			else if (vg == Gravity.BOTTOM) y -= h;
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, Gravity.LEFT | Gravity.TOP);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, Gravity.LEFT | Gravity.TOP);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(getContext(), attrs);
		return generateLayoutParams(p);
	}

	/** Places a child view at a map point (or at pixel x, y when point is null), aligned by a Gravity value. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public GeoPoint point;
		public int x, y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			this(width, height, point, 0, 0, alignment);
		}

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
