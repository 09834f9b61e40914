/*
 * Holds a list of person records and keeps it in step with the server through the inherited
 * Execute. GetManList fills the shared list using the current filter. After a successful Add the
 * list is cleared and reloaded; after Update the matching entry is overwritten; after Delete the
 * matching entry is removed. SvrMapLoc and SvrGpsLoc wrap a person into a temporary vehicle record
 * and send it as a web-share location request. Refreshes are reported through the inherited
 * OnRefresh handler.
 */
package phb.data;

import android.content.Context;

import gxt.common.INotifyEvent;
import gxt.common.YxdArrayList;

public class PtMan extends PtCarBase {

	public static class ManRec
	{
		public long id;
		public byte sex;
		public int age;
		public byte linksex;
		public int linkage;
		public String billnum;
		public String linkman;
		public String phone;
		public String linkphone;
		public String username;
		public String relation;
		public String carKey; //设备号
		public String linkaddr;
		/**编辑数据专用
		 * 
		 * @param source
		 */
		public void clone(ManRec source)
		{
			if(source!=null)
			{
				carKey=source.carKey;
				id=source.id;
				sex=source.sex;
				age=source.age;
				linksex=source.linksex;
				linkage=source.linkage;
				billnum=source.billnum;
				linkman=source.linkman;
				phone=source.phone;
				linkphone=source.linkphone;
				username=source.username;
				relation=source.relation;
				linkaddr=source.linkaddr;
			}
		}
	}

	
	/**
	 * Static slot for one shared instance; nothing in this class assigns it.
	 */
	public static PtMan Man=null;  //全局变量
	public YxdArrayList<ManRec> list=new YxdArrayList<ManRec>();  //列表项
	public ManRec filter=null;  //过滤因子
	
	
	@Override
	public void Clear() {
		super.Clear();
		if(list!=null)
		  list.clear();
	}


	public PtMan(Context context) {
		super(context);
		OnOffLine=new PtUser.OnOffLineEvent();
		OnSessionError=new PtUser.OnSessionErrorEvent();
		OnReOnLine=new PtUser.OnReOnLineEvent();
	}

	
	public void GetManList(INotifyEvent callback)
	{
		PtManManage.PtExecManGetList  execObj=new PtManManage.PtExecManGetList();	
		execObj.filter=filter;
		// OnRefresh gets the completion, while the caller's callback is set as CallBack.
		execObj.OnComplete=OnRefresh;
		execObj.CallBack=callback;
		// The request gets this same list object, not a copy.
		execObj.list=list;
		Execute(execObj, true);
	}
	
	public void Add(ManRec value,INotifyEvent callback)
	{
		// A null value returns without calling the callback.
		if(value==null)
			return;

		PtManManage.PtExecManAdd execObj=new PtManManage.PtExecManAdd();
		execObj.value=value;
		execObj.ZlibParam=true;                      ///***启用实际通讯数据压缩
		execObj.OnComplete=callback;                 ///***转入真正返回数据时的处理
		execObj.CallBack=new INotifyEvent() {        ///***执行时需要更新列表数据
			
			@Override
			public void exec(Object sender) {
				if(sender!=null)
				{
					if(sender.getClass()==PtManManage.PtExecManAdd.class)
					{
						PtManManage.PtExecManAdd obj=(PtManManage.PtExecManAdd)sender;
						if(obj.IsOK)
						{
							if(obj.value!=null)    ///***添加数据成功，重新获得一次列表
							{
								// The list is emptied before the reload, so readers briefly see
								// zero items.
								list.clear();
								GetManList(OnRefresh);
							}
						}
					}
				}
			}
		};
		Execute(execObj, true);
	}
	
	public void Update(ManRec value,INotifyEvent callback)
	{
		if(value==null)
			return;
		
		PtManManage.PtExecManUpdate execObj=new PtManManage.PtExecManUpdate();
		execObj.value=value;
		execObj.ZlibParam=true;                     ///***启用实际通讯数据压缩
		execObj.OnComplete=callback;                ///***把回传的数据交于例用者处理
		execObj.CallBack=new INotifyEvent() {       ///***在执行之后需要更新列表中的数据
			
			@Override
			public void exec(Object sender) {
				if(sender!=null)
				{
					if(sender.getClass()==PtManManage.PtExecManUpdate.class)
					{
						PtManManage.PtExecManUpdate obj=(PtManManage.PtExecManUpdate)sender;
						// The id is matched with this class's long-based indexOfId. A record that
						// is not in the list is ignored and no refresh fires.
						if(obj.IsOK && obj.value!=null && obj.value.id>=0)   ///***更新列表中的数据对象
						{
							int i=indexOfId(obj.value.id);
							if(i>=0)
							{
								// Copies the values into the existing entry instead of replacing
								// it, so references already held to that record see the new data.
								list.get(i).clone(obj.value);  ///***本地数据和服务器统一
								if(OnRefresh!=null)
									OnRefresh.exec(sender);
							}
						}
					}
				}
			}
		};
		Execute(execObj, true);
	}
	
