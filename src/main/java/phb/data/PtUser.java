/*
 * Keeps the signed-in user's session state and a friend list, and turns each account, chat,
 * location and heartbeat action into a request object from PtUserManage that is handed to Execute,
 * mostly asynchronously. The static PtUser.User is the instance that the static relogin, offline,
 * session-error and back-online handlers act on: they flip Logined and run OnStateChange. Login
 * replies pass through DoLogin, which copies the session key, server port and user record from the
 * reply. The friend list is stored per user name as a .db file under the cache friend/ folder,
 * through FriendList and FriendItem. Each friend change sets PtCommon.isFriendChange and rewrites
 * that whole file.
 */
package phb.data;

import GalviZa.PtDownloadRes;
import GalviZa.PtExecBase;
import GalviZa.PtRemoteAddr;
import GalviZa.PtTCPRequestObj;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.util.Log;

import com.ValraTix.R;

import gxt.common.CityManage;
import gxt.common.INotifyEvent;
import gxt.common.MsgBase;
import gxt.common.MsgCommon;
import gxt.common.MsgStream;
import gxt.common.YxdCache;
import gxt.common.YxdExecBase;
import gxt.common.YxdExecuteObj;
import gxt.common.YxdSyncExecObj;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import phb.common.PtUserBase;
import phb.common.UserInfoRec;
import phb.data.PtUserManage.PtExecCheckUser;
import phb.data.PtUserManage.PtExecExitLogin;
import phb.data.PtUserManage.PtExecFindUser;
import phb.data.PtUserManage.PtExecGetMsg;
import phb.data.PtUserManage.PtExecHeart;
import phb.data.PtUserManage.PtExecLogin;
import phb.data.PtUserManage.PtExecModifIcon;
import phb.data.PtUserManage.PtExecModifyPwd;
import phb.data.PtUserManage.PtExecNearUser;
import phb.data.PtUserManage.PtExecQueryUserLocation;
import phb.data.PtUserManage.PtExecRegister;
import phb.data.PtUserManage.PtExecReqAddToGps;
import phb.data.PtUserManage.PtExecSendMsg;
import phb.data.PtUserManage.PtExecSendReqGoodsMsg;
import phb.data.PtUserManage.PtExecUdpHeart;
import phb.data.PtUserManage.PtExecUpdate;

public class PtUser extends PtUserBase {
	/**
	 * Requests that wait on this lock usually find User.Logined already true when they get in, so
	 * DoRelogin returns true for them without logging in again.
	 */
	public static Object syncLock = new Object(); // 防止多个执行对象同时重新登录。
	protected static Map<String, String> cache = new HashMap<String, String>();
	/**
	 * The static event handlers and the Update and UpdateIcon callbacks work on this instance, not
	 * on the PtUser that built the request. While it is null, relogin returns false and the
	 * offline and session-error handlers do nothing.
	 */
	public static PtUser User = null;
	/**
	 * Filled once by getResPath and reused after that.
	 */
	private static String onLineResPath = null;
	/**
	 * Positions in this list are what indexOfFriendName returns. FriendList.Load appends to it and
	 * does not replace it.
	 */
	public List<FriendItem> friend = new ArrayList<FriendItem>();
	private INotifyEvent OnInitFriend = null;

	/**
	 * The four handlers are static classes that act on PtUser.User, so they only take effect for
	 * the instance assigned there.
	 */
	public PtUser(Context context) {
		super(context);
		OnReLogin = new OnUserReLoginEvent();
		OnOffLine = new OnOffLineEvent();
		OnSessionError = new OnSessionErrorEvent();
		OnReOnLine = new OnReOnLineEvent();
	}

	public static String getResPath() {
		if (onLineResPath == null) {
			onLineResPath = PtDownloadRes.getOnLineResPath(1);
		}
		return onLineResPath;
	}

