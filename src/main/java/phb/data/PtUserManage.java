/*
 * Builds the user and chat requests sent to the server and reads their replies. Each executor
 * first lets its base class fill the MsgRequest. It then sets RequestType and usually a
 * RequestParam whose fields are joined by CRLF. A few executors also parse the reply in
 * ProcResponse. PtExecGetMsg hands the returned binary stream to PtMsgStreamReader, which decodes
 * message records into the shared PtChatData.chat store and counts them in the request's
 * recvCount. Both heartbeat executors send coordinates only while the shared
 * PtCommon.locationChange flag is set, and clear it once a heartbeat succeeds. PtExecLogin turns
 * the login reply into a UserInfoRec and a session.
 */
package phb.data;

import GalviZa.MsgRequest;
import GalviZa.MsgRequestType;
import GalviZa.MsgResponse;
import GalviZa.PtExecBase;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import gxt.common.Base64;
import gxt.common.MsgBase;
import gxt.common.MsgCommon;
import gxt.common.MsgResponseCode;
import gxt.common.MsgStream;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import phb.common.PtNotSessionRequest;
import phb.common.PtSessionRequest;
import phb.common.UserInfoRec;

/**
 * 用户管理类
 */
public class PtUserManage {
	
	private static final int MAXRECVMSGSIZE = 10 * 1024 * 1024;	//一次接受消息的最大值也做个限制 10M

	/**
	 * Decode-only reader, since Save writes nothing; obj must be set before Load is called.
	 */
	public static class PtMsgStreamReader extends MsgBase {
		
		public PtExecGetMsg obj = null;
		
		@Override
		public void Save(MsgStream output) {
			
		}

