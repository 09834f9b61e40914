/*
 * Persists login and app settings as one binary stream in config.db under the cache path. A static
 * initializer creates the shared Config instance and loads it when the class loads, and finalize
 * writes it back. Save and Load walk the same field order, so a field added to one must go in the
 * same place in the other. Fields after the short marker 10 are read only when that marker
 * matches. The history list of names and passwords is stored in the same stream and edited through
 * addToHisUserList and removeFromHisUserList.
 */
package phb.data;

import GalviZa.PtExecBase;

import gxt.common.CityManage;
import gxt.common.MsgBase;
import gxt.common.MsgCommon;
import gxt.common.MsgStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class PtConfig extends MsgBase {
	public static PtConfig Config = null;
	static {
		Config = new PtConfig();
		// A null name selects the default config.db path.
		Config.LoadFromFile(null);
	}
	//-----------------
	public boolean RememberPwd = true;
	public boolean RememberUser = true;
	public String UserName = null;
	public String Password = null;
	public String DevPassword = null;
	public String CustomServerIP = null;
	/**
	 * Defaults to PtExecBase.DefaultPort until a saved value is loaded.
	 */
	public int CustomServerPort = PtExecBase.DefaultPort;
	public String DefaultCityName = null;
	public String CarNumber = null;
	public String NickName = null;
	public int UserIcon = 0;
	public boolean firstuse = false;
	//-----------------
	//当前城市信息
	public String CityName; //城市名称
	public String WeatherCacheFileName;
	//其它缓存
	public double latitude = 0;
	public double longitude = 0;
	public long lastNotifyTimeoutDev = 0;
	/**
	 * Name and password pairs, with passwords written Base64-encoded.
	 */
	public List<HisUserRec> hisUserList = new ArrayList<HisUserRec>(0);
	public boolean help_main_001 = false;
	public boolean help_main_002 = false;
	public boolean help_main_003 = false;
	public boolean help_main_004 = false;
	public boolean help_main_005 = false;
	public boolean help_main_006 = false;
	public boolean help_gps_001 = false;
	public boolean help_gps_002 = false;
	public boolean help_gps_003 = false;
	public boolean help_gps_004 = false;
	public boolean help_gps_005 = false;
	public boolean help_gps_006 = false;
	public boolean help_lbmp_001 = false;
	public boolean help_lbmp_002 = false;
	public boolean help_lbmp_003 = false;
	//-----------------
	@Override
	protected void finalize() {
		if (Config!=null) Config.SaveToFile(null);
		try {
			super.finalize();
		} catch (Throwable e) {
		}
	}
	//保存对象
	@Override
	public void Save(MsgStream avOut) {
		// Writing starts at position 0, so the stream holds only this object's fields.
		avOut.position = 0;
		WriteText(avOut,UserName);
		WriteText(avOut,MsgCommon.StrToBase64(Password));
		WriteBoolean(avOut,RememberPwd);
		WriteBoolean(avOut,RememberUser);
		WriteText(avOut,CustomServerIP);
		WriteInt(avOut,CustomServerPort);
		WriteText(avOut,CityName); //城市名称
		WriteText(avOut,WeatherCacheFileName); //天气预报
		WriteText(avOut,DefaultCityName); //城市名称
		WriteText(avOut,DevPassword); //开发人员密码
		WriteBoolean(avOut,firstuse); //是否第一次使用
		WriteDouble(avOut,latitude);
		WriteDouble(avOut,longitude);
		WriteLong(avOut,lastNotifyTimeoutDev);
		WriteString(avOut,CarNumber);
		WriteInt(avOut,hisUserList.size());
		if (hisUserList.size()>0) {
			for (int i=0; i<hisUserList.size(); i++) {
				HisUserRec item = hisUserList.get(i);
				// Writing stops at the first entry with an empty name or password.
				if (item.name==null||item.name.length()<=0) break;
				if (item.pwd==null||item.pwd.length()<=0) break;
				WriteInt(avOut,i);
				WriteString(avOut,item.name);
				WriteString(avOut,MsgCommon.StrToBase64(item.pwd));
			}
		}
		// Marker that Load reads back to decide whether the block below is present.
		WriteWord(avOut, (short)10);
		WriteString(avOut,NickName);
		WriteInt(avOut,UserIcon);
		WriteBoolean(avOut,help_main_001);
		WriteBoolean(avOut,help_main_002);
		WriteBoolean(avOut,help_main_003);
		WriteBoolean(avOut,help_main_004);
		WriteBoolean(avOut,help_main_005);
		WriteBoolean(avOut,help_main_006);
		WriteBoolean(avOut,help_gps_001);
		WriteBoolean(avOut,help_gps_002);
		WriteBoolean(avOut,help_gps_003);
		WriteBoolean(avOut,help_gps_004);
		WriteBoolean(avOut,help_gps_005);
		WriteBoolean(avOut,help_gps_006);
		WriteBoolean(avOut,help_lbmp_001);
		WriteBoolean(avOut,help_lbmp_002);
		WriteBoolean(avOut,help_lbmp_003);
	}
	//读取对象
	@Override
	public void Load(MsgStream avIn) {
		try {
			avIn.position = 0;
			UserName = ReadText(avIn);
			// Passwords are written through MsgCommon.StrToBase64 and decoded here.
			Password = MsgCommon.Base64ToStr(ReadText(avIn));
			RememberPwd = ReadBoolean(avIn);
			RememberUser = ReadBoolean(avIn);
			CustomServerIP = ReadText(avIn);
			CustomServerPort = ReadInt(avIn);
			CityName = ReadText(avIn); //城市名称
			WeatherCacheFileName = ReadText(avIn); //天气预报
			DefaultCityName = ReadText(avIn); //城市名称
			DevPassword = ReadText(avIn); //开发人员密码
			firstuse = ReadBoolean(avIn); 
			latitude = ReadDouble(avIn);
			longitude = ReadDouble(avIn);
			lastNotifyTimeoutDev = ReadLong(avIn);
			CarNumber = ReadString(avIn);
			int cnt = ReadInt(avIn);
			if (cnt>0) {
				int index;
				for (int i=0; i<cnt; i++) {
					index = ReadInt(avIn);
					// Each history record carries its own position; a mismatch, or an empty name
					// or password, ends reading of the list.
					if (index!=i) break;
					//读取记录
					HisUserRec item = new HisUserRec();
					item.name = ReadString(avIn);
					item.pwd = MsgCommon.Base64ToStr(ReadString(avIn));
					if (item.name==null||item.name.length()<=0) break;
					if (item.pwd==null||item.pwd.length()<=0) break;
					hisUserList.add(item);
				}
			}
			int version = ReadWord(avIn);
			// Any other marker value leaves the nickname, icon and help flags at their current
			// values.
			if(version == 10){
				NickName = ReadString(avIn);
				UserIcon = ReadInt(avIn);
				help_main_001 = ReadBoolean(avIn);
				help_main_002 = ReadBoolean(avIn);
				help_main_003 = ReadBoolean(avIn);
				help_main_004 = ReadBoolean(avIn);
				help_main_005 = ReadBoolean(avIn);
				help_main_006 = ReadBoolean(avIn);
				help_gps_001 = ReadBoolean(avIn);
				help_gps_002 = ReadBoolean(avIn);
				help_gps_003 = ReadBoolean(avIn);
				help_gps_004 = ReadBoolean(avIn);
				help_gps_005 = ReadBoolean(avIn);
				help_gps_006 = ReadBoolean(avIn);
				help_lbmp_001 = ReadBoolean(avIn);
				help_lbmp_002 = ReadBoolean(avIn);
				help_lbmp_003 = ReadBoolean(avIn);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		//城市名称转换
		if (CityName==null||CityName.length()==0) {
			// These checks run even if reading failed partway: an empty city name, or one
			// CityManage maps to a code below 1, is replaced by DefaultCityName, and afterwards a
			// plate number longer than 8 chars is reset to null.
			CityName = DefaultCityName;
		}
		else if (CityManage.CityNameToCityCode(CityName)<1) {
			CityName = DefaultCityName;
		}
		//车牌号码
		if (CarNumber!=null&&CarNumber.length()>8) CarNumber = null;
	}
	//保存到文件
	public void SaveToFile(String fname) {
		MsgStream msg = new MsgStream();
		Save(msg);
		// IO errors while writing are ignored, so a failed save is not reported.
		if (fname==null||fname.length()==0) fname = MsgCommon.getCachePath() + "config.db";
		try {
			msg.SaveToFile(fname);
		} catch (IOException e) {
		}
	}
	//从文件读取
	public void LoadFromFile(String fname) {
		MsgStream msg = new MsgStream();
		if (fname==null||fname.length()==0) fname = MsgCommon.getCachePath() + "config.db";
		try {	
			// Load runs only if the file was read; otherwise every field keeps its current value.
			msg.LoadFromFile(fname);
			Load(msg);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	//添加到用户列表
	public void addToHisUserList(String name,String pwd) {
		if (name==null||name.length()<=0) return;
		if (pwd==null||pwd.length()<=0) return;
		for (int i=0; i<hisUserList.size(); i++) {
			HisUserRec item = hisUserList.get(i);
			// Names match exactly; an existing name keeps its slot and only its password is
			// updated.
			if (item.name.equals(name)) {
				if (!item.pwd.equals(pwd)) item.pwd = pwd; //修改口令
				return;
			}
		}
		HisUserRec item = new HisUserRec();
		item.name = name;
		item.pwd = pwd;
		hisUserList.add(item);
	}
	//从用户列表中删除用户
	public void removeFromHisUserList(String name) {
		if (name==null||name.length()<=0) return;
		for (int i=0; i<hisUserList.size(); i++) {
			HisUserRec item = hisUserList.get(i);
			if (item.name.equals(name)) {
				// Only the first matching entry is removed.
				hisUserList.remove(i);
				return;
			}
		}
	}
	//昵称
	public String getNickName() {
		if (NickName!=null&&NickName.length()!=0)
			return NickName;
		else {
			// Falls back to the logged-in user's nickname, or an empty string when there is no
			// user.
			return (PtUser.User!=null)?PtUser.User.getNickName():"";			
		}
	}
	//历史用户对象
	public static class HisUserRec {
		public String name;
		public String pwd;
	}
}
