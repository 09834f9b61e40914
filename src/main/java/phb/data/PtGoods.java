/*
 * Keeps a client-side list of goods-tracking records and drives the server requests that list,
 * add, update and delete them, plus map and GPS location lookups for a record's vehicle. Each
 * operation builds a request object from PtGoodsManage, attaches callbacks and passes it to
 * Execute. The list is shared: the list request fills this same object, and the add, update and
 * delete callbacks patch it or refetch it and then signal OnRefresh. When filter is set, it
 * narrows the list request.
 */
package phb.data;

import android.content.Context;

import gxt.common.INotifyEvent;
import gxt.common.YxdArrayList;

public class PtGoods extends PtCarBase {

	/**
	 * One goods-tracking record; the same shape serves as a row in list and as the query filter.
	 */
	public static class GoodsRec {
		public long id;
		public byte type;
		public int wantday;
		public byte state;
		public String billnum;
		public String owner;
		public String phone;
		public String name;
		public String driver;
		public String driverPhone;
		public String carNumber;
		public String carKey;
		public String start;
		public String end;

		/**
		 * Copies all fourteen fields from source into this record in place, so references to this
		 * object held elsewhere see the new values; a null source leaves the record unchanged.
		 */
		public void clone(GoodsRec source) {
			if (source != null) {
				id = source.id;
				type = source.type;
				wantday = source.wantday;
				state = source.state;
				billnum = source.billnum;
				owner = source.owner;
				phone = source.phone;
				name = source.name;
				driver = source.driver;
				driverPhone = source.driverPhone;
				carNumber = source.carNumber;
				carKey = source.carKey;
				start = source.start;
				end = source.end;
			}
		}
	}

	public static PtGoods Goods = null;

	/**
	 * The offline, session-error and reconnect events are taken from PtUser's event types, so this
	 * object reacts to those states in the same way.
	 */
	public PtGoods(Context context) {
		super(context);
		OnOffLine = new PtUser.OnOffLineEvent();
		OnSessionError = new PtUser.OnSessionErrorEvent();
		OnReOnLine = new PtUser.OnReOnLineEvent();
	}

	public YxdArrayList<GoodsRec> list = new YxdArrayList<GoodsRec>();
	/**
	 * 货物列表查询条件
	 */
	public GoodsRec filter = null;

	@Override
	public void Clear() {
		// The base state is cleared first, then the cached records, so a later GetGoodsList starts
		// from an empty list.
		super.Clear();
		if (list != null)
			list.clear();
	}

	/**
	 * Hands over this object's own list rather than a copy, so the response parsing clears and
	 * refills the records seen by getCount and getItem; OnRefresh is the completion event and the
	 * caller's callback is CallBack.
	 */
	public void GetGoodsList(INotifyEvent callback) {
		PtGoodsManage.PtExecGoodsGetList execObj;

		execObj = new PtGoodsManage.PtExecGoodsGetList();
		execObj.filter = filter;
		execObj.OnComplete = OnRefresh;
		execObj.CallBack = callback;
		execObj.list = list;
		Execute(execObj, true);
	}

	/**
	 * The caller's callback is the completion event, while the internal CallBack reacts to success
	 * by emptying the list and reloading it from the server, since the new record's server id is
	 * not read back here.
	 */
	public void Add(GoodsRec value, INotifyEvent callback) {
		PtGoodsManage.PtExecGoodsAdd execObj;

		if (value == null)
			return;
		execObj = new PtGoodsManage.PtExecGoodsAdd();
		execObj.value = value;
		execObj.ZlibParam = true;
		execObj.OnComplete = callback;
		execObj.CallBack = new INotifyEvent() {

			@Override
			public void exec(Object sender) {
				PtGoodsManage.PtExecGoodsAdd obj;

				if (sender != null
						&& sender.getClass() == PtGoodsManage.PtExecGoodsAdd.class) {
					obj = (PtGoodsManage.PtExecGoodsAdd) sender;
					if (obj.IsOK && obj.value != null) {
						list.clear();
						GetGoodsList(OnRefresh);
					}
				}
			}
		};
		Execute(execObj, true);
	}

	/**
	 * On success the local record with the same id is updated in place, or removed when the
	 * returned state is 2, and OnRefresh fires only when that id was found in the list.
	 */
	public void Update(GoodsRec value, INotifyEvent callback) {
		PtGoodsManage.PtExecGoodsUpdate execObj;

		if (value == null)
			return;
		execObj = new PtGoodsManage.PtExecGoodsUpdate();
		execObj.value = value;
		execObj.ZlibParam = true;
		execObj.OnComplete = callback;
		execObj.CallBack = new INotifyEvent() {

			@Override
			public void exec(Object sender) {
				PtGoodsManage.PtExecGoodsUpdate obj;
				int i;

				if (sender != null
						&& sender.getClass() == PtGoodsManage.PtExecGoodsUpdate.class) {
					obj = (PtGoodsManage.PtExecGoodsUpdate) sender;
					if (obj.IsOK && obj.value != null && obj.value.id >= 0) {
						i = indexOfId(obj.value.id);
						if (i >= 0) {
							if (obj.value.state == 2)
								list.remove(i);
							else
								list.get(i).clone(obj.value);
							if (OnRefresh != null)
								OnRefresh.exec(sender);
						}
					}
				}
			}
		};
		Execute(execObj, true);
	}

