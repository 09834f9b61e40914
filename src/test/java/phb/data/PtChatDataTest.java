/*
 * Exercises PtChatData, the chat store, through the paths that feed it: a hand-built GetMsg reply
 * read by PtMsgStreamReader, the OnSendMsg callback after a send, direct adds of received text,
 * and its save and load to files. The store, the open conversation name and the list-changed flag
 * are static, so each test starts from a fresh store for user "me" with no open conversation and
 * the flag cleared. Message lists are newest first, so index 0 and getLastMsg give the latest
 * message, and older pages are appended at the end.
 */
package phb.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import gxt.common.ContextCommon;
import gxt.common.MsgBase;
import gxt.common.MsgCommon;
import gxt.common.MsgResponseCode;
import gxt.common.MsgStream;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import phb.data.PtChatData.MsgRec;
import phb.data.PtChatData.MsgType;
import phb.data.PtChatData.UserMsgRec;
import phb.data.PtChatData.UserType;
import phb.data.PtUserManage.PtExecGetMsg;
import phb.data.PtUserManage.PtExecSendMsg;

/** The chat store: what the message poll hands it, what sends record, and its files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ContextCommon.class)
public class PtChatDataTest {
	/**
	 * Base time in epoch milliseconds; record times are offsets from it, so their order is easy to
	 * set.
	 */
	private static final long T0 = 1700000000000L;

	/** Writes a GetMsg reply the way PtMsgStreamReader reads it. */
	static class Reply extends MsgBase {
		/**
		 * The reply is built in this stream: the constructor writes the header and each rec call
		 * appends one record.
		 */
		final MsgStream s = new MsgStream();
		int n = 0;

		/**
		 * The count must match the number of rec calls a test makes, since the reader takes that
		 * many records after the header.
		 */
		Reply(int count) {
			WriteByte(s, (byte) 1);
			WriteInt(s, count);
		}

		/**
		 * Appends one record: a running id, a flag byte, the MsgType ordinal, the time as a Pascal
		 * date double stored by its bits, a fixed 77, wp, lp, a 0, then the body as a
		 * length-prefixed byte run.
		 */
		Reply rec(MsgType type, long time, int wp, int lp, String body) {
			WriteInt(s, n++);
			WriteByte(s, (byte) 1);
			WriteByte(s, (byte) type.ordinal());
			WriteLong(s, Double.doubleToLongBits(MsgCommon.DateToPascalDateTime(time)));
			WriteInt(s, 77);
			WriteInt(s, wp);
			WriteInt(s, lp);
			WriteInt(s, 0);
			// ISO-8859-1 maps each char to one byte, so Base64 bodies and bodies built from raw
			// bytes pass through unchanged.
			byte[] b = body.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
			WriteInt(s, b.length);
			s.Write(b, b.length);
			return this;
		}

		/**
		 * Reads the built stream back from position 0 with the real reader into a new PtExecGetMsg
		 * and returns the filled request.
		 */
		PtExecGetMsg load() {
			PtUserManage.PtMsgStreamReader reader = new PtUserManage.PtMsgStreamReader();
			reader.obj = new PtExecGetMsg();
			s.position = 0;
			reader.Load(s);
			return reader.obj;
		}

		/**
		 * MsgBase requires Load and Save; this helper only uses its writers, so both are empty.
		 */
		@Override
		public void Load(MsgStream m) {
		}

		@Override
		public void Save(MsgStream m) {
		}
	}

	@Before
	public void setUp() {
		// Replacing the static store here keeps one test's messages and files out of the next.
		PtChatData.chat = new PtChatData(RuntimeEnvironment.getApplication(), "me");
		PtChatData.chatuser = null;
		PtCommon.isMsgListChange = false;
	}

	@Test
	public void pollReplyIsStoredPerConversationWithUnreadCounts() throws Exception {
		// Voice data starting with an AMR header, used to check the file written for a voice
		// message.
		byte[] amr = "#!AMR\n voice".getBytes("ISO-8859-1");
		// u2 is the open conversation, so its incoming message should not raise u2's unread count.
		PtChatData.chatuser = "u2";
		// Five records: a u1 text, a u1 voice note with wp 1 and lp 2500 whose body is a
		// four-character prefix followed by the AMR bytes, a Gps notice with no sender prefix, a
		// u2 text and an Event record.
		PtExecGetMsg obj = new Reply(5)
				.rec(MsgType.msg_Chat, T0, 0, 0, "@u1:" + MsgCommon.StrToBase64("你好", "GB2312"))
				.rec(MsgType.msg_Chat, T0 + 1000, 1, 2500, "@u1:" + gxt.common.Base64.encode(("09C4" + new String(amr, "ISO-8859-1")).getBytes("ISO-8859-1")))
				.rec(MsgType.msg_Gps, T0 + 3000, 0, 0, MsgCommon.StrToBase64("车辆离线", "GB2312"))
				.rec(MsgType.msg_Chat, T0 + 2000, 0, 0, "@u2:" + MsgCommon.StrToBase64("在吗", "GB2312"))
				.rec(MsgType.msg_Event, T0, 0, 0, "x")
				.load();
		PtChatData chat = PtChatData.chat;

		assertEquals("the open conversation's message is not counted", 3, obj.recvCount);
		// getCount counts conversations: u1, u2 and one system conversation holding the Gps
		// notice.
		assertEquals(3, chat.getCount());
		UserMsgRec u1 = chat.getValue("u1", UserType.ut_User);
		assertEquals(2, u1.unread);
		assertEquals(2, u1.count());
		// The list is newest first: index 0 is the voice note and index 1 the earlier text.
		assertEquals("你好", u1.list.get(1).msg);
		MsgRec voice = u1.getLastMsg();
		assertTrue(voice.isrecv);
		assertEquals(1, voice.wp);
		assertEquals(2500, voice.lp);
		// For a voice note, msg holds a file path, and the file must contain exactly the AMR
		// bytes.
		assertArrayEquals("the length prefix is taken off the file", amr, Files.readAllBytes(Paths.get(voice.msg)));
		assertEquals(0, chat.getValue("u2", UserType.ut_User).unread);
		// The expected order puts u2, the last chat record read, ahead of the system conversation,
		// even though the Gps notice carries a later time.
		assertEquals("the latest conversation comes first", "u2", ((UserMsgRec) chat.getItem(0)).username);
		UserMsgRec sys = (UserMsgRec) chat.getItem(1);
		assertEquals(UserType.ut_System, sys.usertype);
		assertEquals(MsgType.msg_Gps, sys.getLastMsg().type);
		assertEquals("车辆离线", sys.getLastMsg().msg);
		// Three new messages: the two unread in u1 plus the Gps notice; newMsg is expected to give
		// the system conversation.
		assertEquals(3, chat.newMsgCount());
		assertSame(sys, chat.newMsg());

		// OnSendMsg flags the list change only once the request reports IsOK; this first call runs
		// with IsOK still false.
		new PtChatData.OnSendMsg().exec(obj);
		assertFalse("nothing is said before the request completed OK", PtCommon.isMsgListChange);
		obj.IsOK = true;
		new PtChatData.OnSendMsg().exec(obj);
		assertTrue(PtCommon.isMsgListChange);
	}

	/**
	 * Runs OnSendMsg as if a send had finished with the given result code: a new outgoing text
	 * when remsg is null, otherwise a resend of remsg.
	 */
	private static PtExecSendMsg sent(String to, String text, MsgRec remsg, boolean ok) {
		PtExecSendMsg obj = new PtExecSendMsg();
		obj.toUserName = to;
		obj.msg = text;
		obj.remsg = remsg;
		obj.ResultCode = (ok ? MsgResponseCode.rq_OK : MsgResponseCode.rq_Error).getIndex();
		new PtChatData.OnSendMsg().exec(obj);
		return obj;
	}

	@Test
	public void sendsAndHistoryRoundTripThroughTheFilesAndOlderPagesLoad() {
		PtChatData chat = PtChatData.chat;
		// Thirty received texts, m0 to m29, one second apart, all of them unread.
		for (int i = 0; i < 30; i++)
			chat.addUserRecvTextMsg("u1", "m" + i, 0, T0 + i * 1000, false);
		sent("u1", "failed", null, false);
		MsgRec failed = chat.getValue("u1", UserType.ut_User).getLastMsg();
		assertFalse(failed.isrecv);
		// flags 0 marks the failed send; the resend sets 1 on the same object instead of adding a
		// message, so the count stays at 30 plus 1.
		assertEquals(0, failed.flags);
		sent("u1", null, failed, true);
		assertEquals("a resend updates the stored message", 1, failed.flags);
		assertEquals(31, chat.getValue("u1", UserType.ut_User).count());

		// No SaveToFile was called on the first store, so a second store for the same user can
		// only see what the adds and sends wrote to the files themselves.
		PtChatData back = new PtChatData(RuntimeEnvironment.getApplication(), "me");
		back.LoadFromFile(null);
		UserMsgRec u = back.getValue("u1", UserType.ut_User);
		// Loading keeps the unread count of all 30 received texts but brings only the newest 20
		// into memory; isInitEnd false means older messages remain on file.
		assertEquals(30, u.unread);
		assertEquals(20, u.count());
		assertEquals("failed", u.getLastMsg().msg);
		assertEquals(1, u.getLastMsg().flags);
		assertFalse(u.isInitEnd());

		// Dropping index 0, the newest message "failed", and then saving checks that a save with
		// only part of the history in memory keeps the rest.
		u.remove(0);
		back.SaveToFile(null);
		// Memory now holds m29 down to m11. The first page of 6 brings in m10 to m5; the second
		// asks for 6, but only m4 to m0 remain, so it returns 5 and the history is complete.
		assertEquals(6, u.loadFromFile(null, 6, false));
		assertEquals("m5", u.list.get(u.count() - 1).msg);
		assertEquals(5, u.loadFromFile(null, 6, false));
		assertTrue(u.isInitEnd());
		assertEquals("m0", u.list.get(u.count() - 1).msg);

		// A third store loads the saved file: the newest 20 (m29 down to m10), and a page of 20
		// then finds only the 10 older messages.
		PtChatData again = new PtChatData(RuntimeEnvironment.getApplication(), "me");
		again.LoadFromFile(null);
		UserMsgRec v = again.getValue("u1", UserType.ut_User);
		assertEquals("saving with part of the history in memory keeps the rest", 20, v.count());
		assertEquals("m29", v.getLastMsg().msg);
		assertEquals(10, v.loadFromFile(null, 20, false));
		// The same name under ut_System is a different conversation, and none was created, so
		// getValue returns null.
		assertNull(again.getValue("u1", UserType.ut_System));
	}
}
