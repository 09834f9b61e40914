/*
 * Checks how ui_Gps loads and shows the fleet's cars. This covers the loading panel during the
 * three first requests, the countdown that asks for positions again, the group, online, offline
 * and city pages, and the pull-down reload. groups() turns a whole page into one string so that
 * one compare covers it.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.ValraTix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import phb.data.PtCar;
import stub.web.WebStub;
import ui.common.YxdExpandableListView;

/** The car lists of ui_Gps by group, city, online and offline, and how they refresh. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class GpsCarListTest {

	/**
	 * Produces one line per group: the title and its count, a colon, then each car's name and
	 * state, e.g. "干线车队[1/1]: 沪B67890行驶".
	 */
	private static String groups(YxdExpandableListView v) {
		ExpandableListAdapter a = v.getExpandableListAdapter();
		StringBuilder s = new StringBuilder();
		for (int g = 0; g < a.getGroupCount(); g++) {
			View head = a.getGroupView(g, false, null, v);
			s.append(((TextView) head.findViewById(R.id.content_001)).getText())
					.append(((TextView) head.findViewById(R.id.childcount)).getText()).append(':');
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				View row = a.getChildView(g, c, false, null, v);
				s.append(' ').append(((TextView) row.findViewById(R.id.name_item)).getText())
						.append(((TextView) row.findViewById(R.id.tv_state)).getText());
			}
			s.append('\n');
		}
		return s.toString();
	}

	@Test
	public void carsListedByGroupCityAndStateAndTheirPositionsRefreshEveryTenSeconds() throws Exception {
		Application app = GpsFleet.login();
		WebStub.start();
		// Only create runs, so the loading panel stays up until the three requests are answered.
		ActivityController<ui_Gps> c = Robolectric.buildActivity(ui_Gps.class, new Intent(app, ui_Gps.class)).create();
		ui_Gps gps = c.get();
		assertEquals(View.VISIBLE, gps.findViewById(R.id.layLoading).getVisibility());
		GpsFleet.server(3); // groups, cars, their last positions
		assertEquals(View.GONE, gps.findViewById(R.id.layLoading).getVisibility());
		assertEquals("刷新成功", ShadowToast.getTextOfLatestToast());

		// a countdown, then the positions of all cars are asked for again
		Thread.sleep(3000);
		// About 3 s of real time has passed on a 10 s countdown; idle runs the posted ticks, and
		// the pattern allows 5 to 8 seconds left for slack.
		GpsFleet.idle();
		TextView count = (TextView) gps.findViewById(R.id.tvUpdateDownCount);
		assertTrue(count.getText().toString(), count.getText().toString().matches("[5-8] 秒后更新"));
		// The location is cleared so the next assert proves the positions were fetched again
		// (speeding 60 comes from login's data).
		PtCar.Car.getItem(PtCar.Car.indexOfId(102)).location = null;
		GpsFleet.server(1);
		assertEquals(60, PtCar.Car.getItem(PtCar.Car.indexOfId(102)).location.speeding, 1e-9);
		// Pausing stops the countdown, so no further refresh requests build up during the page
		// checks.
		c.start().postCreate(null).resume().visible().pause(); // the pause stops the countdown

		// The counts read as [online/total] for each group: 冷链车队 has 2 cars and both are offline,
		// so it shows [0/2].
		assertEquals("我的车组[0/0]:\n冷链车队[0/2]: 沪A12345离线 沪C11111离线\n干线车队[1/1]: 沪B67890行驶\n"
				+ "未分组车辆[1/1]: 沪E13579静止\n服务即将到期车辆[1/1]: 沪E13579静止\n", groups(gps.carGroupView));
		// Car 104's service ends ten days after login; a little under ten days remain, which shows
		// as 9.
		View expiring = gps.carGroupView.getExpandableListAdapter().getChildView(4, 0, false, null, gps.carGroupView);
		assertEquals("9天后过期", ((TextView) expiring.findViewById(R.id.id_city)).getText().toString());
		assertEquals("在线车辆[2/4]: 沪B67890行驶 沪E13579静止\n", groups(GpsFleet.page(gps, R.id.tv_gps_tab_online)));
		assertEquals("离线车辆[2/4]: 沪C11111离线 沪A12345离线\n服务过期车辆[0/4]:\n", groups(GpsFleet.page(gps, R.id.tv_gps_tab_offline)));
		// the city of a position is looked up on the web (g.gpsoo.net) and shows at the next visit
		String cities = "";
		// The page is polled every 200 ms for up to 10 s until two names ending in 市 appear: two
		// of them split the text into 3 pieces.
		for (long end = System.currentTimeMillis() + 10000; cities.split("市").length < 3 && System.currentTimeMillis() < end; Thread.sleep(200))
			cities = groups(GpsFleet.page(gps, R.id.tv_gps_tab_city));
		assertEquals("未知城市[0/1]: 沪C11111离线\n常州市[0/1]: 沪A12345离线\n上海市[2/2]: 沪B67890行驶 沪E13579静止\n", cities);

		// pulling the group page down reloads groups, cars and positions
		YxdExpandableListView v = GpsFleet.page(gps, R.id.tv_gps_tab_cargroup);
		// A drag from y = 10 to 400 on the group page is the pull-down that starts a reload.
		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 200, 0));
		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 400, 0));
		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 400, 0));
		// The toast is reset so the assert below sees the reload's toast, not the one from the
		// first load.
		ShadowToast.reset();
		GpsFleet.server(3);
		assertEquals("刷新成功", ShadowToast.getTextOfLatestToast());
	}
}
