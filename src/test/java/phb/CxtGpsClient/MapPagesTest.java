/*
 * Opens ui_Phone_MapLoc and ui_MyLocation with chosen intents. It checks the bubble text, address
 * lookups and what the own location writes into PtConfig.Config. setUp calls ui_Logon.Init before
 * each test. The system property stub.location sets the fix ui_MyLocation gets and is cleared
 * after each test. bubble gives "" while the popup is hidden, so waitFor can poll it until a
 * fetched address arrives.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static phb.CxtGpsClient.Screens.*;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ValraTix.R;

import phb.data.PtConfig;
import phb.map.BaiduMapBase;
import stub.web.WebStub;

/**
 * The map pages on the Baidu stand-in: ui_Phone_MapLoc with the extras a locate gives, and
 * ui_MyLocation (home btn007) with the fix of the location setting; addresses from stubs/poi.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class MapPagesTest {
	@Before
	public void setUp() {
		ui_Logon.Init(RuntimeEnvironment.getApplication());
	}

	@After
	public void clearSetting() {
		// Runs even when a test fails, so a fix set by one test never reaches another.
		System.clearProperty("stub.location");
	}

	private static String bubble(BaiduMapBase map) {
		return map.popView.getVisibility() == View.VISIBLE ? text(map.popView) : "";
	}

	@Test
	public void mapLocateShowsTheCarWithItsTexts() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ui_Phone_MapLoc.class);
		// With a position given in the extras, the bubble shows that text as its location.
		i.putExtra("convertCoord", true).putExtra("latitude", 31.2).putExtra("longitude", 121.4)
				.putExtra("position", "上海市徐汇区").putExtra("driver", "赵师傅").putExtra("name", "沪A12345")
				.putExtra("time", 1704135845000L).putExtra("phone", "13900000002");
		ui_Phone_MapLoc map = start(ui_Phone_MapLoc.class, i);
		assertEquals("沪A12345", ((TextView) map.findViewById(R.id.tvName)).getText().toString());
		// popCar(0) opens the bubble that tapping the marker would.
		map.popCar(0); // the user taps the marker
		String s = bubble(map);
		assertTrue(s, s.startsWith("基站定位\n车牌号码: 沪A12345"));
		// The expected time is formatted with the same pattern while the test runs, so it follows
		// the test machine's time zone.
		assertTrue(s, s.contains("\n司机姓名: 赵师傅\n随车手机: 13900000002\n定位时间: "
				+ DateFormat.format("yyyy-MM-dd kk:mm:ss", 1704135845000L) + "\n位置: 上海市徐汇区\n\n此位置信息仅供参考"));
	}

	@Test
	public void gpsLocateWithoutAnAddressLooksItUp() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ui_Phone_MapLoc.class);
		i.putExtra("latitude", 31.2354).putExtra("longitude", 121.4801).putExtra("title", "GPS定位")
				.putExtra("carkey", "012345678901").putExtra("flag", -2).putExtra("driver", "李四");
		WebStub.start(); // the address service (g.gpsoo.net)
		ui_Phone_MapLoc map = start(ui_Phone_MapLoc.class, i);
		assertEquals("GPS定位", ((TextView) map.findViewById(R.id.tvName)).getText().toString());
		// Polls until the looked-up address appears in the bubble.
		waitFor(() -> bubble(map).contains("位置: 上海市"));
		assertTrue(bubble(map), bubble(map).startsWith("GPS定位\n李四\n终端号码: 012345678901\n位置: "));
	}

	@Test
	public void myLocationShowsTheOwnPlaceAndItsAddressAndKeepsThem() throws Exception {
		System.setProperty("stub.location", "31.2285,121.4753");
		ui_MyLocation map = start(ui_MyLocation.class, new Intent(RuntimeEnvironment.getApplication(), ui_MyLocation.class).putExtra("flags", 0));
		assertEquals("我的位置", ((TextView) map.findViewById(R.id.tvName)).getText().toString());
		waitFor(() -> bubble(map).contains("上海市黄浦区南京西路10号"));
		assertTrue(bubble(map).startsWith("我的位置:\n"));
		// The fix is written into the config's latitude, longitude and default city.
		assertEquals(31.2285, PtConfig.Config.latitude, 1e-6);
		assertEquals(121.4753, PtConfig.Config.longitude, 1e-6);
		assertEquals("上海", PtConfig.Config.DefaultCityName);

		// A fix far from every place (成都) gets the province and city of the nearest city.
		System.setProperty("stub.location", "30.6598,104.0633");
		// Asks for a new fix after the property changed; the bubble and the default city follow
		// it.
		map.requestLocation();
		waitFor(() -> bubble(map).contains("四川省成都市"));
		assertEquals("成都", PtConfig.Config.DefaultCityName);
	}
}