		@SuppressWarnings("resource")
		@Override
		public void Load(MsgStream input) {
			// With no request to count into, or no chat store to fill, nothing is read at all.
			if (obj == null || input == null)
				return;
			if (PtChatData.chat == null)
				return;
			try {
				// Layout: version byte 1, an int record count, then records; each record is an int
				// index, marker byte 1, type byte, 8-byte Pascal date double, id, wp, lp, flags,
				// size, then size bytes of text.
				if (ReadByte(input) == 1) {	//版本是否为一
					int msgNum = ReadInt(input);
					if (msgNum < 1)
						return;
					for (int i = 0; i < msgNum; ++i) {
						// A record whose index differs from its position, or whose marker is not
						// 1, ends decoding; records already delivered stay in the chat store.
						if (ReadInt(input) != i) 
							break;
						if (ReadByte(input) != 1)
							break;
						//消息类型
						PtChatData.MsgType msgType = PtChatData.MsgType.values()[ReadByte(input)];
						//时间
						long time = MsgCommon.PascalDateTimeToDate(MsgCommon.BytesToDouble(input.Read(8))).getTime();
						//消息ID
						ReadInt(input);
						int wp = ReadInt(input);
						int lp = ReadInt(input);
						int flags = ReadInt(input);
						int Size = ReadInt(input);
						// An oversized body abandons this record and every later one, since the
						// stream position can no longer be trusted.
						if (Size > 20 * 1024 * 1024) 
							return; //如果超过20M消息体，不再解析
						// A size of 0 or below leaves the text empty rather than reading.
						String msgInfo = "";
						if (Size > 0)
							msgInfo = ReadStr(input, Size);
						switch (msgType) {
						case msg_Event:	//事件消息，抛弃掉
							break;
						case msg_Chat:
							// Chat text is "@sender:payload"; for "@abc:payload", from becomes
							// "abc" and msgInfo becomes "payload".
							if (msgInfo.indexOf('@') == 0) {	//聊天消息
								Size = msgInfo.indexOf(':');
								// Size is reused as the colon position; it must exceed 1 so the
								// sender is non-empty, so "@:x" is dropped without being counted.
								if (Size > 1) {
									String from = msgInfo.substring(1, Size);
									msgInfo = msgInfo.substring(Size + 1);
									if (wp == 0) {	//文本消息
										PtChatData.chat.addUserRecvTextMsg(from, MsgCommon.Base64ToStr(msgInfo, "GB2312"), lp, time, false);
									}
									else if (wp == 4) {	//求货消息
										PtChatData.chat.addUserRecvReqGoodsMsg(from, MsgCommon.Base64ToStr(msgInfo, "GB2312"), lp, time, false);
									}
									else if (wp == 6) {	//把对方加入到定位中
										PtChatData.chat.addUserRecvAddToGpsMsg(from, MsgCommon.Base64ToStr(msgInfo, "GB2312"), lp, time, false);
									}
									else { //多媒体消息
										byte[] buf = Base64.decode(msgInfo);
										PtChatData.chat.addUserRecvMediaMsg(from, buf, wp, lp, time, false);
									}
									// Only messages from users who are not already in an open chat
									// are counted, whereas anonymous and system messages are
									// always counted.
									if (!PtChatData.isChating(from))
										++obj.recvCount;
								}
							}
							else {	//匿名消息
								// Anonymous text is stored whole, with no sender split, and with
								// wp as its type.
								PtChatData.chat.addAnonyInfo(msgInfo, wp, time, false);
								++obj.recvCount;
							}
							break;
						default:
							// Every other type becomes a system message carrying its decoded
							// GB2312 text plus the raw flags, wp and lp.
							PtChatData.chat.addSysMsg(msgType, 
									null, 
									MsgCommon.Base64ToStr(msgInfo, "GB2312"),
									flags, 
									time,
									wp,
									lp);
							++obj.recvCount;
							break;
						}
					}
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 获取聊天消息的请求
	 */
	public static class PtExecGetMsg extends PtSessionRequest {
		
		/**
		 * Never reset here, so reusing one request object adds up counts across fetches.
		 */
		public int recvCount = 0;	//有多少个需要手动处理的消息
		
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_User_GetMsg.getIndex();
			// Lets a message fetch accept a reply of up to MAXRECVMSGSIZE bytes.
			maxRecvDataSize = MAXRECVMSGSIZE;
		}
		
		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			if(IsOK)	{
				MsgStream stream = new MsgStream();
				try {
					// A failure to copy the result bytes ends processing before any decoding.
					stream.setBytes(response.getResultBytes());
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				if (stream.getSize() >= 1) {
					// The position is rewound so the reader starts at the version byte.
					stream.position = 0;
					PtMsgStreamReader reader = new PtMsgStreamReader();
					reader.obj = this;
					reader.Load(stream);
				}
			}
		}
	}
	
	/**
	 * UDP模式的心跳执行器
	 */
	public static class PtExecUdpHeart extends PtExecBase.PtUdpSessionRequestObj {
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_User_Heart.getIndex();
			// For example, latitude 31.2 and longitude 121.5 are sent as "31.20000,121.50000".
			if (PtCommon.locationChange)
				request.RequestParam = String.format("%.5f,%.5f", PtConfig.Config.latitude, PtConfig.Config.longitude);
		}
		
		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			// The flag is cleared only after success, so a failed heartbeat sends the location
			// again next time.
			if (IsOK) {
				if (PtCommon.locationChange)
					PtCommon.locationChange = false;
			}
		}
		
		@Override
		public byte getDevType() {
			return 3;
		}
	}
	
