/*
 * Follows a car from ui_Gps's online list onto its map page. It then checks the bubble, zooming,
 * stepping through cars, the toolbar's car filter and centring on the user's own position. A tap
 * in the middle of the first online car's row switches the pager to page 4. That page's activity,
 * "map" in the local activity manager, is the same object as gps.mapMgr. Zoom is checked through
 * the pixel gap between two cars, not through a zoom level.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Point;
import android.view.View;
import android.widget.TextView;

import com.ValraTix.R;
import com.baidu.mapapi.map.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import GalviZa.YxdViewPager;
import gxt.common.MsgCommon;
import phb.data.PtCar;
import phb.data.PtCarBase;
import phb.map.BMapApiApp;
import phb.map.MPoint;
import stub.web.WebStub;

/** A car on the map page of ui_Gps, the child activity ui_Gps_BaiduMap. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class GpsMapTest {

	private static String text(ui_Gps_BaiduMap map, int id) {
		return ((TextView) map.popView.findViewById(id)).getText().toString();
	}

	private static Point at(MapView v, int carId) {
		// Reads the car's stored location from PtCar.Car and projects it through the map's current
		// projection, so the result changes with every zoom or pan.
		PtCarBase.CarItem p = PtCar.Car.getItem(PtCar.Car.indexOfId(carId)).location;
		return v.getProjection().toPixels(MPoint.from(p.latitude, p.longitude), null);
	}

	private static void click(ui_Gps_BaiduMap map, int id) {
		map.findViewById(id).performClick();
		GpsFleet.idle();
	}

	@Test
	public void aCarTappedInTheListIsFollowedOnTheMapWithItsBubble() throws Exception {
		Application app = GpsFleet.login();
		WebStub.start();
		ui_Gps gps = GpsFleet.gps(app);
		int width = MsgCommon.getScreenWidth(gps.getWindow());
		// width / 2 taps the middle of the row, which follows the car on the map rather than
		// opening its menu.
		GpsFleet.tapCar(GpsFleet.page(gps, R.id.tv_gps_tab_online), 0, 0, width / 2);
		assertEquals(4, ((YxdViewPager) gps.findViewById(R.id.viewPager)).getCurrentItem());
		ui_Gps_BaiduMap map = (ui_Gps_BaiduMap) gps.mapMgr;
		assertSame(map, gps.getLocalActivityManager().getActivity("map"));
		assertEquals(View.VISIBLE, map.popView.getVisibility());
		assertEquals("沪B67890 (行驶) 油量:165.0升 (55%)", text(map, R.id.map_bubbleTitle));
		assertTrue(text(map, R.id.map_bubbleText), text(map, R.id.map_bubbleText)
				.startsWith("终端号: 013800000002\n司机电话: 13800000002\n速度: 60.00 km/h"));

		MapView mv = map.mMapView;
		// Zooming out one step must halve the gap between cars 104 and 102, and zooming in must
		// restore it, each within one pixel; a 200-pixel gap becomes about 100, then 200 again.
		int dx = at(mv, 104).x - at(mv, 102).x;
		click(map, R.id.imgZoomout);
		assertEquals(dx / 2.0, at(mv, 104).x - at(mv, 102).x, 1);
		click(map, R.id.imgZoomin);
		assertEquals(dx, at(mv, 104).x - at(mv, 102).x, 1);

		// While the first car is followed, "previous" is disabled; one "next" reaches the last
		// online car, which disables "next" and enables "previous".
		assertFalse(map.findViewById(R.id.imgPrev).isEnabled());
		click(map, R.id.imgNext);
		assertEquals("沪E13579 (静止) 油量:210.0升 (70%)", text(map, R.id.map_bubbleTitle));
		assertTrue(map.findViewById(R.id.imgPrev).isEnabled());
		assertFalse(map.findViewById(R.id.imgNext).isEnabled());

		// the toolbar: online cars only (the default) or all cars with a position
		assertEquals(View.GONE, map.findViewById(R.id.lay_Toolbar).getVisibility());
		click(map, R.id.imgToolbar);
		assertEquals(View.VISIBLE, map.findViewById(R.id.lay_Toolbar).getVisibility());
		// indexOfId gives -1 while car 101 is off the map under the default filter; after "all
		// cars" it is at index 0, and car 105 is still left out.
		assertEquals(-1, map.indexOfId(101));
		click(map, R.id.radioAllCar);
		assertEquals(0, map.indexOfId(101));
		assertEquals(-1, map.indexOfId(105));
		// Changing the filter keeps car 104 as the followed car.
		assertEquals(104, map.getCurCar().id);

		// the own position: the map centres on it and stops following the car
		click(map, R.id.imgBasestation);
		assertEquals("停止跟踪沪E13579,点击“<”或“>”继续跟踪", ShadowToast.getTextOfLatestToast());
		Point own = mv.getProjection().toPixels(((BMapApiApp) app).getPoint(), null);
		// The own point from BMapApiApp must sit at the map view's centre within one pixel on both
		// axes, and no car is followed any more.
		assertEquals(mv.getWidth() / 2, own.x, 1);
		assertEquals(mv.getHeight() / 2, own.y, 1);
		assertEquals(null, map.getCurCar());
	}
}
