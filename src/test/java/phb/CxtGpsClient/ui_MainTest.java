/*
 * Drives the main screen after a full login, with the web stub started once for the class. Each
 * @Before resets the chat store, saves one friend to file and clears the in-memory list, logs
 * fleet in and completes the queued login, then builds ui_Main and idles the main looper. Helpers
 * reach into the pager's page views, the next started Intent, the newest YxdAlertDialog and the
 * drop-down popup. Tests tap tabs, tiles, rows, dialog items and menu entries, then check the
 * Intents and the state that result; where background workers post results back, they poll through
 * await.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ValraTix.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import GalviZa.PtDownloadRes;
import GalviZa.RequestRunner;
import GalviZa.YxdAlertDialog;
import GalviZa.YxdHelpView;
import GalviZa.YxdViewPager;
import phb.data.*;
import phb.userservice.*;
import stub.web.WebStub;
import ui.common.YxdListView;

/**
 * ui_Main as login leaves it: user fleet logged in behind the expiry check, the singletons made by
 * ui_Logon.Init, the screen started with an empty Intent as ui_Login.gotoMain does. No test
 * destroys the activity: ui_Main.onDestroy would end the JVM through System.exit.
 */
@RunWith(RobolectricTestRunner.class)
public class ui_MainTest {
	private Application app;
	private ui_Main main;

	@BeforeClass
	public static void web() {
		WebStub.start();
	}

