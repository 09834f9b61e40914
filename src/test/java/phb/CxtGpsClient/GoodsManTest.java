/*
 * Covers the goods screen (ui_Goods) and the person-location screen (ui_Man) as user fleet sees
 * them. This includes listing, searching, adding, editing, deleting, marking goods received,
 * calling the owner, and locating the truck or person on a map. Each test opens a screen, answers
 * its pending server requests with server(), and then checks the shared PtGoods.Goods or PtMan.Man
 * list the screen fills, a toast, a dialog, or the Intent started next. Rows are always looked up
 * by content through goods() and man(), because a search leaves the shared list holding only its
 * matches and positions shift after each fetch.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static phb.CxtGpsClient.Screens.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.ValraTix.R;

import phb.data.PtGoods;
import phb.data.PtMan;
import phb.data.PtUser;
import stub.web.Geo;

/**
 * ui_Goods (home btn003) and ui_Man (home btn004) with their forms, as user fleet of the platform
 * stand-in sees them: goods HY0001 (钢材, truck 沪A12345 with GPS terminal 012345678901, driver
 * phone 13900000000) and HY0002, person RY0001 王五; stubs/server/platform-data.txt. The records
 * and filters written here are short, so their Chinese text must still reach the stand-in
 * (protocol-and-data.md 4.3).
 */
@RunWith(RobolectricTestRunner.class)
public class GoodsManTest {
	/**
	 * Every test starts with fleet logged in, so each screen's first request is answered for that
	 * user.
	 */
	@Before
	public void setUp() throws Exception {
		login("fleet", "123456");
	}

	/**
	 * Both screens keep their records in the ListView with id lstView.
	 */
	private static ListView list(Activity screen) {
		return screen.findViewById(R.id.lstView);
	}

	private static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/**
	 * Scans the shared PtGoods.Goods list and matches either the bill number or the goods name;
	 * the first match wins. It returns -1 when nothing matches, which the tests use to prove a
	 * record left the list.
	 */
	private static int goods(String billnumOrName) {
		for (int i = 0; i < PtGoods.Goods.getCount(); i++)
			if (billnumOrName.equals(PtGoods.Goods.getItem(i).billnum) || billnumOrName.equals(PtGoods.Goods.getItem(i).name))
				return i;
		return -1;
	}

	/**
	 * Same scan over PtMan.Man by username; -1 means the person is not in the current list.
	 */
	private static int man(String name) {
		for (int i = 0; i < PtMan.Man.getCount(); i++)
			if (name.equals(PtMan.Man.getItem(i).username))
				return i;
		return -1;
	}

	/**
	 * The screen sends its list request on opening, and server() answers it, so PtGoods.Goods is
	 * filled when this returns.
	 */
	private static ui_Goods goodsScreen() throws Exception {
		ui_Goods screen = start(ui_Goods.class, null);
		server();
		return screen;
	}

	@Test
	public void goodsListAndSearch() throws Exception {
		ui_Goods screen = goodsScreen();
		int pos = goods("HY0001");
		// The row is built straight from the adapter, so no layout pass is needed to read its
		// text.
		String row = text(list(screen).getAdapter().getView(pos, null, list(screen)));
		assertTrue(row, row.contains("HY0001\n货物名称: 钢材\n货主: 张三 货主手机: 13800000000"));
		// While the list has rows, the empty-list notice layAlertInfo stays hidden; the no-match
		// search below makes it visible.
		assertEquals(View.GONE, screen.findViewById(R.id.layAlertInfo).getVisibility());

		menu(screen, "查找");
		((EditText) view(dialog(), R.id.edtPhone)).setText("13000000000");
		click(dialog(), "查找");
		server();
		assertEquals(0, PtGoods.Goods.getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layAlertInfo).getVisibility());

		menu(screen, "查找");
		Dialog find = dialog();
		// The find dialog keeps the previous filter when it is reopened, which is why later
		// searches clear fields they no longer want.
		assertEquals("13000000000", ((EditText) view(find, R.id.edtPhone)).getText().toString());
		((EditText) view(find, R.id.edtPhone)).setText("13800000000");
		click(find, "查找");
		server();
		assertEquals(1, PtGoods.Goods.getCount());
		assertEquals("HY0001", PtGoods.Goods.getItem(0).billnum);

