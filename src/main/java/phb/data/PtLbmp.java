/*
 * Keeps a paged, position-indexed list of vehicle records and sends vehicle location, state and
 * SMS requests through the inherited Execute, always tagged with the object type from getObjType.
 * GetCarList first works out the smallest run of empty slots to fetch, GetCarListEx fetches a
 * given window directly, and both go through execGetCarList. When a list reply arrives, DoGetList
 * resizes the list to the server's total and drops the page into place at its start offset, then
 * fires onDataChange. The getListing counter is raised when a list request is sent and lowered
 * when its reply arrives; while it is non-zero, new list, open-location and state requests are
 * refused by calling the callback with null.
 */
package phb.data;

import android.content.Context;
import android.util.Log;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.YxdArrayList;

import java.io.ObjectInputStream;
import java.util.Date;
import java.util.HashMap;

public abstract class PtLbmp extends PtCarBase{
	
	/**
	 * Static, so the cache file is loaded once per process however many instances are built.
	 */
	private static boolean cacheisInit=false;

	/**
	 * Each constant carries a fixed integer code from -1 to 3, read through getIndex.
	 */
	public enum LBSObjectType { oTNull(-1), otPrivate(0), otShare(1), otWebShare(2), oTLocPerson(3); 
	    private int index; 
	    private LBSObjectType(int i){index=i;} 
	    public int getIndex(){return index;} 
	    } 	
	
	public static enum LbmpState {lssUnknown, lssUnreged, lssPending, lssReged, lssNotSupported, }
	
	/**
	 * Keeps the list object itself and empties it, so anything holding a reference to the list
	 * sees the clear.
	 */
	@Override
	public void Clear() {
		super.Clear();
		if(list!=null)
			list.clear();
	}

	public PtLbmp(Context context) {
		super(context);
		OnOffLine=new PtUser.OnOffLineEvent();
		OnSessionError=new PtUser.OnSessionErrorEvent();
		OnReOnLine=new PtUser.OnReOnLineEvent();
		
		// Only the first constructed instance loads the cache, and it uses the default file name
		// because null is passed.
		if(cacheisInit==false)
		{
			LoadCacheFromFile(null);
			cacheisInit=true;
		}
	}

	public static class LbmpCarMoreRec
	{
		public String Address; //车辆所在位置
		public String BaoXianKaHao; //保险卡号
		public String CheJiaHaoMa; //车架号码
		public String DriverAddr; //驾驶员地址
		public String DriverIDCard; //驾驶员身份证
		public String DriverOtherTel; //驾驶员其它电话
		public String DriverTel; //驾驶员电话
		public byte DriverXB; //驾驶员性别
		public String FDJH; //发动机号
		public String HuoYunZhuangTai; //货运状态:重车、空车，没有则为空
		public String JiaShiZhiZhao; //驾驶执照
		public String LinkAddr; //联系人地址
		public String LinkIDCard; //联系人身份证
		public String LinkOtherTel; //联系人其它电话
		public String LinkPhone; //联系人的手机号码
		public String LinkTel; //联系人电话
		public String Linkman; //联系人
		public byte LinkmanXB; //联系人性别
		public String Remark; //备     注
		public String UserPhone; //企业电话
		public String UserTel; //用户电话
		public String YunYingZhengShu; //运营证书
		
		/**
		 * Copies every field from source by reference; a null source leaves this record unchanged.
		 */
		public void clone(LbmpCarMoreRec source)
		{
			if(source!=null)
			{
				LinkmanXB=source.LinkmanXB;
				DriverXB=source.DriverXB;
				HuoYunZhuangTai=source.HuoYunZhuangTai;
				FDJH=source.FDJH;
				CheJiaHaoMa=source.CheJiaHaoMa;
				BaoXianKaHao=source.BaoXianKaHao;
				YunYingZhengShu=source.YunYingZhengShu;
				Linkman=source.Linkman;
				LinkTel=source.LinkTel;
				LinkOtherTel=source.LinkOtherTel;
				LinkPhone=source.LinkPhone;
				LinkIDCard=source.LinkIDCard;
				LinkAddr=source.LinkAddr;
				JiaShiZhiZhao=source.JiaShiZhiZhao;
				DriverTel=source.DriverTel;
				DriverOtherTel=source.DriverOtherTel;
				DriverIDCard=source.DriverIDCard;
				DriverAddr=source.DriverAddr;
				UserTel=source.UserTel;
				UserPhone=source.UserPhone;
				Address=source.Address;
				Remark=source.Remark;
			}
		}
		
	}