	@Before
	public void login() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Starts with offline messages on, so that the exit test can see the tick box turn the
		// flag off.
		PtCommon.isGetMsg = true;
		ChatLogin.fresh(app); // ui_Main.initData makes the chat store
		// a friend saved by an earlier session (only friends, utype >= 1, are saved)
		PtUser.User.setUserName("fleet");
		PtUser.User.friend.add(new PtUser.FriendItem("u2", "小王", "杭州", 1, 3, null));
		// The friend is written to file and then removed from memory, so u2 can only reappear on
		// the friends page by being read back from that file.
		PtUser.User.saveToFile(null);
		PtUser.User.friend.clear();
		// Login only queues the request; runExpired completes it, so Logined is already true
		// before the activity is built.
		PtUser.User.Login("fleet", "123456", null);
		RequestRunner.runExpired();
		assertTrue(PtUser.User.Logined);
		main = Robolectric.buildActivity(ui_Main.class, new Intent(app, ui_Main.class)).setup().get();
		idle();
	}

	/**
	 * Runs every task already posted to Robolectric's paused main looper; click handlers that post
	 * their work need this before their effects can be checked.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until what workers post there makes done true (10 s at most). */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 20 ms give the 10 s limit; the final assertTrue turns a timeout into a
		// test failure instead of letting the test run on.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private YxdViewPager pager() {
		return (YxdViewPager) main.findViewById(R.id.viewPager);
	}

	private View page(int i) {
		// Reads the adapter's mListViews directly, so any page's views can be inspected whether or
		// not it is the current page.
		return ((YxdViewPager.YxdPagerAdapter) pager().getAdapter()).mListViews.get(i);
	}

	private Intent next() {
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * Builds each row through the adapter, with no recycled view, and reads its tvtitle; unlike
	 * getChildAt, this needs no layout pass.
	 */
	private static List<String> items(ListView list) {
		List<String> r = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			r.add(((TextView) a.getView(i, null, list).findViewById(R.id.tvtitle)).getText().toString());
		return r;
	}

	/** The latest YxdAlertDialog on screen (help and wait dialogs may come up meanwhile). */
	private static Dialog alert() {
		// Scans from the newest dialog backwards, so an older dialog that is still open is skipped
		// in favour of the last one shown.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof YxdAlertDialog && shown.get(i).isShowing())
				return shown.get(i);
		throw new AssertionError("no dialog");
	}

	/** Taps the row of the latest YxdAlertDialog's list that shows text. */
	private static void tapDialogItem(String text) {
		Dialog d = alert();
		ListView list = (ListView) d.findViewById(R.id.lstView);
		// Matches rows on String.valueOf of the adapter item; performItemClick gets a null view
		// and only the position and id, and the looper is idled so that the tap's posted work
		// runs.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (String.valueOf(list.getAdapter().getItem(i)).equals(text)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		throw new AssertionError(text + " not in the dialog");
	}

	private static String dialogText(int id) {
		return ((TextView) alert().findViewById(id)).getText().toString();
	}

	/** The drop-down menu (btnDown) with its rows; taps the one named. */
	private void menu(String item) {
		// Each call opens the popup anew and checks its four rows in order before tapping, so any
		// change to the menu fails every test that uses it. The tap itself must also close the
		// popup.
		main.findViewById(R.id.btnDown).performClick();
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		ListView list = (ListView) pop.getContentView().findViewById(R.id.lstView);
		List<String> rows = items(list);
		assertEquals("[在线反馈, 检测更新, 切换用户, 退出]", rows.toString());
		// indexOf gives -1 for a name that is not in the list; the id argument is 0 for every row.
		list.performItemClick(null, rows.indexOf(item), 0);
		assertFalse(pop.isShowing());
		idle();
	}

	@Test
	public void fourPagesFollowTheTabHeads() {
		assertEquals(4, pager().getAdapter().getCount());
		assertTrue(page(0).findViewById(R.id.btn001) != null);
		assertTrue(page(3).findViewById(R.id.grid_view) != null);
		int[] heads = { R.id.view_self, R.id.view_main, R.id.view_addrbook, R.id.view_server };
		View cursor = main.findViewById(R.id.view_sel);
		// The cursor is one quarter of the display width, one slot per tab head.
		int tab = main.getResources().getDisplayMetrics().widthPixels / 4;
		assertEquals(tab, cursor.getLayoutParams().width);
		int[] words = { R.id.view_txt_self, R.id.view_txt_main, R.id.view_txt_addrbook, R.id.view_txt_server };
		int sel = main.getResources().getColor(R.color.bar_bottom_txtcolor_select);
		// Walks from the last head down to the first, so each click moves the pager to a new page.
		// The neighbouring head is checked not to carry the selected colour; (i + 1) % 4 wraps
		// head 3 round to head 0.
		for (int i = 3; i >= 0; i--) {
			main.findViewById(heads[i]).performClick();
			idle();
			assertEquals(i, pager().getCurrentItem());
			// the cursor slides under the head, whose word takes the selected colour
			assertEquals(sel, ((TextView) main.findViewById(words[i])).getCurrentTextColor());
			assertTrue(sel != ((TextView) main.findViewById(words[(i + 1) % 4])).getCurrentTextColor());
		}
		// back from another page returns to the home page
		pager().setCurrentItem(2);
		idle();
		// From page 2, Back must return to page 0 rather than finish the activity.
		main.onBackPressed();
		assertEquals(0, pager().getCurrentItem());
		assertFalse(main.isFinishing());
	}

	@Test
	public void homeTilesOpenTheirScreens() {
		Class<?>[] to = { ui_Gps.class, ui_Phone.class, ui_Goods.class, ui_Man.class, ui_ShareCars.class,
				ui_Register.class, ui_MyLocation.class, ui_Register.class, ui_About.class };
		// -1 is also the default passed to getIntExtra, so a -1 entry means the Intent has no
		// flags extra. ui_Register is reached twice, with flags 0 and 1.
		int[] flags = { -1, -1, -1, -1, -1, 0, 0, 1, -1 };
		int[] ids = { R.id.btn001, R.id.btn002, R.id.btn003, R.id.btn004, R.id.btn005, R.id.btn006, R.id.btn007,
				R.id.btn008, R.id.btn009 };
		for (int i = 0; i < ids.length; i++) {
			page(0).findViewById(ids[i]).performClick();
			Intent in = next();
			assertEquals(to[i].getName(), in.getComponent().getClassName());
			assertEquals(flags[i], in.getIntExtra("flags", -1));
		}
		// fleet has a password: the tile offers to reset it
		assertEquals("重置登录密码", ((TextView) page(0).findViewById(R.id.tvSetPwd)).getText().toString());
	}

	@Test
	public void conversationPageListsTheStore() {
		// A received message is put into the chat store before the conversations page opens; only
		// rows that have a value view are collected, which skips rows built from other layouts.
		PtChatData.chat.addUserRecvTextMsg("u2", "明早八点装货", 0, System.currentTimeMillis(), false);
		main.findViewById(R.id.view_main).performClick();
		idle();
		YxdListView list = (YxdListView) page(1).findViewById(R.id.listview);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(R.id.value) != null)
				titles.add(((TextView) row.findViewById(R.id.value)).getText().toString());
		}
		assertTrue(titles.toString(), titles.contains("明早八点装货"));
	}

	@Test
	public void friendsPageOpensChatsAndItsFixedRows() {
		main.findViewById(R.id.view_addrbook).performClick();
		idle();
		YxdListView list = (YxdListView) page(2).findViewById(R.id.listview);
		List<String> rows = new ArrayList<String>();
		for (PtUser.FriendItem f : PtUser.User.friend)
			rows.add(f.name);
		// Three fixed rows come first, then u2, reloaded from the file written in @Before.
		assertEquals("[附近的人, 添加新朋友, 我的好友, u2]", rows.toString());

		// performItemClick positions include the list's headers, so each position is offset by the
		// header count; the third fixed row starts no activity.
		int h = list.getHeaderViewsCount();
		list.performItemClick(null, h, 0);
		assertEquals(ui_LbsUser.class.getName(), next().getComponent().getClassName());
		list.performItemClick(null, h + 1, 1);
		assertEquals(ui_AddFriend.class.getName(), next().getComponent().getClassName());
		list.performItemClick(null, h + 2, 2);
		assertNull(next());
		list.performItemClick(null, h + 3, 3);
		Intent chat = next();
		assertEquals(ui_Chat.class.getName(), chat.getComponent().getClassName());
		assertEquals("u2", chat.getStringExtra("username"));
		assertEquals("小王", chat.getStringExtra("nickname"));
		assertEquals(3, chat.getIntExtra("usericon", 0));
		// A friend's row opens ui_Chat with the name, nickname, icon and user type as extras.
		assertEquals(PtChatData.UserType.ut_User.ordinal(), chat.getIntExtra("usertype", -1));

		View row = list.getAdapter().getView(h + 3, null, list);
		assertEquals("小王", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("车信通", ((TextView) row.findViewById(R.id.time)).getText().toString());
		// The delete icon opens a dialog titled with the friend's nickname. Removing the friend
		// leaves only the three fixed rows, both in PtUser.User.friend and in the wrapped adapter.
		row.findViewById(R.id.imgdelete).performClick();
		idle();
		assertEquals("小王", dialogText(R.id.tvTitle));
		tapDialogItem("删除好友");
		assertEquals(3, PtUser.User.friend.size());
		assertEquals(3, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
	}

	/** A friend's profile: 查看资料 looks the account up and opens its card. */
	@Test
	public void friendsProfileIsLookedUpAndShown() throws Exception {
		main.findViewById(R.id.view_addrbook).performClick();
		idle();
		YxdListView list = (YxdListView) page(2).findViewById(R.id.listview);
		list.getAdapter().getView(list.getHeaderViewsCount() + 3, null, list).findViewById(R.id.imgdelete).performClick();
		((ListView) alert().findViewById(R.id.lstView)).performItemClick(null, 0, 0); // 查看资料
		// Dialog row 0 is tapped by position. The lookup is only queued, so the card opens once
		// runExpired has completed it, carrying the account's real name from the platform's
		// answer.
		assertEquals(1, RequestRunner.runExpired().size());
		Intent card = next();
		assertEquals(ui_ChatUserInfo.class.getName(), card.getComponent().getClassName());
		assertEquals("u2", card.getStringExtra("name"));
		assertEquals("李四", card.getStringExtra("realname"));
	}

	@Test
	public void serviceTilesOpenTheirScreens() {
		// Every tile is built through the adapter, its label checked, then tapped. The Intents are
		// kept, and the extras of tiles 0, 5, 6 and 7 are checked afterwards by index.
		GridView grid = (GridView) page(3).findViewById(R.id.grid_view);
		Object[][] want = { { "交易支付", ui_WebBrowse.class }, { "加油服务", ui_OilSvr.class }, { "轮胎服务", ui_Tire.class },
				{ "买车卖车", ui_SellingCars.class }, { "求职招聘", ui_JOB.class }, { "保险安全", ui_WebBrowse.class },
				{ "配件维修", ui_PoiSearch.class }, { "停车住宿", ui_PoiParkingAccommodations.class },
				{ "场站园区", ui_LogisticsPark.class }, { "里程查询", ui_MileageQuery.class }, { "新闻资讯", ui_News.class },
				{ "法规服务", ui_Policy.class }, { "违章查询", ui_ViolationQuery.class }, { "路况信息", ui_TMC.class },
				{ "天气预报", ui_Weather.class } };
		assertEquals(want.length, grid.getAdapter().getCount());
		List<Intent> started = new ArrayList<Intent>();
		for (int i = 0; i < want.length; i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			assertEquals(want[i][0], ((TextView) tile.findViewById(R.id.gridview_text)).getText().toString());
			grid.performItemClick(tile, i, i);
			Intent in = next();
			assertEquals(want[i][0].toString(), ((Class<?>) want[i][1]).getName(), in.getComponent().getClassName());
			started.add(in);
		}
		assertEquals("http://www.trade.example/mobile", started.get(0).getStringExtra("url"));
		assertEquals("安宝担保交易平台", started.get(0).getStringExtra("title"));
		assertEquals("http://insurance.example/mobile", started.get(5).getStringExtra("url"));
		assertEquals("保险安全", started.get(5).getStringExtra("title"));
		assertEquals("配件与维修", started.get(6).getStringExtra("title"));
		assertEquals("汽车维修,汽车配件", started.get(6).getStringExtra("poikey"));
		assertEquals("停车住宿", started.get(7).getStringExtra("title"));
	}

	@Test
	public void menuOpensFeedbackAndChecksForUpdates() throws Exception {
		menu("在线反馈");
		assertEquals(ui_Feedback.class.getName(), next().getComponent().getClassName());
		// the Menu key opens the same list
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// The Menu key shows the same popup; it is dismissed here so that the next menu call opens
		// a fresh one.
		assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
		shadowOf(app).getLatestPopupWindow().dismiss();
		// The update check answers from a worker thread, so its dialog is awaited rather than read
		// straight away.
		menu("检测更新");
		// the stand-in's release file is read, then the check gives its answer: today, the expiry notice
		await(() -> dialogText(R.id.tvMsg).startsWith("本软件已经过期"));
	}

	@Test
	public void switchUserLogsOutAndOpensLogin() throws Exception {
		menu("切换用户");
		// Switching user queues a logout. Once it runs, the user is logged out, ui_Login has been
		// started, the screen is finishing and the saved password is cleared.
		RequestRunner.runExpired();
		assertFalse(PtUser.User.Logined);
		assertEquals(ui_Login.class.getName(), next().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertNull(PtConfig.Config.Password);
	}

	@Test
	public void exitAsksAboutOfflineMessagesAndBackTwiceExits() throws Exception {
		menu("退出");
		assertEquals("退出", dialogText(R.id.tvTitle));
		// The tick row toggles PtCommon.isGetMsg, which @Before set to true; the negative button
		// then closes the dialog without finishing the screen.
		tapDialogItem("是否接收离线消息？"); // untick: no offline messages
		assertFalse(PtCommon.isGetMsg);
		alert().findViewById(R.id.btnNegative).performClick();
		assertFalse(main.isFinishing());
		// Back twice on the home page exits; without offline messages it logs out first
		main.onBackPressed();
		// The first Back only shows a toast. The second, with offline messages off, queues a
		// logout, which runExpired completes before the screen is checked as finishing.
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		RequestRunner.runExpired();
		assertFalse(PtUser.User.Logined);
		assertTrue(main.isFinishing());
	}

	@Test
	public void userInfoAndOfflineBar() throws Exception {
		main.findViewById(R.id.imgUser).performClick();
		assertEquals("用户信息", dialogText(R.id.tvTitle));
		// The dialog text is passed as the assertion message, so a mismatch shows what the dialog
		// actually said.
		assertTrue(dialogText(R.id.tvMsg), dialogText(R.id.tvMsg).startsWith("用户名：fleet\n"));
		View bar = main.findViewById(R.id.topinfolayout);
		assertEquals(View.GONE, bar.getVisibility());
		// Pause and resume come before the events, so the bar must still react once the screen is
		// back in front.
		main.onPause(); // a window over part of the screen, then back in front
		main.onResume();
		// exec(null) raises the offline and back-online events directly; the bar changes through
		// work posted to the main looper, hence await.
		new PtUser.OnOffLineEvent().exec(null); // the data layer loses the connection
		await(() -> bar.getVisibility() == View.VISIBLE);
		new PtUser.OnReOnLineEvent().exec(null);
		await(() -> bar.getVisibility() == View.GONE);
	}

	@Test
	public void startOffersToRemoveTheOldAppThenDownloadsAvatarAndEmojiPacks() throws Exception {
		android.content.pm.PackageInfo old = new android.content.pm.PackageInfo();
		old.packageName = "com.PeiZaiTongHZB";
		// With the older package installed and no avatar resources downloaded, the screen asks
		// about removing that package after a delay; idleFor moves the looper clock 500 ms forward
		// so the delayed question runs.
		shadowOf(app.getPackageManager()).installPackage(old);
		assertFalse(PtDownloadRes.existDownRes(1, false));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(dialogText(R.id.tvMsg).contains("旧版本“货e通”"));
		// The neutral button starts ACTION_DELETE with a package: URI. The downloads then run in
		// the background, and the test waits until one unpacked file from each of resource kinds 1
		// and 2 exists.
		alert().findViewById(R.id.btnNeutral).performClick(); // 立即卸载
		Intent del = next();
		assertEquals(Intent.ACTION_DELETE, del.getAction());
		assertEquals("package:com.PeiZaiTongHZB", del.getDataString());
		// closing the question starts the downloads: avatars, then emoji, each unpacked into the
		// app's online-res folder
		await(() -> new File(PtDownloadRes.getOnLineResPath(1), "icon_001.jpg").exists()
				&& new File(PtDownloadRes.getOnLineResPath(2), "emoji_00.png").exists());
	}

	@Test
	public void firstUseHelpShowsOnce() throws Exception {
		// ui_Main showed it at the start (the cursor moving to page 0) and saved the flag
		assertTrue(helpShown());
		// The flag is read back through a new PtConfig loaded from file, which shows it was saved
		// and not only set in memory.
		PtConfig saved = new PtConfig();
		saved.LoadFromFile(null);
		assertTrue(saved.help_main_001);
		// After the reset, opening the services tab must not show the help again.
		ShadowDialog.reset();
		main.findViewById(R.id.view_server).performClick();
		idle();
		assertFalse(helpShown());

		// ui_Gps (a car group opened) and ui_ShareCars (start, page change) call their own
		// showHelpView; the screens themselves belong to other issues
		ui_Gps gps = Robolectric.buildActivity(ui_Gps.class).get();
		ui_ShareCars cars = Robolectric.buildActivity(ui_ShareCars.class).get();
		// showHelpView is private, so it is called by reflection on activities that are built but
		// not created. Each shows its help once and saves its flag; a second call of each shows
		// nothing.
		Method g = ui_Gps.class.getDeclaredMethod("showHelpView", Context.class, int.class);
		Method c = ui_ShareCars.class.getDeclaredMethod("showHelpView", Context.class);
		g.setAccessible(true);
		c.setAccessible(true);
		g.invoke(gps, gps, 0);
		assertTrue(helpShown());
		ShadowDialog.reset();
		c.invoke(cars, cars);
		assertTrue(helpShown());
		saved.LoadFromFile(null);
		assertTrue(saved.help_gps_001 && saved.help_lbmp_001);
		ShadowDialog.reset();
		g.invoke(gps, gps, 1);
		c.invoke(cars, cars);
		assertFalse(helpShown());
	}

	/**
	 * True if any shown dialog is a YxdHelpView that is still showing; ShadowDialog.reset empties
	 * the list between checks.
	 */
	private static boolean helpShown() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof YxdHelpView && d.isShowing())
				return true;
		return false;
	}
}