		menu(screen, "查找");
		find = dialog();
		((EditText) view(find, R.id.edtPhone)).setText("");
		((EditText) view(find, R.id.edtName)).setText("钢");
		click(find, "查找");
		server();
		assertEquals(1, PtGoods.Goods.getCount());
		assertEquals("钢材", PtGoods.Goods.getItem(0).name);
	}

	@Test
	public void publishEditAndDeleteGoods() throws Exception {
		ui_Goods screen = goodsScreen();
		menu(screen, "添加");
		ui_Goods_Info form = start(ui_Goods_Info.class, shadowOf(screen).getNextStartedActivity());
		assertEquals("添加配货信息", ((TextView) form.findViewById(R.id.tvName)).getText().toString());
		// tvCarNumber is a TextView the plate picker fills, so its text is set directly.
		type(form, R.id.tvCarNumber, "皖A91919"); // from the plate picker (YxdCarNumberInput)
		type(form, R.id.edtDriver, "李四");
		type(form, R.id.edtDriverPhone, "13900000000");
		type(form, R.id.edtOwner, "甘老板");
		type(form, R.id.edtName, "玻璃");
		click(form.findViewById(R.id.btnSave), "提交");
		// One round answers the add request, which opens the success dialog.
		server();
		assertTrue(text(dialog()).contains("恭喜，添加配货信息成功！"));
		server(); // the list is fetched again
		int pos = goods("玻璃");
		assertEquals("甘老板 皖A91919", PtGoods.Goods.getItem(pos).owner + " " + PtGoods.Goods.getItem(pos).carNumber);
		String billnum = PtGoods.Goods.getItem(pos).billnum;
		// The bill number comes from the server, with the prefix HY.
		assertTrue(billnum, billnum.startsWith("HY"));

		// the icon opens the record in the form
		tapRow(list(screen), pos, 10);
		// A tap near the left edge (x = 10) starts the form for that record; a tap near the right
		// edge opens the locate dialog instead (see the GPS test).
		form = start(ui_Goods_Info.class, shadowOf(screen).getNextStartedActivity());
		assertEquals("配货信息", ((TextView) form.findViewById(R.id.tvName)).getText().toString());
		assertEquals(billnum, ((TextView) form.findViewById(R.id.edtBillNum)).getText().toString());
		type(form, R.id.edtEnd, "杭州");
		click(form.findViewById(R.id.btnSave), "保存");
		server();
		assertEquals("保存配货辆信息成功", ShadowToast.getTextOfLatestToast());
		menu(screen, "查找"); // the list as the platform now holds it
		((EditText) view(dialog(), R.id.edtName)).setText("玻璃");
		click(dialog(), "查找");
		server();
		// The edited destination is read back from a fresh server list, not from the form.
		assertEquals("杭州", PtGoods.Goods.getItem(goods(billnum)).end);

		// A long press opens the row's menu: the first "删除" below is the menu item, the second the
		// confirm button.
		pressRow(list(screen), goods(billnum));
		click(dialog(), "删除");
		click(dialog(), "删除");
		server();
		assertEquals("删除配货信息成功", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, goods(billnum));
	}

	@Test
	public void receivedGoodsLeaveTheListAndTheOwnerCanBeCalled() throws Exception {
		ui_Goods screen = goodsScreen();
		pressRow(list(screen), goods("HY0002"));
		// The first click picks the menu item and the second confirms it; the record then leaves
		// the list.
		click(dialog(), "已收货");
		click(dialog(), "确认收货");
		server();
		assertEquals("更改收货状态成功", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, goods("HY0002"));

		pressRow(list(screen), goods("HY0001"));
		// The menu label embeds the owner's phone, and choosing it starts an ACTION_CALL Intent
		// with a tel: URI.
		click(dialog(), "拨打电话“13800000000”");
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000000", call.getDataString());
	}

	@Test
	public void gpsAndMapLocateTheGoodsTruck() throws Exception {
		ui_Goods screen = goodsScreen();
		int pos = goods("HY0001");
		// A tap 20 px from the right edge opens the locate dialog, which names the driver's phone.
		tapRow(list(screen), pos, screenWidth() - 20);
		assertTrue(text(dialog()).contains("司机手机：13900000000"));
		click(dialog(), "GPS定位");
		// GPS locate answers from the truck's terminal position, here latitude 32.0.
		server();
		Intent map = shadowOf(screen).getNextStartedActivity();
		assertEquals(ui_Phone_MapLoc.class.getName(), map.getComponent().getClassName());
		assertEquals("GPS定位", map.getStringExtra("title"));
		assertEquals(32.0, map.getDoubleExtra("latitude", 0), 1e-6);

		// the map locate finds the driver's phone (user u2's last place) and costs a point
		int points = PtUser.User.Info.LocPoint;
		tapRow(list(screen), pos, screenWidth() - 20);
		click(dialog(), "地图定位");
		server();
		map = shadowOf(screen).getNextStartedActivity();
		assertEquals(31.24, map.getDoubleExtra("latitude", 0), 1e-6);
		assertEquals(Geo.address(31.24, 121.48), map.getStringExtra("position"));
		assertEquals(points - 1, PtUser.User.Info.LocPoint);
		// tvLocPoint shows the points as yuan with two decimals: for example, 250 points left
		// shows "2.50 元".
		assertEquals(String.format("%.2f 元", (points - 1) / 100.0),
				((TextView) screen.findViewById(R.id.tvLocPoint)).getText().toString());
	}

	@Test
	public void peopleListAddEditSearchLocateAndDelete() throws Exception {
		// The person list request sent on opening is answered before the first row is read.
		ui_Man screen = start(ui_Man.class, null);
		server();
		View row = list(screen).getAdapter().getView(man("王五"), null, list(screen));
		assertEquals("(年龄: 35)", ((TextView) row.findViewById(R.id.age)).getText().toString());

		menu(screen, "添加");
		ui_Man_Info form = start(ui_Man_Info.class, shadowOf(screen).getNextStartedActivity());
		assertEquals("添加人员定位", ((TextView) form.findViewById(R.id.tvName)).getText().toString());
		type(form, R.id.edtUserName, "莫小禾");
		((RadioButton) form.findViewById(R.id.rboWoMan)).setChecked(true);
		type(form, R.id.edtAge, "30");
		type(form, R.id.edtPhone, "13900000011");
		type(form, R.id.edtLinkMan, "韩雷");
		type(form, R.id.edtLinkAge, "32");
		type(form, R.id.edtRelation, "兄妹");
		type(form, R.id.edtLinkPhone, "13900000012");
		click(form.findViewById(R.id.btnSave), "提交");
		server();
		assertTrue(text(dialog()).contains("恭喜，添加人员定位信息成功！"));
		server(); // the list is fetched again
		// The list is refetched after the add, so the new person is found by name, not by
		// position.
		int pos = man("莫小禾");
		assertEquals(2, PtMan.Man.getItem(pos).sex);

		tapRow(list(screen), pos, 10);
		form = start(ui_Man_Info.class, shadowOf(screen).getNextStartedActivity());
		assertEquals("人员定位信息", ((TextView) form.findViewById(R.id.tvName)).getText().toString());
		type(form, R.id.edtAge, "31");
		click(form.findViewById(R.id.btnSave), "保存");
		server();
		assertEquals("保存人员定位信息成功", ShadowToast.getTextOfLatestToast());

		// the map locate finds the phone of 王五 (a phone-located truck of fleet's)
		tapRow(list(screen), man("王五"), screenWidth() - 20);
		click(dialog(), "地图定位");
		server();
		Intent map = shadowOf(screen).getNextStartedActivity();
		assertEquals(Geo.address(31.3, 121.5), map.getStringExtra("position"));
		// The map Intent carries R.layout.ui_man as its flag extra when ui_Man starts it.
		assertEquals(R.layout.ui_man, map.getIntExtra("flag", 0));

		menu(screen, "查找"); // the list as the platform now holds it
		((EditText) view(dialog(), R.id.edtUserName)).setText("莫小禾");
		click(dialog(), "查找");
		server();
		// The name search narrows the list to the one new person, whose saved age 31 comes back
		// from the server.
		assertEquals(1, PtMan.Man.getCount());
		assertEquals(31, PtMan.Man.getItem(man("莫小禾")).age);
		pressRow(list(screen), man("莫小禾"));
		click(dialog(), "删除");
		click(dialog(), "删除");
		server();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, man("莫小禾"));

		// The name is cleared because the dialog still holds 莫小禾, so the phone alone decides the
		// result.
		menu(screen, "查找");
		((EditText) view(dialog(), R.id.edtUserName)).setText("");
		((EditText) view(dialog(), R.id.edtPhone)).setText("13900000001");
		click(dialog(), "查找");
		server();
		assertEquals(1, PtMan.Man.getCount());
		assertEquals("王五", PtMan.Man.getItem(0).username);
	}
}
