/*
 * Shows the cars held in the shared PtPhoneCar.Car list, with a header showing two account
 * balances and the current city with its weather. The ui_Phone activity builds one PhoneCarData
 * helper in onCreate; its public methods and the drop-down menu (opened by btnDown or the Menu
 * key) forward into that helper. PhoneCarData extends shareCars_Base and supplies the header
 * widgets, the object type, the data source and an adapter whose rows are HTML fragments. A long
 * press on a row stores that row in the shared curcar field and opens a menu that acts on it.
 * Adding and editing cars are handed to ui_Phone_CarInfo through intents whose "flags" extra
 * selects the mode.
 */
package phb.CxtGpsClient;

import GalviZa.YxdAlertDialog;
import GalviZa.YxdContextMenu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.YxdWeather;

import phb.CxtGpsClient.shareCars_Base.FindCarViewHolder;
import phb.CxtGpsClient.shareCars_Base.ILbmpFincCarCallBack;
import phb.common.UserInfoRec;
import phb.data.PtLbmp;
import phb.data.PtLbmp.LBSObjectType;
import phb.data.PtLbmp.LbmpCarRec;
import phb.data.PtLbmpManage.PtExecLbmpDeleteCar;
import phb.data.PtPhoneCar;
import phb.data.PtUser;

import ui.common.YxdDownListDialog;
import ui.common.YxdDownListDialog.OnInitMenuItem;

public class ui_Phone extends Activity {
	private Button btnDown;
	/**
	 * Created in onCreate and set to null in onDestroy; every forwarding method below dereferences
	 * it, so they must only run between those two callbacks.
	 */
	private PhoneCarData datas;
		
