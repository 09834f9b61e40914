/*
 * Shared setup and gestures for the GPS screen tests. login() writes a data file for the stub
 * server from the checked-in base data plus lines timed from now, routes RequestRunner to it,
 * deletes cached replies, empties the shared car lists and logs in, so every test sees the same
 * fleet. Screens only queue their requests: nothing is answered until a test calls server(n), and
 * idle() runs the main looper by hand. Each tap helper acts on the latest dialog, popup or row and
 * then calls idle(), so its effects are in place when it returns.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ValraTix.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import GalviZa.PtTCPRequestObj;
import GalviZa.RequestRunner;
import GalviZa.YxdViewPager;
import gxt.common.MsgCommon;
import gxt.common.YxdExecuteObj;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import phb.data.PtCar;
import phb.data.PtCarGroup;
import phb.data.PtChatData;
import phb.data.PtUser;
import ui.common.YxdExpandableListView;

/**
 * Test helper for the GPS screens: the user fleet/123456 logged in on the platform stand-in
 * behind the expiry check, after the data singletons are made as ui_Logon.Init makes them. The
 * stand-in reads its own data file plus, in target/, car 102 moving now, an ungrouped car 104
 * standing now whose service ends in ten days, a smartphone terminal 105 and a base-station
 * record for car 101's plate. Also the user's taps on dialogs, menus and car rows.
 */
final class GpsFleet {
	private GpsFleet() {
	}

