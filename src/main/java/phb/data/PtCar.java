/*
 * Keeps the current account's vehicle list in memory and turns each user action (refresh, add,
 * update, delete, track queries, reports, messages, base-station location) into a request object
 * handed to Execute. Completion callbacks merge the replies back into list: a refresh replaces it
 * wholesale, while add, update and delete patch it by id. Last-position replies are parsed from
 * text into CarItem locations, and then each car's state is recomputed against the server time.
 * After a refresh, AddCar or AddCarStart changes the list, group counts and the reminder about
 * services that will soon expire are recomputed. At construction the object asks for its cache to
 * be loaded from the default file carcache.db.
 */
package phb.data;

import android.content.Context;
import android.text.format.DateFormat;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.MsgCommon.OnLoadCacheListener;

import phb.data.PtCarManage.PtExecGetCarInfo;
import phb.data.PtCarManage.PtExecGpsAddCar;
import phb.data.PtCarManage.PtExecGpsAddCarStart;
import phb.data.PtCarManage.PtExecGpsDeleteCar;
import phb.data.PtCarManage.PtExecGpsGetCarEx;
import phb.data.PtCarManage.PtExecGpsGetDatas;
import phb.data.PtCarManage.PtExecGpsGetDatasForMobile;
import phb.data.PtCarManage.PtExecGpsGetLastDatas;
import phb.data.PtCarManage.PtExecGpsGetLastDatasEx;
import phb.data.PtCarManage.PtExecGpsLbmpLoc;
import phb.data.PtCarManage.PtExecGpsMileageReport;
import phb.data.PtCarManage.PtExecGpsOilReport;
import phb.data.PtCarManage.PtExecGpsRefreshCar;
import phb.data.PtCarManage.PtExecGpsSendMsg;
import phb.data.PtCarManage.PtExecGpsUpdateCar;
import phb.data.PtLbmp.LbmpCarRec;
import phb.data.PtLbmp.LbmpState;
import phb.data.PtUser.OnOffLineEvent;
import phb.data.PtUser.OnReOnLineEvent;
import phb.data.PtUser.OnSessionErrorEvent;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PtCar extends PtCarBase {

	/**
	 * Shared static slot for one instance; it starts null and nothing in this class assigns it, so
	 * whoever creates the instance must set it before other code reads it.
	 */
	public static PtCar Car = null;
	
	public PtCar(Context context) {
		super(context);
		// The three session events are created before the cache load is requested, so they exist
		// from the moment the constructor returns.
		OnOffLine = new OnOffLineEvent();
		OnSessionError = new OnSessionErrorEvent();
		OnReOnLine = new OnReOnLineEvent();
		LoadCacheFromFile(null);
	}

	/**
	 * Cars of the current account, in the order the indices of getItem, indexOfId, indexOfCarKey
	 * and CalcCarState refer to; DoRefresh rebuilds it and the add, update and delete callbacks
	 * patch it.
	 */
	public List<CarRec> list = new ArrayList<>(0);
	
	@Override
	public void Clear() {
		super.Clear();
		// Only the list's contents are dropped; the list object itself is kept, so outside
		// references to it stay valid.
		if(list != null)
			list.clear();
	}
	
	//保存内存中的缓存到文件，可1次保存，也可实时保存
	//文件名如不填写，会写入默认文件carcache.db
	@Override
	public void SaveCacheToFile(String fname) {
		// Null and empty names both fall back to the default file, so save and load agree on
		// carcache.db unless a name is given.
		if((fname == null) || (fname.length() == 0))
			fname = "carcache.db";
		MsgCommon.SaveCacheToFile(fname, cache);
	}

	//从文件恢复缓存到内存中
	//文件名如不填写，会尝试载入默认文件carcache.db
	@Override
	public void LoadCacheFromFile(String fname) {
		if((fname == null) || (fname.length() == 0))
			fname = "carcache.db";
		MsgCommon.LoadCacheFromFile(fname, new OnLoadCacheListener() {
			@Override
			public void onLoadCache(ObjectInputStream in) {
				try {
					// The stream contents replace cache as a whole; if reading or the cast fails,
					// the exception is swallowed and the previous cache stays in place.
					cache = (HashMap) in.readObject();
				} catch (Exception e) {
					return;
				}
			}
		});
	}
	
	/**
	 * Fired by DoUpdateData after every last-position reply, whether it succeeded or not, and with
	 * a null sender when there is no car to ask about.
	 */
	public INotifyEvent OnDataChange = null;
	/**
	 * Used as the completion event of every GetCarInfoEx request; the per-call callback is
	 * attached separately as CallBack.
	 */
	public INotifyEvent OnGetCarEx = null;
	
	/************************************************************************************
	函数名称		:	Refresh
	函数功能		:	获取当前用户账户下的所有车辆信息
	参数列表		:	isReadCache 是否读取缓存
					callback 完成后的回调
	说 明 			: 	检索结果在list变量
	************************************************************************************/
	public void Refresh(boolean isReadCache, INotifyEvent callback) {
		// The caller decides whether a cached result may be read, but the result is always written
		// to the cache; CallBack routes the reply through DoRefresh, which rebuilds list and group
		// counts.
		PtExecGpsRefreshCar obj = new PtExecGpsRefreshCar();
		obj.isCacheRead = isReadCache;
		obj.isCacheWrite = true;
		obj.OnComplete = callback;
		obj.CallBack = new INotifyEvent() {
			
			@Override
			public void exec(Object sender) {
				DoRefresh(sender);					
			}
		};
		Execute(obj, true);
	}
	
	private String GetCarListStr()
	{
		// Builds a key string with a trailing separator and skips cars whose service has timed
		// out; e.g. keys A and B with B timed out give "A;", and an empty list gives "".
		String retStr = "";
		for(int i=0; i<getCount(); i++) {
			if(list.get(i).carState != CarState.cs_SvrTimeout)
				retStr += list.get(i).carKey + ";";
		}
		return retStr;
	}
	
	/************************************************************************************
	函数名称		:	GetCurrentDataEx
	函数功能		:	获取当前单辆或全部车辆信息
	参数列表		:	carid 如carid>0，表示只获取这1辆车的数据；否则获取当前用户所有车辆的当前位置数据
 	返 回 值		: 	结果通过OnDataChange事件通知
	************************************************************************************/
	public void GetCurrentDataEx(int carid) {

		String carids = "";
		// A carid of zero or less means all cars; if none qualify, DoUpdateData(null) still fires
		// OnDataChange so that listeners get a reply without any request being sent.
		if(carid <= 0) {
			carids = GetCarListStr();
			if((carids == null) || (carids.length() == 0)) {
				DoUpdateData(null);
				return;
			}
		}
		else
			carids = String.valueOf(carid);
		
		// The Ex request is used here, so its reply is parsed by the eight-field branch of
		// DoUpdateData.
		PtExecGpsGetLastDatasEx obj = new PtExecGpsGetLastDatasEx();
		obj.id = carids;
		obj.OnComplete = new INotifyEvent() {
			
			@Override
			public void exec(Object sender) {
				DoUpdateData(sender);
			}
		};
		Execute(obj, true);
	}


	/************************************************************************************
	函数名称		:	GetCarInfoEx
	函数功能		:	获取当前车辆信息(带最新的位置信息)
	参数列表		:	rec 车辆记录，其id须大于0
					callback 完成后的回调
	************************************************************************************/
	public void GetCarInfoEx(final CarRec rec, final INotifyEvent callback) {
		// Invalid input returns silently, without calling callback.
		if((rec == null) || (rec.id <= 0))
			return;

		PtExecGpsGetCarEx obj = new PtExecGpsGetCarEx();
		obj.id = rec.id;
		obj.car = rec;
		obj.CallBack = callback;
		obj.OnComplete = this.OnGetCarEx;
		Execute(obj, true);
	}
	
	public boolean LbmpLoc(final CarRec rec, final INotifyEvent callback, INotifyEvent lbsNotify)
	{
		// Returns true only when the server lookup request was executed; the direct path through
		// PtShareCar returns false.
		boolean sent = false;
		//基站定位
		if((rec == null) || (rec.id <= 0))
			return sent;
		
		// For devices that report base-station data themselves, a local LbmpCarRec is built and
		// sent straight to PtShareCar.Car.SvrMapLoc; nothing is sent when callback is null.
		if(deviceIsCanLBSSvr(rec.carKey)) {
			if(callback != null) {
				final LbmpCarRec item = new LbmpCarRec();
				item.driver = rec.driver;
				item.username = rec.driverTel;
				// The user name comes from the driver phone and falls back to the SIM only when
				// the record has more details loaded.
				if((item.username == null) || (item.username.length() == 0))
					if(rec.hasMore())
						item.username = rec.sim;
				item.id = -1;
				item.uid = PtUser.User.getUID();
				item.phone = rec.carKey;
				item.name = rec.carNumber;
				item.stateCode = LbmpState.lssReged.ordinal();
				if(lbsNotify != null)
					lbsNotify.exec(item);
				PtShareCar.Car.SvrMapLoc(item, callback, null);
			}
		}
		else
		{
			// For all other devices the server is first asked for the base-station record by car
			// number; on success that record goes to SvrMapLoc, and on failure callback receives
			// the request object itself.
			final PtExecGpsLbmpLoc obj = new PtExecGpsLbmpLoc();
			obj.CarNo = rec.carNumber;
			obj.OnComplete = new INotifyEvent() {
				
				@Override
				public void exec(Object sender) {
					PtExecGpsLbmpLoc obj2 = (PtExecGpsLbmpLoc )sender;
					if(obj2.IsOK)
						PtShareCar.Car.SvrMapLoc(obj2.rec, callback, null);
					else if(callback != null)
						callback.exec(obj2);
				}
			};		
			Execute(obj, true);
			// lbsNotify receives null right after the request is queued, before any reply, while
			// the direct path passes the built record instead.
			if(lbsNotify != null)
				lbsNotify.exec(null);
			sent = true;
		}
		return sent;
	}
	
	/************************************************************************************
	函数名称		:	GetDataList
	函数功能		:	获取指定车辆指定时间内的运行数据列表
	参数列表		:	rec 车辆记录
					start 开始时间
					end 结束时间
					list 存放结果的列表
					callback 完成后的回调
	************************************************************************************/
	public void GetDataList(final CarRec rec, Date start, Date end, List<CarItem> list, INotifyEvent callback)
	{
		// A null record or car key returns silently; start and end must be non-null, since getTime
		// is called on both.
		if((rec == null) || (rec.carKey == null) || (rec.carKey.length() < 0))
			return;
		
		PtExecGpsGetDatas obj = new PtExecGpsGetDatas();
		obj.carkey = rec.carKey;
		obj.startDate = start.getTime();
		obj.endDate = end.getTime();
		obj.list = list;
		// Both cache flags are set, so a stored result may answer the query and a new one is
		// stored.
		obj.isCacheRead = true;
		obj.isCacheWrite = true;
		obj.CallBack = callback;
		Execute(obj, true);
	}
	
	public void GetDataListForMobile(final CarRec rec, Date start, Date end, int offsetMode, List<CarItem> list, INotifyEvent callback) {
		if((rec == null) || (rec.carKey == null) || (rec.carKey.length() < 0))
			return;
		PtExecGpsGetDatasForMobile obj = new PtExecGpsGetDatasForMobile();
		obj.carkey = rec.carKey;
		obj.startDate = start.getTime();
		obj.endDate = end.getTime();
		obj.offsetMode = offsetMode;
		obj.list = list;
		
		// A query is valid only if start is before end, the span is at most 7 days and start is at
		// most 100 days ago, as counted by MsgCommon.getDateDays; e.g. a 9-day span is rejected.
		if((start.getTime() >= end.getTime()) || (MsgCommon.getDateDays(start, end) > 7) || (MsgCommon.getDateDays(start, new Date()) > 100))
		{
			// A rejected range is never sent: callback gets the request with IsOK false and the
			// message, and with a null callback nothing happens at all.
			if(callback != null) {
				obj.IsOK = false;
				obj.ErrorMessage = "您设定的时间范围无效哦! \n\n您只能查询开始时间和结束时间间隔不超过7天的数据，" +
									"并且开始时间距今不能超过100天。";
				callback.exec(obj);
			}
			
		}
		else {
			obj.isCacheRead = true;
			String start_str = DateFormat.format("yyyy-MM-dd HH:mm:ss", start).toString();
			String end_str = DateFormat.format("yyyy-MM-dd HH:mm:ss", end).toString();
			// The result is cached only for whole-day ranges: start formatted at " 00:00:00" and
			// end at " 23:59:59" give true, while an end at 18:30:00 gives false.
			obj.isCacheWrite = (start_str.indexOf(" 00:00:00") > 0) && (end_str.indexOf(" 23:59:59") > 0);
			obj.CallBack = callback;
			Execute(obj, true);
		}
	}
	
	public void AddCarStart(String devNo, String devPwd, int groupId, final INotifyEvent callback)
	{
		// The device password must be exactly six characters; bad input returns without calling
		// callback.
		if((devNo == null) || (devNo.length() == 0) || (devPwd == null) || (devPwd.length() != 6))
			return;
		PtExecGpsAddCarStart obj = new PtExecGpsAddCarStart();
		obj.devNo = devNo;
		obj.devPwd = devPwd;
		obj.groupId = groupId;
		obj.OnComplete = callback;
		obj.CallBack = new INotifyEvent() {
			
			@Override
			public void exec(Object sender) {
				PtExecGpsAddCarStart obj = (PtExecGpsAddCarStart) sender;
				// On success the new car is appended without a duplicate check, and then group
				// counts are recomputed.
				if(obj.IsOK && (obj.getCar() != null))
				{
		    		list.add(obj.getCar());
		    		doUpdateCarGroupCount();
				}
			}
		};
		Execute(obj, true);
	}
	
	public void AddCar(final CarRec rec, final INotifyEvent callback) {
		if(rec == null)
			return;
		
		PtExecGpsAddCar obj = new PtExecGpsAddCar();
		obj.car = rec;
		obj.OnComplete = callback;
		obj.CallBack = new INotifyEvent() {
			
			@Override
			public void exec(Object sender) {
				PtExecGpsAddCar obj = (PtExecGpsAddCar) sender;
				if(obj.IsOK)
				{
					// An upsert by id: an existing entry is updated in place through clone, so
					// references held elsewhere see the new values; otherwise the returned car is
					// appended.
					int i = indexOfId(obj.car.id);
					if(i >= 0)
						list.get(i).clone(obj.car);
					else
						list.add(obj.car);
		    		doUpdateCarGroupCount();
		    		PtCommon.isGpsCarListChange = true;
				}
			}
		};
		Execute(obj, true);
	}
	
	public void UpdateCar(final CarRec rec, final INotifyEvent callback) {
		if(rec == null)
			return;
		
		PtExecGpsUpdateCar obj = new PtExecGpsUpdateCar();
		obj.car = rec;
		// The caller's callback runs inside CallBack, after the local list has been patched, and
		// it runs on failure too.
		obj.CallBack = new INotifyEvent() {
			
			@Override
			public void exec(Object sender) {
				PtExecGpsUpdateCar obj = (PtExecGpsUpdateCar) sender;
				if(obj.IsOK)
				{
					int i = indexOfId(obj.car.id);
					if(i >= 0)
						list.get(i).clone(obj.car);
		    		PtCommon.isGpsCarListChange = true;
				}
				if(callback != null)
					callback.exec(sender);
			}
		};
		Execute(obj, true);
	}

	public void DeleteCar(final int id, final INotifyEvent callback) {
		if(id <= 0)
			return;
		
		PtExecGpsDeleteCar obj = new PtExecGpsDeleteCar();
		obj.id = id;
		obj.CallBack = new INotifyEvent() {
			
			@Override
			public void exec(Object sender) {
				PtExecGpsDeleteCar obj = (PtExecGpsDeleteCar) sender;
				if(obj.IsOK)
				{
					// On success the car with that id is removed from list; the caller's callback
					// then runs whatever the outcome.
					int i = indexOfId(obj.id);
					if(i >= 0)
						list.remove(i);
				}
				if(callback != null)
					callback.exec(sender);
			}
		};
		Execute(obj, true);
	}
	
	public void GetCarInfo(String devNo, final INotifyEvent callback) {
		if(devNo == null)
			return;
		
		// Device numbers shorter than six characters are ignored without calling callback.
		if(devNo.length() >= 6)
		{
			PtExecGetCarInfo obj = new PtExecGetCarInfo();
			obj.devNo = devNo;
			obj.CallBack = callback;
			Execute(obj, true);
		}
	}
	
	public void SendMsg(String carKey, int msgType, String msg, final INotifyEvent callback)
	{
		// No input check is made; the values go to the request as given.
		PtExecGpsSendMsg obj = new PtExecGpsSendMsg();
		obj.carKey = carKey;
		obj.msgType = msgType;
		obj.msg = msg;
		obj.CallBack = callback;
		Execute(obj, true);
	}
	
	public void MileageReport(String carKeys, int queryMode, Date start, Date end, final List<OdographRec> list, final INotifyEvent callback)
	{
		// Missing list or keys, or start after end, return silently; start and end must be
		// non-null.
		if((list == null) || (carKeys == null) || (carKeys.length() == 0) || (start.getTime() > end.getTime()))
			return;
		
		// An end time in the future is clamped to now; e.g. an end one hour ahead is replaced by
		// the current time.
		if(end.getTime() > System.currentTimeMillis())
			end = new Date();
		
		PtExecGpsMileageReport obj = new PtExecGpsMileageReport();
		obj.carKeys = carKeys;
		obj.queryMode = queryMode;
		obj.start = start;
		obj.end = end;
		obj.list = list;
		obj.CallBack = callback;
		Execute(obj, true);
	}
	
	public void OilReport(String carKeys, Date start, Date end, final List<OilReportRec> list, final INotifyEvent callback)
	{
		if((list == null) || (carKeys == null) || (carKeys.length() == 0) || (start.getTime() > end.getTime()))
			return;
		
		// The same guard and clamping as MileageReport, without a query mode.
		if(end.getTime() > System.currentTimeMillis())
			end = new Date();
		
		PtExecGpsOilReport obj = new PtExecGpsOilReport();
		obj.carKeys = carKeys;
		obj.start = start;
		obj.end = end;
		obj.list = list;
		obj.CallBack = callback;
		Execute(obj, true);
	}
	
	
	protected void DoRefresh(Object sender) {
		if(sender != null) {
			// Only an exact PtExecGpsRefreshCar is handled, since getClass is compared with ==, so
			// subclasses are not matched.
			if(sender.getClass() == PtExecGpsRefreshCar.class) {
				PtExecGpsRefreshCar obj = (PtExecGpsRefreshCar) sender;
				list.clear();
				if(obj.getCount()>0){
					for(int i=0; i<obj.getCount(); i++) {
						list.add(obj.list.get(i));
					}
					// The items are moved, not shared: after copying, the request's list is
					// emptied, so it can't be reused as a second copy.
					obj.list.clear();		//由于是直接转移到本属性中，这里才可以清空
				}
				doUpdateCarGroupCount();
			}
		}

		// OnRefresh fires even when the sender is null or of another type, so listeners always get
		// an answer.
		if(OnRefresh != null)
			OnRefresh.exec(sender);
	}
	
	private void doUpdateCarGroupCount()
	{
		if((PtCarGroup.CarGroup != null) && 
				PtCarGroup.CarGroup.getCount() > 0) {
			//更新车辆组内的车辆数量
			int _soonCnt = 0;		//将到期车辆数
			// Each group except the last two gets the number of cars with a matching groupId; e.g.
			// with five groups, indices 0 to 2 are counted, index 4 gets the expiry count below,
			// and index 3 is left as it was.
			for(int i=0; i<PtCarGroup.CarGroup.getCount()-2; i++) {
				
				int gid = PtCarGroup.CarGroup.getItem(i).id;
				int cnt = 0;
				for(int j=0; j<list.size(); j++) {
					CarRec e = list.get(j);
					if(e.groupId == gid)
						cnt ++;
				}
				PtCarGroup.CarGroup.getItem(i).count = cnt;
			}
			//更新最后一个分组(服务即将到期)的车辆数量
			int _expireCnt = 0;
			long _curTime = System.currentTimeMillis();
			for(int i=0; i<list.size(); i++) {
				CarRec e = list.get(i);
				// Timed-out cars, cars with no expiry date and cars whose expiry has already
				// passed are not counted.
				if(e.carState != CarState.cs_SvrTimeout) {
					//30天内和7天内到期设备数的循环累加
					if((e.expirationDate != null) && (e.expirationDate.getTime() > _curTime)) {
						// Hours left until expiry; e.g. 200 hours counts in the 30-day total only,
						// while 100 hours counts in both the 30-day and the 7-day totals.
						int _tt = MsgCommon.getDateHours(e.expirationDate.getTime(), _curTime);
						//720小时，即30天内到期
						if(_tt < 30*24) _expireCnt ++;
						//1周内到期
						if(_tt < 24*7) _soonCnt ++;
					}
				}
			}
			// The last group holds the count of services ending within 30 days, not a per-groupId
			// count.
			PtCarGroup.CarGroup.getItem(PtCarGroup.CarGroup.getCount()-1).count = _expireCnt;
			//即将到期设备通知
			if((_soonCnt > 0) && 
					(MsgCommon.getDateHours(_curTime, PtConfig.Config.lastNotifyTimeoutDev) > 24)) {
				//每提醒24小时做一次
				PtConfig.Config.lastNotifyTimeoutDev = _curTime;
				String tips = String.format("在未来的7天内，您有 %d 台将会服务到期的设备 (详情请查看我的车辆中车组页的服务即将到期车辆列表)，请及时联系代理或总部客服续费。", _soonCnt);
				PtChatData.chat.createSysMsg(context, 
						"尊敬的用户您好", 
						tips);
				PtChatData.chat.SaveToFile("");
			}
		}		
	}

	public int indexOfCarKey(String carKey)
	{
		if((list == null) || (carKey == null))
			return -1;
		// Linear search; each entry must have a non-null carKey, since equals is called on it.
		for(int i=0; i<getCount(); i++)
		{
			if(list.get(i).carKey.equals(carKey))
				return i;
		}
		return -1;
	}

	public int indexOfId(int id)
	{
		// Negative ids return -1, but id 0 can still match an entry.
		if((list == null) || (id < 0))
			return -1;
		for(int i=0; i<getCount(); i++)
		{
			if(list.get(i).id == id)
				return i;
		}
		return -1;
	}
	
	//更新所有车辆的状态，通过与当前服务器时间进行比对的算法
	public void UpdateState(Date svrTime)
	{
		// Every car is re-rated against the same server time, so all states refer to one moment.
		for(int i=0; i<getCount(); i++)
		{
			list.get(i).carState = CalcCarState(i, svrTime);
		}
	}
	
	//计算车辆状态，通过与当前服务器时间进行比对的算法，这是最重要的1个计算，必须准确哦
	private CarState CalcCarState(int index, Date svrTime)
	{
		CarState ret = null;
		 // Thresholds in seconds: 900 for being online at all and 120 for a speed report to still
		 // count as moving.
		 final int _idelDelay = 		15 * 60;	//在900秒内有任何数据汇报都算在线
		 final int _overSpeedDelay = 	2 * 60;		//在120秒内有当前车速汇报都算行驶中，速度小于5算静止
		
		CarRec car = list.get(index);
		// Service timeout is checked first and outranks every location-based state.
		if(car.isSvrTimeout(svrTime))
			ret =	CarState.cs_SvrTimeout;
		else if(car.location != null)
        {
	        // A report less than 900 seconds old counts as online; base-station online with both
	        // latitude and longitude at 0 or below gives cs_BSOnline; older or missing reports
	        // fall to cs_BSOnline or cs_Offline by the status flag alone.
	        if (MsgCommon.getDateSecond(svrTime, car.location.reportTime) < _idelDelay)
	        {
	        	//15分钟内有任何数据汇报都算在线
	        	if((car.location.status != null) && (car.location.status.isBSOnline()) && 
	        			((car.location.latitude <= 0) && (car.location.longitude <= 0))) {
	        		//基站定位上线，且经纬度等位置数据被屏蔽
                    ret = CarState.cs_BSOnline;
	        	}	        		
	        	else if ((car.location.speeding < 5)			//速度小于5
			        || (MsgCommon.getDateSecond(svrTime, car.location.reportTime) >= _overSpeedDelay))				
				{
		            // Online but slower than 5, or with a report 120 seconds old or more, counts
		            // as stopped; e.g. speed 60 reported 300 seconds ago gives cs_Stop.
		            ret =	CarState.cs_Stop;		//120秒内如有当前车速汇报都算行驶中
				}
		        else
		        {
		        	// A maxSpeed of 0 turns off speeding checks; e.g. maxSpeed 80 and speed 85
		        	// reported 30 seconds ago give cs_OverSpeed.
		        	if ((car.maxSpeed > 0) && (car.location.speeding >= car.maxSpeed))
		            {
		        		//超速
		                ret =	CarState.cs_OverSpeed;
		            }
		            else
		            {
		            	//正常状态
		                ret =	CarState.cs_Normal;
		            }
		        }
	        }
	        else
	        {
	        	//离线前，先判断是否基站在线(即有地址信息)
	        	if((car.location == null) || (car.location.status == null))			//这个判断不代表是基站定位
	        		ret =	CarState.cs_Offline;
	        	else if(car.location.status.isBSOnline())
	        		ret = CarState.cs_BSOnline;
	        	else
	        		ret =	CarState.cs_Offline;
	        }
        }
        else
        {
        	//离线前，先判断是否基站在线(即有地址信息)
        	if((car.location == null) || (car.location.status == null))			//这个判断不代表是基站定位
        		ret =	CarState.cs_Offline;
        	else if(car.location.status.isBSOnline())
        		ret = CarState.cs_BSOnline;
        	else
        		ret = CarState.cs_Offline;
        }
		return ret;
	}
	
	//取车辆GPS位置信息，结果通过OnDataChange事件通知
	protected void DoUpdateData(Object sender) {	
		
		if(sender != null) {
			if(sender.getClass() == PtExecGpsGetLastDatas.class) {
				PtExecGpsGetLastDatas obj = (PtExecGpsGetLastDatas)sender;
		    	if(obj.IsOK){					// 获取成功							
					Date svrTime = new Date(0);
					// Reply layout: the first line holds the server time, and the second line
					// holds ';'-separated records of comma-separated fields.
					String[] s = obj.ResultContent.split("\\r\\n");
					if(s.length != 0) {
						svrTime = MsgCommon.StrToDate(s[0], "yyyy-MM-dd kk:mm:ss");
					}
					if(s.length > 1) {
						s = s[1].split(";");
						if(s.length > 0)
						{
							CarItem item = null;
							int j;
							for(int i=0; i<s.length; i++) {
								String[] subitem = s[i].split(",");
								//lat, lon, spd, dir, status, dt, carno
								if(subitem.length == 7) {
									// Records without exactly seven fields, or whose key is not in
									// list, are skipped and leave that car unchanged.
									j = indexOfCarKey(subitem[6]);
									if(j != -1) {
										item = null;
										try {
											item = new CarItem(
													MsgCommon.StrToDate(subitem[5], "yyyy-MM-dd kk:mm:ss"),
													Double.valueOf(subitem[0]).doubleValue(),
													Double.valueOf(subitem[1]).doubleValue(),
													Short.valueOf(subitem[2]).shortValue(),
							    					Double.valueOf(subitem[3]).doubleValue(),
							    					Byte.valueOf(subitem[4]).byteValue());
										} catch (Exception e) {
											// If a field fails to parse, the car's location is set
											// to null and its previous position is lost.
											item = null;
										}
										list.get(j).location = item;
									}
								}
							}
						}
					}
					// States are recomputed after parsing even if no record matched, so cars
					// without new data are re-rated too.
					UpdateState(svrTime);
		    	}
			}
			if(sender.getClass() == PtExecGpsGetLastDatasEx.class) {
				PtExecGpsGetLastDatasEx obj = (PtExecGpsGetLastDatasEx)sender;
		    	if(obj.IsOK){					// 获取成功							
					Date svrTime = new Date(0);
					String[] s = obj.ResultContent.split("\\r\\n");
					if(s.length != 0) {
						svrTime = MsgCommon.StrToDate(s[0], "yyyy-MM-dd kk:mm:ss");
					}
					if(s.length > 1) {
						s = s[1].split(";");
						if(s.length > 0)
						{
							CarItem item = null;
							int j;
							for(int i=0; i<s.length; i++) {
								String[] subitem = s[i].split(",");
								//lat, lon, spd, dir, status, 整数值, dt, carno
								if(subitem.length == 8) {
									j = indexOfCarKey(subitem[7]);
									if(j != -1) {
										item = null;
										try {
											item = new CarItem(
													MsgCommon.StrToDate(subitem[6], "yyyy-MM-dd kk:mm:ss"),
													Double.valueOf(subitem[0]).doubleValue(),
													Double.valueOf(subitem[1]).doubleValue(),
													Short.valueOf(subitem[2]).shortValue(),
							    					Double.valueOf(subitem[3]).doubleValue(),
							    					Byte.valueOf(subitem[4]).byteValue(),
													Integer.valueOf(subitem[5]).intValue());
										} catch (Exception e) {
											item = null;
										}
										list.get(j).location = item;
									}
								}
							}
						}
					}
					UpdateState(svrTime);
		    	}				
			}
		}
		// Fired for every sender, including null and failed replies.
		if(OnDataChange != null)
			OnDataChange.exec(sender);
	}

	public CarRec getItem(int index) {
		// An index out of range returns null rather than throwing.
		if((list != null) && (index < list.size()) && (index >= 0))
			return list.get(index);
		else
			return null;
	}

	public int getCount() {
		return (list == null) ? 0 : list.size();
	}

	//判断设备是否支持基站定位上报功能
	static public boolean deviceIsCanLBSSvr(String carKey) {
		// True for smartphone keys and for 11-character keys starting with '6'; e.g. '6' followed
		// by ten digits is true.
		return deviceIsSmartPhone(carKey)
				||
				((carKey != null) && (carKey.length() == 11) && (carKey.charAt(0) == '6'));
	}

	
	//是否个人智能手机设备号
	static public boolean deviceIsSmartPhone(String carKey) {
		// Only the length (12) and the first character '9' are checked; the remaining characters
		// may be anything.
		return (carKey != null) && (carKey.length() == 12) && (carKey.charAt(0) == '9');
	}
	
	//是否个人智能手机设备号，且首位之后全为数字
	static public boolean deviceIsSmartPhoneEx(String carKey)
	{
		// Also requires every character after the first to be a digit; e.g. '9' followed by ten
		// digits and an 'x' is false.
		boolean isSmart = deviceIsSmartPhone(carKey);
		if(isSmart) {
			for(int i=1; i<carKey.length(); i++) {
				char v = carKey.charAt(i);
				if((v < '0') || (v > '9'))
					return false;
			}
		}
		return isSmart;
	}
	
	public String[] getNames() {
		String[] rets = null;
		// An empty list gives null, not an empty array; otherwise the names follow list order.
		if (getCount() < 1)
			rets = null;
		else {
			rets = new String[list.size()];
			for(int i=0; i<list.size(); i++)
				rets[i] = list.get(i).carNumber;
		}
		return rets;
	}
}
