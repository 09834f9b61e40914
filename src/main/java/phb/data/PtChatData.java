/*
 * Every incoming message goes through getUser, which finds or makes the conversation and moves it
 * to the top. It then goes through addRecv, which puts it at the head of that conversation's list
 * and counts it as unread unless that conversation is on screen. Sent messages reach addSendMsg
 * through OnSendMsg, which then saves and fires onChange. SaveToFile writes each conversation's
 * header to chat.db and lets every changed conversation rewrite its own history file; LoadFromFile
 * reads the headers back with the newest LOADCOUNT messages of each. The static chat, chatuser and
 * onChange are shared by all screens.
 */
package phb.data;

import android.content.Context;
import android.graphics.Bitmap;

import gxt.common.INotifyEvent;
import gxt.common.MsgBase;
import gxt.common.MsgCommon;
import gxt.common.MsgStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import phb.data.PtUserManage.PtExecGetMsg;
import phb.data.PtUserManage.PtExecSendMsg;

/**
 * 聊天数据: the conversations of one logged-in user and their messages. The conversation list is
 * kept in "chat.db" under the user's chat folder; each conversation keeps its whole history in a
 * file of its own, oldest first, of which only the newest messages are in memory. Older ones come
 * in page by page with UserMsgRec.loadFromFile.
 */
public class PtChatData extends MsgBase {

	/** The store of the logged-in user, filled by the message poll (PtUserManage.PtMsgStreamReader). */
	public static PtChatData chat = null;
	/** Fired after the store changed (messages received, sent or a system notice added). */
	public static INotifyEvent onChange = null;
	/** User name of the conversation open on screen: its messages do not count as unread. */
	public static String chatuser = null;
	public static final Object syncLock = new Object();

	/** Messages of each conversation read into memory when the store is loaded. */
	private static final int LOADCOUNT = 20;
	/**
	 * User names of the shared system and anonymous conversations, and so also their folder names.
	 */
	private static final String SYSTEM = "system";
	private static final String ANONY = "anonymous";
	/**
	 * Appended to media file names so two files with the same time part still differ; it is not
	 * stored and starts at 0 on every run.
	 */
	private static int fileSeq = 0;

	public Context context;
	private String userName;
	/** Conversations, the one with the latest message first. */
	private final ArrayList<UserMsgRec> users = new ArrayList<UserMsgRec>();

	/** Kind of conversation; the ordinal travels in the "usertype" extra of the chat screens. */
	public enum UserType {
		/**
		 * Ordinals are also written into chat.db and into the history file names, so reordering
		 * these constants changes what stored data means.
		 */
		ut_None, ut_User, ut_System, ut_Anony;

		public static UserType intToUserType(int v) {
			// Unknown numbers, such as from a damaged file, become ut_None.
			return (v >= 0 && v < values().length) ? values()[v] : ut_None;
		}
	}

	/** Message types; the ordinal is the type byte of a record in the GetMsg reply. */
	public enum MsgType {
		/**
		 * The ordinal is the first byte of every stored MsgRec and is used as an array index when
		 * loading, so the order must not change.
		 */
		msg_Event, msg_Chat, msg_System, msg_Gps, msg_ReqGoods
	}

