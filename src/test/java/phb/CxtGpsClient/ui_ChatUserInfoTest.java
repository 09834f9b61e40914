/*
 * Each test starts ui_ChatUserInfo the way the app does: a static helper, ui_AddFriend.info or
 * ui_ChatUserInfo.showLbsUser, starts an intent from home. open() then builds the card from the
 * next intent home started. The first test looks up u2 with finduser and checks the card's fields,
 * the phone number list and the message button, which opens ui_Chat and closes the card; it also
 * checks adding a friend. The second builds a terminal item by hand and fetches its car record and
 * its location on demand, each through one request.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ValraTix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import GalviZa.RequestRunner;
import phb.data.PtChatData;
import phb.data.PtUser;

/**
 * ui_ChatUserInfo: the card of a platform user (add, message, call) and of a
 * smartphone terminal (its car's record and its place), with the stand-in's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ui_ChatUserInfoTest {
	/**
	 * Plain activity used as the context that starts the cards, so the intents it starts can be
	 * read back.
	 */
	private Activity home;

	@Before
	public void setUp() throws Exception {
		home = Robolectric.buildActivity(Activity.class).setup().get();
		ChatLogin.login(home, "fleet", "123456");
	}

	private ui_ChatUserInfo open() {
		// Each call consumes one intent started from home, so every open() needs a start just
		// before it.
		return Robolectric.buildActivity(ui_ChatUserInfo.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void aUsersCardAddsMessagesAndCalls() throws Exception {
		// as ui_Main's 查看资料 looks a friend up
		final PtUser.NearDevicesItem[] found = new PtUser.NearDevicesItem[1];
		// The callback stores the found item in the one-slot array, since a lambda cannot assign a
		// local variable.
		ui_AddFriend.finduser(home, "u2", sender -> found[0] = (PtUser.NearDevicesItem) sender);
		// The callback runs while runExpired runs the lookup, so found[0] is set only after this
		// line.
		assertEquals(1, RequestRunner.runExpired().size());
		ui_AddFriend.info(home, found[0]);
		ui_ChatUserInfo card = open();
		assertEquals("李四", text(card, R.id.tvTitle));
		assertEquals("车信通", text(card, R.id.tvHint));
		assertEquals("用户名称: u2\n公司名称: 运输公司", text(card, R.id.tvValue));
		assertEquals("021-87654321", text(card, R.id.tvTel));
		assertEquals("加入时间", text(card, R.id.tvTimeTitle));
		// For a platform user the car and location buttons are hidden.
		assertEquals(View.GONE, card.findViewById(R.id.btnGetCarInfo).getVisibility());
		assertEquals(View.GONE, card.findViewById(R.id.btnLocation).getVisibility());

		card.findViewById(R.id.layPhone).performClick();
		ListView numbers = ShadowDialog.getLatestDialog().findViewById(R.id.lstView);
		// The number list's first entry is a mobile number, different from the desk phone in
		// tvTel; picking it dials it.
		assertEquals("13900000000", numbers.getAdapter().getItem(0));
		numbers.performItemClick(null, 0, 0);
		Intent call = shadowOf(card).getNextStartedActivity();
		assertEquals("tel:13900000000", call.getDataString());

		card.findViewById(R.id.btnMsg).performClick();
		Intent chat = shadowOf(card).getNextStartedActivity();
		assertEquals(ui_Chat.class.getName(), chat.getComponent().getClassName());
		assertEquals("u2", chat.getStringExtra("username"));
		assertEquals(PtChatData.UserType.ut_User.ordinal(), chat.getIntExtra("usertype", -1));
		assertTrue(card.isFinishing());

		// A second card from the same found item, because the first one finished.
		ui_AddFriend.info(home, found[0]);
		card = open();
		card.findViewById(R.id.btnAdd).performClick();
		assertTrue(PtUser.User.existFriend("u2"));
		assertTrue(card.isFinishing());
	}

	@Test
	public void aPhoneTerminalsCardShowsItsCarAndPlace() throws Exception {
		PtUser.NearDevicesItem item = new PtUser.NearDevicesItem();
		item.deviceNo = "900000000001";
		item.carNumber = "沪C11111";
		item.realName = "王五";
		ui_ChatUserInfo.showLbsUser(home, item, "定位时间", 1);
		ui_ChatUserInfo card = open();
		assertEquals("物流APP平台", text(card, R.id.tvHint));
		// The car details stay hidden until they are requested.
		assertEquals(View.GONE, card.findViewById(R.id.layCarInfo).getVisibility());

		card.findViewById(R.id.btnGetCarInfo).performClick();
		assertEquals(1, RequestRunner.runExpired().size());
		assertEquals(View.VISIBLE, card.findViewById(R.id.layCarInfo).getVisibility());
		// Once the record is loaded, its button hides.
		assertEquals(View.GONE, card.findViewById(R.id.btnGetCarInfo).getVisibility());
		assertEquals("沪C11111", text(card, R.id.tvCarNumber));
		assertEquals("厢式", text(card, R.id.tvCarType));
		assertEquals("6.8 米", text(card, R.id.tvCarLength));
		assertEquals("10 吨", text(card, R.id.tvCarTonnage));
		assertEquals("上海-南京", text(card, R.id.tvPath));

		card.findViewById(R.id.btnLocation).performClick();
		assertEquals(1, RequestRunner.runExpired().size());
		Intent map = shadowOf(card).getNextStartedActivity();
		assertEquals(ui_Phone_MapLoc.class.getName(), map.getComponent().getClassName());
		// The place from the location request goes to the map screen as "latitude" and "longitude"
		// extras.
		assertEquals(31.3, map.getDoubleExtra("latitude", 0), 1e-6);
		assertEquals(121.5, map.getDoubleExtra("longitude", 0), 1e-6);

		// the car's record is kept: a new card shows it at once
		ui_ChatUserInfo.showLbsUser(home, item, "定位时间", 1);
		// This open() reads the intent from the second showLbsUser call, and the car number shows
		// without a new request.
		assertEquals("沪C11111", text(open(), R.id.tvCarNumber));
	}
}
