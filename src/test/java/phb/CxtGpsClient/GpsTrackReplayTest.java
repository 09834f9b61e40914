/*
 * Opens ui_History_Track from car 101's menu, picks yesterday and 4x speed, and plays the
 * seven-point track. It then pauses, taps the flags and a stop marker, plays to the end, stops and
 * hides the tool panel. Replay steps come from a separate thread, so play sleeps and runs the main
 * looper in turns. Each wait polls the visible state against a deadline rather than a fixed delay.
 * The field t holds the activity for the helpers and is set at the start of the test.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Point;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ValraTix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import phb.map.MPoint;

import java.util.Calendar;

/** ui_History_Track replays a day of car 101's track. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class GpsTrackReplayTest {
	private ui_History_Track t;

	private String text(int id) {
		return ((TextView) t.findViewById(id)).getText().toString();
	}

	private String bubble(int id) {
		return ((TextView) t.popView.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		t.findViewById(id).performClick();
		GpsFleet.idle();
	}

	/** A tap on the map at a place, as on its marker. */
	private void tapMap(double lat, double lng) {
		// Projects the place to pixels and sends a single ACTION_UP there with zero times and meta
		// state; the map takes it as a tap on the marker under that point.
		Point p = t.mMapView.getProjection().toPixels(MPoint.from(lat, lng), null);
		t.mMapView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));
		GpsFleet.idle();
	}

	/** Lets the replay thread step for a while. */
	private void play(long ms) throws InterruptedException {
		// Sleeps 50 ms between looper runs so the replay thread can post its steps; the loop may
		// overrun ms by up to one sleep.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50))
			GpsFleet.idle();
	}

	@Test
	public void yesterdaysTrackWithFlagsStopsAndAMovingMarker() throws Exception {
		Intent i = GpsFleet.carMenu("轨迹回放", ui_History_Track.class);
		t = Robolectric.buildActivity(ui_History_Track.class, i).setup().get();
		assertEquals("沪A12345", text(R.id.tvName));
		Calendar y = Calendar.getInstance();
		y.add(Calendar.DATE, -1);
		String day = DateFormat.format("yyyy-MM-dd", y).toString();
		click(R.id.button8); // 昨天
		// "Yesterday" sets the range to that whole day, 00:00 to 23:59.
		assertEquals(day + " 00:00", text(R.id.TextView2));
		assertEquals(day + " 23:59", text(R.id.TextView4));
		click(R.id.button6);
		GpsFleet.pick("4倍速 (快速:2.5秒)");
		// The chosen speed's label is shown as given.
		assertEquals("4倍速 (快速:2.5秒)", text(R.id.textView6));

		click(R.id.btnPlay);
		GpsFleet.server(1);
		assertEquals("开始播放", text(R.id.tvState));
		assertFalse(t.findViewById(R.id.btnPlay).isEnabled());
		// The track is fetched after play, so getTrackCount is only checked once
		// GpsFleet.server(1) has answered.
		assertEquals(7, t.getTrackCount());
		// the moving marker's bubble at the first point; then a pause (the next step is 2.5 s away)
		for (long end = System.currentTimeMillis() + 5000; t.popView.getVisibility() != View.VISIBLE
				&& System.currentTimeMillis() < end; )
			play(50);
		click(R.id.btnPause);
		assertEquals("暂停播放", text(R.id.tvState));
		assertTrue(t.findViewById(R.id.btnPlay).isEnabled());
		assertEquals("沪A12345", bubble(R.id.map_bubbleTitle));
		// At the first point, mileage, speed and stop time are all zero.
		assertEquals("里程: 0.000 公里\n速度: 0.00 公里/小时\n停留: 0秒\n时间: " + day + " 08:00:00\n油量:80%", bubble(R.id.map_bubbleText));

		// the start and end flags and the stop markers
		tapMap(31.5, 121.0); // the stop from 11:00 to 11:20
		// The stop marker's bubble gives the stop's length and its start and end times: 11:00 to
		// 11:20 is 20 minutes.
		assertEquals("停留: 20分0秒\n开始: " + day + " 11:00:00\n结束: " + day + " 11:20:00", bubble(R.id.map_bubbleText));
		tapMap(31.23, 121.47);
		assertEquals("沪A12345(起点)", bubble(R.id.map_bubbleTitle));
		tapMap(32.0, 120.0);
		assertEquals("沪A12345(终点)", bubble(R.id.map_bubbleTitle));
		assertTrue(bubble(R.id.map_bubbleText), bubble(R.id.map_bubbleText).startsWith("里程: 163."));
		// The end flag sums a 20-minute stop and 9 h 40 min of driving, 10 hours in all.
		assertTrue(bubble(R.id.map_bubbleText), bubble(R.id.map_bubbleText).contains("停留时间: 20分0秒\n行驶时间: 9小时40分0秒\n"));

		click(R.id.btnPlay);
		assertEquals("正在播放", text(R.id.tvState));
		// Polls for up to 10 seconds until the state text reports the end of the replay.
		for (long end = System.currentTimeMillis() + 10000; !text(R.id.tvState).startsWith("播放结束") && System.currentTimeMillis() < end; )
			play(50);
		assertEquals("播放结束，再次点击播放重新开始", text(R.id.tvState));
		assertEquals("沪A12345(终点)", bubble(R.id.map_bubbleTitle));
		click(R.id.btnStop);
		// Stop clears the state text, enables play again and disables stop.
		assertEquals("", text(R.id.tvState));
		assertTrue(t.findViewById(R.id.btnPlay).isEnabled());
		assertFalse(t.findViewById(R.id.btnStop).isEnabled());

		click(R.id.btnDown); // the tool panel slides away
		// The panel slides out over time, so 500 ms of looper runs pass before it must be GONE.
		play(500);
		assertEquals(View.GONE, t.findViewById(R.id.layTools).getVisibility());
	}
}
