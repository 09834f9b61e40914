/*
 * Keeps the car-group list shown to the user and edits it through the server requests in
 * PtCarGroupManage. Refresh sends a list request whose completion lands in DoRefresh, which
 * rebuilds list as one fixed head entry, then the server's groups, then two fixed tail entries.
 * AddCarGroup and DeleteCarGroup patch that list in place once the server answers, and the lookup
 * methods read it. Because the tail entries always sit at the end, inserting and listing names
 * work relative to list.size()-2. One shared instance can be held in the static CarGroup field.
 */
package phb.data;

import android.content.Context;

import gxt.common.INotifyEvent;

import java.util.ArrayList;
import java.util.List;

import phb.data.PtCarGroupManage.PtExecGpsAddCarGroup;
import phb.data.PtCarGroupManage.PtExecGpsDeleteCarGroup;
import phb.data.PtCarGroupManage.PtExecGpsRefreshCarGroup;
import phb.data.PtCarGroupManage.PtExecGpsUpdateCarGroup;

//车组
public class PtCarGroup extends PtCarBase {
	/**
	 * Shared instance slot; nothing in this class assigns it.
	 */
	public static PtCarGroup CarGroup = null;
	
	/**
	 * After each refresh the order is [id 1 head, server groups..., id 0, id -1].
	 */
	public List<CarGroupRec> list = new ArrayList<CarGroupRec>(0);
	//构造
	public PtCarGroup(Context context)
	{
		super(context);
		// The offline, session-error and re-online handlers are instances of PtUser's nested event
		// classes.
		OnOffLine = new PtUser.OnOffLineEvent();
		OnSessionError = new PtUser.OnSessionErrorEvent();
		OnReOnLine = new PtUser.OnReOnLineEvent();
	}

