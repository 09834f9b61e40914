/*
 * Exercises the traffic-event screen one city at a time. The right-hand button shows the list of
 * events, and a tapped row focuses its marker on the map. Changing the city through YxdSelectCity
 * reloads both the list and the markers. For a city the service does not cover, a toast appears
 * and the previous results stay in place.
 */
package phb.userservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static phb.userservice.Screens.cell;
import static phb.userservice.Screens.until;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ValraTix.R;
import com.baidu.mapapi.map.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phb.data.PtConfig;
import phb.map.BaiduMapCarActivity;

import stub.web.WebStub;

import ui.common.YxdSelectCity;

/** 路况信息 (grid page_013): the traffic events of a city on the map and as a list. */
@RunWith(RobolectricTestRunner.class)
public class ui_TMCTest {
	private ui_TMC a;

	private ListView list() {
		return (ListView) a.findViewById(R.id.listview);
	}

	/**
	 * Confirming the dialog is enough to start the new query; no further button press is needed.
	 */
	private void changeCity(String city) {
		a.findViewById(R.id.btnChangeCity).performClick();
		YxdSelectCity dlg = (YxdSelectCity) ShadowDialog.getLatestDialog();
		dlg.setCity(city);
		dlg.findViewById(R.id.msg_btnOk).performClick();
	}

	@Test
	public void trafficEventsOfTheCityAsMarkersAndList() throws Exception {
		WebStub.start();
		PtConfig.Config.CityName = "北京";
		a = Robolectric.buildActivity(ui_TMC.class).setup().get();
		MapView map = (MapView) a.findViewById(R.id.bmapsView);
		assertEquals("路况信息", ((TextView) a.findViewById(R.id.tvName)).getText().toString());
		assertTrue(((CheckBox) a.findViewById(R.id.chkTraffic)).isChecked());

		// The list is not shown on its own; this button opens it once the events are in.
		a.findViewById(R.id.btnRight).performClick();
		until(() -> a.findViewById(R.id.layList).getVisibility() == View.VISIBLE);
		assertEquals(4, list().getAdapter().getCount());
		assertEquals("1.", cell(list(), 0, R.id.number));
		assertEquals("京藏高速北向", cell(list(), 0, R.id.title));
		String value = cell(list(), 0, R.id.value);
		// Matched by pattern rather than exact text: a date, a whole hour, a second such line,
		// then a description that begins with the title.
		assertTrue(value, value.matches("开始时间:\\S+ \\d\\d:00\n结束时间:\\S+ \\d\\d:00\n京藏高速北向.+"));
		assertTrue(cell(list(), 0, R.id.time).matches("管制|事故|施工"));

		// Position 1 appears in the bubble as "2.", since the numbering counts from 1.
		list().performItemClick(null, 1, 1);
		assertEquals(View.GONE, a.findViewById(R.id.layList).getVisibility());
		assertEquals("2. 东四环中路", ((TextView) a.findViewById(R.id.map_bubbleTitle)).getText().toString());
		// Only OverItemCar overlays are counted, because the map can hold other overlays; every
		// one of the four events must have a marker.
		int markers = 0;
		for (Object o : map.getOverlays())
			if (o instanceof BaiduMapCarActivity.OverItemCar)
				markers += ((BaiduMapCarActivity.OverItemCar) o).size();
		assertEquals(4, markers);

		changeCity("上海");
		until(() -> list().getAdapter().getCount() == 3 && a.findViewById(R.id.layList).getVisibility() == View.VISIBLE);
		changeCity("拉萨");
		until(() -> "查询失败，查询的城市还没有提供此服务。".equals(ShadowToast.getTextOfLatestToast()));
		// The failed query for 拉萨 leaves the three 上海 rows untouched.
		assertEquals(3, list().getAdapter().getCount());
	}
}
