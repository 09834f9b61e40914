package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ValraTix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import GalviZa.PtDownloadRes;
import GalviZa.RequestRunner;
import GalviZa.YxdEmojiManage;
import GalviZa.YxdViewPager;
import gxt.common.CityManage;
import gxt.common.MsgCommon;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import phb.data.PtChatData;
import phb.data.PtChatData.UserMsgRec;
import phb.data.PtChatData.UserType;
import phb.data.PtUser;
import stub.web.WebStub;
import ui.common.YxdListView;

/**
 * ui_Chat, signed in as fleet and talking to u2 through the platform
 * stand-in: text with emoji from the face panel, voice held and slid away or refused by a busy
 * microphone, pictures through the preview, resending, copy and delete, older history,
 * forwarding a driver's goods request, and the add-to-friends bar.
 */
@RunWith(RobolectricTestRunner.class)
public class ui_ChatTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ui_Chat chat;
	private YxdListView list;

	@Before
	public void setUp() throws Exception {
		ChatLogin.login(app, "fleet", "123456");
		// the emoji pack, as ui_Main fetches it (web stand-in) before any chat screen
		WebStub.start();
		PtDownloadRes.downloadRes(app, false, 2, null, null);
		assertTrue(PtDownloadRes.existDownRes(2, true));
	}

	private void open() {
		Intent i = new Intent(app, ui_Chat.class);
		i.putExtra("username", "u2");
		i.putExtra("nickname", "李四");
		i.putExtra("usericon", 5);
		i.putExtra("usertype", UserType.ut_User.ordinal());
		chat = Robolectric.buildActivity(ui_Chat.class, i).setup().get();
		list = chat.findViewById(R.id.listview);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	/** The row of message n (0 = oldest in memory) as the list shows it, scrolled to the top. */
	private View row(int n) {
		layout(list); // takes in changed data first
		list.setSelection(n + list.getHeaderViewsCount());
		layout(list);
		return list.getChildAt(n + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	private String text(int n) {
		return ((TextView) row(n).findViewById(R.id.tv_chatcontent)).getText().toString();
	}

	private int messages() {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static void clickItem(int index) {
		ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.lstView);
		items.performItemClick(null, index, index);
	}

	private static void clickPositive() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
	}

	private static void touch(View v, int action, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, 10, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** n fingers around (200, 300), the second one spread px to the right of the first. */
	private static MotionEvent fingers(int action, int n, float spread) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = 200 + i * spread;
			pc[i].y = 300;
		}
		return MotionEvent.obtain(0, 0, action | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private UserMsgRec u2() {
		return PtChatData.chat.getValue("u2", UserType.ut_User);
	}

	@Test
	public void textWithAnEmojiFromTheFacePanelIsSent() throws Exception {
		open();
		chat.findViewById(R.id.button_face).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.ll_facechoose).getVisibility());
		layout(chat.getWindow().getDecorView());
		YxdViewPager pager = chat.findViewById(R.id.vp_contains);
		GridView page = null; // the first page of faces (the pager's page 0 is an empty lead-in)
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i) instanceof GridView
					&& ((YxdEmojiManage.ChatEmoji) ((GridView) pager.getChildAt(i)).getAdapter().getItem(0)).index == 0)
				page = (GridView) pager.getChildAt(i);
		page.performItemClick(null, 0, 0);
		EditText edit = chat.findViewById(R.id.chat_editmessage);
		edit.append("明天见");
		Button send = chat.findViewById(R.id.chat_send);
		assertEquals(View.VISIBLE, send.getVisibility());
		send.performClick();
		assertEquals(1, RequestRunner.runExpired().size());

		assertEquals("", edit.getText().toString());
		assertEquals(1, u2().list.get(0).flags); // sent
		TextView shown = row(0).findViewById(R.id.tv_chatcontent);
		assertEquals("[笑脸]明天见", shown.getText().toString());
		assertEquals(1, ((Spanned) shown.getText()).getSpans(0, 4, ImageSpan.class).length);
		assertEquals(View.GONE, row(0).findViewById(R.id.iv_failed).getVisibility());
	}

	@Test
	public void voiceIsSentWhenReleasedOrAtTheCapAndDroppedWhenSlidUp() throws Exception {
		open();
		chat.findViewById(R.id.button_setmode).performClick();
		Button voice = chat.findViewById(R.id.button_voice);
		assertEquals(View.VISIBLE, voice.getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.chat_editmessage).getVisibility());
		TextView hint = chat.findViewById(R.id.tvProgress);

		touch(voice, MotionEvent.ACTION_DOWN, 10);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.layVoice).getVisibility());
		assertEquals("松开 结束", voice.getText().toString());
		touch(voice, MotionEvent.ACTION_MOVE, -50);
		assertEquals("手指松开，取消发送", hint.getText().toString());
		touch(voice, MotionEvent.ACTION_UP, -50);
		assertEquals(View.GONE, chat.findViewById(R.id.layVoice).getVisibility());
		assertEquals("按住 说话", voice.getText().toString());
		assertEquals(0, messages());

		Thread.sleep(1000); // a new press needs a second's pause
		touch(voice, MotionEvent.ACTION_DOWN, 10);
		Field f = ui_Chat.class.getDeclaredField("voiceName");
		f.setAccessible(true);
		String file = (String) f.get(chat);
		MsgCommon.WriteFile(file, "#!AMR\n....".getBytes()); // what the microphone records
		Thread.sleep(1100);
		touch(voice, MotionEvent.ACTION_UP, 10);
		assertEquals(1, RequestRunner.runExpired().size());

		PtChatData.MsgRec rec = u2().list.get(0);
		assertEquals(1, rec.wp);
		assertEquals(file, rec.msg);
		assertEquals(1, rec.flags);
		assertTrue(rec.lp >= 1100 && rec.lp < 30000);
		assertEquals("1\"", text(0));

		// a tap plays it (YxdAudio): the icon runs through its frames until the end
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1500, 0));
		row(0).findViewById(R.id.lay_sound).performClick();
		ImageView playing = row(0).findViewById(R.id.iv_playing);
		Thread.sleep(400);
		idle();
		int frame = shadowOf(playing.getDrawable()).getCreatedFromResId();
		assertTrue(frame == R.drawable.chatto_voice_playing_f1 || frame == R.drawable.chatto_voice_playing_f2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(400);
		idle();
		assertEquals(R.drawable.chatto_voice_playing, shadowOf(playing.getDrawable()).getCreatedFromResId());

		// held to the 30 s cap: stopped and sent as a release does, the later release does nothing
		touch(voice, MotionEvent.ACTION_DOWN, 10);
		MsgCommon.WriteFile((String) f.get(chat), "#!AMR\n....".getBytes());
		Field started = ui_Chat.class.getDeclaredField("startVoiceT");
		started.setAccessible(true);
		started.setLong(chat, System.currentTimeMillis() - 30001); // the poll task reads the real clock
		ShadowSystemClock.advanceBy(Duration.ofMillis(300)); // its next poll
		RequestRunner.idle();
		assertTrue(ShadowToast.showedToast("已经录制了30秒,自动停止."));
		touch(voice, MotionEvent.ACTION_UP, 10);
		assertEquals(1, RequestRunner.runExpired().size());
		assertTrue(u2().list.get(0).lp >= 30000); // newest first
	}

	/** A microphone that another app holds: the recorder cannot start. */
	@Implements(MediaRecorder.class)
	public static class ShadowBusyMicrophone extends ShadowMediaRecorder {
		@Implementation
		protected void start() {
			throw new IllegalStateException("microphone busy");
		}
	}

	@Test
	@Config(shadows = ShadowBusyMicrophone.class)
	public void aRecordingThatCannotStartIsNotSent() throws Exception {
		open();
		chat.findViewById(R.id.button_setmode).performClick();
		Button voice = chat.findViewById(R.id.button_voice);
		touch(voice, MotionEvent.ACTION_DOWN, 10);
		assertEquals("设备还未准备好", ShadowToast.getTextOfLatestToast());
		Thread.sleep(400); // longer than a press that is too short
		touch(voice, MotionEvent.ACTION_UP, 10);
		RequestRunner.idle();
		assertEquals(0, messages());
		assertEquals(View.GONE, chat.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void aPictureIsPreviewedSentAndOpened() throws Exception {
		open();
		chat.findViewById(R.id.button_add).performClick();
		clickItem(2); // 图片 - 选择图像文件
		ShadowActivity sa = shadowOf(chat);
		ShadowActivity.IntentForResult pick = sa.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		Intent picked = new Intent().putExtra("data", Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888));
		sa.receiveResult(pick.intent, Activity.RESULT_OK, picked);

		ShadowActivity.IntentForResult preview = sa.getNextStartedActivityForResult();
		assertEquals(ui_ViewPicture.class.getName(), preview.intent.getComponent().getClassName());
		ActivityController<ui_ViewPicture> vc = Robolectric.buildActivity(ui_ViewPicture.class, preview.intent).setup();
		vc.windowFocusChanged(true);
		ui_ViewPicture view = vc.get();
		assertEquals("发送图像", ((TextView) view.findViewById(R.id.tvName)).getText().toString());
		// two fingers spreading zoom the picture in and hide the title bar
		View title = view.findViewById(R.id.common_imageview_llTitle);
		view.onTouchEvent(fingers(MotionEvent.ACTION_DOWN, 1, 0));
		view.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN, 2, 40));
		view.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 2, 160));
		assertEquals(View.GONE, title.getVisibility());
		view.onTouchEvent(fingers(MotionEvent.ACTION_UP, 1, 0));
		view.findViewById(R.id.btnSend).performClick();
		assertTrue(view.isFinishing());
		sa.receiveResult(preview.intent, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
		assertEquals(1, RequestRunner.runExpired().size());

		PtChatData.MsgRec rec = u2().list.get(0);
		assertEquals(2, rec.wp);
		assertEquals(1, rec.flags);
		assertTrue(new File(rec.msg).length() > 0);
		View img = row(0).findViewById(R.id.img_chatcontent);
		for (int i = 0; i < 100 && ((ImageView) img).getDrawable() == null; i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(((ImageView) img).getDrawable() != null);
		img.performClick();
		Intent open = sa.getNextStartedActivity();
		assertEquals(rec.msg, open.getStringExtra("fname"));
		ui_ViewPicture only = Robolectric.buildActivity(ui_ViewPicture.class, open).setup().get();
		assertEquals(View.INVISIBLE, only.findViewById(R.id.btnSend).getVisibility());
	}

	@Test
	public void aMessageStoppedByTheExpiryCheckIsResent() throws Exception {
		open();
		((EditText) chat.findViewById(R.id.chat_editmessage)).setText("在吗");
		chat.findViewById(R.id.chat_send).performClick();
		for (int i = 0; i < 100 && (u2() == null || u2().list.isEmpty()); i++) {
			Thread.sleep(20);
			idle(); // the program's own run: the request ends at the expiry check
		}
		assertEquals(0, u2().list.get(0).flags);
		assertEquals("软件已经过期。", ShadowToast.getTextOfLatestToast());
		View failed = row(0).findViewById(R.id.iv_failed);
		assertEquals(View.VISIBLE, failed.getVisibility());

		failed.performClick();
		clickPositive(); // 确认重发该消息?
		assertEquals(1, RequestRunner.runExpired().size());
		assertEquals(1, u2().list.get(0).flags);
		assertEquals(1, messages());
		assertEquals(View.GONE, row(0).findViewById(R.id.iv_failed).getVisibility());
	}

	@Test
	public void olderHistoryComesOnPullDownAndATextIsCopiedAndDeleted() throws Exception {
		long t0 = System.currentTimeMillis() - 3600000;
		for (int i = 0; i < 30; i++)
			PtChatData.chat.addUserRecvTextMsg("u2", "消息" + i, 0, t0 + i * 60000L, false);
		PtChatData.chat.SaveToFile(null);
		PtChatData.chat = new PtChatData(app, "fleet"); // a new start reads the newest 20
		PtChatData.chat.LoadFromFile(null);
		open();
		assertEquals(20, messages());
		assertEquals("消息10", text(0));

		for (int expect : new int[] { 26, 30 }) {
			list.setSelection(0);
			row(0);
			touch(list, MotionEvent.ACTION_DOWN, 10);
			touch(list, MotionEvent.ACTION_MOVE, 200);
			touch(list, MotionEvent.ACTION_MOVE, 400);
			touch(list, MotionEvent.ACTION_UP, 400);
			for (int i = 0; i < 100 && messages() < expect; i++) {
				Thread.sleep(20);
				idle();
			}
			assertEquals(expect, messages());
		}
		assertEquals("消息0", text(0));
		assertTrue(u2().isInitEnd());

		View content = row(29).findViewById(R.id.tv_chatcontent);
		content.performLongClick();
		clickItem(0); // 复制消息
		ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("消息29", cb.getPrimaryClip().getItemAt(0).getText().toString());
		row(29).findViewById(R.id.tv_chatcontent).performLongClick();
		clickItem(1); // 删除
		assertEquals(29, messages());
		assertEquals("消息28", text(28));
	}

	@Test
	public void aDriversGoodsRequestIsForwarded() throws Exception {
		PtChatData.chat.addUserRecvReqGoodsMsg("u2", "求上海到北京的货", CityManage.CityNameToCityCode("北京"),
				System.currentTimeMillis(), false);
		open();
		TextView content = row(0).findViewById(R.id.tv_chatcontent);
		assertEquals("[司机求货]求上海到北京的货\n(按按，转发到一点通)", content.getText().toString());
		content.performClick();
		TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.tvMsg);
		assertTrue(msg.getText().toString().contains("【目标城市】北京\n"));
		clickPositive(); // 转发
		assertEquals(1, RequestRunner.runExpired().size());
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		// the platform hands it on to the driver u2, Chinese text and all
		ChatLogin.login(app, "u2", "654321");
		PtUser.User.GetMsg("u2", null);
		assertEquals(1, RequestRunner.runExpired().size());
		assertEquals("求上海到北京的货", PtChatData.chat.getValue("fleet", UserType.ut_User).getLastMsg().msg);
	}

	@Test
	public void theBarAddsThePartnerToTheFriends() {
		open();
		View bar = chat.findViewById(R.id.rl_top);
		assertEquals(View.VISIBLE, bar.getVisibility());
		chat.findViewById(R.id.button_addtofirend).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		assertTrue(PtUser.User.existFriend("u2"));
		PtUser.FriendItem f = PtUser.User.friend.get(PtUser.User.friend.size() - 1);
		assertEquals("李四", f.nick);
		assertEquals(5, f.imgResId);
		open(); // a friend gets no bar
		assertFalse(chat.findViewById(R.id.rl_top).getVisibility() == View.VISIBLE);
	}
}