	/**
	 * Maps an icon number to a cached Bitmap: 60 becomes icon_060.png, 1 to 59 become a
	 * zero-padded jpg name (7 becomes icon_007.jpg), and any other value uses the packaged default
	 * avatar. The file name is the YxdCache key, so each image is decoded only once.
	 */
	public static Bitmap userIconToResId(Context context, int icon) {
		String fname;
		if (icon == 60) {
			fname = "icon_060.png";
		} else if (icon >= 1 && icon <= 60) {
			fname = String.format("icon_%1$,03d.jpg", icon);
		} else {
			fname = "default_avatar";
		}

		// 先从从缓存中拿一下看有没有。
		Bitmap bmp = YxdCache.getBitmap(fname);
		if (bmp == null) {
			// Numbers 1 to 60, including the png, load from the downloaded resource folder, while
			// every other number uses the app's own drawable.
			if (icon >= 1 && icon <= 60)
				bmp = BitmapFactory.decodeFile(getResPath() + fname);
			else
				bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar);

			YxdCache.put(fname, bmp);
		}
		return bmp;
	}

	@Override
	protected void finalize() {
		try {
			// A user is finalized only once nothing refers to it, so never while it is PtUser.User;
			// the current user and OnReLogin are left alone.
			super.finalize();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Case-insensitive search that returns the first matching position. Null or empty names give
	 * -1, and the signed-in user's own name gives 0 before the list is searched.
	 */
	public int indexOfFriendName(String name) {
		if (name == null || name.length() == 0)
			return -1;

		if (name.equalsIgnoreCase(getUserName()))
			return 0;

		for (int i = 0; i < friend.size(); i++) {
			FriendItem item = friend.get(i);
			if (item.name != null)
				if (item.name.equalsIgnoreCase(name))
					return i;
		}
		return -1;
	}

	public boolean existFriend(String name) {
		return (indexOfFriendName(name) > -1);
	}

	/**
	 * Adds nothing when the name is already present, ignoring case, or equals the current user's
	 * name, because existFriend is true in both cases. On a real add the whole file is rewritten.
	 */
	public void addFriend(FriendItem item) {
		if (item == null)
			return;

		if (!existFriend(item.name)) {
			friend.add(item);
			PtCommon.isFriendChange = true; // 标记为有变化
			saveToFile(null);
		}
	}

	/**
	 * Returns the nick of the first case-insensitive match, or null when no entry has that name.
	 */
	public String getFriendNickName(String username) {
		String nick = null;
		for (int i = 0; i < friend.size(); i++) {
			FriendItem item = friend.get(i);
			if (item.name != null)
				if (item.name.equalsIgnoreCase(username)) {
					nick = item.nick;
					break;
				}
		}
		return nick;
	}

	/**
	 * Only the first matching entry is touched. The early exit compares icon and nick alone, so
	 * the city is rewritten from citycode only when one of those two differs.
	 */
	public void updateFriendNickName(int citycode, int imgResId, String username, String newnick) {
		if (username == null || newnick == null || newnick.length() == 0)
			return;

		for (int i = 0; i < friend.size(); i++) {
			FriendItem item = friend.get(i);
			if (item.name != null)
				if (item.name.equalsIgnoreCase(username)) {
					if (item.imgResId == imgResId && newnick.equals(item.nick))
						break;

					item.nick = newnick;
					item.imgResId = imgResId;
					item.city = CityManage.CityCodeToCityName(citycode);
					PtCommon.isFriendChange = true;
					saveToFile(null);
					break;
				}
		}
	}

	/**
	 * Saves only when something really changed. With icon -1 and the same nick, nothing is
	 * written. With icon -1 and a new nick, the nick changes and the stored icon stays.
	 */
	public void updateFriendNickName(String username, String newnick, int icon) {
		// icon 为 0 不修改
		if (username == null || newnick == null || newnick.length() == 0)
			return;

		for (int i = 0; i < friend.size(); i++) {
			FriendItem item = friend.get(i);
			if (item.name != null)
				if (item.name.equalsIgnoreCase(username)) {
					if ((icon > 0 && item.imgResId != icon) || !newnick.equals(item.nick)) {
						item.nick = newnick;
						if (icon > 0)
							item.imgResId = icon;
						PtCommon.isFriendChange = true;
						saveToFile(null);
					}
					break;
				}
		}
	}

	public void setOnInitFriend(INotifyEvent event) {
		OnInitFriend = event;
	}

	/**
	 * The listener gets the live list object, not a snapshot.
	 */
	public void initFriend() {
		if (OnInitFriend != null)
			OnInitFriend.exec(friend);
	}

	protected static String getPath() {
		return MsgCommon.getCachePath() + "friend/";
	}

	/**
	 * Loads only into an empty list, because Load appends and a second load would duplicate
	 * entries. The listener is called before reading, with the same list that Load then fills. A
	 * missing file leaves the list empty.
	 */
	public void loadFromFile(String path) {
		if (friend == null || friend.size() == 0) { // 内存中没有数据时，从文件中读取
			friend.clear();
			initFriend();

			if (path == null || path.length() == 0)
				path = getPath();

			MsgStream s = new MsgStream();
			try {
				s.LoadFromFile(path + getUserName() + ".db");
				// Rewinds to the start of the loaded data before FriendList reads the count.
				s.position = 0;
				FriendList list = new FriendList();
				list.Load(s);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				s.Clear();
			}
		}
	}

	/**
	 * Overwrites the user's file with every entry whose utype is above 0. IO errors are only
	 * printed, so a failed save is silent to callers.
	 */
	public void saveToFile(String path) {
		if (path == null || path.length() == 0)
			path = getPath();

		MsgStream s = new MsgStream();
		try {
			s.position = 0;
			FriendList list = new FriendList();
			list.Save(s);
			s.SaveToFile(path + getUserName() + ".db");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			s.Clear();
		}
	}

	@Override
	protected void initUserInfo() {
		if (Info == null)
			Info = new UserInfoRec();
	}

	@Override
	public void LockUser(String Reason) {
	}

	/**
	 * Reuses a PtExecLogin passed back for a retry, clearing its error and keeping its own
	 * credentials and callbacks. Otherwise it builds a new request whose CallBack runs DoLogin and
	 * whose OnComplete is the caller's callback.
	 */
	protected void Login(YxdExecuteObj obj, String UserName, String Password, boolean async, INotifyEvent callBack) {
		// 执行登录，不判断是否已经登录成功。
		PtExecLogin execObj;

		if (obj instanceof PtExecLogin) {
			execObj = (PtExecLogin) obj;
			execObj.ErrorMessage = "";
		} else {
			execObj = new PtExecLogin();
			execObj.UserName = UserName;
			execObj.Password = Password;
			execObj.ComputerID = "Android:" + MsgCommon.GetDeviceMID(context);
			execObj.OnComplete = callBack;
			execObj.CallBack = new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					DoLogin(sender);
				}
			};
		}
		// An empty password sends nothing; the caller's callback gets null instead.
		if (execObj.Password == null || execObj.Password.length() == 0) {
			if (callBack != null)
				callBack.exec(null);

			return;
		}
		Execute(execObj, async);
		// Clearing the exit flag lets ReLogin work again after an explicit logout.
		PtCommon.isExitLogin = false;
	}

	public void Login(String UserName, String Password, boolean async, INotifyEvent callBack) {
		Login(null, UserName, Password, async, callBack);
	}

	@Override
	public void Login(String UserName, String Password, INotifyEvent callBack) {
		Login(null, UserName, Password, true, callBack);
	}

	/**
	 * Refuses after an explicit logout or when no user name is stored; the callback then receives
	 * null.
	 */
	@Override
	public void ReLogin(YxdExecuteObj obj, boolean async, INotifyEvent callBack) {
		if (PtCommon.isExitLogin || getUserName() == null || getUserName().length() == 0) {
			if (callBack != null)
				callBack.exec(null);
			return;
		}
		Login(obj, getUserName(), getPassword(), async, callBack);
	}

	/**
	 * The exit flag is set first so a relogin cannot start while logging out. Only an async exit
	 * by a logged-in user with Info sends a request. The base logout then runs in CallBack without
	 * a callback, because the caller's callback is already OnComplete.
	 */
	@Override
	public void ExitLogin(boolean Async, final INotifyEvent callback) {
		PtCommon.isExitLogin = true;
		if (!Async || !Logined || Info == null) {
			super.ExitLogin(Async, callback);
			return;
		}

		final boolean fAsync = Async;
		PtExecExitLogin execObj = new PtExecExitLogin();
		execObj.UserName = getUserName();
		execObj.OnComplete = callback;
		execObj.CallBack = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				PtUser.super.ExitLogin(fAsync, null);
			}
		};
		Execute(execObj, Async);
	}

	/**
	 * A null name returns without calling the callback.
	 */
	public void CheckUser(String username, INotifyEvent callback) {
		if (username == null)
			return;

		PtExecCheckUser execObj = new PtExecCheckUser();
		execObj.UserName = username;
		execObj.OnComplete = callback;
		Execute(execObj, true);
	}

	/**
	 * Passwords shorter than 6 characters are dropped without calling the callback.
	 */
	public void ModifyPwd(String newpwd, INotifyEvent callback) {
		if (newpwd == null || newpwd.length() < 6)
			return;

		PtExecModifyPwd execObj = new PtExecModifyPwd();
		execObj.UserName = getUserName();
		execObj.newPwd = newpwd;
		execObj.OnComplete = callback;
		Execute(execObj, true);
	}

	/**
	 * The request gets its own UserInfoRec filled by clone from the caller's record.
	 */
	public void Register(UserInfoRec info, INotifyEvent callback) {
		if (info == null)
			return;

		PtExecRegister execObj = new PtExecRegister();
		execObj.UserName = info.UserName;
		execObj.info = new UserInfoRec();
		execObj.info.clone(info);
		execObj.OnComplete = callback;
		Execute(execObj, true);
	}

	/**
	 * Only a reply with no error text and IsOK set copies the password and the returned record
	 * into PtUser.User.
	 */
	public void Update(UserInfoRec info, INotifyEvent callback) {
		if (info == null)
			return;

		PtExecUpdate execObj = new PtExecUpdate();
		execObj.UserName = info.UserName;
		execObj.info = new UserInfoRec();
		execObj.info.clone(info);
		execObj.OnComplete = callback;
		execObj.CallBack = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				if (sender != null) {
					PtExecUpdate obj = (PtExecUpdate) sender;
					if (obj.ErrorMessage == null || obj.ErrorMessage.length() == 0)
						if (obj.IsOK) {
							User.setPassword(obj.info.Password);
							User.Info.clone(obj.info);
						}
				}
			}
		};
		Execute(execObj, true);
	}

	/**
	 * Reads PtUser.User.Info.Icon, so both must be set. An icon equal to the current one skips the
	 * request and calls back with null.
	 */
	public void UpdateIcon(int newIcon, INotifyEvent callback) {
		if (newIcon == User.Info.Icon) {
			if (callback != null)
				callback.exec(null);
			return;
		}

		PtExecModifIcon execObj = new PtExecModifIcon();
		execObj.UserName = getUserName();
		execObj.newIcon = newIcon;
		execObj.OnComplete = callback;
		execObj.CallBack = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				if (sender != null) {
					PtExecModifIcon obj = (PtExecModifIcon) sender;
					if (obj.IsOK)
						User.Info.Icon = obj.newIcon;
				}
			}
		};
		Execute(execObj, true);
	}

	/**
	 * Here the caller's callback goes into CallBack and OnSendMsg into OnComplete, the reverse of
	 * most methods here. The icon falls back to 0 when Info is missing.
	 */
	public void SendMsg(String toUserName, String toNickName, String msg, // Msg
			int msgChatDataType, PtChatData.MsgRec msgrec, // flags
			INotifyEvent callback) {
		// 有消息内容和接收人，或者是 flags 为 0 的消息记录时才发送
		if (!((msg != null && toUserName != null && msg.length() != 0 && toUserName.length() != 0) || (msgrec != null && msgrec.flags == 0))) {
			if (callback != null)
				callback.exec(null);
			return;
		}
		PtExecSendMsg execObj = new PtExecSendMsg();
		execObj.UserName = getUserName();
		execObj.nick = getNickName();
		execObj.msg = msg;
		execObj.remsg = msgrec;
		execObj.msgChatDataType = msgChatDataType;
		if (Info == null)
			execObj.icon = 0;
		else
			execObj.icon = Info.Icon;
		execObj.toUserName = toUserName;
		execObj.toNickName = toNickName;
		execObj.CallBack = callback;
		execObj.OnComplete = OnSendMsg;
		Execute(execObj, true);
	}

	/**
	 * A latitude or longitude below 1, such as 0,0, counts as no position and calls back with
	 * null. Results go into outdata; the cache read is optional but the cache is always written.
	 */
	public void GetNearUser(double lat, double lng, boolean readCache, ArrayList<NearDevicesItem> outdata, INotifyEvent callback) {
		if (outdata == null || lat < 1 || lng < 1) {
			if (callback != null)
				callback.exec(null);
			return;
		}

		PtExecNearUser execObj = new PtExecNearUser();
		execObj.UserName = getUserName();
		execObj.lat = lat;
		execObj.lng = lng;
		execObj.data = outdata;
		execObj.CallBack = callback;
		execObj.isCacheRead = readCache;
		execObj.isCacheWrite = true;
		Execute(execObj, true);
	}

	/**
	 * Uses the PtCar.Car list. Without a refresh request and with cars present, outdata is filled
	 * and the callback runs right away. Otherwise it refreshes and fills outdata only when the
	 * refresh succeeded with cars. Either way the callback gets the refresh object or null.
	 */
	public void GetMyCargo(final ArrayList<NearDevicesItem> outdata, final INotifyEvent callback, boolean isReadCache, boolean isRefresh) {
		if (outdata == null || PtCar.Car == null) {
			if (callback != null)
				callback.exec(null);
			return;
		}
		if (!isRefresh && PtCar.Car.list != null && PtCar.Car.list.size() > 0) {
			setOutDataList(outdata, PtCar.Car.list);
			if (callback != null)
				callback.exec(null);
			return;
		}

		PtCar.Car.Refresh(isReadCache, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				if (sender != null) {
					PtCarManage.PtExecGpsRefreshCar obj = (PtCarManage.PtExecGpsRefreshCar) sender;
					if (obj.IsOK && PtCar.Car.list.size() > 0)
						setOutDataList(outdata, PtCar.Car.list);
				}
				if (callback != null)
					callback.exec(sender);
			}
		});
	}

	/**
	 * A null or empty car list returns before outdata is cleared, so old results stay. Only
	 * smartphone devices are kept. Names and icons come first from a friend entry, then from a
	 * chat record, and otherwise the driver name is used.
	 */
	private void setOutDataList(ArrayList<NearDevicesItem> outdata, List<PtCarBase.CarRec> list) {
		if (outdata == null || list == null || list.size() == 0)
			return;

		outdata.clear();

		// Skips the friend lookup entirely when the list is empty.
		boolean b = (friend != null && friend.size() > 0);

		for (int i = 0; i < list.size(); i++) {
			PtCarBase.CarRec item = list.get(i);
			if (item == null)
				continue;

			// 只保留手机设备
			if (!PtCar.deviceIsSmartPhone(item.carKey))
				continue;

			NearDevicesItem nitem = new NearDevicesItem();
			int y = -1;
			if (b)
				y = indexOfFriendName(item.carKey); // 逐条查询效率太低。
			if (y > -1) {
				FriendItem fitem = friend.get(y);
				nitem.icon = fitem.imgResId;
				nitem.citycode = CityManage.CityNameToCityCode(fitem.city);
				if (fitem.nick != null && fitem.nick.length() > 0)
					nitem.realName = fitem.nick;
				else
					nitem.realName = item.driver;
			} else {
				if (PtChatData.chat != null) {
					PtChatData.UserMsgRec urec = PtChatData.chat.getValue(item.carKey, PtChatData.UserType.ut_User);
					if (urec != null) {
						nitem.icon = urec.icon;
						if (urec.nickname != null && urec.nickname.length() > 0)
							nitem.realName = urec.nickname;
						else
							nitem.realName = item.driver;
					} else
						nitem.realName = item.driver;
				} else
					nitem.realName = item.driver;
			}

			nitem.deviceNo = item.carKey;
			nitem.carNumber = item.carNumber;
			nitem.lasttime = item.createDate;
			// Items built here carry tag -1, while the full constructor sets 0.
			nitem.tag = -1;
			outdata.add(nitem);
		}
	}

	public void SendReqGoodsMsg(int citycode, String sjname, String msg, INotifyEvent callback) {
		if (msg == null || msg.length() == 0 || sjname == null || sjname.length() == 0) {
			if (callback != null)
				callback.exec(null);
			return;
		}

		PtExecSendReqGoodsMsg execObj = new PtExecSendReqGoodsMsg();
		execObj.UserName = getUserName();
		// A code below 1 falls back to getCityCide().
		if (citycode < 1) {
			execObj.cityCode = getCityCide();
		} else
			execObj.cityCode = citycode;
		// Reads Info directly, so it needs a logged-in user record.
		execObj.tel = Info.MobileNo;
		execObj.sjname = sjname;
		execObj.msg = msg;
		execObj.CallBack = callback;
		Execute(execObj, true);
	}

	public void SendReqAddToGps(String devkey, INotifyEvent callback) {
		if (devkey == null || devkey.length() == 0) {
			if (callback != null)
				callback.exec(null);
			return;
		}

		PtExecReqAddToGps execObj = new PtExecReqAddToGps();
		execObj.UserName = getUserName();
		execObj.devkey = devkey;
		execObj.nick = getNickName();
		// The local nick and icon go with the request so the device owner can see who is asking.
		execObj.icon = getIcon();
		execObj.CallBack = callback;
		Execute(execObj, true);
	}

	public void QueryPhoneUserLocation(String devkey, INotifyEvent callback) {
		if (devkey == null || devkey.length() == 0) {
			if (callback != null)
				callback.exec(null);
			return;
		}

		PtExecQueryUserLocation execObj = new PtExecQueryUserLocation();
		execObj.UserName = getUserName();
		execObj.devkey = devkey;
		execObj.CallBack = callback;
		Execute(execObj, true);
	}

	public void findUser(String username, INotifyEvent callback) {
		if (username == null || username.length() == 0) {
			if (callback != null)
				callback.exec(null);
			return;
		}

		PtExecFindUser execObj = new PtExecFindUser();
		execObj.UserName = getUserName();
		execObj.findUser = username;
		execObj.CallBack = callback;
		Execute(execObj, true);
	}

	/**
	 * Does nothing until a login has succeeded and set AutoReLogin. On WiFi the UDP heartbeat
	 * carries the given name; otherwise the TCP one uses the stored user name.
	 */
	public void Heart(String username, final INotifyEvent callback) {
		if (!AutoReLogin || username == null || username.length() == 0)
			return;

		if (MsgCommon.existWifiConnect(context)) {
			PtExecUdpHeart execObj = new PtExecUdpHeart(); // UDP心跳
			execObj.UserName = username;
			execObj.CallBack = callback;
			Execute(execObj, true);
		} else {
			PtExecHeart execObj = new PtExecHeart(); // TCP心跳
			execObj.UserName = getUserName();
			execObj.CallBack = callback;
			Execute(execObj, true);
		}
	}

	public void GetMsg(String username, INotifyEvent callback) {
		PtExecGetMsg execObj = new PtExecGetMsg();
		execObj.UserName = username;
		execObj.CallBack = callback;
		// Shares OnSendMsg as completion handler with SendMsg.
		execObj.OnComplete = OnSendMsg;
		Execute(execObj, true);
	}

	/**
	 * Only the exact PtExecLogin class is handled. There are three outcomes: error text, success
	 * or plain failure. A success whose UID is 0 or less becomes a failure with an error message
	 * set. OnLogin fires in every case, after Logined is final.
	 */
	protected void DoLogin(Object sender) {
		if (sender.getClass() == PtExecLogin.class) {
			PtExecLogin obj = (PtExecLogin) sender;
			if (obj.ErrorMessage != null && obj.ErrorMessage.length() != 0) {
				Logined = false;
				setAgentTel(obj.Info.AgentTel);
			} else if (obj.IsOK) {
				// 已有远程地址时保留原地址
				if (PtRemoteAddr.RemoteAddr == null || PtRemoteAddr.RemoteAddr.length() == 0)
					PtRemoteAddr.RemoteAddr = obj.RemoteAddr;
				// The port is always taken from the reply, even when the old address was kept.
				PtRemoteAddr.RemotePort = obj.RemotePort;
				setUserName(obj.UserName);
				setPassword(obj.Password);
				Info = obj.Info;
				PtRemoteAddr.SessionKey = obj.Session;
				LoginTime = obj.LoginTime;
				if (Info.UID <= 0) {
					obj.ErrorMessage = "服务器返回数据错误!";
					Logined = false;
				} else {
					Logined = true;
					AutoReLogin = true;
				}
			} else {
				Logined = false;
			}

			if (OnLogin != null)
				OnLogin.exec(sender);
		}
	}

	/**
	 * Returns whether the request can go on in a logged-in state. If already logged in, it returns
	 * true without a login. Heartbeats while AutoReLogin is off return false. Any exception counts
	 * as failure.
	 */
	public static class OnUserReLoginEvent implements PtExecBase.OnReLoginEvent {
		@Override
		public boolean DoRelogin(YxdExecuteObj obj) {
			boolean z = false;

			if (User == null)
				return z;

			synchronized (PtUser.syncLock) {
				try {
					if (User.Logined) {
						z = true;
					} else {
						// Heartbeats must not start a login once auto-relogin has not been enabled
						// by a successful login; every other request may.
						if (!((obj instanceof PtExecUdpHeart || obj instanceof PtExecHeart) && !User.AutoReLogin)) {
							// A TCP request's own server becomes the global address before the
							// relogin, so the new session comes from that server.
							if (obj instanceof PtTCPRequestObj) {
								PtTCPRequestObj p = (PtTCPRequestObj) obj;
								PtRemoteAddr.RemoteAddr = p.RemoteAddr;
								PtRemoteAddr.RemotePort = p.RemotePort;
							}
							// Runs synchronously, with no callback, so Logined is known before the
							// session is written back.
							User.ReLogin(obj, false, null);
							// Puts the new session, user name and UID into the failed request (TCP
							// or UDP) and resets its ResultCode, so a retry of the same object
							// carries the fresh session.
							if (User.Logined && obj instanceof PtExecBase.PtSessionRequestObj) {
								((PtExecBase.PtSessionRequestObj) obj).Session = PtRemoteAddr.SessionKey;
								((PtExecBase.PtSessionRequestObj) obj).UserName = User.getUserName();
								((PtExecBase.PtSessionRequestObj) obj).UID = User.getUID();
								((PtExecBase.PtSessionRequestObj) obj).ResultCode = 0;
							} else if (User.Logined && obj instanceof PtExecBase.PtUdpSessionRequestObj) {
								((PtExecBase.PtUdpSessionRequestObj) obj).Session = PtRemoteAddr.SessionKey;
								((PtExecBase.PtUdpSessionRequestObj) obj).UserName = User.getUserName();
								((PtExecBase.PtUdpSessionRequestObj) obj).UID = User.getUID();
								((PtExecBase.PtUdpSessionRequestObj) obj).ResultCode = 0;
							}

							z = User.Logined;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					z = false;
				}
			}

			return z;
		}
	}

	/**
	 * Marks the user logged out and runs OnStateChange through YxdExecBase.ExecuteRequest with a
	 * YxdSyncExecObj on the user's context.
	 */
	public static class OnSessionErrorEvent implements INotifyEvent {
		@Override
		public void exec(Object sender) {
			Log.d("onSessionError", "会话错误.");
			if (User != null) {
				User.Logined = false; // 会话错误，设置为登录失败。
				if (User.OnStateChange != null) {
					YxdSyncExecObj execObj = new YxdSyncExecObj();
					execObj.context = User.context;
					execObj.CallBack = User.OnStateChange;
					YxdExecBase.ExecuteRequest(null, execObj);
				}
			}
		}
	}

	/**
	 * Acts only on a logged-out user, so repeated calls notify once until the state drops again.
	 */
	public static class OnReOnLineEvent implements INotifyEvent {
		@Override
		public void exec(Object sender) {
			if (User == null || User.Logined) // 如果为调用失败情况，用户就不会已经登录状态
				return;

			User.Logined = true;
			if (User.OnStateChange != null) {
				YxdSyncExecObj execObj = new YxdSyncExecObj();
				execObj.context = User.context;
				execObj.CallBack = User.OnStateChange;
				YxdExecBase.ExecuteRequest(null, execObj);
			}
		}
	}

	/**
	 * Same steps as the session-error handler, started by a lost connection.
	 */
	public static class OnOffLineEvent implements INotifyEvent {
		@Override
		public void exec(Object sender) {
			Log.d("onOffLine", "掉线了.");
			if (User != null) {
				User.Logined = false; // 掉线，设置为登录失败。
				if (User.OnStateChange != null) {
					YxdSyncExecObj execObj = new YxdSyncExecObj();
					execObj.context = User.context;
					execObj.CallBack = User.OnStateChange;
					YxdExecBase.ExecuteRequest(null, execObj);
				}
			}
		}
	}

	public static final class IDCardRec {
		public String name; // 姓名
		public String id; // 身份证
		public String addr; // 住址
		public String xb;
		public String birthday;
		public Bitmap icon; // 头像
	}

	/**
	 * Display record for a nearby or owned device. tag is -1 when built from the car list and 0
	 * from the full constructor.
	 */
	public static class NearDevicesItem {
		public int icon;
		public int citycode;
		public long lasttime;
		public double lat;
		public double lng;
		public int distance; // 距离
		public String realName; // 真实姓名
		public String corpName; // 公司名称
		public String carNumber; // 车牌/机械型号
		public String deviceNo;
		public String tel; // 电话
		public String phone; // 手机号码

		public int uid; // 用户ID
		public int type; // 设备类型
		public int praise_High; // 好评数
		public int praise_General; // 中评数
		public int praise_Poor; // 差评数

		public boolean realNameAuth; // 实名认证
		public int tag; // 标记

		/**
		 * Order of preference is car number, then real name, then company name, which may be null.
		 */
		public String getNickName() {
			if (carNumber != null && carNumber.length() > 0)
				return carNumber;
			else if (realName != null && realName.length() > 0)
				return realName;
			else
				return corpName;
		}

		public NearDevicesItem() {
			super();
		}

		/**
		 * nickName is stored in carNumber, so getNickName returns it ahead of realName.
		 */
		public NearDevicesItem(int citycode, double lat, double lng, int icon, boolean realNameAuth, long lasttime, int distance, String deviceNo,
				String realName, String nickName) {
			super();
			this.icon = icon;
			this.citycode = citycode;
			this.lasttime = lasttime;
			this.lat = lat;
			this.lng = lng;
			this.distance = distance;
			this.deviceNo = deviceNo;
			this.realName = realName;
			this.carNumber = nickName;
			this.corpName = null;
			this.tel = null;
			this.phone = null;

			this.uid = 0;
			this.type = 0;
			this.praise_High = 0;
			this.praise_General = 0;
			this.praise_Poor = 0;
			this.realNameAuth = realNameAuth;
			this.tag = 0;
		}

		/**
		 * Prefers the real name and falls back to the car number.
		 */
		public String getNickNameV2() {
			if (realName != null && realName.length() > 0)
				return realName;
			else
				return carNumber;
		}

		/**
		 * With b set, today's times show only the time of day, other dates this year drop the
		 * year, and older ones show the full date; without b, only the date is shown.
		 */
		public CharSequence getTimeStr(boolean b) {
			if (b) // 包含时间
			{
				if (MsgCommon.cmpTimeDay(lasttime, System.currentTimeMillis()))
					return DateFormat.format("今天 kk:mm", this.lasttime);
				else if (MsgCommon.cmpTimeYear(lasttime, System.currentTimeMillis()))
					return DateFormat.format("M月d日 kk:mm", this.lasttime);
				else
					return DateFormat.format("yyyy年M月d日 kk:mm", this.lasttime);
			} else { // 仅输出日期
				if (MsgCommon.cmpTimeYear(lasttime, System.currentTimeMillis()))
					return DateFormat.format("M月d日", this.lasttime);
				else
					return DateFormat.format("yyyy年M月d日", this.lasttime);
			}
		}

		/**
		 * Below 1000 it shows whole metres, for example 999 gives 999米; otherwise one-decimal
		 * kilometres, for example 1234 gives 1.2千米.
		 */
		public CharSequence getDistanceStr() {
			if (distance < 1000)
				return String.format("%d米", distance);
			else
				return String.format("%.1f千米", (float) distance / 1000);
		}

	}

	/**
	 * An inner class, so it reads and fills the enclosing user's friend list. The format is an int
	 * count followed by that many items. Load skips entries with utype 0 or less, and Save counts
	 * first so the count matches what is written. A read error keeps the entries read so far.
	 */
	public class FriendList extends MsgBase {

		@Override
		public void Load(MsgStream avIn) {
			try {
				int count = ReadInt(avIn);
				if (count > 0)
					for (int i = 0; i < count; i++) {
						FriendItem item = new FriendItem(avIn);
						if (item.utype > 0)
							friend.add(item);
					}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void Save(MsgStream avOut) {
			int count = 0;
			for (int i = 0; i < friend.size(); i++)
				if (friend.get(i).utype > 0)
					count++;
			WriteInt(avOut, count);
			for (int i = 0; i < friend.size(); i++)
				if (friend.get(i).utype > 0)
					friend.get(i).Save(avOut);
		}
	}

	/**
	 * Load and Save must keep the same field order: utype, imgResId, name, nick, city. The click
	 * handler is never stored.
	 */
	public static class FriendItem extends MsgBase {
		public String name;
		public String nick;
		public String city;
		public int imgResId;
		public int utype; // UserType
		public INotifyEvent click;

		/**
		 * Reads its fields from the stream straight away, so the stream must be positioned at an
		 * item.
		 */
		public FriendItem(MsgStream avIn) {
			super();
			Load(avIn);
		}

		public FriendItem(String name, String nick, String city, int utype, int imgResId, INotifyEvent clickevent) {
			super();
			this.imgResId = imgResId;
			this.utype = utype;
			this.name = name;
			this.nick = nick;
			this.city = city;
			this.click = clickevent;
		}

		@Override
		public void Load(MsgStream avIn) {
			try {
				this.utype = ReadInt(avIn);
				this.imgResId = ReadInt(avIn);
				this.name = ReadString(avIn);
				this.nick = ReadString(avIn);
				this.city = ReadString(avIn);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void Save(MsgStream avOut) {
			WriteInt(avOut, this.utype);
			WriteInt(avOut, this.imgResId);
			WriteString(avOut, this.name);
			WriteString(avOut, this.nick);
			WriteString(avOut, this.city);
		}

		/**
		 * Falls back to the login name when there is no nick.
		 */
		public String getTitle() {
			if (this.nick != null && this.nick.length() > 0)
				return this.nick;
			else
				return this.name;
		}

	}

}