	static Application login() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		// Times are taken from now, so car 102's point is 5 s old when the test runs and car 104
		// expires ten days ahead.
		String recent = time(now - 5000), expires = time(now + 10 * 86400000L);
		String extra = "\npoint|013800000002|" + recent + "|31.20000|121.50000|4|90|60|55|0\n"
				+ "car|fleet|104|0|0|80|60|900|600|850|300|" + expires + "|2024-01-05 10:00:00|112233|013800000004|沪E13579"
				+ "|13800000004|厢式|7.6|10|上海-南京|FDJ004||13800000014|赵师傅|上海|张三|上海浦东|021-12345678\n"
				+ "point|013800000004|" + recent + "|31.25000|121.45000|4|0|0|70|0\n"
				+ "car|fleet|105|11|0|80|60|900|600|0|0|2030-12-31 00:00:00|2024-01-06 10:00:00|555555|900000000001|沪C11111"
				+ "|13900000001||||||||||||\n"
				+ "lbmp|fleet|0|58|沪A12345|13800000001|张师傅|张三|测试物流|厢式|9.6|30|上海-北京|3|40034|31.41000|121.11000|-1 17:30:00|2024-01-05 10:00:00|江苏省昆山市\n";
		// The combined file goes under target/, leaving the checked-in data untouched; the system
		// property tells the server where to read it.
		Path data = Paths.get("target/gps-platform-data.txt");
		String base = new String(Files.readAllBytes(Paths.get("stubs/server/platform-data.txt")), StandardCharsets.UTF_8);
		Files.write(data, (base + extra).getBytes(StandardCharsets.UTF_8));
		System.setProperty("stub.server.data", data.toString());
		RequestRunner.useStandIn(app);
		// Cached replies are deleted so a reply stored by an earlier test cannot answer a request
		// in this one; listFiles gives null when the folder is missing.
		File[] cached = new File(PtTCPRequestObj.NetCachePath).listFiles(); // replies an earlier test cached
		for (int i = 0; cached != null && i < cached.length; i++)
			cached[i].delete();
		// the data singletons are made once, as in the app (a dropped one's finalizer would clear
		// the session key at a random time); each test starts with empty lists
		if (PtCar.Car != null) {
			// A non-null Car means Init already ran in this JVM, so the lists are emptied and not
			// made again.
			PtCar.Car.Clear();
			PtCarGroup.CarGroup.Clear();
		}
		ui_Logon.Init(app);
		PtUser.User.Login("fleet", "123456", null);
		// One round answers the login request; Logined must then be set.
		server(1);
		assertTrue(PtUser.User.Logined);
		// A new chat object is made for fleet at every login.
		PtChatData.chat = new PtChatData(app, "fleet");
		return app;
	}

	private static String time(long t) {
		return DateFormat.format("yyyy-MM-dd HH:mm:ss", t).toString();
	}

	/** Runs the server requests the screen started (runExpired), n rounds for chained requests. */
	static void server(int rounds) throws Exception {
		// Every round must run at least one request, so asking for more rounds than the screen
		// queued fails with the round number.
		for (int i = 0; i < rounds; i++) {
			List<YxdExecuteObj> done = RequestRunner.runExpired();
			assertTrue("no request in round " + (i + 1), !done.isEmpty());
		}
		idle();
	}

	static void idle() {
		RequestRunner.idle();
	}

	/** Taps the item of that text in the latest list dialog (YxdAlertDialog, YxdContextMenu). */
	static void pick(String item) {
		// Items are matched by their toString, the text the list dialog shows.
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstView);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (item.equals(lv.getAdapter().getItem(i).toString())) {
				lv.performItemClick(null, i, i);
				idle();
				return;
			}
		throw new AssertionError("no item " + item);
	}

	/** Taps a button (by id) of the latest dialog. */
	static void click(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle();
	}

	static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/** Taps the item of that title in the drop-down menu (YxdDownListDialog). */
	static void menu(String title) {
		// The drop-down menu is a PopupWindow, not a dialog, so it is found through the
		// application's shadow.
		ListView lv = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lstView);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each row is built from the adapter to read its title, since the popup's rows may
			// never be laid out.
			View row = lv.getAdapter().getView(i, null, lv);
			if (title.equals(((TextView) row.findViewById(R.id.tvtitle)).getText().toString())) {
				lv.performItemClick(row, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/**
	 * Taps a car row at x: the row keeps where it was touched; the group page hands the tap to the
	 * list's child click listener, the other pages to the row's own.
	 */
	static void tapCar(ExpandableListView v, int group, int child, float x) {
		View row = v.getExpandableListAdapter().getChildView(group, child, false, null, v);
		// ACTION_DOWN goes first so the row records the x of the touch, which decides what the tap
		// opens.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		if (row.hasOnClickListeners())
			row.performClick();
		else {
			// The group is expanded first because flat positions only count the children of
			// expanded groups.
			v.expandGroup(group);
			v.performItemClick(row, v.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
		}
		idle();
	}

	/** Taps a tab of ui_Gps; the list of the page then shown. */
	static YxdExpandableListView page(ui_Gps gps, int tab) {
		gps.findViewById(tab).performClick();
		idle();
		YxdViewPager pager = (YxdViewPager) gps.findViewById(R.id.viewPager);
		// The pager keeps its pages in mListViews, indexed by the current item.
		View shown = ((YxdViewPager.YxdPagerAdapter) pager.getAdapter()).mListViews.get(pager.getCurrentItem());
		return (YxdExpandableListView) shown.findViewById(R.id.cargroup_listView);
	}

	/** From ui_Gps, the screen an item of 沪A12345's car menu (offline page) starts: its Intent. */
	static Intent carMenu(String item, Class<?> screen) throws Exception {
		ui_Gps gps = gps(login());
		// A tap 20 px from the right edge of the row opens the car menu.
		tapCar(page(gps, R.id.tv_gps_tab_offline), 0, 1, MsgCommon.getScreenWidth(gps.getWindow()) - 20);
		pick(item);
		return next(screen);
	}

	/** ui_Gps from the home page's Intent, its groups, cars and positions loaded; the countdown stopped. */
	static ui_Gps gps(Application app) throws Exception {
		ActivityController<ui_Gps> c = Robolectric.buildActivity(ui_Gps.class, new Intent(app, ui_Gps.class)).create();
		// Three rounds: the groups, then the cars, then their last positions.
		server(3);
		// The pause at the end stops the refresh countdown, so no requests come in by surprise.
		return c.start().postCreate(null).resume().visible().pause().get();
	}

	static Intent next(Class<?> expected) {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Fails when the next started activity is not the expected screen, before the Intent is
		// handed back.
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}
}
