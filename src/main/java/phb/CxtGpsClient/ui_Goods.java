/*
 * Goods list screen built on ui_Base_GoodsMan: it supplies the layout and adapter, loads the
 * shared PtGoods.Goods list, and handles row taps, long presses and location requests. A long
 * press or icon tap stores the row in curgoods, which the menu listeners, delete and modif then
 * act on, so curgoods must be set before they run. The search dialog fills its fields from the
 * shared filter and, on Find, writes them back and reloads the list. Adding and editing open
 * ui_Goods_Info. Deleting and marking goods as received go through PtGoods.Goods, and their
 * callbacks repaint the list.
 */
package phb.CxtGpsClient;

import GalviZa.YxdAlertDialog;
import GalviZa.YxdContextMenu;
import GalviZa.YxdDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import phb.data.PtGoods;
import phb.data.PtGoodsManage;

import ui.common.YxdCarNumberInput;

public class ui_Goods extends ui_Base_GoodsMan {
	
	/**
	 * Record chosen by the last long press or icon tap; the menu listeners and the delete and
	 * modif dialogs read this field instead of a list position, and it stays null until a row is
	 * chosen.
	 */
	private PtGoods.GoodsRec curgoods = null;
	
	@Override
	protected int getContentView() {
		return R.layout.ui_goods;
	}
	
