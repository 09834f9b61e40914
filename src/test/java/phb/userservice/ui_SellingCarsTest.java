/*
 * Covers three city-filtered list screens, all built on ui_News, against one web stub for the
 * whole class. Each test sets the shared city state in PtCommon or PtConfig before building its
 * activity, because the screen reads that state at start. pickCity opens YxdSelectCity from the
 * header button and returns it so the test can drive it. detail taps the first data row and takes
 * the intent that the tap starts.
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
import static phb.userservice.ui_NewsTest.tab;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ValraTix.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import phb.data.PtCommon;
import phb.data.PtConfig;

import stub.web.WebStub;

import ui.common.YxdSelectCity;

/** The city-filtered lists (grid page_002 买车卖车, page_007 求职招聘, page_006 场站园区). */
@RunWith(RobolectricTestRunner.class)
public class ui_SellingCarsTest {

	/**
	 * Started once in BeforeClass, so all three tests share the same stub.
	 */
	@BeforeClass
	public static void web() {
		WebStub.start();
	}

	private static String text(ui_News a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static YxdSelectCity pickCity(ui_News a) {
		a.findViewById(R.id.btn_selcity).performClick();
		return (YxdSelectCity) ShadowDialog.getLatestDialog();
	}

	/**
	 * The position skips the list header, so the first data row is the one opened.
	 */
	private static Intent detail(ui_News a) throws InterruptedException {
		list(a, 0).performItemClick(null, list(a, 0).getHeaderViewsCount(), 0);
		// The intent can arrive after a load, so the helper polls until one is queued and then
		// removes it, which leaves the queue empty for later checks.
		until(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void buyAndSellListsFollowTheChosenCity() throws Exception {
		// With no remembered city, the screen opens unfiltered with all five rows.
		PtCommon.lastCityName = null;
		ui_News a = Robolectric.buildActivity(ui_SellingCars.class).setup().get();
		until(() -> rows(a, 0) == 5);
		assertEquals("买车信息", tab(a, 0));
		assertEquals("卖车信息", tab(a, 1));
		assertEquals("[广州] 求购二手半挂车一台，要求2010年以后车型，手续齐全。", row(a, 0, 0));

		YxdSelectCity dlg = pickCity(a);
		dlg.setCity("广东-广州");
		dlg.findViewById(R.id.msg_btnOk).performClick();
		// The dialog's OK only records the choice; the screen's own OK button runs the filtered
		// query.
		a.findViewById(R.id.btn_Ok).performClick();
		until(() -> rows(a, 0) == 2);
		assertEquals("广东-广州", text(a, R.id.btn_selcity));
		// The choice is also remembered in PtCommon as a numeric code.
		assertEquals(40091, PtCommon.lastCityCode);

		dlg = pickCity(a);
		dlg.setCity("西藏-拉萨");
		dlg.findViewById(R.id.msg_btnOk).performClick();
		a.findViewById(R.id.btn_Ok).performClick();
		// A city with no entries empties the list and shows the no-data text.
		until(() -> rows(a, 0) == 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.tvNoData).getVisibility());

		// 全部城市 drops the filter at once.
		pickCity(a).findViewById(R.id.msg_btnFunction).performClick();
		until(() -> rows(a, 0) == 5);
		// After 全部城市, the remembered code goes back to 0.
		assertEquals(0, PtCommon.lastCityCode);
		assertEquals(View.GONE, a.findViewById(R.id.tvNoData).getVisibility());

		Intent d = detail(a);
		assertEquals("求购信息", d.getStringExtra("title"));
		// The detail content is the row's own text, read after the unfiltered reload.
		assertEquals(row(a, 0, 0), d.getStringExtra("content"));
		assertEquals("示例资讯平台", d.getStringExtra("souce"));
	}

	@Test
	public void jobsOpenInTheLastChosenCity() throws Exception {
		// Both the name and the code are preset, so the screen opens on this city without the
		// dialog.
		PtCommon.lastCityName = "广东-深圳";
		PtCommon.lastCityCode = 40092;
		ui_News a = Robolectric.buildActivity(ui_JOB.class).setup().get();
		assertEquals("广东-深圳", text(a, R.id.btn_selcity));
		((android.widget.LinearLayout) a.findViewById(R.id.tabHeader)).getChildAt(1).performClick();
		until(() -> rows(a, 1) == 1);
		assertEquals("求职招聘", text(a, R.id.tvName));
		assertEquals("招聘信息", tab(a, 1));
		assertEquals(0, rows(a, 0));
	}

	@Test
	public void logisticsParksOfTheUsersCityWithTheirDetails() throws Exception {
		PtConfig.Config.CityName = "广州";
		ui_News a = Robolectric.buildActivity(ui_LogisticsPark.class).setup().get();
		until(() -> rows(a, 0) > 0);
		assertEquals("广州", text(a, R.id.btn_selcity));
		// This screen has one list, so its tab strip is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.layPageTabs).getVisibility());
		assertEquals("广州某物流有限公司", row(a, 0, 0));
		assertEquals("点击数：123 [广州白云物流园]", cell(list(a, 0), list(a, 0).getHeaderViewsCount(), R.id.tvtime));

		Intent d = detail(a);
		assertEquals("园区信息", d.getStringExtra("title"));
		// The detail shows one more click than the row did (123 on the row, 124 here).
		assertEquals("点击数: 124", d.getStringExtra("time"));
		assertTrue(d.getStringExtra("content"), d.getStringExtra("content").startsWith("【公司名称】<br>广州某物流有限公司<br>【所属园区】<br>广州白云物流园<br>"));
	}
}
