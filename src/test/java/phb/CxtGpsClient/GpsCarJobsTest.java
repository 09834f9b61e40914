/*
 * Exercises what a tap on a car row in ui_Gps opens, apart from the map: locating an offline car,
 * its information dialog with a server fetch for more, and sending a text or opening a chat. Where
 * the tap lands on the row decides what opens: x = 20 gives the information dialog, mid-width the
 * position choice, and width − 20 the car menu. start() logs in, loads ui_Gps, keeps the activity
 * and the screen width in fields, and returns the offline page. Group 0 of that page holds 沪C11111
 * as child 0 and 沪A12345 as child 1.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ValraTix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import gxt.common.MsgCommon;
import phb.data.PtChatData;
import phb.data.PtUser;
import ui.common.YxdExpandableListView;
import stub.web.Geo;

/** What a car's row in ui_Gps offers besides the map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class GpsCarJobsTest {
	/**
	 * Set by start(); tests that change tabs later reach the activity through this field.
	 */
	private ui_Gps gps;
	private int width;

	private YxdExpandableListView start() throws Exception {
		Application app = GpsFleet.login();
		gps = GpsFleet.gps(app);
		// Tap positions are fractions of this width, so they follow the emulated screen size.
		width = MsgCommon.getScreenWidth(gps.getWindow());
		return GpsFleet.page(gps, R.id.tv_gps_tab_offline); // 沪C11111 (smartphone terminal), 沪A12345
	}

	/** An offline car is located by base station, or shown at its last GPS position. */
	@Test
	public void offlineCarLocatedByBaseStationOrShownAtItsLastGpsPosition() throws Exception {
		YxdExpandableListView offline = start();
		// A mid-width tap asks which position to show for an offline car.
		GpsFleet.tapCar(offline, 0, 1, width / 2);
		assertEquals("沪A12345", GpsFleet.dialogText(R.id.tvTitle));
		String ask = GpsFleet.dialogText(R.id.tvMsg); // which position to show
		assertEquals("GPS离线位置", GpsFleet.dialogText(R.id.btnPositive));
		GpsFleet.click(R.id.btnPositive); // GPS离线位置
		// The last GPS position needs no server request, so the map Intent is already the next one
		// started.
		Intent last = GpsFleet.next(ui_Phone_MapLoc.class);
		assertEquals("GPS离线位置", last.getStringExtra("title"));
		assertEquals(32.0, last.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(120.0, last.getDoubleExtra("longitude", 0), 1e-9);

		int points = PtUser.User.Info.LocPoint;
		GpsFleet.tapCar(offline, 0, 1, width / 2);
		assertEquals("基站定位", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.btnNegative)).getText());
		GpsFleet.click(R.id.btnNegative);
		// Two chained requests, each needing its own round.
		GpsFleet.server(2); // the car's base-station record by plate, then its place
		Intent bs = GpsFleet.next(ui_Phone_MapLoc.class);
		assertEquals("沪A12345", bs.getStringExtra("name"));
		assertEquals(Geo.address(31.41, 121.11), bs.getStringExtra("position"));
		assertEquals(31.41, bs.getDoubleExtra("latitude", 0), 1e-9);
		// The base-station locate costs one point.
		assertEquals(points - 1, PtUser.User.Info.LocPoint);

		// 沪C11111 never reported a GPS position: base station only, asked in the same words
		GpsFleet.tapCar(offline, 0, 0, width / 2);
		// The prompt reads the same for a car with no GPS position; only the positive button is
		// hidden.
		assertEquals(ask, GpsFleet.dialogText(R.id.tvMsg));
		assertFalse(ask.contains("GPS离线位置"));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).getVisibility());
	}

	/** The car's information, and more of it fetched from the server. */
	@Test
	public void carInformationAndMoreInformation() throws Exception {
		YxdExpandableListView offline = start();
		// A tap at x = 20 opens the information dialog built from the listed record, with no
		// request.
		GpsFleet.tapCar(offline, 0, 1, 20);
		String msg = GpsFleet.dialogText(R.id.tvMsg);
		assertTrue(msg, msg.startsWith("所属车组: 冷链车队\n终端号码: 012345678901\n司机电话: 13800000001\n正常速度: 0 ~ 80\n"
				+ "油箱容量: 400.0升(L)\n参考油耗: 15.0\n过期时间: 2030-12-3"));
		assertFalse(msg.contains("扩展信息"));
		GpsFleet.click(R.id.btnPositive); // 更多信息...
		// "更多信息" asks the server for the extended record and rewrites the same dialog with a
		// 【扩展信息】 section.
		GpsFleet.server(1);
		msg = GpsFleet.dialogText(R.id.tvMsg);
		assertTrue(msg, msg.contains("参考油耗: 15.0\n"));
		assertTrue(msg, msg.contains("【扩展信息】\n车辆类型: 厢式\n"));
		assertTrue(msg, msg.contains("SIM卡号: 13800000011\n发动机号: FDJ001\n车辆长度: 9.6米\n车辆吨位: 30吨\n"));
		assertTrue(msg, msg.contains("常跑路线: 上海-北京\n司机姓名: 张师傅\n司机地址: 上海\n备注: 冷藏\n添加时间: 2024-01-02 10:00:00"));
	}

	/** Text to a standard terminal, or the chat with a smartphone terminal. */
	@Test
	public void textToTheTerminalOfACarOrChatWithASmartphone() throws Exception {
		start();
		// 沪B67890 is a standard terminal on the online page; a tap near the right edge opens its
		// car menu.
		GpsFleet.tapCar(GpsFleet.page(gps, R.id.tv_gps_tab_online), 0, 0, width - 20);
		assertEquals("沪B67890", GpsFleet.dialogText(R.id.tvTitle));
		GpsFleet.pick("发送信息");
		Dialog send = ShadowDialog.getLatestDialog();
		assertTrue(send instanceof dialog_SendGpsMsg);
		assertEquals("沪B67890", ((TextView) send.findViewById(R.id.edtCarNumber)).getText().toString());
		assertEquals("013800000002", ((TextView) send.findViewById(R.id.edtCarKey)).getText().toString());
		// A new message starts as the dispatch type, until another is picked.
		assertEquals("调度类信息", ((TextView) send.findViewById(R.id.tvMsgType)).getText().toString());
		send.findViewById(R.id.laySelMsgType).performClick();
		GpsFleet.pick("公司类信息");
		// Picking 公司类信息 sets the message type to 4.
		assertEquals(4, ((dialog_SendGpsMsg) send).getMsgType());
		((EditText) send.findViewById(R.id.edtMsg)).setText("请到二号仓库装货");
		send.findViewById(R.id.msg_btnOK).performClick();
		GpsFleet.server(1);
		assertEquals("发送信息成功", ShadowToast.getTextOfLatestToast());
		// The send dialog closes only after the success reply.
		assertFalse(send.isShowing());

		// 沪C11111 has a smartphone terminal, so the same menu item opens ui_Chat instead of the
		// dialog.
		GpsFleet.tapCar(GpsFleet.page(gps, R.id.tv_gps_tab_offline), 0, 0, width - 20);
		GpsFleet.pick("发送信息");
		Intent chat = GpsFleet.next(ui_Chat.class);
		// The chat peer is the phone terminal's number, and the plate is used as its nickname.
		assertEquals("900000000001", chat.getStringExtra("username"));
		assertEquals("沪C11111", chat.getStringExtra("nickname"));
		assertEquals(PtChatData.UserType.ut_User.ordinal(), chat.getIntExtra("usertype", -1));
	}
}