	@Override
	public void Clear()
	{
		super.Clear();
		// Base state is cleared first, then the group list, so a later getCount returns 0.
		if (list!=null) list.clear();
	}
	//刷新车组列表
	public void Refresh(boolean isReadCache)
	{
		//刷新数据
		PtExecGpsRefreshCarGroup execObj = new PtExecGpsRefreshCarGroup();
		// The caller decides whether a cached response may be used; the result is always written
		// to the cache.
		execObj.isCacheRead = isReadCache;
		execObj.isCacheWrite = true;
		execObj.OnComplete = new INotifyEvent(){
				@Override
				public void exec(Object sender) {
					DoRefresh(sender);
				}
		};
		Execute(execObj,true);
	}
	//Gps增加车组
	public void AddCarGroup(CarGroupRec value,final INotifyEvent callback)
	{
		PtExecGpsAddCarGroup execObj = new PtExecGpsAddCarGroup();
		execObj.value = value;
		execObj.OnComplete = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				PtExecGpsAddCarGroup obj = (PtExecGpsAddCarGroup)sender;
				// Inserting at size()-2 keeps the new group in front of the fixed id 0 and id -1
				// tail entries; e.g. with 6 entries it lands at index 4, and the tail moves to 5
				// and 6. The caller's callback runs whether or not the add succeeded.
				if (obj.IsOK) list.add(list.size()-2,obj.value);
				if (callback!=null) callback.exec(sender);
			}
		};
		Execute(execObj,true);
	}
	//Gps修改车组
	public void UpdateCarGroup(CarGroupRec value,INotifyEvent callback)
	{
		PtExecGpsUpdateCarGroup execObj = new PtExecGpsUpdateCarGroup();
		execObj.value = value;
		// The local list is not changed here; only the caller's callback sees the result.
		execObj.CallBack = callback;
		Execute(execObj,true);
	}
	//Gps删除车组
	public void DeleteCarGroup(final int id,final INotifyEvent callback)
	{
		// Ids of 0 or below, which include the fixed tail entries, send nothing, and the callback
		// is never called.
		if (id>0) {
			PtExecGpsDeleteCarGroup execObj = new PtExecGpsDeleteCarGroup();
			execObj.id = id;
			execObj.CallBack = new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					PtExecGpsDeleteCarGroup obj = (PtExecGpsDeleteCarGroup)sender;
					if (obj.IsOK) {
						// The row is found by id when the reply arrives, so inserts or removals
						// made in between do not shift which entry is removed.
						int i = indexOfId(obj.id);
						if (i>=0) list.remove(i);
					}
					if (callback!=null) callback.exec(sender);
				}
			};
			Execute(execObj,true);
		}
	}
	private CarGroupRec createCarGroup(int id,int parent,String name,int tag,boolean child)
	{
		CarGroupRec rec = new CarGroupRec();
		rec.id = id;
		rec.parent = parent;
		rec.child = child;
		rec.name = name;
		rec.tag = tag;
		return rec;
	}
	//回调函数:刷新列表
	protected void DoRefresh(Object sender)
	{
		// Only a refresh request rebuilds the list; OnRefresh still fires for any sender.
		if ((sender!=null)&&(sender.getClass()==PtExecGpsRefreshCarGroup.class)) 
		{
			PtExecGpsRefreshCarGroup obj = (PtExecGpsRefreshCarGroup)sender;
			list.clear();
			// Fixed head entry with id 1, marked as having children.
			list.add(createCarGroup(1,0,"我的车组",0,true));
			if (obj.getCount()>0)
			{
				for (int i=0; i<obj.getCount(); i++) list.add(obj.list.get(i));
				// Emptying the request's list after copying leaves the records held only by this
				// list.
				obj.list.clear();
			}
			// Example: 3 server groups give a list of 6 entries, with these two tail entries at
			// indexes 4 and 5.
			list.add(createCarGroup(0,0,"未分组车辆",0,false));
			list.add(createCarGroup(-1,0,"服务即将到期车辆",0,false));
		}
		if (OnRefresh!=null) OnRefresh.exec(sender);
	}
	//读取属性
	public CarGroupRec getItem(int index)
	{
		// Out-of-range indexes return null instead of throwing.
		if (list!=null&&index<list.size()&&index>=0)
			return list.get(index);
		else
			return null;
	}
	public int getCount()
	{
		return (list==null)?0:list.size();
	}
	public int indexOfId(int id)
	{
		int ret = -1;
		// Linear scan that returns the first matching index, or -1.
		for (int i=0;i<getCount();i++) {
			if (list.get(i).id==id) {
				ret = i;
				break;
			}
		}
		return ret;
	}
	public String[] getNames()
	{
		String rets[] = null;
		// Fewer than 3 entries returns null. Example: 6 entries give 4 names, the head plus 3
		// groups, leaving out the two tail entries.
		if (getCount()<3) return rets;
		rets = new String[list.size()-2];
		for (int i=0;i<list.size()-2;i++) rets[i] = list.get(i).name;
		return rets;
	}
	public CharSequence idToName(int groupId)
	{
		int i = indexOfId(groupId);
		// Unknown ids give an empty string.
		if (i<0)
			return "";
		else
			return list.get(i).name;
	}
	//内部类
	public static class CarGroupRecList {
		/**
		 * Pairs one group record with its cars and an online count that is set separately, not
		 * derived from the child list.
		 */
		private CarGroupRec value;
		private List<CarRec> groupChild;
		private int onlineChildCount = 0 ;
		
		public CarGroupRecList()
		{
			
		}
		public CarGroupRecList(CarGroupRec value,List<CarRec> groupChild){
			this.value = value;
			if(groupChild != null)
				this.groupChild = groupChild;
			else
				this.groupChild = new ArrayList<CarRec>(0);
		}
		
		public void add(CarRec u){
			if(groupChild == null)
				groupChild = new ArrayList<CarRec>(0);
			groupChild.add(u);
		}
		
		public void remove(CarRec u){
			if(groupChild != null)
				groupChild.remove(u);
		}
		
		public void remove(int index){
			if(groupChild != null)
				groupChild.remove(index);
		}

		public int getChildSize() {
			return (groupChild == null)?0:groupChild.size();
		}
		public int getOnlineChildSize() {
			return onlineChildCount;
		}
		public void setOnlineChildSize(int value){
			this.onlineChildCount = value;
		}
		public CarRec getChild(int index) {
			return (groupChild == null)?null:groupChild.get(index);
		}
		public void setChild(int index,CarRec value) {
			if(groupChild != null)
				groupChild.set(index, value);
		}
		public String getGroupName(){
			if(value == null)
				value = new CarGroupRec();
			return value.name;
		}
		public void setGroupName(String groupName){
			if(value == null)
			{
				value = new CarGroupRec();
				value.name = groupName;
			}
			else
				value.name = groupName;
		}
		public CarGroupRec getValue() {
			return value;
		}
		public void setValue(CarGroupRec value) {
			this.value = value;
		}
		public List<CarRec> getGroupChild() {
			return groupChild;
		}
		public void setGroupChild(List<CarRec> groupChild) {
			if(groupChild != null){
				// A non-null list replaces the current one by reference; a null argument empties
				// the existing list instead.
				this.groupChild = null;
				this.groupChild = groupChild;
			}
			else
				this.groupChild.clear();
		}
		public void clear()
		{
			if(groupChild != null)
				groupChild.clear();
		}
	}
}