	public static class LbmpCarRec
	{
		public int id; //车辆自动标识
		public int uid; //用户自动标识
		public double latitude; //车辆纬度
		public double longitude; //车辆经度
		public int autoLocId; //车辆上传定位区域
		public int cityCode; //城市代码
		public int stateCode; //车辆报备状态:0-未报备,1-已报备,2-报备中,3-已认证,4-未提供服务
		public java.util.Date lastLocateTime; //车辆定位时间
		public java.util.Date createDate; //车辆添加时间
		public String length; //车辆长度
		public String cheKuan; //车宽
		public String cheGao; //车高
		public String duWei; //吨位
		public String rongJi; //容积
		public String name; //车牌号
		public String carType; //车型
		public String path; //常运行线路
		public String driver; //驾 驶 员
		public String phone; //手机号码
		public String username; //车主名称
		public String usercompany; //车主公司
		public String position; //提供的服务位置
		
		/**
		 * Keeps the first three characters and appends eight asterisks, e.g. "13812345678" gives
		 * "138********"; null or a phone of three characters or fewer is returned as is.
		 */
		public String getEncryptPhone()
		{
			if(phone!=null && phone.length()>3)
				return phone.substring(0,3)+"********";
			else
				return phone;
		}
		
		/**
		 * Codes 1 and 3 both map to lssReged, and -1 and 0 both map to lssUnreged; any code
		 * outside -1..4 gives lssUnknown.
		 */
		public LbmpState state()
		{
			LbmpState ret;
			switch (stateCode) {
			case -1:
			case 0:
				ret=LbmpState.lssUnreged;
				break;
			case 1:
				ret=LbmpState.lssReged;
				break;
			case 2:
				ret=LbmpState.lssPending;
				break;
			case 3:
				ret=LbmpState.lssReged;
				break;
			case 4:
				ret=LbmpState.lssNotSupported;
				break;
			default:
				ret=LbmpState.lssUnknown;
				break;
			}
			return ret;
		}
		
		public LbmpCarMoreRec more; //车辆扩展信息
		
		/**
		 * Scalars, strings and the two Date references are assigned directly, so the dates are
		 * shared with source. The extra record is copied field by field into this record's own
		 * object, creating it if needed, and becomes null when source has none.
		 */
		public void clone(LbmpCarRec source)
		{
			if(source!=null)
			{
				id=source.id;
				uid=source.uid;
				latitude=source.latitude;
				longitude=source.longitude;
				autoLocId=source.autoLocId;
				cityCode=source.cityCode;
				stateCode=source.stateCode;
				lastLocateTime=source.lastLocateTime;
				createDate=source.createDate;
				
				length=source.length;
				cheKuan=source.cheKuan;
				cheGao=source.cheGao;
				duWei=source.duWei;
				rongJi=source.rongJi;
				name=source.name;
				carType=source.carType;
				path=source.path;
				driver=source.driver;
				phone=source.phone;
				username=source.username;
				usercompany=source.usercompany;
				position=source.position;
				
				if(source.more!=null)
				{
					if(more==null)
						more=new LbmpCarMoreRec();
					more.clone(source.more);
				}else
				{
					more=null;
				}
			}
		}
		
	}

	///=-----------------------------------车辆列表访问方法和过程-------------------------------------=
	
	public YxdArrayList<LbmpCarRec> list=new YxdArrayList<LbmpCarRec>();
	/**
	 * When set, it is sent with list requests and city codes are then ignored.
	 */
	public LbmpCarRec filter=null;
	public int[] citycodes=null;
	public INotifyEvent onDataChange=null;
	
	/**
	 * Written only by getBestIndex and read by GetCarList right after it returns true.
	 */
	private int bestStart=0;  //最后一次取的最优开始位置
	private int bestCount=0;   //最优一页可以有的个数
	
	/**
	 * Counts list requests sent but not yet answered; DoGetList lowers it only for list replies.
	 */
	private int getListing=0;  //0表示未取，大于0表示等待取列表的事件处理完毕
	
	private String sortColumnName=null;    //排序字段
	public boolean sortDesc=true;     //排序是否降序
	
	abstract public int indexOfId(int id);

	protected LBSObjectType getObjType()
	{
		return LBSObjectType.otPrivate;
	}
	
	@Override
	public void SaveCacheToFile(String fname) {
		// An empty or null name falls back to "lbmpcache.db".
		MsgCommon.SaveCacheToFile(fname==null||fname.length()==0?"lbmpcache.db":fname, cache);
	}

