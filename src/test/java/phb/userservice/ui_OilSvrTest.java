/*
 * Drives the fuel-service screen end to end against the web stub. It waits for the first tab's
 * news rows, switches to the price grid and then to the station list, and follows a station tap
 * through the phone-number dialog to a call intent. The activity is typed as ui_News, so the row,
 * rows and list helpers of ui_NewsTest read its tabs by index.
 */
package phb.userservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static phb.userservice.Screens.cell;
import static phb.userservice.Screens.until;
import static phb.userservice.ui_NewsTest.list;
import static phb.userservice.ui_NewsTest.row;
import static phb.userservice.ui_NewsTest.rows;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ValraTix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import phb.data.PtConfig;

import stub.web.WebStub;

/** 加油服务 (grid page_015): fuel news, the oil price grid, and the stations of the user's city with a call. */
@RunWith(RobolectricTestRunner.class)
public class ui_OilSvrTest {

	@Test
	public void fuelNewsPricesAndStationsToCall() throws Exception {
		WebStub.start();
		// Set before the activity is built, because the station tab's results come from this city.
		PtConfig.Config.CityName = "广州";
		ui_News a = Robolectric.buildActivity(ui_OilSvr.class).setup().get();
		until(() -> rows(a, 0) == 4);
		// The search bar stays hidden on the news tab and shows only once the station tab is in
		// front.
		assertEquals(View.GONE, a.findViewById(R.id.lay_search).getVisibility());
		LinearLayout tabs = (LinearLayout) a.findViewById(R.id.tabHeader);

		tabs.getChildAt(1).performClick();
		// getView(1) gives the page behind the tab just clicked, where the price grid lives.
		GridView grid = (GridView) a.getView(1).findViewById(R.id.grid_view);
		until(a, () -> grid.getAdapter().getCount() == 22); // loaded when the tab is in place
		assertEquals("北京", cell(grid, 0, R.id.cityname));
		assertEquals("90#汽油: 7.45\n93#汽油: 7.96\n97#汽油: 8.46\n0#柴油: 7.60", cell(grid, 0, R.id.gridview_text).trim());

		tabs.getChildAt(2).performClick();
		// Both the three rows and the shown search bar mark the station tab as loaded.
		until(a, () -> rows(a, 2) == 3 && a.findViewById(R.id.lay_search).getVisibility() == View.VISIBLE);
		assertEquals("中石化广州大道加油站", row(a, 2, 0));
		assertEquals("地址: 天河区广州大道中100号\n联系电话: 020-81000001,13900000001",
				cell(list(a, 2), list(a, 2).getHeaderViewsCount(), R.id.tvtime));
		// The position is offset by the header count, so the first station is tapped rather than
		// the list header.
		list(a, 2).performItemClick(null, list(a, 2).getHeaderViewsCount(), 0);
		ListView numbers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstView);
		assertEquals(2, numbers.getAdapter().getCount());
		// Position 1 is the second of the station's two numbers, which is why the call goes to the
		// mobile number.
		numbers.performItemClick(null, 1, 1);
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertTrue(call.getDataString(), call.getDataString().equals("tel:13900000001"));
	}
}