	/**
	 * The request identifies the record by billnum, but the local removal afterwards looks it up
	 * by id; nothing changes locally when that id is not in the list.
	 */
	public void Delete(GoodsRec value, INotifyEvent callback) {
		PtGoodsManage.PtExecGoodsDelete execObj;

		if (value == null)
			return;
		execObj = new PtGoodsManage.PtExecGoodsDelete();
		execObj.value = value;
		execObj.OnComplete = callback;
		execObj.CallBack = new INotifyEvent() {

			@Override
			public void exec(Object sender) {
				PtGoodsManage.PtExecGoodsDelete obj;
				int i;

				if (sender != null
						&& sender.getClass() == PtGoodsManage.PtExecGoodsDelete.class) {
					obj = (PtGoodsManage.PtExecGoodsDelete) sender;
					if (obj.IsOK && obj.value != null) {
						i = indexOfId(obj.value.id);
						if (i >= 0) {
							list.remove(i);
							if (OnRefresh != null)
								OnRefresh.exec(sender);
						}
					}
				}
			}
		};
		Execute(execObj, true);
	}

	public void SvrMapLoc(GoodsRec rec, INotifyEvent callback,
			INotifyEvent lbsNotify) {

		PtLbmpManage.PtExecLbmpMapLoc execObj = new PtLbmpManage.PtExecLbmpMapLoc();
		PtLbmp.LbmpCarRec item = new PtLbmp.LbmpCarRec();

		item.uid = -1;
		item.id = 0;
		item.stateCode = 0;
		item.name = rec.carNumber;
		item.driver = rec.driver;
		item.phone = rec.driverPhone;
		execObj.CallBack = callback;
		execObj.car = item;
		execObj.ObjType = PtLbmp.LBSObjectType.otWebShare;
		Execute(execObj, true);
		if (lbsNotify != null)
			lbsNotify.exec(null);
	}

	public void SvrGpsLoc(GoodsRec rec, INotifyEvent callback,
			INotifyEvent lbsNotify) {

		PtLbmpManage.PtExecLbmpGpsLoc execObj = new PtLbmpManage.PtExecLbmpGpsLoc();
		PtLbmp.LbmpCarRec item = new PtLbmp.LbmpCarRec();

		item.uid = -1;
		item.id = 0;
		item.stateCode = 0;
		// Unlike the map lookup, the GPS lookup names the vehicle by carKey rather than carNumber.
		item.name = rec.carKey;
		item.driver = rec.driver;
		item.phone = rec.driverPhone;
		// The GPS request goes out only when the terminal number it sends has 3 to 16 characters,
		// as in PtMan. With a null callback it goes out regardless, since there is no way to
		// report the error.
		if (((rec.carKey != null && rec.carKey.length() >= 3 && rec.carKey.length() <= 16) || callback == null)) {
			execObj.CallBack = callback;
			execObj.car = item;
			execObj.ObjType = PtLbmp.LBSObjectType.otWebShare;
			Execute(execObj, true);
			if (lbsNotify != null)
				lbsNotify.exec(null);
		} else {
			// Nothing is sent here and lbsNotify is not called; the failure goes straight to the
			// callback, for example when carKey is "AB" (2 characters).
			execObj.IsOK = false;
			execObj.ErrorMessage = "车辆数据的车牌号码非法，不能使用GPS定位！\n\n此问题可能以下原因所致:\n1. 车牌号码填写不正确.";
			callback.exec(execObj);
		}
	}

	public int getCount() {
		return (list == null) ? 0 : list.size();
	}

	/**
	 * Out-of-range indexes, such as -1 or getCount(), give null instead of throwing.
	 */
	public GoodsRec getItem(int index) {

		if (list != null && index < list.size() && index >= 0) {
			return list.get(index);
		} else
			return null;
	}

	/**
	 * Linear scan that returns the first match and skips null entries; -1 means not found or an
	 * empty list.
	 */
	public int indexOfId(long id) {
		GoodsRec item;

		if (list == null || list.size() == 0)
			return -1;
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			if (item != null && item.id == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A null or empty billnum gives -1 without scanning.
	 */
	public int indexOfBillnum(String billnum) {
		GoodsRec item;

		if (list == null || list.size() == 0 || billnum == null || billnum.length() == 0)
			return -1;
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			if (item != null && item.billnum.equals(billnum)) {
				return i;
			}
		}
		return -1;
	}
}