	@Override
	public void LoadCacheFromFile(String fname) {
		MsgCommon.LoadCacheFromFile(fname==null||fname.length()==0?"lbmpcache.db":fname,new MsgCommon.OnLoadCacheListener() {
			
			@Override
			public void onLoadCache(ObjectInputStream in) {
				try {
					// Any read or cast failure is swallowed, leaving the cache as it was before
					// the call.
					cache=(HashMap)in.readObject();
				} catch (Exception e) {
				}
			}
		});
	}
	
	
	
	/**
	 * A null rec, or no logged-in user, ends with callback(null) and no request.
	 */
	public void SvrMapLoc(LbmpCarRec rec,INotifyEvent callback, INotifyEvent lbsNotify)
	{
		if(!PtUser.User.Logined || rec==null )
		{
			if(callback!=null)
				callback.exec(null);
			return;
		}

		PtLbmpManage.PtExecLbmpMapLoc  execObj=new PtLbmpManage.PtExecLbmpMapLoc();
		execObj.CallBack=callback;
		execObj.car=rec;
		execObj.ObjType=getObjType();
		// lbsNotify fires once the request has been passed to Execute, not when the reply comes
		// back.
		Execute(execObj, true);
		
		if(lbsNotify!=null)
			lbsNotify.exec(null);
	}

	public void GetCarList(int start,int count,int[] citycodes,INotifyEvent callback)
	{
		// The request is sent only when getBestIndex finds empty slots and no list request is
		// pending; otherwise the caller gets callback(null). The fetched window is
		// bestStart/bestCount, not the start/count passed in.
		if(getBestIndex(start, count) && getListing==0)    //可以执行
		{
			PtLbmpManage.PtExecLbmpGetList execObj=new PtLbmpManage.PtExecLbmpGetList();
			execObj.start=bestStart;
			execObj.count=bestCount;
			Log.d("getBestIndex", "start="+bestStart+",count="+bestCount);
			execGetCarList(execObj,citycodes,callback);
		}
		else
		{
			if(callback!=null)
				callback.exec(null);
		}
	}

	public void GetCarListEx(int start, int count, boolean isCache, boolean isUpdate, int []citycodes, INotifyEvent callback)
	{
		if(getListing!=0)
		{
			if(callback!=null)
				callback.exec(null);
			return;
		}
		
		PtLbmpManage.PtExecLbmpGetList execObj=new PtLbmpManage.PtExecLbmpGetList();
		execObj.start=start;
		// A negative count means one default page of 18; a count of 0 is sent as 0.
		if(count<0)
			execObj.count=18;
		else
			execObj.count=count;
		if(isCache)
		{
			// With caching on, isUpdate skips the cached read but the reply is still written to
			// the cache.
			execObj.isCacheRead=!isUpdate;
			execObj.isCacheWrite=true;
		}
		execGetCarList(execObj,citycodes,callback);
	}

	public void GetCarInfoEx(LbmpCarRec rec,INotifyEvent callback)
	{
		// Only records with a positive id are queried; anything else returns callback(null).
		if(rec==null || rec.id<=0)
		{
			if(callback!=null)
				callback.exec(null);
			return;
		}

		PtLbmpManage.PtExecLbmpGetCarEx  execObj=new PtLbmpManage.PtExecLbmpGetCarEx();
		execObj.OnComplete = callback;
		execObj.car = rec;
		execObj.ObjType = getObjType();
		Execute(execObj, true);
	}

	public void SvrOpenLoc(LbmpCarRec rec,INotifyEvent callback, INotifyEvent lbsNotify)
	{
		if(!PtUser.User.Logined || getListing!=0 || rec==null )
		{
			if(callback!=null)
				callback.exec(null);
			return;
		}
		PtLbmpManage.PtExecLbmpOpenLoc  execObj=new PtLbmpManage.PtExecLbmpOpenLoc();
		execObj.OnComplete = callback;
		execObj.car = rec;
		execObj.ObjType = getObjType();
		Execute(execObj, true);

		if(lbsNotify!=null)
			lbsNotify.exec(null);
	}

	public void SvrGetState(LbmpCarRec rec,INotifyEvent callback, INotifyEvent lbsNotify)
	{
		if(!PtUser.User.Logined || getListing!=0 || rec==null )
		{
			if(callback!=null)
				callback.exec(null);
			return;
		}
		
		PtLbmpManage.PtExecLbmpGetState  execObj=new PtLbmpManage.PtExecLbmpGetState();
		execObj.OnComplete = callback;
		execObj.car = rec;
		execObj.ObjType = getObjType();
		Execute(execObj, true);

		if(lbsNotify!=null)
			lbsNotify.exec(null);
	}

