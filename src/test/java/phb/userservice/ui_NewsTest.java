/*
 * Tests ui_News and its variants ui_Policy and ui_Tire against WebStub, which is started once for
 * the class. Helpers reach each tab's YxdListView, count its rows without header and footer views,
 * and read a row's text; pullUp scrolls to the end and feeds an upward drag to ask for the next
 * page. The first test follows a news list through load-more, the detail intent and
 * ui_ViewDataItem, then opens another tab; the others check ui_Policy's fixed tabs and ui_Tire's
 * single list under an advert.
 */
package phb.userservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static phb.userservice.Screens.cell;
import static phb.userservice.Screens.until;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ValraTix.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.web.WebStub;

import ui.common.YxdListView;

/** The tabbed news lists (grid page_010 新闻资讯, page_011 法规服务, page_017 轮胎服务). */
@RunWith(RobolectricTestRunner.class)
public class ui_NewsTest {

	@BeforeClass
	public static void web() {
		WebStub.start();
	}

	static YxdListView list(ui_News a, int tab) {
		// Each tab's page has its own list with the id listview.
		return (YxdListView) a.getView(tab).findViewById(R.id.listview);
	}

	static int rows(ui_News a, int tab) {
		YxdListView l = list(a, tab);
		// getCount includes header and footer views, so they are subtracted to leave only data
		// rows.
		return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	static String tab(ui_News a, int i) {
		return ((TextView) ((LinearLayout) a.findViewById(R.id.tabHeader)).getChildAt(i)).getText().toString();
	}

	static String row(ui_News a, int tab, int i) {
		// Data row i is offset by the header count to give its adapter position.
		return cell(list(a, tab), list(a, tab).getHeaderViewsCount() + i, R.id.tvcontext);
	}

	/** Pull up at the end of the list, as a user asks for the next page. */
	static void pullUp(YxdListView l) {
		// Selecting the last item moves the list to its end, and idling the looper applies that
		// before the drag.
		l.setSelection(l.getCount() - 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Down at y 250, moves to 200 and then 150, and up at 150: an upward drag of 100 px at x
		// 100.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 250 }, { MotionEvent.ACTION_MOVE, 200 }, { MotionEvent.ACTION_MOVE, 150 },
				{ MotionEvent.ACTION_UP, 150 } }) {
			MotionEvent m = MotionEvent.obtain(0, 0, e[0], 100, e[1], 0);
			l.onTouchEvent(m);
			m.recycle();
		}
	}

	@Test
	public void newsTabsFromTheMenuPageByPageWithTheDetailPage() throws Exception {
		ui_News a = Robolectric.buildActivity(ui_News.class).setup().get();
		// Waits for all three tabs and for the first tab's first page.
		until(() -> a.getPageCount() == 3 && rows(a, 0) > 0);
		assertEquals("新闻资讯", ((TextView) a.findViewById(R.id.tvName)).getText().toString());
		assertEquals("行业新闻", tab(a, 0));
		assertEquals("市场行情", tab(a, 2));
		// Twenty rows make a full page; the source has 3 more.
		assertEquals(20, rows(a, 0));
		assertEquals("公路货运量连续三个月回升", row(a, 0, 0));
		assertEquals(View.GONE, a.findViewById(R.id.tvNoData).getVisibility());

		// A full page leaves load-more on: the pull brings the last 3, and then it is off.
		pullUp(list(a, 0));
		until(() -> rows(a, 0) == 23);
		// The second pull finds load-more off, so after the looper runs the count is still 23.
		pullUp(list(a, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(23, rows(a, 0));

		// Clicks the first data row; the detail screen may start only after a web job finishes, so
		// the start is awaited.
		list(a, 0).performItemClick(null, list(a, 0).getHeaderViewsCount(), 0);
		until(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(ui_ViewDataItem.class.getName(), detail.getComponent().getClassName());
		assertEquals("新闻内容", detail.getStringExtra("title"));
		assertEquals("公路货运量连续三个月回升", detail.getStringExtra("itemtitle"));
		assertEquals("交通报", detail.getStringExtra("souce"));
		assertTrue(detail.getStringExtra("content").startsWith("<p>公路货运量连续三个月回升。</p>"));
		// The detail page: heading, time and source, and the article, without the browser's bar.
		ui_ViewDataItem page = Robolectric.buildActivity(ui_ViewDataItem.class, detail).setup().get();
		assertEquals(View.GONE, page.findViewById(R.id.layBottom).getVisibility());
		// The article is loaded as HTML data with a base URL, and the shadow keeps the last such
		// call.
		String html = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<title>新闻内容</title>") && html.contains("公路货运量连续三个月回升<br><sub>2014-05-30&nbsp; 交通报 </sub>")
				&& html.contains("记者从有关部门获悉"));

		// A tab loads its first page when first shown.
		((LinearLayout) a.findViewById(R.id.tabHeader)).getChildAt(1).performClick();
		// The second tab had no rows until it was shown; its first page has 4 rows, and
		// currentIndex follows the tab.
		until(() -> rows(a, 1) == 4);
		assertEquals(1, a.currentIndex);
	}

	@Test
	public void policyHasItsThreeFixedTabs() throws Exception {
		ui_News a = Robolectric.buildActivity(ui_Policy.class).setup().get();
		until(() -> rows(a, 0) == 4);
		assertEquals("法律法规", ((TextView) a.findViewById(R.id.tvName)).getText().toString());
		assertEquals("法律法规", tab(a, 0));
		assertEquals("交通运输", tab(a, 2));
		// The tab titles use LargerTextSize, compared in pixels within 1.
		float px = a.getResources().getDimension(R.dimen.LargerTextSize);
		assertEquals(px, ((TextView) ((LinearLayout) a.findViewById(R.id.tabHeader)).getChildAt(0)).getTextSize(), 1);
		((LinearLayout) a.findViewById(R.id.tabHeader)).getChildAt(2).performClick();
		until(() -> rows(a, 2) == 3);
	}

	@Test
	public void tyreNewsWithoutTabsUnderAnAdvert() throws Exception {
		ui_News a = Robolectric.buildActivity(ui_Tire.class).setup().get();
		// The first child of bodylayout is the advert image; the test waits until it has a
		// drawable.
		ImageView ad = (ImageView) ((LinearLayout) a.findViewById(R.id.bodylayout)).getChildAt(0);
		until(() -> rows(a, 0) == 4 && ad.getDrawable() != null);
		assertEquals("轮胎服务", ((TextView) a.findViewById(R.id.tvName)).getText().toString());
		// This screen has a single list, so the page tabs are hidden.
		assertEquals(View.GONE, a.findViewById(R.id.layPageTabs).getVisibility());
	}
}
