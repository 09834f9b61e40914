package phb.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ValraTix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import GalviZa.RequestRunner;
import phb.CxtGpsClient.ChatLogin;
import phb.CxtGpsClient.ui_Chat;
import phb.data.PtChatData;
import ui.common.YxdListView;

/**
 * The message service carrying a message from one user to the other: fleet sends it
 * from ui_Chat, u2's service finds it with its heartbeat (UDP, on Wi-Fi), fetches it (GetMsg),
 * posts the notification, and the notification opens u2's conversation with fleet.
 */
@RunWith(RobolectricTestRunner.class)
public class GetMsgService_CXTTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static Intent chatWith(Context c, String user) {
		Intent i = new Intent(c, ui_Chat.class);
		i.putExtra("username", user);
		i.putExtra("usertype", PtChatData.UserType.ut_User.ordinal());
		return i;
	}

	@Test
	public void aMessageSentInTheChatReachesTheOtherUserThroughTheService() throws Exception {
		ChatLogin.login(app, "fleet", "123456");
		ui_Chat fleet = Robolectric.buildActivity(ui_Chat.class, chatWith(app, "u2")).setup().get();
		((EditText) fleet.findViewById(R.id.chat_editmessage)).setText("明天八点装车");
		((Button) fleet.findViewById(R.id.chat_send)).performClick();
		assertEquals(1, RequestRunner.runExpired().size());

		ChatLogin.login(app, "u2", "654321");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Robolectric.buildService(GetMsgService_CXT.class).create().destroy(); // PtCommon.startSvr stops it first
		ServiceController<GetMsgService_CXT> svc = Robolectric.buildService(GetMsgService_CXT.class).create().startCommand(0, 1);
		try {
			// the UDP heartbeat (no expiry check) answers one waiting message; its callback asks for it
			for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle()
					&& System.currentTimeMillis() < end;)
				Thread.sleep(20);
			RequestRunner.idle(); // holds GetMsg's refusal if it comes back while the looper runs
			assertEquals(1, RequestRunner.runExpired().size()); // GetMsg

			NotificationManager nm = (NotificationManager) svc.get().getSystemService(Context.NOTIFICATION_SERVICE);
			Notification n = shadowOf(nm).getNotification(R.string.app_name);
			assertEquals("u2 (1条新消息)", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals("fleet:明天八点装车", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

			ui_Chat u2 = Robolectric.buildActivity(ui_Chat.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
			assertEquals(0, shadowOf(nm).size()); // opening the chat clears the notification
			assertEquals("fleet", ((TextView) u2.findViewById(R.id.tvName)).getText().toString());
			YxdListView list = u2.findViewById(R.id.listview);
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 800);
			View row = list.getChildAt(list.getHeaderViewsCount());
			assertEquals("明天八点装车", ((TextView) row.findViewById(R.id.tv_chatcontent)).getText().toString());
			assertNull(row.findViewById(R.id.iv_failed)); // a received row
		} finally {
			svc.destroy();
		}
	}
}
