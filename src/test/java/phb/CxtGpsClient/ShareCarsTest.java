/*
 * Exercises ui_ShareCars with u2 logged in: each test starts the screen with its requests held,
 * and setUp answers the first list load. The page object of the current tab is read by reflection
 * from curActivity, and plates are read from the static PtShareCar.Car and PtWebShareCar.Car
 * lists, which every tab change, filter, search or refresh reloads only after server(). Each
 * request a step starts needs its own server() call before its results are asserted.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static phb.CxtGpsClient.Screens.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.ValraTix.R;

import gxt.common.CityManage;
import phb.data.PtLbmp;
import phb.data.PtShareCar;
import phb.data.PtUser;
import phb.data.PtWebShareCar;
import stub.web.Geo;
import stub.web.WebStub;

/**
 * ui_ShareCars (home btn005): the shared trucks of all users (苏E22222 in 苏州, 沪K99999 in 上海)
 * and the web-shared ones (沪F55555 U型斗 registered, 苏E66666 冷藏车 registered, 沪G77777 集装箱
 * unregistered); stubs/server/platform-data.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareCarsTest {
	private ui_ShareCars screen;

	@Before
	public void setUp() throws Exception {
		login("u2", "654321");
		screen = start(ui_ShareCars.class, null);
		// Answers the list load that onCreate starts, so every test begins on a filled first tab.
		server();
	}

	private shareCars_Base page() throws ReflectiveOperationException {
		// curActivity is replaced on every tab switch, so this is read anew after each tab().
		return (shareCars_Base) field(screen, "curActivity");
	}

	private void tab(int id) throws Exception {
		// The tab is found and clicked by its own text inside the tab view; server() then answers
		// the reload the switch starts.
		click(screen.findViewById(id), ((TextView) screen.findViewById(id)).getText().toString());
		server();
	}

	private static String plates(PtLbmp cars) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < cars.getCount(); i++)
			s.append(cars.getItem(i).name).append(' ');
		// Plates joined by spaces in list order; an empty list gives "".
		return s.toString().trim();
	}

	@Test
	public void tabsListTheTrucksOfEachKind() throws Exception {
		assertEquals(2, page().lstView.getAdapter().getCount());
		assertEquals("沪K99999 苏E22222", plates(PtShareCar.Car));
		tab(R.id.tv_tab_4);
		// The fourth tab swaps in a different page class.
		assertTrue(page() instanceof shareCars_Chill);
		assertEquals("苏E66666", plates(PtWebShareCar.Car));
		tab(R.id.tv_tab_3);
		assertEquals("沪F55555", plates(PtWebShareCar.Car));
		tab(R.id.tv_tab_2);
		// The second tab shows all three web trucks, registered or not, in the order the server
		// returns them.
		assertEquals("沪G77777 苏E66666 沪F55555", plates(PtWebShareCar.Car));
		assertEquals(3, page().lstView.getAdapter().getCount());
	}

	/** The city comes as the picker's OK hands it over (YxdSelectCityTest covers the picker). */
	@Test
	public void cityFilterWithTheWeatherOnBothKindsOfPages() throws Exception {
		// Needed for the weather the city bar loads once a city is chosen.
		WebStub.start();
		page().doCityFilterChange("苏州", CityManage.CityNameToCityCode("苏州"));
		server();
		assertEquals("苏E22222", plates(PtShareCar.Car));
		View bar = page().view.findViewById(R.id.layCity);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The weather arrives from a web request, not through server(), so the looper is stepped
		// until it shows.
		waitFor(() -> text(bar).contains("温度:"));

		tab(R.id.tv_tab_2);
		page().doCityFilterChange("上海", CityManage.CityNameToCityCode("上海"));
		server();
		assertEquals("沪G77777 沪F55555", plates(PtWebShareCar.Car));
		View lorry = page().view.findViewById(R.id.layCity);
		waitFor(() -> text(lorry).contains("温度:"));

		tab(R.id.tv_tab_3); // U型斗: the city goes as the place (more.Address)
		page().doCityFilterChange("苏州", CityManage.CityNameToCityCode("苏州"));
		server();
		// No U型斗 truck matches 苏州 as the place, so the list comes back empty.
		assertEquals("", plates(PtWebShareCar.Car));
	}

	@Test
	public void findByRouteAndLengthAndRefresh() throws Exception {
		tab(R.id.tv_tab_2);
		menu(screen, "查找车辆");
		Dialog find = dialog();
		assertEquals(View.GONE, view(find, R.id.layBaseInfo).getVisibility());
		assertEquals(View.VISIBLE, view(find, R.id.layCarTypeInfo).getVisibility());
		// the route comes from its picker (YxdCityMultipleSelect)
		((TextView) view(find, R.id.tvPath)).setText("上海");
		((TextView) view(find, R.id.edtCarLength)).setText("6"); // not the 9.6 m truck
		click(find, "查找");
		server();
		// Length 6 plus the route 上海 matches none of the trucks.
		assertEquals("", plates(PtWebShareCar.Car));
		menu(screen, "查找车辆");
		find = dialog();
		((TextView) view(find, R.id.edtCarLength)).setText("9.6");
		click(find, "查找");
		server();
		assertEquals("沪F55555", plates(PtWebShareCar.Car));
		menu(screen, "查找车辆");
		find = dialog();
		((TextView) view(find, R.id.edtCarLength)).setText("");
		((TextView) view(find, R.id.tvCX_HXJG)).setText("集装箱"); // from its picker
		click(find, "查找");
		server();
		assertEquals("沪G77777", plates(PtWebShareCar.Car));
		menu(screen, "刷新");
		// Refresh empties the list at once; the reload fills it only when server() answers.
		assertEquals(0, PtWebShareCar.Car.getCount());
		server();
		assertEquals("沪G77777", plates(PtWebShareCar.Car));
	}

	@Test
	public void truckDetailsPopupLoadsTheContacts() throws Exception {
		// A tap at mid-width opens the details popup instead of the locate action.
		tapRow(page().lstView, row(PtShareCar.Car, "苏E22222"), screenWidth() / 2);
		Dialog d = dialog();
		// The contact lines show placeholders until the contact request is answered.
		assertTrue(text(d), text(d).contains("所属货站: 个体\n货站电话: 正在获取...\n货站手机: 正在获取..."));
		server();
		assertTrue(text(d), text(d).contains("货站手机: 13700000002\n"));
	}

	@Test
	public void locateRegisteredAndUnregisteredTrucks() throws Exception {
		tab(R.id.tv_tab_2);
		// A tap 20 px from the right edge picks the locate action.
		tapRow(page().lstView, row(PtWebShareCar.Car, "沪G77777"), screenWidth() - 20);
		Dialog d = dialog();
		assertTrue(text(d), text(d).contains("该车辆未开通定位。"));
		assertFalse(text(d).contains("地图定位"));
		d.dismiss();

		// Read before locating so the charge can be checked below.
		int points = PtUser.User.Info.LocPoint;
		tapRow(page().lstView, row(PtWebShareCar.Car, "沪F55555"), screenWidth() - 20);
		click(dialog(), "地图定位");
		server();
		Intent map = shadowOf(screen).getNextStartedActivity();
		assertEquals(ui_Phone_MapLoc.class.getName(), map.getComponent().getClassName());
		assertEquals(Geo.address(31.4, 121.48), map.getStringExtra("position"));
		// The balance is shown in 元 from hundredths: 500 points become 4.99 元 after one locate
		// costs a point.
		assertEquals(String.format("%.2f 元", (points - 1) / 100.0),
				((TextView) screen.findViewById(R.id.tvLocPoint)).getText().toString());
	}

	@Test
	public void smsAndCallTheDriver() throws Exception {
		int points = PtUser.User.Info.SmsPoint;
		int pos = row(PtShareCar.Car, "苏E22222");
		// A long press opens the action list for the driver.
		pressRow(page().lstView, pos);
		click(dialog(), "发送短信");
		Dialog sms = dialog();
		((TextView) view(sms, R.id.edtMsg)).setText("有货去上海");
		click(sms, "发送");
		server();
		assertEquals("发送信息成功", ShadowToast.getTextOfLatestToast());
		assertEquals(String.format("%.2f 元", (points - 1) / 100.0),
				((TextView) screen.findViewById(R.id.tvSmsPoint)).getText().toString());

		pressRow(page().lstView, pos);
		click(dialog(), "拨打电话“13700000002”");
		// The dial entry shows the number and starts an intent with its tel: URI.
		assertEquals("tel:13700000002", shadowOf(screen).getNextStartedActivity().getDataString());
	}
}
