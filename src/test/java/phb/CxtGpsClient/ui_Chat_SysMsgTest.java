/*
 * Logs in as the phone user 900000000001 and runs one GetMsg request, which stores a chat message
 * from u2 and a GPS notice. The test then inflates ui_Main's list layout, shows it through
 * YxdChatInfoList and lays it out. It checks the notice row first and u2's row second, each with
 * its last text and unread mark. Clicking the rows starts ui_Chat and ui_Chat_SysMsg; the latter
 * is built to check its title, its missing input box and the notice text with its prefix.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ValraTix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import GalviZa.RequestRunner;
import phb.data.PtUser;
import ui.common.YxdChatInfoList;
import ui.common.YxdListView;

/**
 * The conversation list on ui_Main's page 1 and the system message screen: the
 * phone user 900000000001 fetches its waiting messages (a chat message from u2 and a GPS notice)
 * as the message service does, the list shows both conversations, and a tap opens each one's
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ui_Chat_SysMsgTest {
	private static void layout(View v) {
		// Exact 480×800 measure and layout, so the list creates rows before getChildAt reads them.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void conversationsAreListedAndANoticeOpensTheSystemScreen() throws Exception {
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		ChatLogin.login(main, "900000000001", "111111");
		PtUser.User.GetMsg("900000000001", null);
		assertEquals(1, RequestRunner.runExpired().size());

		// page 1 as ui_Main builds it
		View page = LayoutInflater.from(main).inflate(R.layout.ui_main_listview, null);
		YxdListView list = (YxdListView) page.findViewById(R.id.listview);
		new YxdChatInfoList(main, list, R.layout.lst_chatinfo_item).show();
		layout(list);
		// Conversation rows follow the header views, so child h is the first conversation and h +
		// 1 the second.
		int h = list.getHeaderViewsCount();
		View notice = list.getChildAt(h), chat = list.getChildAt(h + 1);
		assertEquals("系统信息", text(notice, R.id.title));
		assertEquals("车辆沪A12345已驶出上海", text(notice, R.id.value));
		// The notice row counts one unread message.
		assertEquals("1", text(notice, R.id.newMsgCount));
		assertEquals("u2", text(chat, R.id.title));
		assertEquals("明天八点到货", text(chat, R.id.value));
		// For u2's row only the visibility of the unread mark is checked.
		assertEquals(View.VISIBLE, chat.findViewById(R.id.newMsgCount).getVisibility());

		// The position passed includes the header views, matching the child index used above.
		list.performItemClick(chat, h + 1, 1);
		assertEquals(ui_Chat.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(notice, h, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ui_Chat_SysMsg.class.getName(), open.getComponent().getClassName());

		ui_Chat_SysMsg sys = Robolectric.buildActivity(ui_Chat_SysMsg.class, open).setup().get();
		assertEquals("系统信息", text(sys, R.id.tvName));
		assertNull(sys.findViewById(R.id.chat_editmessage)); // nothing to answer with
		YxdListView rows = sys.findViewById(R.id.listview);
		layout(rows);
		// In the system screen the notice gets the [GPS平台信息] prefix and a line break ahead of its
		// text.
		assertEquals("[GPS平台信息]\n车辆沪A12345已驶出上海", text(rows.getChildAt(rows.getHeaderViewsCount()), R.id.tv_chatcontent));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
