/*
 * Tests the pull-to-refresh lists by feeding raw touch events. setUp gives a YxdListView thirty
 * rows in a 480 by 300 box, so the list can scroll, and records every refresh or load-more
 * callback in calls. pull sends a down, two moves and an up. Refresh and load-more must fire only
 * after their switch is on, and must not fire again until the running one is stopped.
 */
package ui.common;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.robolectric.RuntimeEnvironment;

import gxt.common.ContextCommon;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The pull-to-refresh lists: callers' click positions, and pulls calling back only while switched on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ContextCommon.class)
public class YxdListViewTest {
	private YxdListView list;
	/**
	 * The expandable-list test records its refreshes in this list as well.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() {
		list = new YxdListView(RuntimeEnvironment.getApplication(), null);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 30; i++)
			rows.add("row " + i);
		list.setAdapter(new ArrayAdapter<String>(list.getContext(), android.R.layout.simple_list_item_1, rows));
		list.setOnLoadListener(new YxdListView.OnLoadListener() {
			@Override
			public void onRefresh() {
				calls.add("refresh");
			}

			@Override
			public void onLoadMore() {
				calls.add("load");
			}
		});
		// The list is laid out so the header and the visible rows exist before any touch arrives.
		layout();
	}

	private void layout() {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 300);
	}

	private static void touch(View v, int action, float y) {
		// x stays at 100; only y matters for a vertical pull.
		MotionEvent e = MotionEvent.obtain(0, 0, action, 100, y, 0);
		// The event goes straight to onTouchEvent, without dispatch or interception.
		v.onTouchEvent(e);
		e.recycle();
	}

	private void touch(int action, float y) {
		touch(list, action, y);
	}

	/** A drag from y0 to y1 and release. */
	private static void pull(View v, float y0, float y1) {
		touch(v, MotionEvent.ACTION_DOWN, y0);
		touch(v, MotionEvent.ACTION_MOVE, (y0 + y1) / 2);
		touch(v, MotionEvent.ACTION_MOVE, y1);
		touch(v, MotionEvent.ACTION_UP, y1);
	}

	private void pull(float y0, float y1) {
		pull(list, y0, y1);
	}

	@Test
	public void clickGivesTheAdapterPositionAndIgnoresTheHeader() {
		final List<Integer> clicked = new ArrayList<Integer>();
		list.setOnItemClickListener((parent, view, position, id) -> clicked.add(position));
		int head = list.getHeaderViewsCount();
		assertEquals(1, head);
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, head + 3, 3);
		// The header click is not reported, and the row after it arrives as adapter position 3.
		assertEquals(List.of(3), clicked);
	}

	@Test
	public void pullDownRefreshesOnlyWhenSwitchedOnAndOncePerStop() {
		// A 390-pixel downward drag does nothing while pull refresh is off.
		pull(10, 400);
		assertEquals(List.of(), calls);

		list.setPullRefreshEnable(true);
		pull(10, 400);
		pull(10, 400);
		assertEquals("a running refresh is not asked again", List.of("refresh"), calls);
		list.stopRefresh();
		// After stopRefresh, the next pull triggers again.
		pull(10, 400);
		assertEquals(List.of("refresh", "refresh"), calls);
	}

	@Test
	public void pullUpAtTheEndLoadsMoreOncePerPullWhenSwitchedOn() {
		list.setSelection(29);
		// Laid out again so the new selection takes effect before the last visible position is
		// read.
		layout();
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
		// A 50-pixel upward drag at the end of the list.
		touch(MotionEvent.ACTION_DOWN, 250);
		touch(MotionEvent.ACTION_MOVE, 200);
		touch(MotionEvent.ACTION_UP, 200);
		assertEquals(List.of(), calls);

		list.setPullLoadEnable(true);
		touch(MotionEvent.ACTION_DOWN, 250);
		touch(MotionEvent.ACTION_MOVE, 200);
		list.stopLoadMore();
		// After the stop, further moves in the same pull do not load again.
		touch(MotionEvent.ACTION_MOVE, 150);
		touch(MotionEvent.ACTION_UP, 150);
		assertEquals(List.of("load"), calls);
		touch(MotionEvent.ACTION_DOWN, 250);
		touch(MotionEvent.ACTION_MOVE, 200);
		// The load fires during the move, before any release.
		assertEquals(List.of("load", "load"), calls);
	}

	@Test
	public void expandableListRefreshesOnlyWhileCanDownRefresh() {
		YxdExpandableListView ex = new YxdExpandableListView(RuntimeEnvironment.getApplication(), null);
		ex.setonRefreshListener(() -> calls.add("refresh"));
		// canDownRefresh is a public field, checked on each pull.
		ex.canDownRefresh = false;
		pull(ex, 10, 400);
		assertEquals(List.of(), calls);
		ex.canDownRefresh = true;
		pull(ex, 10, 400);
		pull(ex, 10, 400);
		// onRefreshComplete frees the next pull to refresh again.
		ex.onRefreshComplete();
		pull(ex, 10, 400);
		assertEquals(List.of("refresh", "refresh"), calls);
	}
}