	public void SvrCityLoc(LbmpCarRec rec, INotifyEvent callback, INotifyEvent lbsNotify)
	{
		if(!PtUser.User.Logined || rec==null )
		{
			if(callback!=null)
				callback.exec(null);
			return;
		}
		
		PtLbmpManage.PtExecLbmpCityLoc  execObj=new PtLbmpManage.PtExecLbmpCityLoc();
		execObj.CallBack=callback;
		execObj.car=rec;
		execObj.ObjType=getObjType();
		Execute(execObj, true);
        
        if(lbsNotify!=null)
        	lbsNotify.exec(null);
	}


	public void SvrGpsLoc(LbmpCarRec rec, INotifyEvent callback, INotifyEvent lbsNotify)
	{
		if(!PtUser.User.Logined || rec==null )
		{
			if(callback!=null)
				callback.exec(null);
			return;
		}

    	PtLbmpManage.PtExecLbmpGpsLoc   execObj=new PtLbmpManage.PtExecLbmpGpsLoc();
    	// && binds before ||, so the request goes out when the plate is 3 to 10 characters long,
    	// or when there is no callback to report to. rec.name is read here, so it must be
    	// non-null.
    	if(rec.name.length()>=3 && rec.name.length()<=10 || callback==null)
    	{
    		execObj.CallBack=callback;
			execObj.car=rec;
			execObj.ObjType=getObjType();
			Execute(execObj, true);
	        
	        if(lbsNotify!=null)
	        	lbsNotify.exec(null);
    	}
    	else
    	{
    		// The rejection reuses the unsent request object to carry the error to the caller.
    		execObj.IsOK=false;
    		execObj.ErrorMessage="车辆数据的车牌号码非法，不能使用GPS定位！";
    		callback.exec(execObj);
    	}
	}


	public void SvrSendSms(String[] phones,String msg,INotifyEvent callback, INotifyEvent lbsNotify)
	{
		if(!PtUser.User.Logined || phones==null || phones.length==0 || msg==null || msg.length()==0)
		{
			if(callback!=null)
				callback.exec(null);
			return;
		}
		
		PtLbmpManage.PtExecLbmpSendSms  execObj=new PtLbmpManage.PtExecLbmpSendSms();
		execObj.OnComplete =callback; 
		// Runs when the reply comes back and copies the server's remaining SMS points onto the
		// logged-in user's info; the caller's own handler is OnComplete.
		execObj.CallBack=new INotifyEvent(){     //回传数据时更新短信的费用点数
			@Override
			public void exec(Object sender) {
				if(sender!=null)
				{
					PtLbmpManage.PtExecLbmpSendSms obj=(PtLbmpManage.PtExecLbmpSendSms)sender;
					if(PtUser.User!=null)
						PtUser.User.Info.SmsPoint=obj.smsPoint;
				}
			}
		};
		execObj.ZlibParam=true;
		execObj.msg=msg;
		execObj.phones=phones;
		Execute(execObj, true);

		if(lbsNotify!=null)
			lbsNotify.exec(null);
	}

	private void execGetCarList(PtLbmpManage.PtExecLbmpGetList execObj,int[] citycodes,INotifyEvent callback)
	{
		// Raised before Execute; it stays raised until DoGetList handles the matching reply.
		getListing++;
		execObj.ZlibParam=true;
		execObj.OnComplete=callback;
		execObj.CallBack=new INotifyEvent() {   //回传数据时需要从最优值搬到真正的列表中
			@Override
			public void exec(Object sender) {
				DoGetList(sender);
			}
		};
		execObj.filter=filter;
		execObj.objtype=getObjType();
		if(filter==null)
		{
			execObj.citycodes=citycodes;
			// The stored copy does not change if the caller later changes its array, but the
			// request itself gets the caller's array.
			if(citycodes!=null)  //拷贝一份数据
			{
				this.citycodes=new int[citycodes.length];
				System.arraycopy(citycodes, 0, this.citycodes, 0, citycodes.length);
			}
			else
				this.citycodes=null;
		}
		else
		{
			execObj.citycodes=null;
			this.citycodes=null;
		}
		execObj.sortcolumn=sortColumnName;
		execObj.desc=sortDesc;
		Execute(execObj,true);
	}
	