	public void Delete(ManRec value,INotifyEvent callback)
	{
		if(value==null)
			return;
		
		PtManManage.PtExecManDelete execObj=new PtManManage.PtExecManDelete();
		execObj.value=value;
		execObj.OnComplete=callback;
		execObj.CallBack=new INotifyEvent() {
			
			@Override
			public void exec(Object sender) {
				if(sender!=null)
				{
					if(sender.getClass()==PtManManage.PtExecManDelete.class)
					{
						PtManManage.PtExecManDelete obj=(PtManManage.PtExecManDelete)sender;
						if(obj.IsOK && obj.value!=null)
						{
							// Only the first entry with that id is removed, and OnRefresh fires
							// only when one was found.
							int i=indexOfId(obj.value.id);
							if(i>=0)
							{
								list.remove(i);
								if(OnRefresh!=null)
									OnRefresh.exec(sender);
							}
						}
					}
				}
			}
		};
		Execute(execObj, true);
	}
			
	/**
	 * rec must be non-null. Unlike the vehicle version, there is no login check before the request
	 * is sent.
	 */
	public void SvrMapLoc(ManRec rec,INotifyEvent callback, INotifyEvent lbsNotify)
	{
		PtLbmpManage.PtExecLbmpMapLoc execObj=new PtLbmpManage.PtExecLbmpMapLoc();
		PtLbmp.LbmpCarRec item=new PtLbmp.LbmpCarRec();
		item.uid=-2;
		item.id=0;
		item.stateCode=0;   //状态未报备
		item.name=rec.username;//用用户名作为车辆名称
		item.driver=rec.username; 
		item.phone=rec.phone;     
		execObj.CallBack=callback; //直接返回前台处理代码
		execObj.car=item;
		execObj.ObjType=PtLbmp.LBSObjectType.otWebShare;
		
		Execute(execObj, true);
		
		if(lbsNotify!=null)
			lbsNotify.exec(null);
	}
	

	public void SvrGpsLoc(ManRec rec, INotifyEvent callback, INotifyEvent lbsNotify)
	{
    	PtLbmpManage.PtExecLbmpGpsLoc   execObj=new PtLbmpManage.PtExecLbmpGpsLoc();
    	PtLbmp.LbmpCarRec item=new PtLbmp.LbmpCarRec();
    	item.uid=-1;
    	item.id=0;
    	item.stateCode=0;  //状态未报备
    	item.name=rec.carKey;//以设备号作为车辆名称
    	item.driver=rec.username;
    	item.phone=rec.phone;
    	// A carKey of 3 to 16 characters is sent. With no callback, the request is sent whatever
    	// the carKey, since && binds before ||.
    	if(rec.carKey!=null && rec.carKey.length()>=3 && rec.carKey.length()<=16 || callback==null)
    	{
			execObj.CallBack=callback;
			execObj.car=item;
			execObj.ObjType=PtLbmp.LBSObjectType.otWebShare;
			
			Execute(execObj, true);
	        
	        if(lbsNotify!=null)
	        	lbsNotify.exec(null);
    	}
    	else
    	{
    		execObj.IsOK=false;
    		execObj.ErrorMessage="设备号非法，不能使用GPS定位！\n\n此问题可能以下原因所致:\n"+
    							 "1. 未设置用户信息中终端号码."+
    							 "\n2. 终端号码填写不正确.";
    		callback.exec(execObj);
    	}
	}
	
	
    public int getCount()
	{
		return list==null?0:list.size();
	}
	
	public ManRec getItem(int index)
    {
		return list==null||index>=list.size()||index<0?null:list.get(index);
    }
	
	/**
	 * Linear scan that returns the first index whose id matches, or -1.
	 */
	public int indexOfId(long id)
    {
		if(list==null || list.size()==0)
			return -1;
		
		for(int i=0;i<list.size();i++)
		{
			ManRec rec=list.get(i);
			if(rec!=null && rec.id==id)
				return i;
		}
		return -1;
    }
	
	/**
	 * Exact, case-sensitive match on billnum; returns the first hit, or -1 for an empty list or
	 * empty key.
	 */
	public int indexOfBillnum(String billnum)
    {
		if(list==null || list.size()==0 || billnum==null || billnum.length()==0)
			return -1;
		
		for(int i=0;i<list.size();i++)
		{
			ManRec rec=list.get(i);
			if(rec!=null && rec.billnum.equals(billnum))
				return i;
		}
		return -1;
    }

}