	public PtChatData(Context ctx, String userName) {
		this.context = ctx;
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	/** The chat folder of this store's user. */
	private String getPath() {
		// For user abc this is the cache path plus chat/abc/; each conversation then has a folder
		// of its own under it.
		return MsgCommon.getCachePath() + "chat/" + userName + "/";
	}

	private String getUserPath(String user) {
		return getPath() + user + "/";
	}

	public static boolean isChating(String user) {
		return (user != null) && user.equalsIgnoreCase(chatuser);
	}

	/** A new file name for a picture message; n tells apart names made in the same millisecond. */
	public static String getImageMsgFileName(int n) {
		return chat.getImageFileName(n);
	}

	private String getImageFileName(int n) {
		String dir = getPath() + "image/";
		MsgCommon.CreateDir(dir);
		// Names look like <millis>_<n>.jpg in the image folder, which is created first.
		return dir + System.currentTimeMillis() + "_" + n + ".jpg";
	}

	/** The folder of one conversation's voice files. */
	public static String getUserChatFileDataPath(String user) {
		return chat.getUserPath(user);
	}

	public int getCount() {
		return users.size();
	}

	public Object getItem(int index) {
		return (index >= 0 && index < users.size()) ? users.get(index) : null;
	}

	/** The avatar of the logged-in user. */
	public Bitmap getImg(Context ctx) {
		return PtUser.userIconToResId(ctx, (PtUser.User != null && PtUser.User.Info != null) ? PtUser.User.Info.Icon : 0);
	}

	public synchronized UserMsgRec getValue(String user, UserType t) {
		// A conversation is known by its type and its name, case ignored; the same name under
		// another type is another conversation.
		for (UserMsgRec u : users)
			if (u.usertype == t && u.username != null && u.username.equalsIgnoreCase(user))
				return u;
		return null;
	}

	/** A conversation record that is not in the store yet (see addUser). */
	public UserMsgRec newUser(String user, String nick, UserType t, int icon) {
		UserMsgRec u = new UserMsgRec();
		u.username = user;
		u.nickname = nick;
		u.usertype = t;
		u.icon = icon;
		return u;
	}

	public synchronized void addUser(UserMsgRec u) {
		// A conversation already present with that name and type keeps its place, and u is
		// dropped.
		if (getValue(u.username, u.usertype) == null)
			users.add(0, u);
	}

	public synchronized void updateUserNick(int icon, String user, String nick) {
		// A blank nick never overwrites a stored one, and only ut_User conversations are updated.
		if (nick == null || nick.length() == 0)
			return;
		UserMsgRec u = getValue(user, UserType.ut_User);
		// isMsgListChange is raised only when the icon or nick really changes.
		if (u != null && (u.icon != icon || !nick.equals(u.nickname))) {
			u.icon = icon;
			u.nickname = nick;
			PtCommon.isMsgListChange = true;
		}
	}

	/** The conversation with the newest unread message, or null. */
	public synchronized UserMsgRec newMsg() {
		UserMsgRec r = null;
		for (UserMsgRec u : users)
			if (u.unread > 0 && (r == null || u.newmsgtime > r.newmsgtime))
				r = u;
		return r;
	}

	/** Unread messages over all conversations. */
	public synchronized int newMsgCount() {
		int n = 0;
		for (UserMsgRec u : users)
			n += u.unread;
		return n;
	}

	/** The conversation (made when missing), moved to the top of the list. */
	private synchronized UserMsgRec getUser(String user, String nick, UserType t) {
		UserMsgRec u = getValue(user, t);
		// A new conversation starts with icon 0; a known one is taken out and put back at index 0,
		// which keeps the list ordered by latest activity.
		if (u == null)
			u = newUser(user, nick, t, 0);
		else
			users.remove(u);
		users.add(0, u);
		return u;
	}

	private synchronized void addRecv(UserMsgRec u, MsgType type, int wp, int lp, int flags, String msg, long time, boolean notify) {
		u.add(new MsgRec(type, wp, lp, flags, msg, true, time));
		// Messages of the open conversation are neither counted nor stamped, so newmsgtime stays
		// the time of the last unread one.
		if (!isChating(u.username)) {
			u.unread++;
			u.newmsgtime = time;
		}
		// With notify false the caller must raise the change itself.
		if (notify)
			doChange();
	}

	private void addUserRecv(String from, int wp, int lp, String msg, long time, boolean notify) {
		addRecv(getUser(from, null, UserType.ut_User), MsgType.msg_Chat, wp, lp, 1, msg, time, notify);
	}

	public void addUserRecvTextMsg(String from, String text, int lp, long time, boolean notify) {
		addUserRecv(from, 0, lp, text, time, notify);
	}

	/** A driver's goods request; lp is the target city code. */
	public void addUserRecvReqGoodsMsg(String from, String text, int lp, long time, boolean notify) {
		addUserRecv(from, 4, lp, text, time, notify);
	}

	/** A request to be added to the sender's GPS list. */
	public void addUserRecvAddToGpsMsg(String from, String text, int lp, long time, boolean notify) {
		addUserRecv(from, 6, lp, text, time, notify);
	}

	/**
	 * Voice (wp 1, lp = length in ms) or picture (wp 2): the data goes to a file and the message
	 * holds its path. A sender puts the length as 4 hex characters before the file bytes; when
	 * they arrive with the data they are taken off (and give lp if the server sent none).
	 */
	public void addUserRecvMediaMsg(String from, byte[] data, int wp, int lp, long time, boolean notify) {
		// ISO-8859-1 maps each byte to one character, so the four bytes become four characters
		// whatever they hold.
		String head = (data.length >= 4) ? new String(data, 0, 4, StandardCharsets.ISO_8859_1) : "";
		// Data shorter than 4 bytes, or whose head is not four hex digits, is written whole.
		if (head.matches("[0-9A-Fa-f]{4}")) {
			if (lp <= 0)
				lp = MsgCommon.hexToInt(head, 0);
			data = Arrays.copyOfRange(data, 4, data.length);
		}
		// Pictures go to the shared image folder, voice to <time>_<seq>.amr in the sender's
		// folder, and anything else to .dat there.
		String fname = (wp == 2) ? getImageFileName(fileSeq++)
				: getUserPath(from) + time + "_" + (fileSeq++) + (wp == 1 ? ".amr" : ".dat");
		MsgCommon.WriteFile(fname, data);
		addUserRecv(from, wp, lp, fname, time, notify);
	}

	/** A chat message without a sender. */
	public void addAnonyInfo(String text, int wp, long time, boolean notify) {
		// All messages without a sender share one conversation, with lp 0 and flags 1.
		addRecv(getUser(ANONY, "匿名信息", UserType.ut_Anony), MsgType.msg_Chat, wp, 0, 1, text, time, notify);
	}

	/** A platform notice (GPS, goods or system message); the title, if any, heads the text. */
	public void addSysMsg(MsgType type, String title, String text, int flags, long time, int wp, int lp) {
		String msg = (title == null || title.length() == 0) ? text : title + "\n" + text;
		// Never notifies: createSysMsg raises the change itself, and other callers must do the
		// same.
		addRecv(getUser(SYSTEM, "系统信息", UserType.ut_System), type, wp, lp, flags, msg, time, false);
	}

	/** A notice made by the app itself. */
	public void createSysMsg(Context ctx, String title, String text) {
		addSysMsg(MsgType.msg_System, title, text, 1, System.currentTimeMillis(), 0, 0);
		doChange();
	}

	/** Records a sent message, or the new state of a resent one (flags 0 = not sent). */
	private synchronized void addSendMsg(PtExecSendMsg obj) {
		int flags = obj.getIsOK() ? 1 : 0;
		// getUser also brings this conversation to the top.
		UserMsgRec u = getUser(obj.toUserName, obj.toNickName, UserType.ut_User);
		// A resend whose record is still in memory only gets its new flags, so the conversation
		// keeps one copy. Otherwise a new outgoing record is added with the current time and
		// chatDataSize as lp.
		if (obj.remsg != null && u.list.contains(obj.remsg)) {
			obj.remsg.flags = flags;
			u.modified = true;
		} else
			u.add(new MsgRec(MsgType.msg_Chat, obj.msgChatDataType, obj.chatDataSize, flags, obj.msg, false, System.currentTimeMillis()));
	}

	private void doChange() {
		// The flag is raised even when no listener is set.
		PtCommon.isMsgListChange = true;
		if (onChange != null)
			onChange.exec(this);
	}

	/** fname null or "" = the user's chat.db. */
	public synchronized void LoadFromFile(String fname) {
		if (fname == null || fname.length() == 0)
			fname = getPath() + "chat.db";
		// With no file the store is left as it is; once a file is read, Load replaces every
		// conversation.
		if (!MsgCommon.existsFile(fname))
			return;
		MsgStream s = new MsgStream();
		try {
			s.LoadFromFile(fname);
			s.position = 0;
			Load(s);
		} catch (IOException e) {
			// An error part way through keeps the conversations read before it.
			e.printStackTrace();
		} finally {
			s.Clear();
		}
	}

	/** Writes the conversation list, and the history of each conversation that changed. */
	public synchronized void SaveToFile(String fname) {
		if (fname == null || fname.length() == 0)
			fname = getPath() + "chat.db";
		MsgStream s = new MsgStream();
		try {
			Save(s);
			s.SaveToFile(fname);
			// chat.db is written before the history files. A conversation that did not change
			// returns at once, and an error in one skips the ones after it.
			for (UserMsgRec u : users)
				u.saveToFile();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			s.Clear();
		}
	}

	@Override
	public void Load(MsgStream s) throws IOException {
		users.clear();
		int count = ReadInt(s);
		for (int i = 0; i < count; i++) {
			UserMsgRec u = new UserMsgRec();
			u.Load(s);
			users.add(u);
			// reload true empties the record and reads the newest LOADCOUNT messages from its
			// history file.
			u.loadFromFile(null, LOADCOUNT, true);
		}
	}

	@Override
	public void Save(MsgStream s) {
		// Headers are written in list order, so the latest-first order comes back on loading.
		WriteInt(s, users.size());
		for (UserMsgRec u : users)
			u.Save(s);
	}

	/** Completion of every send and poll request (PtUser.OnSendMsg): records the send, saves, tells the screens. */
	public static class OnSendMsg implements INotifyEvent {
		@Override
		public void exec(Object sender) {
			if (chat == null)
				return;
			if (sender instanceof PtExecSendMsg)
				chat.addSendMsg((PtExecSendMsg) sender);
			else if (!(sender instanceof PtExecGetMsg) || !((PtExecGetMsg) sender).IsOK)
				return;
			chat.SaveToFile(null);
			chat.doChange();
		}
	}

	public static class MsgRec extends MsgBase {
		public MsgType type;
		/** 0 text, 1 voice, 2 picture, 4 goods request, 6 add-to-GPS request. */
		public int wp;
		/** Voice length in ms, or the target city code of a goods request. */
		public int lp;
		/** For a sent message, 0 = not sent (the screen offers to resend). */
		public int flags;
		/** The text, or the file of a voice or picture. */
		public String msg;
		public boolean isrecv;
		public long time;

		MsgRec() {
		}

		MsgRec(MsgType type, int wp, int lp, int flags, String msg, boolean isrecv, long time) {
			this.type = type;
			this.wp = wp;
			this.lp = lp;
			this.flags = flags;
			this.msg = msg;
			this.isrecv = isrecv;
			this.time = time;
		}

		/** Time of day for today's messages, else the date and, when withTime, the time too. */
		public String getTimeStr(boolean withTime) {
			long now = System.currentTimeMillis();
			String f;
			if (MsgCommon.cmpTimeDay(time, now))
				f = "HH:mm";
			else if (MsgCommon.cmpTimeYear(time, now))
				f = withTime ? "MM-dd HH:mm" : "MM-dd";
			else
				f = withTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
			// The pattern is picked by MsgCommon.cmpTimeDay and cmpTimeYear and applied in the
			// default locale and time zone.
			return new SimpleDateFormat(f, Locale.getDefault()).format(new Date(time));
		}

		@Override
		public void Load(MsgStream s) throws IOException {
			// Field order must match Save: type byte, wp, lp, flags, isrecv, time, then the text
			// as a length and UTF-8 bytes. A type byte out of range throws, and readFile takes
			// that as the end of the good data.
			type = MsgType.values()[ReadByte(s)];
			wp = ReadInt(s);
			lp = ReadInt(s);
			flags = ReadInt(s);
			isrecv = ReadBoolean(s);
			time = ReadLong(s);
			int n = ReadInt(s);
			byte[] b = (n > 0) ? s.Read(n) : new byte[0];
			// A length of 0 reads nothing; fewer bytes than promised mean a cut-off record.
			if (b == null || b.length != n)
				throw new IOException();
			msg = new String(b, StandardCharsets.UTF_8);
		}

		@Override
		public void Save(MsgStream s) {
			WriteByte(s, (byte) type.ordinal());
			WriteInt(s, wp);
			WriteInt(s, lp);
			WriteInt(s, flags);
			WriteBoolean(s, isrecv);
			WriteLong(s, time);
			// A null msg is stored as empty, so it comes back as an empty string.
			byte[] b = (msg == null) ? new byte[0] : msg.getBytes(StandardCharsets.UTF_8);
			WriteInt(s, b.length);
			s.Write(b, b.length);
		}
	}

	/** One conversation. */
	public class UserMsgRec extends MsgBase {
		public String username;
		public String nickname;
		public int icon;
		public UserType usertype;
		public int unread = 0;
		/** Time of the newest unread message. */
		public long newmsgtime = 0;
		/** The messages in memory, the newest at index 0. */
		public List<MsgRec> list = new ArrayList<MsgRec>();
		/** Messages at the start of the history file that are not in list; -1 = file not read yet. */
		private int older = -1;
		private boolean modified = false;

		private String getFileName() {
			// An inner class, so the file lies in this store's folder: for user abc as ut_User it
			// is .../abc/msg1.db.
			return getUserPath(username) + "msg" + usertype.ordinal() + ".db";
		}

		public MsgRec getLastMsg() {
			return list.isEmpty() ? null : list.get(0);
		}

		public String getTitle() {
			return (nickname != null && nickname.length() > 0) ? nickname : username;
		}

		public int count() {
			return list.size();
		}

		public void remove(int index) {
			// Marks the record changed, so the next save rewrites the file without the removed
			// message.
			list.remove(index);
			modified = true;
		}

		public Bitmap getImg(Context ctx) {
			return PtUser.userIconToResId(ctx, icon);
		}

		/** Whether the whole history is in memory. */
		public boolean isInitEnd() {
			// older is -1 before the file has been read, so a new record reports false.
			return older == 0;
		}

		void add(MsgRec rec) {
			list.add(0, rec);
			modified = true;
		}

		/** The messages of a history file, oldest first; a damaged tail is left out. */
		private ArrayList<MsgRec> readFile(String path) {
			ArrayList<MsgRec> recs = new ArrayList<MsgRec>();
			if (MsgCommon.existsFile(path)) {
				MsgStream s = new MsgStream();
				try {
					s.LoadFromFile(path);
					s.position = 0;
					// Records are read until the stream ends; a failure keeps those read so far.
					while (s.position < s.getSize()) {
						MsgRec rec = new MsgRec();
						rec.Load(s);
						recs.add(rec);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return recs;
		}

		/**
		 * Reads the n messages that come before those in memory (path null = this conversation's
		 * file); with reload, memory is emptied first, so the newest n are read. Returns how many
		 * were read.
		 */
		public int loadFromFile(String path, int n, boolean reload) {
			ArrayList<MsgRec> recs = readFile((path == null || path.length() == 0) ? getFileName() : path);
			if (reload) {
				list.clear();
				modified = false;
			}
			// older is reset on reload or on the first read, and cut down when the file has fewer
			// records than it counts.
			if (reload || older < 0 || older > recs.size())
				older = recs.size();
			int k = Math.min(n, older);
			// Example: a file of 50 and reload with n 20 gives older 50 and appends records 49
			// down to 30, newest first. The next call with n 20 appends 29 down to 10 behind them
			// and leaves older 10, and a third call reads the last 10 and leaves 0. Each call
			// reads the whole file again.
			for (int i = older - 1; i >= older - k; i--)
				list.add(recs.get(i));
			older -= k;
			return k;
		}

		/** Rewrites the history file: the messages not in memory, then those in memory. */
		void saveToFile() throws IOException {
			if (!modified)
				return;
			String fname = getFileName();
			ArrayList<MsgRec> recs = readFile(fname);
			// A conversation whose file was never read keeps the whole file in front of its
			// memory.
			if (older < 0 || older > recs.size())
				older = recs.size();
			MsgStream s = new MsgStream();
			// Example: with 50 records in the file, older 30 and 22 in memory (20 read plus 2
			// new), records 0 to 29 are written first, then memory oldest first, 52 in all.
			// Records 30 to 49 are the ones already in memory, so none is written twice.
			for (int i = 0; i < older; i++)
				recs.get(i).Save(s);
			for (int i = list.size() - 1; i >= 0; i--)
				list.get(i).Save(s);
			s.SaveToFile(fname);
			modified = false;
		}

		@Override
		public void Load(MsgStream s) throws IOException {
			// The names come first: MsgBase reads an empty string at the end of a stream as an error.
			username = ReadString(s);
			nickname = ReadString(s);
			usertype = UserType.intToUserType(ReadInt(s));
			icon = ReadInt(s);
			unread = ReadInt(s);
			// unread and newmsgtime are stored, so the unread counts and the newest-message choice
			// survive a restart.
			newmsgtime = ReadLong(s);
		}

		@Override
		public void Save(MsgStream s) {
			WriteString(s, username);
			WriteString(s, nickname);
			WriteInt(s, usertype.ordinal());
			WriteInt(s, icon);
			WriteInt(s, unread);
			WriteLong(s, newmsgtime);
		}
	}
}