	private void DoGetList(Object sender)
	{	
		if(sender==null)
			return;
		
		// Replies of any other class are ignored and do not touch getListing.
		if(sender.getClass()==PtLbmpManage.PtExecLbmpGetList.class)
		{
			PtLbmpManage.PtExecLbmpGetList obj=(PtLbmpManage.PtExecLbmpGetList)sender;
			
			getListing--;
			
			if(obj.IsOK)
			{
				// A smaller list is replaced by a new one sized to the server total; a larger one
				// is cut from the end down to maxCount; an equal one is kept.
				if(list==null || list.size()<obj.maxCount)  //多出来的当少
				{
					list=new YxdArrayList<LbmpCarRec>(obj.maxCount);  
				}
				else if(list==null || list.size()==obj.maxCount)
				{
					
				}
				else
				{
					for(int i=list.size()-1;i>=obj.maxCount;i--)
					{
						list.remove(i);
					}	
				}
				
				// Page entry j goes to slot start+j; e.g. start 18 and count 18 fill slots 18 to
				// 35.
				if(obj.count>0)
				{
					int j=0;
					for(int i=obj.start;i<(obj.start+obj.count);i++)
					{
						LbmpCarRec value=obj.list.get(j);
						list.set(i, value);
						j++;
					}
				}
					
			}
			
			// Fires for every list reply, failed ones too, so listeners must check IsOK on the
			// sender.
			if(onDataChange!=null)
				onDataChange.exec(sender);
		}
	}
	
	/**
	 * private 内部函数：计算最优的开始位置和个数，存入bestStart和bestCount
	 * @param start
	 * @param count
	 * @return 是否有需要获取的数据
	 * 
	 * 计算方式：
	 *  以start为起始向后找到第一个没有值(id<=0)的项f1；
	 *  从start+count向前最多到f1，找到第一个没有值的项s1，计算个数
	 *  s1-f1+1
	 */
	private boolean getBestIndex(int start,int count)
	{
		// The search starts at start and runs up to start+count, clamped to the last index. fidx
		// is the first empty slot (null or id<=0) in that range, and idx is the last empty slot
		// scanning back to fidx. The run is then extended forwards over empty slots when it
		// reaches the range end, and backwards when it begins at start, up to 18 slots. Example:
		// 100 slots, 0-19 filled, start 10, count 20 gives fidx 20, idx 30, count1 11, then a
		// forward extension to bestStart 20, bestCount 18.
		int i,fidx=-1;  //相同部分的地址f1
		int m = 0;
		
		if(count>0)
		{
			///计算相同部分的区间
			m=start+count;            //修改查找范围，和总个数比
			// An empty list makes m equal -1, so no slot is scanned and the method returns false.
			if(m>=getCount())
				m=getCount()-1;
			for(i=start;i<=m;i++)
				if(getItem(i)==null || getItem(i).id<=0)
				{                           //找到搜索匹配的开头位置
					fidx=i;
					break;
				}
			if(fidx<0)
				return false;
			
			//找到不同部分的尾部
			int idx=fidx;
			for(i=m;i>fidx;i--)
				if(getItem(i)==null || getItem(i).id<=0)
				{
					idx=i;
					break;
				}
			
			///开始地址加个数
			int start1=fidx;
			int count1=idx-fidx+1;
			             
			if(count1>0)
			{           ///扩展个数：总共有这么多的个数要取
				if(count1<18 && fidx+count1-1==m)   //向后预取一批的情况
				{
					for(i=fidx+count1;i<fidx+18;i++)    //向后扩展连续的空项
						if(getItem(i)!=null && getItem(i).id>0)
							break;
					//修正有效个数
					count1=i-fidx;
				}
				if(count1<18 && fidx==start)   //向前预取一批的情况
				{
					idx=fidx-(18-count1);  //多补足到18个
					if(idx<0)
						idx=0;
					//开头不允许<0
					for(i=fidx-1;i>=idx;i--)    //向前扩展连续的空项
						if(getItem(i)!=null && getItem(i).id>0)
							break;
					//修正
					start1=i+1;
					// fidx equals start here, so this adds the empty slots found before start.
					count1=count1+(start-start1);
				}
				
				//最多只能取18个到list的包中
				if(count1>18)
					count1=18;
				
				bestStart=start1;
				bestCount=count1;
				
				if(count1<=0)
					return false;
				else
					return true;
			}
			else
				return false;
		}
		else    ///使用默认参数
		{
			// A count of 0 or less skips the search and asks for 18 items from start.
			bestStart=start;
			bestCount=18;
			return true;
		}
	}
	
		
	public int getCount()
	{
		return list==null?0:list.size();
	}
	
	/**
	 * Returns null for any index outside the list rather than throwing.
	 */
	public LbmpCarRec getItem(int index)
    {
		return list==null||index>=list.size()||index<0?null:list.get(index);
    }	
}
