/*
 * Builds the conversation list on a YxdListView from two conversations in the shared PtChatData:
 * one received user text and one system message. The list must be measured and laid out by hand
 * before its row views exist. The system conversation then sits in the first row after the header
 * and the user conversation in the next, and tapping each opens its matching chat screen.
 */
package ui.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.ContextCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import phb.CxtGpsClient.ui_Chat;
import phb.CxtGpsClient.ui_Chat_SysMsg;
import phb.data.PtChatData;
import phb.data.PtChatData.MsgType;
import phb.data.PtChatData.UserType;

/** The conversation list: one row per conversation, the unread badge, and the screen a tap opens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ContextCommon.class)
public class YxdChatInfoListTest {
	@Test
	public void rowsShowConversationsAndATapOpensTheirScreen() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// The list reads the static PtChatData.chat, so that instance is replaced before any
		// message is added.
		PtChatData.chat = new PtChatData(act, "me");
		PtChatData.chat.addUserRecvTextMsg("u1", "hello", 0, 1700000000000L, false);
		PtChatData.chat.addSysMsg(MsgType.msg_Gps, null, "offline", 1, 1700000001000L, 0, 0);
		YxdListView list = new YxdListView(act, null);
		YxdChatInfoList chats = new YxdChatInfoList(act, list, R.layout.lst_chatinfo_item);
		chats.show();
		// Without measure and layout no children are created, and getChildAt would return null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		View row = list.getChildAt(list.getHeaderViewsCount() + 1);
		assertEquals("u1", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("hello", ((TextView) row.findViewById(R.id.value)).getText().toString());
		// The one unread message shows as a badge of 1.
		assertEquals("1", ((TextView) row.findViewById(R.id.newMsgCount)).getText().toString());

		list.performItemClick(row, list.getHeaderViewsCount() + 1, 1);
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(ui_Chat.class.getName(), i.getComponent().getClassName());
		assertEquals("u1", i.getStringExtra("username"));
		// The user type travels in the intent as the enum's ordinal.
		assertEquals(UserType.ut_User.ordinal(), i.getIntExtra("usertype", -1));
		// The row right after the header is the system conversation, which opens the
		// system-message screen.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		assertEquals(ui_Chat_SysMsg.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}
}
