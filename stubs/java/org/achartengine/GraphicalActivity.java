// Stand-in for achartengine (no registry serves it): the chart activity. It draws the series of the
// Intent from ChartFactory plainly: background, grid, axes, labels, each series as a line with its
// points, the titles and a legend; a horizontal drag pans when the renderer allows it.
package org.achartengine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XYMultipleSeriesDataset data = (XYMultipleSeriesDataset) getIntent().getSerializableExtra(ChartFactory.DATASET);
		XYMultipleSeriesRenderer r = (XYMultipleSeriesRenderer) getIntent().getSerializableExtra(ChartFactory.RENDERER);
		setTitle(r.getChartTitle());
		setContentView(new ChartView(this, data, r, getIntent().getStringExtra(ChartFactory.FORMAT)));
	}

	static class ChartView extends View {
		final XYMultipleSeriesDataset data;
		final XYMultipleSeriesRenderer r;
		final SimpleDateFormat format;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		double xMin, xMax, yMin, yMax;
		private float lastX, plotWidth = 1;

		ChartView(Context context, XYMultipleSeriesDataset data, XYMultipleSeriesRenderer r, String format) {
			super(context);
			this.data = data;
			this.r = r;
			// A null format throws NullPointerException here, while achartengine picks a date
			// format from the shown time span.
			this.format = new SimpleDateFormat(format);
			xMin = yMin = Double.MAX_VALUE;
			xMax = yMax = -Double.MAX_VALUE;
			for (int s = 0; s < data.getSeriesCount(); s++) {
				XYSeries ser = data.getSeriesAt(s);
				for (int i = 0; i < ser.getItemCount(); i++) {
					xMin = Math.min(xMin, ser.getX(i));
					xMax = Math.max(xMax, ser.getX(i));
					yMin = Math.min(yMin, ser.getY(i));
					yMax = Math.max(yMax, ser.getY(i));
				}
			}
			if (!Double.isNaN(r.getXAxisMin())) xMin = r.getXAxisMin();
			if (!Double.isNaN(r.getXAxisMax())) xMax = r.getXAxisMax();
			if (!Double.isNaN(r.getYAxisMin())) yMin = r.getYAxisMin();
			if (!Double.isNaN(r.getYAxisMax())) yMax = r.getYAxisMax();
			if (!(xMax > xMin)) xMax = xMin + 1;
			if (!(yMax > yMin)) yMax = yMin + 1;
		}

		@Override
		protected void onDraw(Canvas c) {
			int[] m = r.getMargins();
			float ts = r.getLabelsTextSize();
			float left = m[1], top = m[0] + ts, right = getWidth() - m[3], bottom = getHeight() - m[2] - ts * 5;
			plotWidth = Math.max(1, right - left);
			c.drawColor(r.getMarginsColor());
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(r.getBackgroundColor());
			c.drawRect(left, top, right, bottom, paint);
			paint.setTextSize(ts);
			paint.setStrokeWidth(1);
			for (int i = 0; i <= r.getXLabels(); i++) {
				float x = left + (right - left) * i / Math.max(1, r.getXLabels());
				line(c, r.isShowGrid(), x, top, x, bottom);
				text(c, format.format(new Date((long) (xMin + (xMax - xMin) * i / Math.max(1, r.getXLabels())))), x, bottom + ts * 1.2f, Paint.Align.CENTER);
			}
			for (int i = 0; i <= r.getYLabels(); i++) {
				float y = bottom - (bottom - top) * i / Math.max(1, r.getYLabels());
				line(c, r.isShowGrid(), left, y, right, y);
				text(c, String.format("%.0f", yMin + (yMax - yMin) * i / Math.max(1, r.getYLabels())), left - 2, y + ts / 3, Paint.Align.RIGHT);
			}
			paint.setColor(r.getAxesColor());
			c.drawLine(left, top, left, bottom, paint);
			c.drawLine(left, bottom, right, bottom, paint);
			text(c, r.getChartTitle(), (left + right) / 2, m[0], Paint.Align.CENTER);
			text(c, r.getYTitle(), left, top - 2, Paint.Align.LEFT);
			text(c, r.getXTitle(), (left + right) / 2, bottom + ts * 2.6f, Paint.Align.CENTER);

			c.save();
			c.clipRect(left, top, right, bottom);
			paint.setStrokeWidth(2);
			float size = r.getPointSize();
			for (int s = 0; s < data.getSeriesCount() && s < r.getSeriesRendererCount(); s++) {
				XYSeries ser = data.getSeriesAt(s);
				SimpleSeriesRenderer sr = r.getSeriesRendererAt(s);
				paint.setColor(sr.getColor());
				float px = 0, py = 0;
				for (int i = 0; i < ser.getItemCount(); i++) {
					float x = (float) (left + (ser.getX(i) - xMin) / (xMax - xMin) * (right - left));
					float y = (float) (bottom - (ser.getY(i) - yMin) / (yMax - yMin) * (bottom - top));
					if (i > 0) c.drawLine(px, py, x, y, paint);
					if (sr instanceof XYSeriesRenderer) point(c, (XYSeriesRenderer) sr, x, y, size);
					px = x;
					py = y;
				}
			}
			c.restore();
			float lx = left;
			for (int s = 0; s < data.getSeriesCount() && s < r.getSeriesRendererCount(); s++) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(r.getSeriesRendererAt(s).getColor());
				c.drawRect(lx, bottom + ts * 3.4f, lx + ts, bottom + ts * 4.4f, paint);
				text(c, data.getSeriesAt(s).getTitle(), lx + ts * 1.5f, bottom + ts * 4.3f, Paint.Align.LEFT);
				lx += ts * 2 + paint.measureText(data.getSeriesAt(s).getTitle()) + ts;
			}
		}

		private void line(Canvas c, boolean show, float x1, float y1, float x2, float y2) {
			if (!show) return;
			paint.setColor(r.getGridColor());
			c.drawLine(x1, y1, x2, y2, paint);
		}

		private void text(Canvas c, String s, float x, float y, Paint.Align align) {
			if (s == null) return;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(r.getLabelsColor());
			paint.setTextAlign(align);
			c.drawText(s, x, y, paint);
		}

		private void point(Canvas c, XYSeriesRenderer sr, float x, float y, float size) {
			paint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
			if (sr.getPointStyle() == PointStyle.DIAMOND) {
				Path p = new Path();
				p.moveTo(x, y - size);
				p.lineTo(x + size, y);
				p.lineTo(x, y + size);
				p.lineTo(x - size, y);
				p.close();
				c.drawPath(p, paint);
			} else {
				c.drawCircle(x, y, size, paint);
			}
			paint.setStyle(Paint.Style.FILL);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			// Only horizontal drags pan, while achartengine also pans vertically when the renderer
			// enables it.
			if (e.getAction() == MotionEvent.ACTION_MOVE && r.isPanXEnabled()) {
				double shift = (lastX - e.getX()) / plotWidth * (xMax - xMin);
				xMin += shift;
				xMax += shift;
				invalidate();
			}
			lastX = e.getX();
			return true;
		}
	}
}