	/**
	 * TCP模式的心跳执行器
	 */
	public static class PtExecHeart extends PtSessionRequest {

		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			// Same location rule as the UDP heartbeat, sent through the session request path
			// instead.
			request.RequestType = MsgRequestType.cs_User_TcpHeart.getIndex();
			if (PtCommon.locationChange)
				request.RequestParam = String.format("%.5f,%.5f", PtConfig.Config.latitude, PtConfig.Config.longitude);
		}
		
		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			if (IsOK) {
				if (PtCommon.locationChange)
					PtCommon.locationChange = false;
			}
		}
	}
	
	/**
	 * 获得附近的用户执行器
	 */
	public static class PtExecNearUser extends PtSessionRequest {
		
		/**
		 * lat/lng give the query point; data is a caller-owned list that each reply refills.
		 */
		public double lat, lng;
		public ArrayList<PtUser.NearDevicesItem> data;
		
		@Override
		public String getCacheKey(MsgRequest req) {
			// For user "abc" the key is "nearuser_abc.cache"; a null request gives no key.
			return req == null ? null : ("nearuser_" + req.User + ".cache");
		}

		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_Phone_GetNearUser.getIndex();
			// Four CRLF lines: latitude, longitude, then the fixed values 0 and 2.
			request.RequestParam = String.format("%.5f\r\n%.5f\r\n%d\r\n%d",
					lat, lng, 0, 2);
		}
		
		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			if (IsOK && data != null) {
				// The list is cleared first, so an empty or unparsable reply leaves it empty.
				data.clear();
				if (response.ResultContent == null || response.ResultContent.length() == 0)
					return;
				boolean b = false;
				JSONArray jsonList = null;
				try {
					jsonList = JSONArray.parseArray(response.ResultContent);
				}
				catch (Exception e) {
					// A failed parse is retried with "]" appended only when the text lacks a
					// closing bracket, e.g. a cut-off array; text already ending in "]" yields
					// nothing.
					if (response.ResultContent.charAt(response.ResultContent.length() - 1) != ']')
						b = true;
				}
				if (b)
					jsonList = JSONArray.parseArray(response.ResultContent + "]");
				if (jsonList != null) {
					for (int i = 0; i < jsonList.size(); ++i) {
						JSONObject json = jsonList.getJSONObject(i);
						// Entries that are not JSON objects are skipped.
						if (json == null)
							continue;;
						PtUser.NearDevicesItem item = new PtUser.NearDevicesItem();
						item.deviceNo = json.getString("uname");
						item.type = json.getIntValue("utype");
						item.icon = json.getIntValue("icon");
						item.citycode = json.getIntValue("city");
						item.realNameAuth = json.getBooleanValue("rna");
						item.lat = json.getDoubleValue("lat");
						item.lng = json.getDoubleValue("lng");
						// The pattern uses kk, so hours read as 1 to 24.
						item.lasttime = MsgCommon.StrToDate(json.getString("time"), "yyyy-MM-dd kk:mm:ss").getTime();
						item.distance = json.getIntValue("distance");
						item.realName = json.getString("realname");
						item.carNumber = json.getString("nick");
						item.corpName = json.getString("corp");
						item.phone = json.getString("phone");
						item.tel = json.getString("tel");
						data.add(item);
					}
				}
			}
		}
	}
	
	/**
	 * 查找用户的执行器
	 */
	public static class PtExecFindUser extends PtSessionRequest {
		
		public String findUser;
		
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_User_FindUser.getIndex();
			request.RequestParam = findUser;
		}
	}
	
	/**
	 * 查询用户定位的执行器
	 */
	public static class PtExecQueryUserLocation extends PtSessionRequest {

		public String devkey;
		
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_User_QueryLocation.getIndex();
			request.RequestParam = devkey;
		}
	}
	
	/**
	 * 请对方帮忙订位的执行器
	 */
	public static class PtExecReqAddToGps extends PtSessionRequest {
		
		public String devkey;
		public int icon;
		public String nick;
		
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_User_ReqAddToGps.getIndex();
			// Three CRLF lines: target key, icon number, nickname.
			request.RequestParam = devkey + "\r\n" + String.valueOf(icon) + "\r\n" + nick;
		}
	}
	
	/**
	 * 发送好友求货信息的执行器
	 */
	public static class PtExecSendReqGoodsMsg extends PtSessionRequest {

		public int cityCode;
		public String tel;
		public String sjname;
		public String msg;
		
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_User_SendMsgToYDT.getIndex();
			request.RequestParam = String.valueOf(cityCode) + "\r\n" + tel + "\r\n" + sjname + "\r\n" + msg;
			// Marks this request's parameter for zlib compression.
			request.Zlib = true;
		}
	}
	
	/**
	 * 发送消息的执行器
	 */
	public static class PtExecSendMsg extends PtSessionRequest {
		
		public String toUserName;
		public String toNickName;
		public String nick;
		public int icon;			//发送方的图标
		public String msg;			//消息内容
		public PtChatData.MsgRec remsg;		//回复的消息内容
		public int msgChatDataType;	//消息的数据类型
		public int chatDataSize;
		private String lenHex = null;	// the hex prefix taken off msg

		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			// Reset on every build, so a text message reports 0.
			chatDataSize = 0;
			request.RequestType = MsgRequestType.cs_User_SendMsg.getIndex();
			// The nickname falls back to the login user name.
			if (nick == null)
				nick = UserName;
			// Resending a stored message with flags 0 takes its type and content from remsg,
			// overriding msgChatDataType and msg.
			boolean isRemsg = (remsg != null && remsg.flags == 0);
			if (isRemsg) {
				msgChatDataType = remsg.wp;
				msg = remsg.msg;
			}
			if (msgChatDataType == 0) {
				//文本消息
				request.RequestParam = nick + "\r\n" + toUserName + "\r\n" + String.valueOf(msgChatDataType) + "\r\n" + String.valueOf(icon) + "\r\n" + MsgCommon.StrToBase64(msg, "GB2312");
			}
			else {
				// Media msg holds a 4-character hex prefix followed by a file path. For
				// "00A0/sdcard/a.amr", t is "00A0", and msg becomes the path; the prefix is taken
				// off once, so a retried request (PtExecBase.ProcessResponse) keeps the path.
				String t;
				if (isRemsg)
					t = MsgCommon.shortToHex(remsg.lp, 4);
				else {
					if (lenHex == null) {
						lenHex = msg.substring(0, 4);
						msg = msg.substring(4);
					}
					t = lenHex;
				}
				// A missing file sets RequestType to 0 instead of building a parameter.
				if (msg == null || !MsgCommon.existsFile(msg)) {
					request.RequestType = 0;
				}
				else {
					FileInputStream in = null;
					try {
						in = new FileInputStream(msg);
						try {
							chatDataSize = (int)in.getChannel().size();
							// The buffer is the 4 prefix bytes followed by the file, so a
							// 1000-byte file is sent as 1004 bytes before Base64.
							byte[] buffer = new byte[chatDataSize + 4];
							System.arraycopy(t.getBytes(), 0, buffer, 0, 4);
							in.read(buffer, 4, chatDataSize);
							// For a new message, chatDataSize becomes the prefix value ("00A0"
							// gives 160) rather than the file length; a resend keeps the file
							// length.
							if (!isRemsg)
								chatDataSize = MsgCommon.hexToInt(t, 0);
							request.RequestParam = nick + "\r\n" + toUserName + "\r\n" + 
												   String.valueOf(msgChatDataType) + "\r\n" + 
												   String.valueOf(icon) +
												   "\r\n" + Base64.encode(buffer);
						} catch (IOException e) {
							e.printStackTrace();
						}
						finally {
							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						request.RequestType = 0;
					}
				}
			}
		}
	}
	
	
	/**
	 * 修改自己的图标请求
	 */
	public static class PtExecModifIcon extends PtSessionRequest {
		public int newIcon;
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_User_ModifIcon.getIndex();
			request.RequestParam = String.valueOf(newIcon);
		}
	}
	
	/**
	 * 修改用户信息的请求
	 */
	public static class PtExecUpdate extends PtExecRegOrUpdate {
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_User_Update.getIndex();
			// Fields: corp, real name, nick, tel, mobile, an empty line, UID, user name, then a
			// trailing CRLF, all passed through toWire.
			request.RequestParam = toWire(info.CorpName + "\r\n" + 
					info.RealName + "\r\n" + 
					info.NickName + "\r\n" + 
					info.Tel + "\r\n" + 
					info.MobileNo + "\r\n" + 
					"\r\n" + 
					info.UID + "\r\n" + info.UserName + "\r\n");
		}
	}
	
	/**
	 * 注册用户的请求
	 */
	public static class PtExecRegister extends PtExecRegOrUpdate {
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_User_Register.getIndex();
			// The password goes in Pass, not in the parameter; the last line is "Android:" plus
			// the device id from MsgCommon.GetDeviceMID.
			request.Pass = MsgCommon.StrToUnicodeBase64(info.Password);
			request.RequestParam = toWire(info.CorpName + "\r\n" + 
					info.UType + "\r\n" + 
					info.RealName + "\r\n" + 
					info.NickName + "\r\n" + 
					info.CityCode + "\r\n" + 
					info.Tel + "\r\n" + 
					info.MobileNo + "\r\n" + 
					"Android:" + MsgCommon.GetDeviceMID(context));
		}
	}
	
	/**
	 * 修改或注册用户的数据基本类型
	 */
	public static class PtExecRegOrUpdate extends PtSessionRequest {
		/**
		 * Must be set before SetRequestValue, since both subclasses read its fields there.
		 */
		public UserInfoRec info;

		/** The text as GB2312 bytes, as WriteTextEx sends a parameter (cf. PtExecGpsAddCarGroup). */
		protected static String toWire(String str) {
			try {
				// Each GB2312 byte becomes one char of the same value, so a two-byte Chinese
				// character turns into two chars; if the charset is unavailable, the text is
				// returned unchanged.
				return new String(str.getBytes("GB2312"), "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				return str;
			}
		}
	}

	/**
	 * 修改密码
	 */
	public static class PtExecModifyPwd extends PtSessionRequest {
		public String newPwd;
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_User_ModifPwd.getIndex();
			// The new password is encoded the same way as the login Pass.
			request.RequestParam = MsgCommon.StrToUnicodeBase64(newPwd);
		}
	}
	
	/**
	 * 检测当前用户是否已经在别处登录的请求
	 */
	public static class PtExecCheckUser extends PtNotSessionRequest {
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_User_Check.getIndex();
		}
	}
	
	/**
	 * 退出登录的请求
	 */
	public static class PtExecExitLogin extends PtSessionRequest {
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_User_ExitLogin.getIndex();
		}
	}
	
	public static class PtExecLogin extends PtExecBase.PtLoginRequestBase {
		/**
		 * Info and the times and limits below are filled in only by ProcResponse.
		 */
		public UserInfoRec Info = new UserInfoRec();
		public Date LoginTime = null;
		public Date LastLoginTime = null;
		public int ClickQtyLimit = 0, ClickSpeedLimit = 0;
		
		private static final String EntryLogin = "您已经被禁止登录！";
		
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = MsgRequestType.cs_User_Login.getIndex();
			request.Pass = MsgCommon.StrToUnicodeBase64(Password);
			// Two CRLF lines: the computer id and a fixed 1.
			request.RequestParam = ComputerID + "\r\n1";
		}
		
		@Override
		public void ProcResponse(MsgResponse response) {
			super.ProcResponse(response);
			// An rq_Done code is reported as rq_NetError, and the reply body is not read.
			if (ResultCode == MsgResponseCode.rq_Done.getIndex()) {
				ResultCode = MsgResponseCode.rq_NetError.getIndex();
			}
			else {
				String[] s = response.ResultContent.split("\r\n");
				if (ResultCode == MsgResponseCode.rq_UesrError.getIndex()) {
					// On a user error, line one is the message, with the ban text used when it is
					// empty; an optional line two gives the agent phone.
					if (s[0].length() == 0)
						ErrorMessage = EntryLogin;
					else
						ErrorMessage = s[0];
					if (s.length > 1)
						Info.AgentTel = s[1];
				}
				else {
					// Any other code needs at least 20 fields; a shorter reply leaves Info
					// untouched.
					if (s.length >= 20) {
						Info.UserName = UserName;
						Info.Password = Password;
						Info.UID = Integer.valueOf(s[0]);
						// A UID of 0 or below replaces Info with an empty record.
						if (Info.UID > 0) {
							Info.ParentUID = MsgCommon.strToInt(s[1], 0);
							Info.CorpName = s[2];
							Info.UType = MsgCommon.strToInt(s[3], 0);
							Info.RealName = s[4];
							Info.NickName = s[5];
							Info.CityCode = MsgCommon.strToInt(s[6], 0);
							Info.Tel = s[7];
							Info.MobileNo = s[8];
							Info.Group = MsgCommon.strToInt(s[9], 0);
							Info.SmsPoint = MsgCommon.strToInt(s[10], 0);
							Info.LocPoint = MsgCommon.strToInt(s[11], 0);
							Info.AutoLocateTime = MsgCommon.strToInt(s[12], 0);
							Info.AgentTel = s[13];
							// DoContract is fixed at 2, and field 14 is not read.
							Info.DoContract = 2;
							Info.State = MsgCommon.strToInt(s[15], 0);
							Info.Icon = MsgCommon.strToInt(s[18], 0);
							LastLoginTime = new Date();
							ClickSpeedLimit = MsgCommon.strToInt(s[16], 0);
							ClickQtyLimit = MsgCommon.strToInt(s[17], 0);
							Session = s[19];
							// Both times refer to the same Date object, taken at parse time.
							LoginTime = LastLoginTime;
							if (Info.AgentTel == null || Info.AgentTel.length() == 0)
								Info.AgentTel = "0000-00000000";
							// A State below 1 turns the reply into a user error with the ban text,
							// even though Info has already been filled.
							if (Info.State < 1) {
								ErrorMessage = EntryLogin;
								ResultCode = MsgResponseCode.rq_UesrError.getIndex();
							}
							// City codes 99999, 77777 and anything below 1 are replaced by 88888.
							if (Info.CityCode == 99999 || Info.CityCode == 77777 || Info.CityCode < 1)
								Info.CityCode = 88888;
						}
						else {
							Info = new UserInfoRec();
						}
					}
				}
			}
		}
		
		@Override
		public byte getDevType() {
			return 3;
		}
	}
}
