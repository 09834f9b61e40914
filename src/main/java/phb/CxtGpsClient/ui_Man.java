/*
 * Shows the person records held in the shared PtMan.Man model as a list and lets the user search,
 * add, edit, delete, dial and locate them. Long-pressing a row or tapping its icon stores that
 * record in curman, and the edit, delete and dial actions then read curman. Loading goes through
 * updateData, which asks the model for the list and redraws the view when the model calls back.
 * Searching fills the model's filter from a popup form and then reloads with the list cleared. The
 * model's OnRefresh hook also redraws the list whenever the model reports a change.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import phb.data.PtMan;
import phb.data.PtManManage;

public class ui_Man extends ui_Base_GoodsMan
{
	@Override
	protected int getContentView()
	{
		return R.layout.ui_man;
	}

	@Override
	protected YxdGoodsListViewAdapter getListViewAdapter(Context context)
	{
		return new YxdManListViewAdapter(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// - 设置监听刷新事件
		PtMan.Man.OnRefresh = new INotifyEvent()
		{
			@Override
			public void exec(Object sender)
			{
				if (lstView != null)
				{
					lstView.invalidateViews();
				}
			}
		};
	}

	@Override
	protected void initUI()
	{
		super.initUI();
		lstView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// - 长按列表项时显示操作菜单
				curman = PtMan.Man.getItem(position);
				if (curman == null)
					return false;
				else
				{
					// - 删除 or 修改 ...
					YxdContextMenu menu = new YxdContextMenu();
					menu.add("修改", new MyModifOnMenuItemClickListener());
					menu.add("删除", new MyDeleteOnMenuItemClickListener());
					// The dial entry is offered only when the phone is non-null and non-empty, so
					// the dial listener never gets a blank number from this menu.
					if (curman.phone != null && curman.phone.length() > 0)
						menu.add("拨打电话“" + curman.phone + "”", new MyDialOnMenuItemClickListener());
					menu.show(ui_Man.this, curman.username);
					return true;
				}
			}
		});
		// An empty model triggers a full reload, which hides the progress bar in its callback.
		// When the model already holds rows, or PtMan.Man is null, the bar is hidden right away.
		if (PtMan.Man != null && PtMan.Man.getCount() == 0)
		{
			// - 如果完全没有数据, 则更新数据
			updateData(true);
		}
		else
		{
			hideInitProcessBar();
		}
	}

	/**
	 * Dials curman's phone. It returns false if curman was cleared, so the menu click is not
	 * reported as handled.
	 */
	public class MyDialOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener
	{
		@Override
		public boolean onMenuItemClick(MenuItem item)
		{
			if (curman == null)
				return false;
			else
			{
				MsgCommon.startDial(ui_Man.this, curman.phone);
				return true;
			}
		}
	}

	@Override
	protected void chickIcon(int position)
	{
		// Tapping the icon opens the edit screen for that row. Nothing happens if the position has
		// no record.
		curman = PtMan.Man.getItem(position);
		if (curman != null)
			modif(0);
	}

	@Override
	protected void location(int position)
	{
		PtMan.ManRec man = PtMan.Man.getItem(position);
		if (man != null)
		{
			showBaseLocMsg(man);
		}
	}

	private void gpsloc(PtMan.ManRec man, INotifyEvent lbsNotify, INotifyEvent callback)
	{
		// Passes callback before lbsNotify, which is the reverse of this method's own parameter
		// order. Callers therefore give the notifier second and the completion callback third.
		PtMan.Man.SvrGpsLoc(man, callback, lbsNotify);
	}

	private void maploc(PtMan.ManRec man, INotifyEvent lbsNotify, INotifyEvent callback)
	{
		PtMan.Man.SvrMapLoc(man, callback, lbsNotify);
	}

	private void showBaseLocMsg(final PtMan.ManRec man)
	{
		// For a record, the dialog offers two buttons, GPS location and map location, and each one
		// starts its request with that button's notifier and a fresh callback object.
		if (man == null)
			return;
		YxdAlertDialog dlg = new YxdAlertDialog.Builder(this).setTitle(man.username).setMessage(Html.fromHtml(getMsgPopupTip(man))).setNegativeButton("GPS定位", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				gpsloc(man, gpsNotifyEvent, new GpsLocationCallBack());
			}
		}).setNeutralButton("地图定位", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				maploc(man, mapNotifyEvent, new MapLocationCallBack());
			}
		}).create();
		dlg.show();
	}

	protected String getMsgPopupTip(PtMan.ManRec man)
	{
		// The result is HTML and is passed through Html.fromHtml. A null phone prints as the text
		// "null" because of string concatenation.
		return "手机：" + man.phone + "<br><br><font color='#336600'>【注】</font>地图定位使用运营商基站定位，定位成功后，会扣取您的定位点数。定位失败不扣。";
	}

	// - 联系人管理部份代码
	private PtMan.ManRec curman = null;

	// / <summary>
	// / 更新数据
	// / </summary>
	// / <param name="isRefresh">是否清空数据</param>
	@Override
	public void updateData(boolean isRefresh)
	{
		// With isRefresh the model's list is emptied and the view redrawn before loading, so stale
		// rows are not shown while the request runs. The search path always passes true, so
		// filtered results replace the old rows.
		if (isRefresh)
		{
			PtMan.Man.list.clear();
			lstView.invalidateViews();
		}
		showWaitDialog("正在加载，请稍等...");
		// The callback hides the initial progress bar and redraws the list once the model has its
		// data.
		PtMan.Man.GetManList(new INotifyEvent()
		{
			@Override
			public void exec(Object sender)
			{
				hideInitProcessBar();
				invalidateViews();
			}
		});
	}

	public static class YxdManListViewAdapter extends YxdGoodsListViewAdapter
	{

		public YxdManListViewAdapter(Context context)
		{
			super(context);
		}

		@Override
		public int getCount()
		{
			// A null model counts as zero rows, so the list shows empty and never dereferences it.
			return PtMan.Man == null ? 0 : PtMan.Man.getCount();
		}

		@Override
		public Object getItem(int position)
		{
			return PtMan.Man == null ? null : PtMan.Man.getItem(position);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.yxd_man_listview_item, null);
				holder.layView = (RelativeLayout) convertView.findViewById(R.id.layView);
				holder.index = (TextView) convertView.findViewById(R.id.index);
				holder.info = (TextView) convertView.findViewById(R.id.info);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.age = (TextView) convertView.findViewById(R.id.age);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			// Each touch stores its coordinates in x and y for the inherited adapter code.
			// Returning false leaves the event free for the list's click and long-click handling.
			convertView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					x = (int) event.getX();
					y = (int) event.getY();
					return false;
				}
			});
			// Row numbers are shown 1-based, so position 0 is labelled "1.".
			holder.index.setText(position + 1 + ".");
			if (PtMan.Man != null)
			{
				try
				{
					if (PtMan.Man.list != null)
					{
						PtMan.ManRec item = PtMan.Man.getItem(position);
						if (item == null)
						{
							// A position with no record hides the row body, and a later valid
							// record on the same recycled view shows it again.
							holder.layView.setVisibility(View.GONE);
						}
						else
						{
							if (holder.layView.getVisibility() != View.VISIBLE)
								holder.layView.setVisibility(View.VISIBLE);
							holder.title.setText(item.username);
							holder.age.setText(String.format("(年龄: %d)", item.age));
							holder.info.setText(Html.fromHtml(getItemInfo(item)));
							// Only sex value 1 gets the man image. Every other value, including 0
							// and unknown codes, gets the woman image.
							if (item.sex != 1)
								holder.image.setImageResource(R.drawable.woman);
							else
								holder.image.setImageResource(R.drawable.man);
						}
					}
				}
				catch (Exception ex)
				{
					// Any failure while binding the row is shown as its message in the title
					// instead of being thrown out of getView.
					holder.title.setText(ex.getMessage());
				}
			}
			return convertView;
		}

		protected String getItemInfo(PtMan.ManRec item)
		{
			// Appends a labelled HTML line for each non-empty field. For example, billnum "A1" and
			// phone "138" with carKey and linkman empty give the billnum label, then A1, then
			// <br>, the phone label and 138. Only phone, carKey and linkman lines start with <br>.
			StringBuilder s = new StringBuilder();
			if (item.billnum != null && item.billnum.length() > 0)
				s.append("<font color='#6666CC'>编号: </font>").append(item.billnum);
			if (item.phone != null && item.phone.length() > 0)
				s.append("<br><font color='#6666CC'>手机: </font>").append(item.phone);
			if (item.carKey != null && item.carKey.length() > 0)
				s.append("<br><font color='#6666CC'>终端号码: </font>").append(item.carKey);
			if (item.linkman != null && item.linkman.length() > 0)
				s.append("<br><font color='#6666CC'>紧急联系人: </font>").append(item.linkman);
			return s.toString();
		}
	}

	public static final class FindManViewHolder
	{
		public ImageView msgClose;
		public Button btnCancel;
		public EditText edtUserName;
		public EditText edtPhone;
		public EditText edtDevID;
		public EditText edtLinkMan;
		public EditText edtLinkPhone;
		public EditText edtLinkAddr;
	}

	private FindManViewHolder initFindPopView(View lay, PtMan.ManRec filter)
	{
		FindManViewHolder view = new FindManViewHolder();
		// - imageview and button
		view.msgClose = (ImageView) lay.findViewById(R.id.msg_bubbleImage);
		view.btnCancel = (Button) lay.findViewById(R.id.msg_btnCancel);
		// - textbox
		view.edtUserName = (EditText) lay.findViewById(R.id.edtUserName);
		view.edtPhone = (EditText) lay.findViewById(R.id.edtPhone);
		view.edtDevID = (EditText) lay.findViewById(R.id.edtDevID);
		view.edtLinkMan = (EditText) lay.findViewById(R.id.edtLinkMan);
		view.edtLinkPhone = (EditText) lay.findViewById(R.id.edtLinkPhone);
		view.edtLinkAddr = (EditText) lay.findViewById(R.id.edtLinkAddr);
		return view;
	}

	/**
	 * Copies all six form fields into filter, so an empty box sets that field to an empty string.
	 * A null filter is left untouched.
	 */
	public void setFilter(PtMan.ManRec filter, FindManViewHolder view)
	{
		if (filter != null)
		{
			filter.username = view.edtUserName.getText().toString();
			filter.phone = view.edtPhone.getText().toString();
			filter.carKey = view.edtDevID.getText().toString();
			filter.linkman = view.edtLinkMan.getText().toString();
			filter.linkphone = view.edtLinkPhone.getText().toString();
			filter.linkaddr = view.edtLinkAddr.getText().toString();
		}
	}

	public interface IManFincCallBack
	{
		void onFind(FindManViewHolder view);
	}

	/**
	 * When a filter is given, its fields pre-fill the form. The filter is not written here; the
	 * callback gets the form holder and decides what to do with it.
	 */
	protected void find(final PtMan.ManRec filter, final IManFincCallBack callback)
	{
		final YxdDialog dlg = new YxdDialog(ui_Man.this);
		layFindMsgbubble = super.getLayoutInflater().inflate(R.layout.msg_manfind_popview, null);
		final FindManViewHolder view = initFindPopView(layFindMsgbubble, filter);

		if (filter != null)
		{
			view.edtUserName.setText(filter.username);
			view.edtPhone.setText(filter.phone);
			view.edtDevID.setText(filter.carKey);
			view.edtLinkMan.setText(filter.linkman);
			view.edtLinkPhone.setText(filter.linkphone);
			view.edtLinkAddr.setText(filter.linkaddr);
		}

		view.msgClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dlg.dismiss();
			}
		});

		view.btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dlg.dismiss();
			}
		});

		Button btnFind = (Button) layFindMsgbubble.findViewById(R.id.msg_btnFind);
		btnFind.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog is dismissed before the callback runs, so a reload started by the
				// callback does not overlap the popup.
				dlg.dismiss();
				if (callback != null)
					callback.onFind(view);
			}
		});

		Button btnReset = (Button) layFindMsgbubble.findViewById(R.id.msg_btnReset);
		btnReset.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reset clears only the text boxes. The stored filter changes only if the user
				// then presses Find.
				view.edtUserName.setText("");
				view.edtPhone.setText("");
				view.edtDevID.setText("");
				view.edtLinkMan.setText("");
				view.edtLinkPhone.setText("");
				view.edtLinkAddr.setText("");
			}
		});

		dlg.addContentView(layFindMsgbubble, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dlg.show();
	}

	@Override
	protected void find()
	{
		// / <summary>
		// / 显示查询ui
		// / </summary>
		find(PtMan.Man.filter, new IManFincCallBack()
		{
			@Override
			public void onFind(FindManViewHolder view)
			{
				if (PtMan.Man != null)
				{
					// The first search creates the model's filter, so later searches pre-fill from
					// it. The reload always clears the current list.
					if (PtMan.Man.filter == null)
					{
						PtMan.Man.filter = new PtMan.ManRec();
					}
					setFilter(PtMan.Man.filter, view);
					updateData(true);
				}
			}
		});

	}

	@Override
	protected void add()
	{
		Intent intent = new Intent(this, ui_Man_Info.class);
		// flags 0 opens the info screen for a new record, while modif sends 1 together with id and
		// billnum.
		intent.putExtra("flags", 0);
		startActivity(intent);
	}

	@Override
	protected boolean delete()
	{
		// Needs a selected record with a non-negative id. Otherwise nothing is shown and false is
		// returned.
		if (curman == null || curman.id < 0)
			return false;
		Dialog dialog = new YxdAlertDialog.Builder(ui_Man.this).setTitle("删除").setMessage("是要删除“" + curman.username + "”吗?\n注:此操作不可撤消.").setNegativeButton("点错了", null).setPositiveButton("删除", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				PtMan.Man.Delete(curman, new INotifyEvent()
				{
					@Override
					public void exec(Object sender)
					{
						// Only a result whose class is exactly PtExecManDelete is handled. Any
						// other sender, including null, gives no toast and no redraw.
						if (sender != null && sender.getClass() == PtManManage.PtExecManDelete.class)
						{
							PtManManage.PtExecManDelete obj = (PtManManage.PtExecManDelete) sender;
							if (obj.IsOK)
							{
								lstView.invalidateViews();
								MsgCommon.DisplayToast(ui_Man.this, "删除成功");
							}
							else
								MsgCommon.DisplayToast(ui_Man.this, "删除失败");
						}
					}
				});
			}
		}).create();
		dialog.show();
		return true;
	}

	@Override
	protected boolean modif(int m)
	{
		// Reads curman, so it must be set first, as the long-press menu and chickIcon do. The m
		// argument is not used.
		Intent intent = new Intent(this, ui_Man_Info.class);
		intent.putExtra("flags", 1);
		intent.putExtra("id", curman.id);
		intent.putExtra("billnum", curman.billnum);
		startActivity(intent);
		return true;
	}
}