	@Override
	public void onResume() {
		// Redraws the rows from the shared list, so changes made to PtPhoneCar.Car while this
		// activity was paused show up.
		datas.invalidateViews();
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		datas = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result;
        // The Menu key opens the same drop-down as btnDown and consumes the event; every other key
        // gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	showDownView();
            result = true;
        } else {
        	result = super.onKeyDown(keyCode, event);
        }
    	return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_lbmp);
				
		Button btnBack = (Button)findViewById(R.id.btnBack);
    	btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
				    	
    	btnDown = (Button)findViewById(R.id.btnDown);
    	btnDown.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showDownView();
			}
    	});
    	
    	// Passing false stops the constructor from loading. onCreate makes that choice itself: an
    	// empty shared list starts a download from position 0, and a list that already has cars is
    	// shown as it is, with only the initial progress bar hidden.
    	datas = new PhoneCarData(this, getWindow().getDecorView(), false); 
    	if (PtPhoneCar.Car.getCount() == 0) {
    		datas.updateData(0, true, true, true);
    	}else {
    		datas.hideInitProcessBar();
    	}
    	// This installs the city-change listener and then shows the city header for the current
    	// city.
    	datas.initCityInfo();
	}
	
	public void addCar() {
		datas.addCar();
	}
	
	public void cityfilter() {
		datas.cityfilter();
	}
	
	public void refreshData() {
		// The wait dialog is shown before the reload starts, so the user sees it for the whole
		// request.
		datas.showWaitDialog("正在加载，请稍等...");
		datas.refreshData();
	}
	
	public void findcar(LbmpCarRec filter, LBSObjectType objType, boolean selCarType, ILbmpFincCarCallBack callback) {
		datas.findcar(filter, objType, selCarType, callback);
	}
	
	public PtLbmp getCar() {
		return PtPhoneCar.Car;
	}
	
	public void setFilter(LbmpCarRec filter, FindCarViewHolder view) {
		datas.setFilter(filter, view);
	}
	
	public void invalidateViews() {
		datas.lstView.invalidateViews();
	}
	
	public void updateData(int start, boolean isRefresh, boolean isMustDown) {
	     datas.updateData(start, isRefresh, isMustDown);
	}
	
	/**
	 * Builds four entries anchored under btnDown. Each entry calls this activity's own forwarding
	 * method. The search entry passes the list's current filter, otPrivate and a new
	 * LbmpFincCarCallBack that applies the chosen criteria.
	 */
	private void showDownView() {
		YxdDownListDialog dlg = new YxdDownListDialog(ui_Phone.this);
		OnInitMenuItem onInit = new OnInitMenuItem() {
			@Override
			public void onInitItem(Context cxt, YxdDownListDialog.YxdFuncMenuList menu) {
				menu.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("添加车辆", R.drawable.menu_car, new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						addCar();
					}
				}));
				
				menu.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("城市过滤", R.drawable.menu_filter, new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						cityfilter();
					}
				}));
				
				menu.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("搜索车辆", R.drawable.menu_find, new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						findcar(getCar().filter, LBSObjectType.otPrivate, true, new LbmpFincCarCallBack());
					}
				}));
				
				menu.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("刷新列表", R.drawable.menu_refresh, new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						refreshData();
					}
				}));
			}
		};
		dlg.showList(btnDown, onInit);
	}
	
	public static class PhoneCarData extends shareCars_Base {
		private TextView tvLocPoint, tvSmsPoint;
		private RelativeLayout layCity;
		private TextView tvCityName, tvCityInfo;
				
		/**
		 * With callUpdateData true, this makes the same empty-list check as ui_Phone.onCreate, but
		 * it also shows the wait dialog before downloading.
		 */
		public PhoneCarData(Context context, View view, boolean callUpdateData) {
			super(context, view);
			if (callUpdateData) {
				if (PtPhoneCar.Car.getCount() == 0) {
		    		showWaitDialog("正在加载，请稍等...");
		    		updateData(0, true, true);
		    	}else {
		    		hideInitProcessBar();
		    	}
			}
		}
		
		@Override
		protected void initUI() {
			super.initUI();
			// These lookups must come before updatePointInfo below, which writes into tvLocPoint
			// and tvSmsPoint.
			tvLocPoint = (TextView)view.findViewById(R.id.tvLocPoint);
			tvSmsPoint = (TextView)view.findViewById(R.id.tvSmsPoint);
			layCity = (RelativeLayout)view.findViewById(R.id.layCity);
			tvCityName = (TextView)view.findViewById(R.id.tvCityName);
			tvCityInfo = (TextView)view.findViewById(R.id.tvCityInfo);
			
			ImageView imgAllCity = (ImageView)view.findViewById(R.id.imgAllCity);
			imgAllCity.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// A null city with id -1 clears the city filter, and the doCityFilterChange
					// override then reloads the list.
					doCityFilterChange(null, -1);
				}
			});
			
			updatePointInfo();
			lstView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {				
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					boolean result;
					// curcar is shared with the menu listeners below. A null record means the long
					// press is not consumed; otherwise the menu has three entries, or four when
					// the car has a phone number to dial.
					curcar = getCar().getItem(position);
					if (curcar == null) {
						result = false;
					}
					else {
						YxdContextMenu menu = new YxdContextMenu();
						menu.add("修改车辆", new MyModifOnMenuItemClickListener());
						menu.add("删除车辆", new MyDeleteOnMenuItemClickListener());
						menu.add("发送短信", new MySendSmsOnMenuItemClickListener());
						if (curcar.phone != null && curcar.phone.length() > 0) { 
							menu.add("拨打电话“" + curcar.phone + "”", new MyDialOnMenuItemClickListener());
						}
						menu.show(context, curcar.name);
						result = true;
					}
					return result;
				}
			});
			
			lstView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
				@Override
				public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
					AdapterContextMenuInfo item = (AdapterContextMenuInfo)menuInfo;
					// The system context menu only gets a header title, but curcar is still
					// updated, so the menu listeners act on this row.
					curcar = getCar().getItem(item.position);
					if (curcar != null) {
						menu.setHeaderTitle(curcar.name);
					}
				}			
			});
		}
		
		@Override
		public void initCityInfo() {
			// A null sender means the city filter was cleared, so the header is hidden; any other
			// sender re-shows it from curcity.
			onCityFilterChange = new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					if (sender == null) {
						hideCityInfo();
					}
					else {
						showCityInfo();
					}
				}
			};
			initCurCity();
			showCityInfo();
		}
				
		private void hideCityInfo() {
			if (layCity != null) {
				layCity.setVisibility(View.GONE);
			}
		}
		
		private void showCityInfo() {
			// With no current city there is nothing to show, so the header is hidden instead.
			if (curcity == null || curcity.length() == 0) {
				hideCityInfo();
				return;
			}
			
			try {
				tvCityName.setText(curcity);
				INotifyEvent event = new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						// The real-time weather comes as a cached WeatherItem or as the finished
						// request; anything else clears the text.
						String w = sender instanceof YxdWeather.YxdGetWeatherObj ? ((YxdWeather.YxdGetWeatherObj)sender).getDesc()
							: sender instanceof YxdWeather.WeatherItem ? YxdWeather.WeatherRec.getTodayWeater((YxdWeather.WeatherItem)sender, true) : null;
						tvCityInfo.setText(w == null ? "" : " " + w);
					}
				};
				
				// The returned text is shown at once (blank when null). The event may later
				// overwrite tvCityInfo with real-time weather. An exception skips the rest,
				// leaving layCity visible or hidden as it was before.
				String msg = YxdWeather.getWeather(context, curcity, event);
				if (msg == null) {
					tvCityInfo.setText("");
				}
				else {
					tvCityInfo.setText(msg);
				}
				layCity.setVisibility(View.VISIBLE);
			}
			catch (Exception exp) {
				// ignored
			}
		}

		@Override
		protected LBSObjectType getLbsObjType() {
			return LBSObjectType.otPrivate;
		}
		
		@Override
		protected void updatePointInfo() {
			// With no logged-in user info, the previous balance text is left in place.
			if (PtUser.User == null || PtUser.User.Info == null) {
				return;
			}
			UserInfoRec Info = PtUser.User.Info;
			// Balances are stored as integer hundredths, so LocPoint 1234 is shown as "12.34 元".
			tvLocPoint.setText(String.format("%.2f 元", (double)Info.LocPoint/100));
			tvSmsPoint.setText(String.format("%.2f 元", (double)Info.SmsPoint/100));
		}
		
		@Override
		protected PtLbmp getCar() {
			return PtPhoneCar.Car;
		}
		
		@Override
		protected void showCarInfoMsg(LbmpCarRec rec, int position) {
			if (rec == null)
				return;
			
			Intent intent = new Intent(context, ui_Phone_CarInfo.class);
			// flags 1 with carid and position opens an existing car; addCar below sends flags 0
			// with no id. The modify menu passes position -1.
			intent.putExtra("flags", 1);
			intent.putExtra("carid", rec.id);
			intent.putExtra("position", position);
			context.startActivity(intent);
		}
		
		public void addCar() {
			Intent intent = new Intent(context, ui_Phone_CarInfo.class);
			intent.putExtra("flags", 0);
			context.startActivity(intent);
		}

		@Override
		protected String getMsgPopupCarInfo(LbmpCarRec rec) {
			// Returning null gives this list no popup text for a car.
			return null;
		}
		
		@Override
		protected void doCityFilterChange(String city, int cityid) {
			// The base class records the new filter first, and the refresh then reloads the list
			// with it.
			super.doCityFilterChange(city, cityid);
			refreshData();
		}
						
		@Override
		protected AdapterLbmpCarListViewBase getListViewAdapter() {
			return new AdapterPhoneCarListView(context);
		}
		
		public class MyModifOnMenuItemClickListener implements OnMenuItemClickListener {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean result;
				if (curcar == null) {
					result = false;
				}
				else {
					showCarInfoMsg(curcar, -1);
					result = true;
				}
				return result;
			}
		}
		
		public class MyDeleteOnMenuItemClickListener implements OnMenuItemClickListener {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean result;
				// A car with a negative id is refused, and no confirmation dialog is shown.
				if (curcar == null || curcar.id < 0) {
					result = false;
				}
				else {
					Dialog dlg = new YxdAlertDialog.Builder(context)
					.setTitle("删除车辆")
					.setMessage("是要删除车辆“" + curcar.name + "”吗?\n注:此操作不可撤消.")
					.setNegativeButton("点错了", null)
					.setPositiveButton("删除", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// curcar is read when the delete button is pressed, so the car deleted
							// is whichever one is current at confirmation time.
							int[] id = new int[]{curcar.id};
							PtPhoneCar.Car.DeleteCar(id, new INotifyEvent() {
								@Override
								public void exec(Object sender) {
									// Only a PtExecLbmpDeleteCar result is handled. On success the
									// list is redrawn and a toast reports the result; any other
									// sender is ignored.
									if (sender == null || sender.getClass() != PtExecLbmpDeleteCar.class) {
										return;
									}
									PtExecLbmpDeleteCar obj = (PtExecLbmpDeleteCar)sender;
									if (obj.IsOK) {
										lstView.invalidateViews();
										MsgCommon.DisplayToast(context, "删除车辆成功");
									}
									else {
										MsgCommon.DisplayToast(context, "删除车辆失败");
									}
								}
							});
						}					
					})
					.create();
					dlg.show();
					result = true;
				}
				return result;				
				
			}
		}
		
		public static class AdapterPhoneCarListView extends AdapterLbmpCarListViewBase {

			public AdapterPhoneCarListView(Context context) {
				super(context, PtPhoneCar.Car);
			}
			
			@Override
			protected String getItemInfo(LbmpCarRec rec) {
				// Each non-empty field is added as a coloured label followed by its value and a
				// space. Empty fields are skipped, so a record with only a driver yields one
				// labelled segment. The path has no trailing space.
				StringBuilder info = new StringBuilder();
				if (rec.phone != null && rec.phone.length() > 0) {
					info.append("<font color='#6666CC'>随车手机: </font>").append(rec.phone).append(' ');
				}
				if (rec.driver != null && rec.driver.length() > 0) {
					info.append("<font color='#6666CC'>姓名: </font>").append(rec.driver).append(' ');
				}
				if (rec.carType != null && rec.carType.length() > 0) {
					info.append("<font color='#6666CC'>车辆类型: </font>").append(rec.carType).append(' ');
				}
				if (rec.length != null && rec.length.length() > 0) {
					info.append("<font color='#6666CC'>车长: </font>").append(rec.length).append(' ');
				}
				if (rec.duWei != null && rec.duWei.length() > 0) {
					info.append("<font color='#6666CC'>吨位: </font>").append(rec.duWei).append(' ');
				}
				if (rec.path != null && rec.path.length() > 0) {
					info.append("<font color='#6666CC'>期望流向: </font>").append(rec.path);
				}
				// The locate time goes on a new line, and only when it is later than the epoch (a
				// value above zero).
				if (rec.lastLocateTime != null && rec.lastLocateTime.getTime() > 0) { 
					info.append("<br><font color='#996600'>定位时间: </font>").append(DateFormat.format("yyyy-MM-dd kk:mm", rec.lastLocateTime));	
				}
				return info.toString();
			}
		}
	}
	
	
	private class LbmpFincCarCallBack implements ILbmpFincCarCallBack {
		@Override
		public void onFindCar(FindCarViewHolder view) {
			// With no filter yet, an empty LbmpCarRec is created, so setFilter always gets an
			// object to fill from the search view.
			if (getCar().filter == null) {
				getCar().filter = new LbmpCarRec();
			}
			setFilter(getCar().filter, view);
			// The old rows are cleared and redrawn before the download, so results from the
			// previous filter disappear at once; loading then restarts from position 0.
			getCar().list.clear();
			invalidateViews();
			updateData(0, true, true);
		}	
	}
}