	@Override
	protected YxdGoodsListViewAdapter getListViewAdapter(Context context) {
		return new YxdGoodsListViewAdapter(context);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// Registered on the shared PtGoods.Goods object so data changes repaint the visible rows;
    	// it replaces any handler set earlier. The null check covers events that arrive while
    	// lstView is not set.
    	PtGoods.Goods.OnRefresh = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				if (lstView != null)
					lstView.invalidateViews();
			}
		};
		
    }
	
	@Override
	protected void find()
	{
		// Opens the search dialog prefilled from the shared filter; on Find, the filter is created
		// if it is missing, overwritten from the dialog fields, and the list is reloaded from
		// scratch.
		find(PtGoods.Goods.filter, new IGoodsFincCallBack() {
			@Override
			public void onFind(FindGoodsViewHolder view) {
				if (PtGoods.Goods != null)
				{
					if (PtGoods.Goods.filter == null)
						PtGoods.Goods.filter = new PtGoods.GoodsRec();

					setFilter(PtGoods.Goods.filter, view);
					updateData(true);
				}
			}
		});
	}
	
	@Override
	protected void initUI(){
		super.initUI();
		
		//长按
		lstView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Looks the position up in the shared list; a null record returns false, so the
				// long press is not consumed and no menu appears.
				curgoods = PtGoods.Goods.getItem(position);
				if (curgoods == null)
					return false;
				else
				{
					YxdContextMenu menu = new YxdContextMenu();
					menu.add("已收货", new MyTakeOnMenuItemClickListener());
					menu.add("修改", new MyModifOnMenuItemClickListener());
					menu.add("删除", new MyDeleteOnMenuItemClickListener());
					// The dial entry is added only when the record has a non-empty phone, so the
					// menu has either three or four entries.
					if (curgoods.phone != null && curgoods.phone.length() > 0)
						menu.add("拨打电话“"+curgoods.phone+"”", new MyDialOnMenuItemClickListener());
					// The menu is titled with the record's bill number.
					menu.show(ui_Goods.this, curgoods.billnum);
					return true;
				}
			}
		});
		
		// Loads from the server only when the shared list is empty; otherwise the cached rows are
		// kept and only the progress bar is hidden. A null PtGoods.Goods also takes the else
		// branch.
		if(PtGoods.Goods != null && PtGoods.Goods.getCount() == 0){
			updateData(true);
		}else{
			hideInitProcessBar();
		}
		
	}
	
	public void setFilter(final PtGoods.GoodsRec filter, FindGoodsViewHolder view)
	{
		// Copies every search field except edtWantDay into the filter; a blank field becomes an
		// empty string, not null.
		if (filter != null)
		{
			filter.carNumber = view.tvCarNumber.getText().toString();
			filter.driver = view.edtDriver.getText().toString();
			filter.driverPhone = view.edtDriverPhone.getText().toString();
			filter.carKey = view.edtDevID.getText().toString();
			filter.owner = view.edtOwner.getText().toString();
			filter.phone = view.edtPhone.getText().toString();
			filter.name = view.edtName.getText().toString();
			filter.start = view.edtStart.getText().toString();
			filter.end = view.edtEnd.getText().toString();
		}
	}

		//GPS定位
		private void gpsloc(final PtGoods.GoodsRec rec, final INotifyEvent lbsNotify, final INotifyEvent callback)
		{
			// Both helpers pass callback before lbsNotify, the reverse of the order of their own
			// parameters.
			PtGoods.Goods.SvrGpsLoc(rec, callback, lbsNotify);
		}
		//地图定位
		private void maploc(final PtGoods.GoodsRec rec, final INotifyEvent lbsNotify, final INotifyEvent callback)
		{
			PtGoods.Goods.SvrMapLoc(rec, callback, lbsNotify);
		}
		
	//弹出定位方式选择对话框
	private void showBaseLocMsg(final PtGoods.GoodsRec rec){
		if(rec != null){
			// The title is the bill number and the body is HTML from getMsgPopupTip. The negative
			// button starts GPS location and the neutral button starts map location, each with a
			// new callback object.
			YxdAlertDialog dlg = new YxdAlertDialog.Builder(this)
				.setTitle(rec.billnum)
				.setMessage(Html.fromHtml(getMsgPopupTip(rec)))
				.setNegativeButton("GPS定位", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						gpsloc(rec, gpsNotifyEvent, new GpsLocationCallBack());
					}})
				.setNeutralButton("地图定位", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						maploc(rec, mapNotifyEvent, new MapLocationCallBack());
					}})
				.create();
			dlg.show();
		}
	}
	
	protected String getMsgPopupTip(PtGoods.GoodsRec rec) {
		// Returns HTML using br line breaks for the popup body; the note says that map location
		// uses carrier base stations and deducts location points only on success.
		return "司机手机："+rec.driverPhone+"<br>司机姓名："+rec.driver+"<br><br><font color='#336600'>【注】</font>地图定位使用运营商基站定位，定位成功后，会扣取您的定位点数。定位失败不扣。";
	}
	/****
	 * 以下为继承覆写方法
	 ****/
	@Override
	protected void chickIcon(int position) {
		// Tapping the icon selects the row and opens it for editing, the same as mode 0 of modif.
		curgoods = PtGoods.Goods.getItem(position);
		if (curgoods != null)
		{
			modif(0);
		}
	}
	
	@Override
	protected void location(int position) {
		PtGoods.GoodsRec rec = PtGoods.Goods.getItem(position);
		if(rec != null){
			showBaseLocMsg(rec);
		}
	}

	@Override 
	public  void updateData(final boolean isRefresh){
		// A refresh empties the shared list and repaints before loading, so old rows disappear at
		// once; with false the current rows stay on screen while GetGoodsList runs.
		if(isRefresh){
			PtGoods.Goods.list.clear();
			lstView.invalidateViews();
		}
			
		this.showWaitDialog("正在加载，请稍等...");
		// When the load finishes, the callback hides the initial progress bar and repaints the
		// list.
		PtGoods.Goods.GetGoodsList(new INotifyEvent(){
			@Override
			public void exec(Object sender) {
				hideInitProcessBar();
				invalidateViews();
			}
		});
	}
	
	/**
	 * 查找 监听   ui 设置
	 */
    public static final class FindGoodsViewHolder 
    {
    	/**
    	 * Holds the widgets of one search popup, so the dialog's buttons and setFilter read the
    	 * same views.
    	 */
    	public ImageView msgClose;
    	public Button btnCancel;
    	public LinearLayout laySelCarNumber;
    	public TextView tvCarNumber;
    	public EditText edtDriver;
    	public EditText edtDriverPhone;
    	public EditText edtDevID;
    	/**
    	 * Bound like the other fields, but neither filled from the filter nor copied back to it.
    	 */
    	public EditText edtWantDay;
    	public EditText edtOwner;
    	public EditText edtPhone;
    	public EditText edtName;
    	public EditText edtStart;
    	public EditText edtEnd;
    }
	
	private FindGoodsViewHolder initFindPopView(View lay,final PtGoods.GoodsRec rec)
	{
		final FindGoodsViewHolder view = new FindGoodsViewHolder();
		view.msgClose = (ImageView)lay.findViewById(R.id.msg_bubbleImage);
		view.btnCancel = (Button)lay.findViewById(R.id.msg_btnCancel);
		view.laySelCarNumber = (LinearLayout) lay.findViewById(R.id.laySelCarNumber);
		view.tvCarNumber = (TextView) lay.findViewById(R.id.tvCarNumber);
		view.edtDriver = (EditText) lay.findViewById(R.id.edtDriver);
		view.edtDriverPhone = (EditText) lay.findViewById(R.id.edtDriverPhone);
		view.edtDevID = (EditText) lay.findViewById(R.id.edtDevID);
		view.edtWantDay = (EditText) lay.findViewById(R.id.edtWant);
		view.edtOwner = (EditText) lay.findViewById(R.id.edtOwner);
		view.edtPhone = (EditText) lay.findViewById(R.id.edtPhone);
		view.edtName = (EditText) lay.findViewById(R.id.edtName);
		view.edtStart = (EditText) lay.findViewById(R.id.edtStart);
		view.edtEnd = (EditText) lay.findViewById(R.id.edtEnd);

		// Tapping the car-number row opens YxdCarNumberInput seeded with the current text, and its
		// callback writes the chosen number back into tvCarNumber.
		view.laySelCarNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YxdCarNumberInput dlg = new YxdCarNumberInput(ui_Goods.this, view.tvCarNumber.getText().toString(), new INotifyEvent(){
					public void exec(Object sender) {
						view.tvCarNumber.setText(((YxdCarNumberInput) sender).getCarNumber());						
					}
				});
				dlg.show();
			}
		});
		return view;
	}
	
	protected void find(final PtGoods.GoodsRec filter, final IGoodsFincCallBack callback) {
		final YxdDialog dlg = new YxdDialog(this);
		// A new layout is inflated on every call and stored in layFindMsgbubble, so each search
		// opens a fresh popup.
		layFindMsgbubble = super.getLayoutInflater().inflate(R.layout.msg_goodsfind_popview, null);
		final FindGoodsViewHolder view = initFindPopView(layFindMsgbubble, filter);
		
		if (filter != null)
		{
			// edtPhone maps to filter.phone and edtDriverPhone to filter.driverPhone, the same
			// pairing setFilter uses when copying back.
			view.tvCarNumber.setText(filter.carNumber);
			view.edtDriver.setText(filter.driver);
			view.edtPhone.setText(filter.phone);
			view.edtDevID.setText(filter.carKey);
			view.edtDriverPhone.setText(filter.driverPhone);
			view.edtName.setText(filter.name);
			view.edtOwner.setText(filter.owner);
			view.edtStart.setText(filter.start);
			view.edtEnd.setText(filter.end);
		}

		view.msgClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		
		view.btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});	
		
		Button btnFind = (Button)layFindMsgbubble.findViewById(R.id.msg_btnFind);
		btnFind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses first and then calls back; the callback still reads the text held by
				// the dismissed dialog's widgets.
				dlg.dismiss();
				if (callback != null)
					callback.onFind(view);
			}
		});
		
		Button btnReset = (Button)layFindMsgbubble.findViewById(R.id.msg_btnReset);
		btnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset only clears the widgets; the filter itself changes only when Find is
				// pressed.
				view.tvCarNumber.setText("");
				view.edtDriver.setText("");
				view.edtPhone.setText("");
				view.edtDevID.setText("");
				view.edtDriverPhone.setText("");
				view.edtName.setText("");
				view.edtOwner.setText("");
				view.edtStart.setText("");
				view.edtEnd.setText("");
			}
		});
		
		dlg.addContentView(layFindMsgbubble, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dlg.show();
	}
	
	public interface IGoodsFincCallBack {
		void onFind(final FindGoodsViewHolder view);
	}
	/*******************************
	 * 配货信息管理
	 *******************************/
	@Override
	protected void add()
	{
		Intent intent = new Intent(this, ui_Goods_Info.class);
		// flags 0 with no id marks an add, whereas modif sends flags 1 together with id and
		// billnum for an edit.
		intent.putExtra("flags", 0);
		startActivity(intent);
	}
	
	@Override
	protected boolean delete() {
		// Returns false without a dialog when nothing is selected or the id is negative; true only
		// means the confirmation dialog was shown, not that the deletion succeeded.
		if (curgoods == null || curgoods.id < 0)
			return false;
		else
		{
			Dialog dialog = new YxdAlertDialog.Builder(this)
			.setTitle("删除")
			.setMessage("是要删除单号为“"+curgoods.billnum+"”的配货信息吗?"+'\n'+"注:此操作不可撤消.")
			.setNegativeButton("点错了", null)
			.setPositiveButton("删除", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					// Uses curgoods as it is at the moment the button is pressed.
					PtGoods.Goods.Delete(curgoods, new INotifyEvent(){
						@Override
						public void exec(Object sender) {
							// Only an exact PtGoodsManage.PtExecGoodsDelete result is handled; any
							// other sender produces no toast.
							if(sender != null && sender.getClass() == PtGoodsManage.PtExecGoodsDelete.class){
								PtGoodsManage.PtExecGoodsDelete obj = (PtGoodsManage.PtExecGoodsDelete)sender;
								if(obj.IsOK){
									lstView.invalidateViews();
									MsgCommon.DisplayToast(ui_Goods.this,"删除配货信息成功");
								}else{
									MsgCommon.DisplayToast(ui_Goods.this,"删除配货信息失败");
								}
							}
						}
					});
				}
			})
			.create();
			dialog.show();
			return true;
		}
	}
	
	@Override
	protected boolean modif(int m)
	{
		// billnum is required as well, because both branches pass it or show it.
		if (curgoods == null || curgoods.id < 0 || curgoods.billnum == null)
			return false;
		else
		{
			// m selects the action: 0 opens the edit screen, and any other value asks the user to
			// confirm receipt.
			if(m == 0)//修改
			{
				Intent intent = new Intent(this, ui_Goods_Info.class);
				intent.putExtra("flags", 1);
				intent.putExtra("id", curgoods.id);
				intent.putExtra("billnum", curgoods.billnum);
				startActivity(intent);
			}
			else//收到货
			{
				Dialog dialog = new YxdAlertDialog.Builder(this)
				.setTitle("收货提示")
				.setMessage("单号为“"+curgoods.billnum+"”的货物确认收货吗?"+'\n'+"注:确认收货后将不能再显示和跟踪此货物，且操作不可撤消.")
				.setNegativeButton("取消", null)
				.setPositiveButton("确认收货", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						if (curgoods != null)
						{
							// The state is set on the shared record before Update sends it to the
							// server.
							curgoods.state = 2;
							PtGoods.Goods.Update(curgoods, new INotifyEvent(){
								@Override
								public void exec(Object sender) {
									if(sender != null && sender.getClass() == PtGoodsManage.PtExecGoodsUpdate.class){
										PtGoodsManage.PtExecGoodsUpdate obj = (PtGoodsManage.PtExecGoodsUpdate)sender;
										if(obj.IsOK){
											lstView.invalidateViews();
											MsgCommon.DisplayToast(ui_Goods.this,"更改收货状态成功");
										}else{
											MsgCommon.DisplayToast(ui_Goods.this,"更改收货状态失败");
										}
									}
								}
							});
						}
					}
				})
				.create();
				dialog.show();
			}
			// true means a screen or dialog was opened, not that the change was saved.
			return true;
		}
	}
	
	
/****
 * 以下为android界面上下文菜单管理
 ****/
	
	public class MyDialOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
		
		@Override
	    public boolean onMenuItemClick(android.view.MenuItem item) {
			// The dial entry exists only when curgoods had a phone at long-press time, and
			// startDial receives that number.
			if (curgoods == null)
				return false;
			else
			{
				MsgCommon.startDial(ui_Goods.this, curgoods.phone);
				return true;
			}
	    }
	}
}
