/*
 * Hosts the vehicle-tracking screen as an ActivityGroup with a five-page pager. Pages 0 to 3 are
 * expandable lists of the same car data (by group, by city, online, offline), each built by its
 * own CarGroupListViewAdapter from PtCarGroup.CarGroup.list and PtCar.Car. Page 4 is a map
 * activity embedded the first time that page is instantiated. A background loop calls
 * updateCarLocation once a second; it counts down and then calls DoRefreshCarLocation. A manual
 * refresh runs the callback chain updateData → DoRefreshCarGroup → DoRefreshCar →
 * DoRefreshCarLocation, guarded by the shared updateCarLocationing flag. Context-menu listeners
 * act on curCar and curGroup, which must be set before the menu is shown.
 */
package phb.CxtGpsClient;

import GalviZa.Common;
import GalviZa.YxdAlertDialog;
import GalviZa.YxdContextMenu;
import GalviZa.YxdProgressDialog;
import GalviZa.YxdViewPager;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.MsgEventHandler;

import java.util.ArrayList;
import java.util.List;

import phb.data.PtCar;
import phb.data.PtCarBase;
import phb.data.PtCarGroup;
import phb.data.PtCarGroupManage;
import phb.data.PtCarManage;
import phb.data.PtChatData;
import phb.data.PtCommon;
import phb.data.PtConfig;
import phb.data.PtLbmpManage;
import phb.data.PtUser;
import phb.map.IMapManager;

import ui.common.YxdChatInfoList;
import ui.common.YxdDownListDialog;
import ui.common.YxdExpandableListView;

/**
 * Also serves as the click listener for the five tab titles; onClick maps each title to its pager
 * page.
 */
public class ui_Gps  extends ActivityGroup implements View.OnClickListener {


	/**
	 * Stop flag for the loop started by initUpdateThd. The loop reads it once per pass, between
	 * one-second sleeps, so a thread stops on its next check after onPause or onDestroy sets it.
	 */
	private boolean threadDisable = false;
	/**
	 * Seconds between automatic location refreshes. updateCarLocation subtracts the elapsed span
	 * from it to get the countdown shown to the user.
	 */
	private int updateCarLocationInterval = 10;
	/**
	 * Time of the last manual (non-cache) refresh. updateData rejects another refresh while
	 * MsgCommon.getDateSecond from this stamp to now is below 10.
	 */
	private long lastRefreshCar = 0;

	/**
	 * Stamped by the OnDataChange callback in DoRefreshCarLocation, which restarts the countdown
	 * in updateCarLocation.
	 */
	private long lastUpdateCarLocation = 0;
	/**
	 * Busy flag for the whole refresh chain. updateData and DoRefreshCarLocation set it. The
	 * failure branches and OnDataChange clear it. While it is set, the countdown loop skips work
	 * and updateData refuses to start.
	 */
	private boolean updateCarLocationing = false;
	/**
	 * Null until the map page is first instantiated through initMapMgr; every use checks for null
	 * first.
	 */
	public IMapManager mapMgr = null; 
	public int currentIndex = 0;// 页卡标号
	private int offset = 0;// 动画图片偏移量
	/**
	 * Page shown before the current one. onBackPressed uses it to return from the map page to the
	 * list the user came from.
	 */
	private int lastIndex = -1;// last page index
	/**
	 * The last index, PagerCount-1 (4), is the map page; indices 0 to 3 are the list pages.
	 */
	private static final int PagerCount = 5; //页数
	
	private OnPagerAdapter pagerAdapter;
	private RelativeLayout layLoading;

	private Button btnDown;
	private TextView tvUpdateDownCount;
	private YxdViewPager mPager;
	private List<View> mListViews;
	private ImageView cursor;// 动画图片
	private TextView tv_map, tv_cargroup,
			tv_city, tv_online, tv_offline;// 标题
	private int bmpW;// 动画图片宽度

	public YxdExpandableListView carGroupView;
	/**
	 * The four adapters are static, so they outlive this activity. The first instance built keeps
	 * the Context it was given, and later onCreate calls only bind it to new views.
	 */
	private static CarGroupListViewAdapter carGroupExAdapter ;
	private YxdExpandableListView cityView;
	private static CarGroupListViewAdapter cityExAdapter ;
	private YxdExpandableListView onLineView;
	private static CarGroupListViewAdapter onLineExAdapter ;
	private YxdExpandableListView offLineView;
	private static CarGroupListViewAdapter offLineExAdapter ;
	
	/**
	 * Time of the last handled child click, used by MyOnChildClickListener to drop clicks less
	 * than 500 ms apart.
	 */
	private long lastclickchild = 0;
	/**
	 * The car that the car menu listeners act on. It is set by initCarItemMenu and carLocation
	 * before a menu or tracking action runs.
	 */
	public PtCarBase.CarRec curCar = null;
	/**
	 * Group targeted by the group menu listeners; ShowCarGroupItemContextMenu sets it before
	 * building the menu.
	 */
	private PtCarBase.CarGroupRec curGroup = null;	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_gps);
		
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		btnDown = (Button) findViewById(R.id.btnDown);
		btnDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				showDownView();
			}
		});
		
		// initUI must run first, because it builds the adapters and views that the update thread's
		// callbacks refresh. The thread is started last.
		initUI();
		initImageView();
		initUpdateThd();
	}

	@Override
	public void onDestroy() {
		// Stops the location loop. It also detaches the callbacks on the shared PtCar.Car, so
		// later data events no longer reach this destroyed activity.
		threadDisable = true;
		if (PtCar.Car != null) {
			PtCar.Car.OnDataChange = null;
			PtCar.Car.OnRefresh = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		threadDisable = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		// Restarts the loop only when it was stopped. After onCreate the flag is still false, so
		// no second thread is started.
		if (threadDisable) {
			initUpdateThd();
		}
		super.onResume();
	}
	
	@Override
	public void onRestart() {
		// After a restart, onResume runs next. Because this call already cleared threadDisable,
		// onResume does not start a second thread.
		if (threadDisable) {
			initUpdateThd();
		}
		super.onRestart();
		
		// Another screen can flag that the car list changed; -1 rebuilds all four lists from the
		// current data.
		if (PtCommon.isGpsCarListChange) {
			updateCarList(-1);
		}
	}
	
	@Override
	public void onBackPressed() {		
		Log.d("CXT DEBUG", "onBackPressed");
        // 判断当前是哪个页卡
        if ((currentIndex == (PagerCount-1)) && lastIndex >= 0) {
    		mPager.setCurrentItem(lastIndex);
        }
        else if (currentIndex != 0) {
        	mPager.setCurrentItem(0);
        }
        else {
        		if (getParent() != null) {
        			getParent().onBackPressed();
        		}
        		else {
        			super.onBackPressed();
        		}
        }
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handel = true;
        switch (keyCode) {
                // The hardware menu key opens the same drop-down menu as btnDown; other keys keep
                // their default handling.
                case KeyEvent.KEYCODE_MENU:
                	showDownView();
                break;
        default:
                handel = super.onKeyDown(keyCode, event);
        break;
        }
        return handel;
    }	
	
	/**
	 * Sizes the tab cursor to one fifth of the screen. For example, with a 720 px screen, bmpW is
	 * 144. offset is (144 - 144) / 2 = 0 when both width sources agree, so the initial translation
	 * is 0*5 + 144 - 2 = 142.
	 */
	private void initImageView() {

		// 动画图片
		cursor = (ImageView) findViewById(R.id.tab2_bg);
		//获取图片宽度
		bmpW =  MsgCommon.getScreenWidth(getWindow()) / PagerCount;
		ViewGroup.LayoutParams para = cursor.getLayoutParams();
		para.width = bmpW;
		
		// 获取分辨率宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		offset = (screenW / PagerCount - bmpW) / 2;// 计算偏移量
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset*PagerCount + bmpW - 2, 0);// 将动画图片滑动到初始位置
		cursor.setImageMatrix(matrix);
	}
	
	private void initUI() {
		
		tvUpdateDownCount = (TextView)findViewById(R.id.tvUpdateDownCount);
		layLoading = (RelativeLayout) findViewById(R.id.layLoading);
		tv_map = (TextView) findViewById(R.id.tv_gps_tab_map);
		tv_cargroup = (TextView) findViewById(R.id.tv_gps_tab_cargroup);
		tv_city = (TextView) findViewById(R.id.tv_gps_tab_city);
		tv_online = (TextView) findViewById(R.id.tv_gps_tab_online);
		tv_offline = (TextView) findViewById(R.id.tv_gps_tab_offline);
		tv_map.setOnClickListener(this);
		tv_cargroup.setOnClickListener(this);
		tv_city.setOnClickListener(this);
		tv_online.setOnClickListener(this);
		tv_offline.setOnClickListener(this);
		
		cursor = (ImageView) findViewById(R.id.tab2_bg);
		mPager = (YxdViewPager) findViewById(R.id.viewPager);
		
		mListViews = new ArrayList<View>();
		LayoutInflater mInflater = LayoutInflater.from(this);
		// The four list pages inflate the same layout; each later looks up its own
		// cargroup_listView.
		View lay1 = mInflater.inflate(R.layout.ui_gps_tab_cargroup, null);
		View lay2 = mInflater.inflate(R.layout.ui_gps_tab_cargroup, null);
		View lay3 = mInflater.inflate(R.layout.ui_gps_tab_cargroup, null);
		View lay4 = mInflater.inflate(R.layout.ui_gps_tab_cargroup, null);
		View lay5 = null;
		mListViews.add( lay1 );
		mListViews.add( lay2 );
		mListViews.add( lay3 );
		mListViews.add( lay4 );
		// Slot 4 stays null until initMapMgr replaces it with the map activity's decor view.
		mListViews.add( lay5 );// 地图,放到后面再填充
		
		pagerAdapter = new OnPagerAdapter( mListViews );
		// The pager adapter calls this hook the first time it instantiates the map page, so the
		// map activity is only created on demand.
		pagerAdapter.onInitMapMgr = new INotifyEvent() {
			public void exec(Object sender) {
				initMapMgr();
			}
		};
		mPager.owner = this;
		mPager.setAdapter(pagerAdapter);
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new YxdOnPageChangeListener());
		
		//我的车组
		carGroupView = (YxdExpandableListView)lay1.findViewById(R.id.cargroup_listView);
		// A static adapter already exists on later launches and is reused, so its data and sort
		// order survive until the next updata call.
		if (carGroupExAdapter == null) {
			carGroupExAdapter = new CarGroupListViewAdapter( this, PtCarGroup.CarGroup.list, 0);	
		}
		carGroupView.setAdapter(carGroupExAdapter);		
		carGroupView.setGroupIndicator(null); // 去掉默认带的箭头
		carGroupView.setDivider(null);
		carGroupView.setFocusable(true);
		// Keeps one group open at a time: expanding a group collapses the others and scrolls the
		// opened group to the top. The first non-empty group opened may trigger the one-time help
		// tip.
		carGroupView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			public void onGroupExpand(int groupPosition) {
				if (carGroupExAdapter.getGroupCount() != 0) {
					for (int i = 0; i < carGroupExAdapter.getGroupCount(); i++) {
						if (i != groupPosition  && carGroupView.isGroupExpanded(i)) {
							carGroupView.collapseGroup(i);// 实现只有一个分组打开。 
						}
					}
					carGroupView.setSelectionFromTop(groupPosition, 0);
					if (carGroupExAdapter.getChildrenCount(groupPosition) > 0) {
						showHelpView(ui_Gps.this,groupPosition);
					}						
				}				
			}
		});
		carGroupView.setonRefreshListener(new MyRefreshListener());
		// getGroupView stores the group position as the tag of content_001. When the long-pressed
		// row has that view, the tag gives the group for the menu; otherwise the press is not
		// consumed.
		carGroupView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				View vObj = view.findViewById(R.id.content_001);
				if (vObj == null) {
					return false;
				} else {
					TextView currentTextView = (TextView) vObj;
					// 如果是车组，则进行相关的车组操作
					ShowCarGroupItemContextMenu(carGroupExAdapter,(Integer)currentTextView.getTag());
				}

				return true;
			}
		});
		// On the group tab, child clicks come through ExpandableListView, which has the 500 ms
		// debounce. The other tabs register on their adapter instead, which makes getChildView
		// install a row click listener.
		carGroupView.setOnChildClickListener(new MyOnChildClickListener());
		
		//在线车辆
		onLineView = (YxdExpandableListView)lay3.findViewById(R.id.cargroup_listView);
		if (onLineExAdapter == null) {
			onLineExAdapter = new CarGroupListViewAdapter( this, PtCarGroup.CarGroup.list, 2);	
		}
		onLineView.setAdapter(onLineExAdapter);		
		onLineView.setGroupIndicator(null); // 去掉默认带的箭头
		onLineView.setDivider(null);
		onLineView.setFocusable(true);
		// Pull-down refresh is left enabled only on the group tab, where MyRefreshListener is
		// attached.
		onLineView.canDownRefresh = false;
		onLineExAdapter.setOnChildClickListener(new MyOnChildClickListener());
		
		//离线车辆
		offLineView = (YxdExpandableListView)lay4.findViewById(R.id.cargroup_listView);
		if (offLineExAdapter == null) {
			offLineExAdapter = new CarGroupListViewAdapter( this, PtCarGroup.CarGroup.list, 3);	
		}
		offLineView.setAdapter(offLineExAdapter);		
		offLineView.setGroupIndicator(null); // 去掉默认带的箭头
		offLineView.setDivider(null);
		offLineView.setFocusable(true);
		offLineView.canDownRefresh = false;
		offLineExAdapter.setOnChildClickListener(new MyOnChildClickListener());
		
		//按城市统计
		cityView = (YxdExpandableListView)lay2.findViewById(R.id.cargroup_listView);
		if (cityExAdapter == null) {
			cityExAdapter = new CarGroupListViewAdapter( this, PtCarGroup.CarGroup.list, 1);	
		}
		cityView.setAdapter(cityExAdapter);		
		cityView.setGroupIndicator(null); // 去掉默认带的箭头
		cityView.setDivider(null);
		cityView.setFocusable(true);
		cityView.canDownRefresh = false;
		cityExAdapter.setOnChildClickListener(new MyOnChildClickListener());
		
		// With no cached cars or groups, a load reading from cache starts and the loading layer
		// stays until a refresh callback hides it. Otherwise the existing data is shown at once.
		if (PtCar.Car.getCount() == 0 || PtCarGroup.CarGroup.getCount() == 0) {
			updateData(true);
		}
		else {
			hideInitProcessBar();
		}
	}
	
	public void initUpdateThd() {
		// Each call starts a new thread. The loop calls updateCarLocation, then sleeps one second,
		// until threadDisable is set.
		threadDisable = false;
		Thread thread = new Thread() {
			public void run() {
				while (!threadDisable) {
					try {
						updateCarLocation();
						Thread.sleep(1 * 1000);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		thread.start();
	}
	
	private void showHelpView(Context context,int groupPosition) {
		
		// Shows the help tip once. The flag is set and saved before the view appears, so later
		// expansions skip it.
		if (PtConfig.Config != null) {
			if (PtConfig.Config.help_gps_001 == false) {
				PtConfig.Config.help_gps_001 = true;
				PtConfig.Config.SaveToFile(null);
				new GalviZa.YxdHelpView.Builder(context).addItemAsScreenCenter(R.drawable.help_tip).show();
			}
		}
	}
	

	/**************************************************************************
	 * 视图管理
	 *************************************************************************/	
	private void showDownView() { 
		// Builds the drop-down from btnDown with four actions: add group, add car, fuel query and
		// refresh.
		YxdDownListDialog dlg = new YxdDownListDialog(this);
		YxdDownListDialog.OnInitMenuItem onitem = new YxdDownListDialog.OnInitMenuItem() {			
			public void onInitItem(Context context, YxdDownListDialog.YxdFuncMenuList list) {
				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("添加车组", R.drawable.menu_cargroup,
						new INotifyEvent() {
							public void exec(Object value) {
								addCarGroup();
							}
						}));
				
				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("添加车辆", R.drawable.menu_car,
						new INotifyEvent() {
							public void exec(Object value) {
								addCar();
							}
						}));
				
				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("油量查询", R.drawable.menu_oil,
						new INotifyEvent() {
							public void exec(Object value) {
								// On the map page the car comes from the map manager. Elsewhere
								// the last curCar is used, and -1 is passed when there is none.
								if (currentIndex == PagerCount-1 && mapMgr != null) {
									curCar = mapMgr.getCurCar();
								}
								if (curCar != null) {
									oil(ui_Gps.this, curCar.id);
								}
								else {
									oil(ui_Gps.this, -1);
								}
							}
						}));	
		
				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("刷新车辆列表", R.drawable.menu_refresh,
						new INotifyEvent() {
							public void exec(Object value) {
								// The wait dialog is closed by hideInitProcessBar in the refresh
								// callbacks or by the early returns in updateData.
								Common.showWaitDlg(ui_Gps.this, "正在刷新, 请稍等...");
								updateData(false);								
							}
						}));				
			}
		};
		
		dlg.showList(btnDown, onitem);		
	}
	
	private void initMapMgr() {
		
        // Runs once. It starts the map activity under the id "map", takes its Context as the
        // IMapManager, and puts its decor view into pager slot 4.
        if (mapMgr == null) {
	        Intent intent = new Intent(this, ui_Gps_BaiduMap.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

	        Window w = getLocalActivityManager().startActivity("map", intent);
	        mapMgr = (IMapManager)w.getContext();
			
			pagerAdapter.mListViews.set(PagerCount - 1, w.getDecorView());
        }
	}
	
	private void setUpdateDownCount( String text ) {
		if (tvUpdateDownCount != null) {
			tvUpdateDownCount.setText(text);
		}
	}
	
	/**
	 * Runs on the background loop once a second. It returns at once while a refresh is in
	 * progress, so a countdown tick never starts a second location request.
	 */
	private void updateCarLocation() {
		if (updateCarLocationing == true) {
			return;
		}
		
		if (PtCar.Car != null && PtCar.Car.list != null && PtCar.Car.list.size() != 0 ) {	
			// Countdown in seconds. For example, if getDateSecond reports 4 since the last update,
			// i = 10 - 4 = 6 and the label reads "6 秒后更新". At 10 or more, i is clamped to 0 and a
			// refresh starts.
			int i = updateCarLocationInterval - MsgCommon.getDateSecond(this.lastUpdateCarLocation, System.currentTimeMillis());
			if (i < 0) {
				i = 0;
			}
			
			final String text = (i == 0)? "正在更新...": (i + " 秒后更新");
			// The label is not set directly from this thread; the text goes through
			// MsgEventHandler.postNotify, whose callback writes it with setUpdateDownCount.
			MsgEventHandler.postNotify(this, null, text,new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					if (sender != null && sender.getClass() == MsgEventHandler.MsgInfoCls.class) {
						MsgEventHandler.MsgInfoCls obj = (MsgEventHandler.MsgInfoCls) sender;
						ui_Gps.this.setUpdateDownCount(obj.text);
					}
				}
			});
			if (i <= 0) {
				DoRefreshCarLocation();
			}
		}
		else {
			// With no cars loaded, the countdown label is cleared instead of counting.
			MsgEventHandler.postNotify(this, null, null,new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					ui_Gps.this.setUpdateDownCount( null );
				}
			});
		}
	}

	/*************************************
	 * 更新列表显示
	 * ***********************************/
	private void doPageSelected(int position) {
		// Horizontal step per tab. For example, with bmpW 144 and offset 0 it is 142, so moving
		// from page 0 to page 2 animates the cursor from x 0 to x 284.
		int offSet2 = offset * 2 + bmpW - 2;// 页卡1 -> 页卡2 偏移量
		Animation animation = new TranslateAnimation(currentIndex * offSet2,
				position * offSet2, 0, 0);

		// lastIndex is recorded before currentIndex is overwritten; onBackPressed depends on this
		// order.
		lastIndex = currentIndex;
		currentIndex = position;

		updateCarList( currentIndex );
		
		animation.setFillAfter(true);// True:图片停在动画结束位置
		animation.setDuration(300);
		cursor.startAnimation(animation);
		// On the map page the pager stops intercepting touches so pan and zoom gestures reach the
		// map, and the map manager is started. Leaving the map stops it again.
		if (currentIndex == (PagerCount-1)) {
			mPager.setTouchIntercept(false);
			if (mapMgr != null) {
				mapMgr.start();
			}
		}
		else {
			mPager.setTouchIntercept(true);
			if (mapMgr != null) {
				mapMgr.stop();	
			}		
		}
	}
	
	/**
	 * Redraws only the list of the current page and ends its pull-to-refresh state; index 4 (the
	 * map) has no case.
	 */
	private void updateDispList() {
		switch (currentIndex) {
			case 0:
				carGroupView.invalidateViews();
				// Only the group tab has the expiring-cars group whose hours need recomputing; the
				// adapter throttles this to once per ten minutes.
				carGroupExAdapter.updateWindTimeOutGroup();
				carGroupExAdapter.notifyDataSetChanged();
				carGroupView.onRefreshComplete();
				break;
			case 1:
				cityView.invalidateViews();
				cityExAdapter.notifyDataSetChanged();
				cityView.onRefreshComplete();
				break;
			case 2:
				onLineView.invalidateViews();
				onLineExAdapter.notifyDataSetChanged();
				onLineView.onRefreshComplete();					
				break;
			case 3:
				offLineView.invalidateViews();
				offLineExAdapter.notifyDataSetChanged();
				offLineView.onRefreshComplete();				
				break;
		}
	}
	
	/**
	 * Opens the fuel screen with flags 1. Callers pass -1 or 0 as carid when no car is selected.
	 */
	public static void oil(final Context context,int carid) {
		Intent intent = new Intent(context,ui_Gps_Oil.class);
		intent.putExtra("carid", carid);
		intent.putExtra("flags", 1);
		context.startActivity(intent);	
	}
	
	/**
	 * Same launcher for the mileage screen, with flags 0.
	 */
	public static void odograph(final Context context,int carid) {
		Intent intent = new Intent(context,ui_Gps_Odograph.class);
		intent.putExtra("carid", carid);
		intent.putExtra("flags", 0);
		context.startActivity(intent);	
	}
	
	private void hideInitProcessBar() {
		layLoading.setVisibility(View.GONE);
		Common.hideWaitDlg();
	}
	
	/**
	 * Entry point of a full refresh. It refuses to start within 10 seconds of the last manual
	 * refresh or while the busy flag is set, and then always ends the pull state and closes the
	 * wait dialog.
	 */
	public void updateData(boolean isReadCache) { 
		
		if (MsgCommon.getDateSecond(lastRefreshCar, System.currentTimeMillis()) < 10) {
			carGroupView.onRefreshComplete();
			Common.hideWaitDlg();
			MsgCommon.DisplayToast(this, "您操作的太快了，请休息会再试");
			return;
		}
		
		if (updateCarLocationing) {
			carGroupView.onRefreshComplete();
			Common.hideWaitDlg();
			MsgCommon.DisplayToast(this, "正在更新车辆位置，请待会再试");
			return;
		}
		updateCarLocationing = true;
		
		// Only network refreshes stamp lastRefreshCar, so a cache load at startup does not block
		// an immediate pull-down refresh.
		if (! isReadCache) {
			lastRefreshCar = System.currentTimeMillis();
		}
		DoRefreshCarGroup(isReadCache);
	}
	
	/*****************************
	 * 更新显示到相应的list中
	 * @param index
	 */
	public void updateCarList(int index) {
		
		// Leaving for a list page clears the cars drawn on the map. The map page itself (4) and
		// the full rebuild (-1) keep them.
		if (mapMgr != null) {
			if ( index != (PagerCount-1) && index != -1) {
				mapMgr.clearCar();
			}
		}		
		
		switch (index) {
		// -1 rebuilds, sorts and recounts all four adapters. There is no break, so it falls into
		// case 0 and the group adapter is sorted and counted again.
		case -1:
			PtCommon.isGpsCarListChange = false;
			carGroupExAdapter.updata(PtCarGroup.CarGroup.list);
			onLineExAdapter.updata(PtCarGroup.CarGroup.list);
			offLineExAdapter.updata(PtCarGroup.CarGroup.list);
			cityExAdapter.updata(PtCarGroup.CarGroup.list);		
			carGroupExAdapter.sort();
			onLineExAdapter.sort();
			offLineExAdapter.sort();
			cityExAdapter.sort();
			onLineExAdapter.updataGroupOnLineCount();
			offLineExAdapter.updataGroupOnLineCount();
			carGroupExAdapter.updataGroupOnLineCount();
			cityExAdapter.updataGroupOnLineCount();
		// Case 0 re-sorts and recounts without calling updata. The group tab's membership changes
		// only through -1 or DoRefreshCar.
		case 0:
			carGroupExAdapter.sort();			
			carGroupExAdapter.updataGroupOnLineCount();
			break;
		case 1:
			cityExAdapter.updata(PtCarGroup.CarGroup.list);
			cityExAdapter.sort();		
			cityExAdapter.updataGroupOnLineCount();
			break;
		case 2:
			onLineExAdapter.updata(PtCarGroup.CarGroup.list);
			onLineExAdapter.sort();
			onLineExAdapter.updataGroupOnLineCount();
			break;
		case 3:
			offLineExAdapter.updata(PtCarGroup.CarGroup.list);
			offLineExAdapter.sort();		
			offLineExAdapter.updataGroupOnLineCount();
			break;
		// PagerCount-1 is the constant 4, so this case handles the map page and asks the map
		// manager to reload its cars.
		case (PagerCount-1):
			if (mapMgr != null) {
				mapMgr.updateCarList( );
			}	
			break;
		}
		
		updateDispList();
	}
	
	/*************************************
	 * 后台更新car group 列表
	 * ***********************************/	
	public void DoRefreshCarGroup(boolean isReadCache) {
		
		// Registers the completion callback before calling Refresh, so the result cannot arrive
		// without a handler. isReadCache is carried on to DoRefreshCar.
		if (PtCarGroup.CarGroup != null) {
			carGroupView.setTipsText("正在获取车组信息...");
			PtCarGroup.CarGroup.OnRefresh = new INotifyEvent() {
				public void exec(Object sender) {
					if (sender != null && sender.getClass() == PtCarGroupManage.PtExecGpsRefreshCarGroup.class) {
	 
						PtCarGroupManage.PtExecGpsRefreshCarGroup obj = (PtCarGroupManage.PtExecGpsRefreshCarGroup)sender;
						// On failure the chain stops here: the busy flag is cleared and the list
						// redrawn. A toast and any server message are shown only for errors that
						// isNetError does not report.
						if (!obj.IsOK) {
							updateCarLocationing = false;
							hideInitProcessBar();
							updateDispList();
							if (! obj.isNetError()) {
								MsgCommon.DisplayToast(ui_Gps.this, "获取车组信息失败");							
								if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0) {
									YxdAlertDialog.MsgBox(ui_Gps.this, "刷新车组", obj.ErrorMessage);
								}
							}
						}
						else {
							DoRefreshCar(isReadCache);
						}
					}
					else {
						// A result of any other type also ends the chain by clearing the busy
						// flag.
						updateCarLocationing = false;
					}
				}
			};
			PtCarGroup.CarGroup.Refresh(isReadCache);
		}
	}
	

	
	/*************************************
	 * 更新车辆列表
	 * ***********************************/	
	public void DoRefreshCar(boolean isReadCache) {
		
		// Second step of the refresh. Any result hides the loading layer and wait dialog, whether
		// or not it succeeded.
		if (PtCar.Car != null) {
			carGroupView.setTipsText("正在获取车辆信息...");
			PtCar.Car.OnRefresh = new INotifyEvent() {
				public void exec(Object sender) {

					hideInitProcessBar();
					if (sender != null && sender.getClass() == PtCarManage.PtExecGpsRefreshCar.class) {
						PtCarManage.PtExecGpsRefreshCar obj = (PtCarManage.PtExecGpsRefreshCar)sender;
						if (!obj.IsOK) {
							updateCarLocationing = false;
							updateDispList();
							if (! obj.isNetError()) {
								MsgCommon.DisplayToast(ui_Gps.this, "获取车辆信息失败");
								if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0) {
									YxdAlertDialog.MsgBox(ui_Gps.this, "刷新车辆", obj.ErrorMessage);
								}
							}
						}
						else {
							// Only the group, online and offline adapters are rebuilt here. The
							// city tab is rebuilt when updateCarList(1) runs for it.
							carGroupExAdapter.updata(PtCarGroup.CarGroup.list);
							onLineExAdapter.updata(PtCarGroup.CarGroup.list);
							offLineExAdapter.updata(PtCarGroup.CarGroup.list);
							updateDispList();
							// Chains into the location request, which keeps the busy flag set
							// until its OnDataChange callback fires.
							DoRefreshCarLocation();							
							if (carGroupView.getCount() > 0) {
								carGroupView.expandGroup(0);
							}
							MsgCommon.DisplayToast(ui_Gps.this, "刷新成功");															
						}
					}
					else {
						updateCarLocationing = false;
					}
				}
			};
			PtCar.Car.Refresh(isReadCache, null);
		}
	}
	
	/**
	 * Last step of the chain, and also the countdown's action when it reaches 0. OnDataChange
	 * stamps lastUpdateCarLocation, which restarts the countdown, and clears the busy flag.
	 */
	public void DoRefreshCarLocation() {
		
		updateCarLocationing = true;

		PtCar.Car.OnDataChange = new INotifyEvent() {
			public void exec(Object sender) {
				lastUpdateCarLocation = System.currentTimeMillis();
				updateCarLocationing = false;
				if (sender != null) {
					// An empty group adapter means the lists were never built, so a full -1
					// rebuild runs. Otherwise only the visible page is refreshed.
					if (carGroupExAdapter.getGroupCount() == 0) {
						updateCarList(-1);
					} else {
						updateCarList(currentIndex);
					}
				}
			}
		};
		PtCar.Car.GetCurrentDataEx(0);
	}
	
	/**
	 * Sets curCar as a side effect, because every menu listener reads it. Cars that are neither
	 * offline nor BSOnline get the tracking actions unless their service has expired; expired ones
	 * get only edit and delete.
	 */
	public YxdContextMenu initCarItemMenu(CarGroupListViewAdapter adapter , PtCarBase.CarRec rec) {
		
		if (rec == null) {
			return null;
		}
		curCar = rec;
		YxdContextMenu menu = new YxdContextMenu();
		if (curCar.carState != PtCarBase.CarState.cs_Offline &&
				curCar.carState != PtCarBase.CarState.cs_BSOnline) {
			if (curCar.carState != PtCarBase.CarState.cs_SvrTimeout) {
				menu.add("实时跟踪", new MyTrackCarOnMenuItemClickListener());
				menu.add("轨迹回放", new MyTrackPlayCarOnMenuItemClickListener());
				menu.add("里程统计", new MyOdographOnMenuItemClickListener());
				menu.add("油量查询", new MyOilOnMenuItemClickListener());
				menu.add("发送信息", new MySendMsgOnMenuItemClickListener());
			}
		}
		else {
			menu.add("基站定位", new MyBaseLocCarOnMenuItemClickListener());
			menu.add("轨迹回放", new MyTrackPlayCarOnMenuItemClickListener());
			menu.add("里程统计", new MyOdographOnMenuItemClickListener());
			menu.add("油量查询", new MyOilOnMenuItemClickListener());
			if (PtCar.deviceIsSmartPhone(rec.carKey)) {
				menu.add("发送信息", new MySendMsgOnMenuItemClickListener());
			}
		}
		
		menu.add("修改车辆", new MyCarInfoOnMenuItemClickListener());
		menu.add("删除车辆", new MyDeleteCarOnMenuItemClickListener());
		
		return menu;
	}
	
	/**
	 * Reads curGroup, so the caller must set it first; group is the row position. Only positions 1
	 * to count-3 get a menu. For example, with 6 groups, positions 1, 2 and 3 are editable, while
	 * 0 and the last two (ungrouped and expiring in mode 0) return null.
	 */
	public YxdContextMenu initCarGroupItemMenu(CarGroupListViewAdapter adapter , int group) {
		
		if (curGroup == null) {
			return null;
		}
		YxdContextMenu menu = new YxdContextMenu();
		menu.add("添加车辆", new MyAddCarOnMenuItemClickListener());
		menu.add("添加车组", new MyAddCarGroupOnMenuItemClickListener());
		if (group != 0 && group < adapter.getGroupCount() - 2) {
			menu.add("编辑车组", new MyCarGroupInfoOnMenuItemClickListener());
			menu.add("删除车组", new MyDeleteCarGroupOnMenuItemClickListener());
		} else {
			menu = null;
		}
		
		return menu;
	}
	
	public void ShowCarGroupItemContextMenu(CarGroupListViewAdapter adapter, int groupPosition) {
		
		// curGroup is assigned before initCarGroupItemMenu runs, because that method and the group
		// listeners read it.
		curGroup = adapter.getGroupItem(groupPosition).getValue();
		final YxdContextMenu menu = initCarGroupItemMenu(adapter, groupPosition);
		if (menu == null || menu.size() == 0) {
			return;
		}
		
		String[] menuitems = new String[menu.size()];
		// The dialog shows the menu titles in order, so the chosen index maps to the listener at
		// the same index in menu.events. The listener receives a null MenuItem, which these
		// listeners do not read.
		String[] menuitems1 = menu.values.toArray(menuitems);
		new YxdAlertDialog.Builder(this)
			.setTitle(curGroup.name)
			.setItems(menuitems1, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	MenuItem.OnMenuItemClickListener event = menu.events.get(which);
		        	if (event != null) {
		        		event.onMenuItemClick(null);
		        	}
		        }})
			.show();		
	}
	
	public void ShowCarItemContextMenu(CarGroupListViewAdapter adapter, PtCarBase.CarRec rec, int groupPosition, int childPosition) {

		// initCarItemMenu sets curCar, which supplies the menu title here.
		final YxdContextMenu menu = initCarItemMenu(adapter, rec);
		if (menu == null || menu.size() == 0) {
			return;
		}
		menu.show(this, curCar.carNumber);
	}

	private class MyTrackCarOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

		public boolean onMenuItemClick(MenuItem item) {

			// Tracking needs a car; trackCar switches to the map only when the map manager lists
			// this car.
			if (curCar == null)
				return false;
			
			trackCar(curCar.id);
			return true;
		}
	}

	private class MyOilOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

		public boolean onMenuItemClick(MenuItem item) {

			// With no car selected the fuel screen gets carid 0.
			if (curCar == null) {
				oil(ui_Gps.this, 0);
			}
			else {
				oil(ui_Gps.this, curCar.id);
			}
			
			return true;
		}
	}
	
	private class MyOdographOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

		public boolean onMenuItemClick(MenuItem item) {

			if (curCar == null) {
				odograph(ui_Gps.this, 0);
			}
			else {
				odograph(ui_Gps.this, curCar.id);
			}
			
			return true;
		}
	}
	
	private class MySendMsgOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

		public boolean onMenuItemClick(MenuItem item) {

			if (curCar == null)
				return false;			
			
			sendMsg(curCar);
			return true;
		}
	}
	
	private class MyTrackPlayCarOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (curCar == null)
				return false;

			// Opens the history track screen with the car's id.
			trackPlayBack(curCar);	
			return true;
		}
	}
	
	private class MyBaseLocCarOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			boolean r = false;
			if (curCar != null)	{
				// The menu path calls baseLocation with showAlert false and starts the lookup
				// directly; carLocation uses true, which asks the user first.
				baseLocation( curCar, false);
				r = true;
			}
			return r;
		}
	}

	private class MyCarInfoOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (curCar == null)
				return false;

			// flags 1 opens the info screen to edit this existing car; addCarStart uses flags 0
			// for a new one.
			Intent intent = new Intent(ui_Gps.this, ui_Gps_CarInfo.class);
			intent.putExtra("flags", 1);
			intent.putExtra("carid", curCar.id);
			intent.putExtra("groupid", curCar.groupId);
			startActivity(intent);
			return true;
		}
	}
	
	/**
	 * Receives the result of the "more info" fetch. On success it shows the dialog again with the
	 * returned car and no callback. Network failures are silent; other failures show the server
	 * message or a toast.
	 */
	private INotifyEvent getMoreCarInfo = new INotifyEvent() {
		@Override
		public void exec(Object sender) {
			PtCarManage.PtExecGpsGetCarEx obj  = (PtCarManage.PtExecGpsGetCarEx)sender;
			if (obj.IsOK) {
				showCarInfoMsg(obj.car, null);
			}		
			else if (!obj.isNetError()) {
				if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0) {
					YxdAlertDialog.MsgBox(ui_Gps.this, "错误", obj.ErrorMessage);
				}
				else {
					MsgCommon.DisplayToast(ui_Gps.this, "呃, 获取车辆扩展信息失败了!");
				}
			}
		}
	};
	
	private class MyDeleteCarOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			
			if (curCar == null)
				return false;			
			// Asks for confirmation; only the positive button sends the delete request, and a
			// success rebuilds every list.
			Dialog dialog = new YxdAlertDialog.Builder(ui_Gps.this)
					.setTitle("删除车辆")
					.setMessage("是要删除车辆“" + curCar.carNumber + "”吗?\n注:此操作不可撤消.")
					.setNegativeButton("点错了", null)
					.setPositiveButton("删除", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	PtCar.Car.DeleteCar(curCar.id, new INotifyEvent() {
				    			@Override
				    			public void exec(Object sender) {
				    				PtCarManage.PtExecGpsDeleteCar obj  = (PtCarManage.PtExecGpsDeleteCar)sender;
				    				if (obj.IsOK) {
				    					updateCarList(-1);
				    					MsgCommon.DisplayToast(ui_Gps.this, "删除车辆" + curCar.carNumber + "成功");
				    				}
				    				else if (!obj.isNetError()){
				    					if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0) {
				    						YxdAlertDialog.MsgBox(ui_Gps.this, "删除" + curCar.carNumber, obj.ErrorMessage);
					    				}
					    				else {
											MsgCommon.DisplayToast(ui_Gps.this, "删除车辆" + curCar.carNumber + "失败");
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
	
	private class MyAddCarGroupOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

		public boolean onMenuItemClick(MenuItem item) {
			addCarGroup();
			return true;
		}
	}
	
	/**
	 * The dialog callback gets the dialog itself, or null when cancelled. An empty name is
	 * ignored.
	 */
	public void addCarGroup() {
		dialog_AddCarGroup dlg = new dialog_AddCarGroup(this, "添加车组",null,new INotifyEvent() {			
			@Override
			public void exec(Object value) {
				if (value == null) {
					return;
				}
				dialog_AddCarGroup dlg = (dialog_AddCarGroup) value;
				String n = dlg.getCarGroupName();
				if (n == null || n.length() == 0) {
					return;
				}
				
				// New group record: id 0 and parent 1. The server assigns the real id, checked
				// below.
				PtCarBase.CarGroupRec rec = new PtCarBase.CarGroupRec();
				rec.id = 0;
				rec.parent = 1;
				rec.child = false;
				rec.name = n;
				rec.tag = 0;
				
				Common.showWaitDlg(ui_Gps.this, "正在提交，请稍等...");
				PtCarGroup.CarGroup.AddCarGroup(rec, new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						Common.hideWaitDlg();
						PtCarGroupManage.PtExecGpsAddCarGroup obj = (PtCarGroupManage.PtExecGpsAddCarGroup)sender;
						// Server messages take priority over IsOK. The lists are rebuilt only when
						// the returned group has an id above 0.
						if (! obj.isNetError()) {
							if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0) {
								YxdAlertDialog.MsgBox(ui_Gps.this, "添加车组", obj.ErrorMessage);
							}
							else if (obj.IsOK) {
								if (obj.value.id > 0) {
									updateCarList(-1);
								}
								MsgCommon.DisplayToast(ui_Gps.this, "添加车组成功");
							}
							else {
								MsgCommon.DisplayToast(ui_Gps.this, "添加车组失败");
							}
						}
					}
				});
			}
		});
		dlg.show();
	}
	
	public void editCarGroup( final PtCarBase.CarGroupRec rec ) {
		
		// Ignores null records and ids below 1. The shown group list carries no editable entry
		// with such an id.
		if (rec == null || rec.id < 1) {
			return;
		}
		
		INotifyEvent updategroup = new INotifyEvent() {			
			@Override
			public void exec(Object value) {
				if (value == null) {
					return;
				}
				dialog_AddCarGroup dlg = (dialog_AddCarGroup) value;
				String n = dlg.getCarGroupName();				
				if (n == null || n.length() == 0) {
					return;
				}
				
				// The server receives a new record with the same id. The shown record is renamed
				// only after success, from the name the server returns.
				PtCarBase.CarGroupRec updated = new PtCarBase.CarGroupRec();
				updated.id = rec.id;
				updated.parent = 1;
				updated.child = false;
				updated.name = n;
				updated.tag = 0;
				
				Common.showWaitDlg(ui_Gps.this, "正在提交，请稍等...");
				PtCarGroup.CarGroup.UpdateCarGroup(updated, new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						Common.hideWaitDlg();
						PtCarGroupManage.PtExecGpsUpdateCarGroup obj = (PtCarGroupManage.PtExecGpsUpdateCarGroup)sender;						
						if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0) {
							YxdAlertDialog.MsgBox(ui_Gps.this, "修改车组信息", obj.ErrorMessage);
						}
						else if (obj.IsOK) {
							rec.name = obj.value.name;
							updateCarList(-1);
							MsgCommon.DisplayToast(ui_Gps.this, "更新车组信息成功");
						}
						else {
							MsgCommon.DisplayToast(ui_Gps.this, "更新车组信息失败");
						}						
					}
				});
			}
		};
		
		dialog_AddCarGroup dlg = new dialog_AddCarGroup(this, "车组信息",rec.name,updategroup);
		dlg.show();
	}
	
	public void deleteCarGroup( final PtCarBase.CarGroupRec rec ) {
		
		// The confirmation text says the group's cars move to the ungrouped list. After success,
		// the -1 rebuild puts them there through updata's untagged pass.
		Dialog dialog = new YxdAlertDialog.Builder(this)
				.setTitle("删除车组")
				.setMessage("是要删除车组“" + rec.name + "”吗?\n注:此操作不可撤消，删除后该车组的所有车辆会显示在未分组车辆中.")
				.setNegativeButton("点错了", null)
				.setPositiveButton("删除", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	Common.showWaitDlg(ui_Gps.this, "正在删除，请稍等...");			        	
			        	PtCarGroup.CarGroup.DeleteCarGroup(rec.id, new INotifyEvent() {
			    			@Override
			    			public void exec(Object sender) {
								Common.hideWaitDlg();			        	
			    				PtCarGroupManage.PtExecGpsDeleteCarGroup obj  = (PtCarGroupManage.PtExecGpsDeleteCarGroup)sender;
			    				if (obj.IsOK) {
			    					updateCarList(-1);
			    					MsgCommon.DisplayToast(ui_Gps.this, "删除车组" + rec.name + "成功");
			    				}
			    				else if (!obj.isNetError()){
			    					if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0) {
			    						YxdAlertDialog.MsgBox(ui_Gps.this, "删除" + rec.name, obj.ErrorMessage);
				    				}
				    				else {
										MsgCommon.DisplayToast(ui_Gps.this, "删除车组" + rec.name + "失败");
				    				}
			    				}
			    			}
						});
			        }
			    })
		       .create();
		
		dialog.show();
	}

	private class MyCarGroupInfoOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

		public boolean onMenuItemClick(MenuItem item) {
			// A null curGroup makes the click do nothing but still counts as handled.
			if (curGroup != null) {
				editCarGroup( curGroup );
			}
			return true;
		}
	}
	
	private class MyDeleteCarGroupOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

		public boolean onMenuItemClick(MenuItem item) {
			if (curGroup != null) {
				deleteCarGroup( curGroup );
			}
			return true;
		}
	}
	
	private class MyAddCarOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

		public boolean onMenuItemClick(MenuItem item) {
			addCar();
			return true;
		}
	}

	public void addCar() {
		
		// Adding a car takes two steps: this dialog collects the device number, password and
		// group, then addCarStart asks the server.
		dialog_AddCarStart addcarstart = new dialog_AddCarStart(this,"添加GPS定位车辆",new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				dialog_AddCarStart dlg = (dialog_AddCarStart)sender;
				addCarStart(dlg);
			}
		});
		addcarstart.show();
	}
	
	public void addCarStart(dialog_AddCarStart dlg) {
		
		Common.showWaitDlg(this, "正在提交，请稍等...");
		PtCar.Car.AddCarStart(dlg.getDevNo(),dlg.getDevPwd(),dlg.getGroupId(), new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				Common.hideWaitDlg();
				if (sender != null) {
					PtCarManage.PtExecGpsAddCarStart obj = (PtCarManage.PtExecGpsAddCarStart)sender;
					if (! obj.isNetError()) {
						if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0) {
							YxdAlertDialog.MsgBox(ui_Gps.this, "添加GPS车辆", obj.ErrorMessage);
						}
						else if (obj.IsOK) {
							// With no car in the response the device is not yet registered, so the
							// info form opens in add mode (flags 0) with the device credentials.
							// With a car, it is already added and only the lists are rebuilt.
							if (obj.getCar() == null) {
								Intent intent = new Intent(ui_Gps.this, ui_Gps_CarInfo.class);
								intent.putExtra("flags", 0);
								intent.putExtra("groupid", obj.groupId);
								intent.putExtra("devno", obj.devNo);
								intent.putExtra("devpwd", obj.devPwd);
								startActivity(intent);
							}
							else {
								updateCarList(-1);
								MsgCommon.DisplayToast(ui_Gps.this, "添加GPS车辆成功");
							}
						}
						else {
							MsgCommon.DisplayToast(ui_Gps.this, "添加GPS车辆失败");
						}
					}					
				}
			}
		});
	}
	
	private void trackPlayBack(PtCarBase.CarRec rec) {
		Intent intent = new Intent(this,ui_History_Track.class);
		intent.putExtra("id", rec.id);
		startActivity(intent);		
	}

	private void trackCar(int id) {
	
		// Creates the map page on demand. If that still gives no manager, nothing happens.
		if (mapMgr == null) {
				initMapMgr();
			if (mapMgr == null) {
				return;
			}
		}
		
		//查看当前列表中是否有这辆车
		int i = mapMgr.indexOfId( id );
		// Only a car present in the map manager's list moves the view. The literal 4 equals
		// PagerCount-1, and the zoom is set to 16.
		if (i >= 0) {
			mPager.setCurrentItem(4); //转到地图
			
			mapMgr.MoveCarIndex(i);
			mapMgr.setZoom( 16 );
		}
	}
	
	/**
	 * Builds one line of the info text. For example, title "SIM卡号" and value "138" give "\nSIM卡号:
	 * 138". A null or empty value gives "", so the line is left out.
	 */
	private String getFiledStr(CharSequence title, CharSequence value )  {
		
		if (value == null || value.length() == 0) {
			return "";
		}
		else {
			return "\n" + title + ": " + value;  
		}
	}
	
	private void baseLocation(final PtCarBase.CarRec rec, boolean showAlert) {
		
		// Passed to LbmpLoc as its second callback; it shows the wait dialog that the result
		// callback closes.
		INotifyEvent lbsNotify = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				Common.showWaitDlg(ui_Gps.this, "正在进行定位，请等待...");
			}
		};
		
		final INotifyEvent callback = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				Common.hideWaitDlg();
				// A null result counts as failure. A PtExecGpsLbmpLoc result carries only a
				// message to show. A PtExecLbmpMapLoc result carries the coordinates.
				boolean err = (sender == null);
				if (!err && sender.getClass() == PtCarManage.PtExecGpsLbmpLoc.class) {
					PtCarManage.PtExecGpsLbmpLoc obj  = (PtCarManage.PtExecGpsLbmpLoc)sender;
					YxdAlertDialog.MsgBox(ui_Gps.this, "基站定位", obj.ErrorMessage);
				}
				else if (!err && sender.getClass() == PtLbmpManage.PtExecLbmpMapLoc.class) {
					PtLbmpManage.PtExecLbmpMapLoc obj  = (PtLbmpManage.PtExecLbmpMapLoc)sender;
					if (obj.IsOK) {
						// Stores the located point on the user info, then opens the map screen
						// with the coordinates set to be converted.
						PtUser.User.Info.LocPoint = obj.locatePoint;
						Intent intent = new Intent(ui_Gps.this,ui_Phone_MapLoc.class);
						intent.putExtra("convertCoord", true);
						intent.putExtra("latitude",obj.latitude );
						intent.putExtra("longitude", obj.longitude);
						intent.putExtra("position", obj.car.position);
						intent.putExtra("name", obj.car.name);
						intent.putExtra("time",obj.car.lastLocateTime.getTime() );
						
						// A car id of -1 sends the car's phone field as carkey and its username as
						// phone. Other cars send their phone field as phone.
						if (obj.car.id == -1) {
							intent.putExtra("carkey", obj.car.phone);
							intent.putExtra("phone", obj.car.username);
						}
						else {
							intent.putExtra("phone", obj.car.phone);
						}
						startActivity(intent);
					}
					else if (! obj.isNetError()) {
						if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0) {
							YxdAlertDialog.MsgBox(ui_Gps.this, "基站定位", obj.ErrorMessage);
						}
						else {
							YxdAlertDialog.MsgBox(ui_Gps.this, "基站定位", "基站定位失败了.");
						}
					}
				}
				else {
					YxdAlertDialog.MsgBox(ui_Gps.this, "基站定位", "基站定位失败了.");
				}									
			}
		};		
		
		if (showAlert) {
			showBaseLocMsg(rec, lbsNotify, callback);
		}
		else {
			PtCar.Car.LbmpLoc(rec, callback, lbsNotify);
		}

	}
	
	public void sendMsg(final PtCarBase.CarRec rec) {
		
		// Keys that are null or shorter than 6 characters are ignored before the device type is
		// checked.
		if (rec.carKey == null || rec.carKey.length() < 6) {
			return;
		}
		
		if (PtCar.deviceIsSmartPhone(rec.carKey)) {
			//发送消息
			if (PtChatData.chat == null) {
				MsgCommon.DisplayToast(this, "错误: IM模块未初始化");
				return;
			}
			// Smartphone devices use the chat screen: an existing conversation is opened by its
			// stored username and type. A new one uses the driver as nickname when extended info
			// is loaded, otherwise the car number.
			PtChatData.UserMsgRec item = PtChatData.chat.getValue(rec.carKey, PtChatData.UserType.ut_User);
			Intent m_Intent = new Intent(ui_Gps.this,YxdChatInfoList.getChatClass(PtChatData.UserType.ut_User));
			if (item == null) {
				m_Intent.putExtra("username", rec.carKey);
				if (rec.hasMore()) {
					m_Intent.putExtra("nickname", rec.driver);
				} else {
					m_Intent.putExtra("nickname", rec.carNumber);
				}
				m_Intent.putExtra("usertype", PtChatData.UserType.ut_User.ordinal());
			} else {				
				m_Intent.putExtra("username", item.username);
				m_Intent.putExtra("usertype", item.usertype.ordinal());
			}			
			startActivity(m_Intent);
		} else {
			// Other devices get a message dialog; its message type and text go to
			// PtCar.Car.SendMsg, and an empty text sends nothing.
			dialog_SendGpsMsg dlg = new dialog_SendGpsMsg(this, "发送信息", rec,new INotifyEvent() {
				@Override
				public void exec(Object value) {
					if (value == null) {
						return;
					}
					dialog_SendGpsMsg dlg = (dialog_SendGpsMsg) value;
					String n = dlg.getMsg();
					if (n == null || n.length() == 0) {
						return;
					}

					Common.showWaitDlg(ui_Gps.this, "正在提交，请稍等...");
					PtCar.Car.SendMsg(dlg.rec.carKey, dlg.getMsgType(), n, new INotifyEvent() {
						@Override
						public void exec(Object sender) {
							Common.hideWaitDlg();
							PtCarManage.PtExecGpsSendMsg obj = (PtCarManage.PtExecGpsSendMsg) sender;
							if (!obj.isNetError()) {
								if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0) {
									YxdAlertDialog.MsgBox(ui_Gps.this, "发送信息", obj.ErrorMessage);
								} else if (obj.IsOK) {
									MsgCommon.DisplayToast(ui_Gps.this, "发送信息成功");
								} else {
									MsgCommon.DisplayToast(ui_Gps.this, "发送信息失败");
								}
							}
						}
					});
				}
			});
			dlg.show();
		}
	}
	
	private void showBaseLocMsg( final PtCarBase.CarRec rec, final INotifyEvent lbsNotify, final INotifyEvent callback ) {
		
		if (rec == null) {
			return;
		}
		
		YxdAlertDialog.Builder dlgBuilder = new YxdAlertDialog.Builder(ui_Gps.this)
				.setTitle(rec.carNumber)
				.setMessage(R.string.gpspage_location_alert)
                .setNegativeButton("基站定位", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	PtCar.Car.LbmpLoc(rec, callback, lbsNotify);
                    }
                });
		if (rec.location != null && rec.location.latitude > 0 && rec.location.longitude > 0) {
			dlgBuilder.setPositiveButton("GPS离线位置", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	if(rec.location != null)
                    	{	Intent intent = new Intent(ui_Gps.this,ui_Phone_MapLoc.class);
						intent.putExtra("latitude",rec.location.latitude );
						intent.putExtra("longitude", rec.location.longitude);
						intent.putExtra("title", "GPS离线位置");
						intent.putExtra("carkey", rec.carKey);
						intent.putExtra("name", rec.carNumber);
						intent.putExtra("caroil", rec.location.oil);
						intent.putExtra("time",rec.location.reportTime.getTime() );
						intent.putExtra("phone", rec.driverTel);
						startActivity(intent);   
                    	}
                    }
				});
		}
		dlgBuilder.create().show();
	}
	
	private void showCarInfoMsg( final PtCarBase.CarRec rec, final INotifyEvent getMoreCallback ) {
		
        // Fields with empty values drop out through getFiledStr. Fuel use is divided by 100, so a
        // stored 850 shows as 8.5. A null expiration date gives a null value, so its line is left
        // out.
        String msg = "所属车组: " + rec.getGroupName() + 
        		getFiledStr("终端号码", rec.carKey) + 
        		getFiledStr("司机电话", rec.driverTel) + 
        		getFiledStr("正常速度", rec.minSpeed + " ~ " + rec.maxSpeed) + 
        		getFiledStr("油箱容量", rec.fuelTankCap + "升(L)") + 
        		getFiledStr("参考油耗", String.valueOf(rec.oilwear / 100.0)) +
        		getFiledStr("过期时间", rec.expirationDate == null ? null : DateFormat.format("yyyy-MM-dd kk:mm:ss", rec.expirationDate));
        // Cars whose service has expired get a notice placed before the other details.
        if (rec.carState == PtCarBase.CarState.cs_SvrTimeout) {
        	msg = "提示：此设备服务过期。在您续费之前将不再对此提供GPS定位等服务。续费请联系当地代理或总部客服。\n\n" + msg;
        }
        
        // When extended data is present it is appended and the dialog only closes. Otherwise the
        // dialog offers a button that fetches it with GetCarInfoEx and passes the result to
        // getMoreCallback.
        if (rec.hasMore()) {

	        msg += "\n\n【扩展信息】" + 
	        		getFiledStr("车辆类型", rec.getCarTypeStr()) +
	        		getFiledStr("所在城市", rec.getCity()) +
	        		getFiledStr("SIM卡号", rec.sim) + 
	        		getFiledStr("发动机号", rec.fdjh) +
		        	getFiledStr("车辆长度", rec.carLength + "米") + 
		        	getFiledStr("车辆吨位", rec.tonnage + "吨") + 
		        	getFiledStr("联系人", rec.linkman) + 
		        	getFiledStr("联系地址", rec.linkaddr) + 
		        	getFiledStr("联系电话", rec.linktel) + 
		        	getFiledStr("常跑路线", rec.path) + 
		        	getFiledStr("司机姓名", rec.driver) + 
		        	getFiledStr("司机地址", rec.driveraddr) + 
		        	getFiledStr("备注", rec.remark) + 
		        	getFiledStr("添加时间", DateFormat.format("yyyy-MM-dd kk:mm:ss", rec.createDate));
	        	
			new YxdAlertDialog.Builder(ui_Gps.this)
				.setTitle(rec.carNumber)
				.setMessage(msg)
				.setPositiveButton("关闭", null)
				.show();
        }
        else {
        
			new YxdAlertDialog.Builder(ui_Gps.this)
			.setTitle(rec.carNumber)
			.setMessage(msg)
			.setPositiveButton("更多信息...", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {

		        	final YxdProgressDialog dlg = new YxdProgressDialog(ui_Gps.this, "正在获取更多信息...");
		        	dlg.show();
		        	PtCar.Car.GetCarInfoEx(rec, new INotifyEvent() {					
						@Override
						public void exec(Object sender) {
							dlg.dismiss();
							if (getMoreCallback != null) {
								getMoreCallback.exec(sender);
							}
						}
					});
		        }
		    })
	       .setNegativeButton("关闭", null).show();	

        }
	}
	
    /**
     * Pager adapter that keeps the map page alive: destroyItem never removes page 4, and
     * instantiateItem adds it only once.
     */
    public static class OnPagerAdapter extends YxdViewPager.YxdPagerAdapter {
        public INotifyEvent onInitMapMgr;
		
		public OnPagerAdapter(List<View> mListViews) {
			super(mListViews);
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			// 这个方法用来销毁一个页卡
			if (position != PagerCount-1) {
				((ViewPager) container).removeView(mListViews.get(position)); 
			}
		}
		
		@Override
		public Object instantiateItem(View container, int position) {
			// 返回该view对象，作为key对象
			if (position == (PagerCount-1)) {
				// The first instantiation runs the hook, which fills slot 4, and then adds that
				// view. Clearing the hook makes later calls only return the view, which is still
				// attached.
				if (onInitMapMgr != null) {
					onInitMapMgr.exec(null);
					((ViewPager) container).addView(mListViews.get(position), 0);
					onInitMapMgr = null;
				}
			}
			else {
				((ViewPager) container).addView(mListViews.get(position), 0);
			}
			return mListViews.get(position);
		}
    }
	
	/**
	 * Forwards page changes to doPageSelected, which moves the cursor and refreshes lists; scroll
	 * callbacks are unused.
	 */
	public class YxdOnPageChangeListener implements ViewPager.OnPageChangeListener {
		
		@Override
		public void onPageSelected(int position) { 
			doPageSelected(position);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}
	
	/**
	 * One adapter class serves all four list pages. mode chooses how updata groups PtCar.Car: 0 by
	 * car group, 1 by city, 2 online, 3 offline and expired. x and y hold the last touch position
	 * on a child row, which procEvent reads.
	 */
	public static class CarGroupListViewAdapter extends BaseExpandableListAdapter {
		
		/*显示，0:车组， 1:按城市， 2:在线车辆， 3:离线车辆*/
		private int mode = 0;
		
		private List<PtCarGroup.CarGroupRecList> group = new ArrayList<PtCarGroup.CarGroupRecList>(0);
		public int x = 0;
		public int y = 0;
		private OnChildClickListener onChildClick = null;
		
		private Context context;
		
		/**
		 * Row icons; getChildView indexes this array with rec.getImg(), so that value must stay
		 * within 0 to 8.
		 */
		private static final int[] imgs = { 
			R.drawable.f2, 
			R.drawable.f1,
			R.drawable.f2, 
			R.drawable.f3,
			R.drawable.f4,
			R.drawable.f5,
			R.drawable.f6, 
			R.drawable.f7, 
			R.drawable.f8 };
		
		public CarGroupListViewAdapter(Context context, List<PtCarBase.CarGroupRec> group, int mode) {
			super();
			this.mode = mode;
			this.context = context;

			updata( group );			
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.yxd_listview_member, null);
			}

			TextView title = (TextView) convertView
					.findViewById(R.id.content_001);
			// The position stored as the tag is read back by the long-click handler in initUI.
			title.setTag(groupPosition);
			title.setText(getGroup(groupPosition).toString());
			
			// In group mode the last (expiring) group is red, groups after the first are dark
			// gray, and the first is black.
			if (mode == 0) {
				if (groupPosition == getGroupCount() - 1) {
					title.setTextColor(Color.RED);
				} else if (groupPosition > 0) {
					title.setTextColor(Color.DKGRAY);
				} else {
					title.setTextColor(Color.BLACK);
				}
			}
			else {
				title.setTextColor(Color.BLACK);
			}
			
            TextView childcount = (TextView)convertView.findViewById(R.id.childcount);
            // Modes 0 and 1 show online/total within the group. Modes 2 and 3 show the group size
            // against all cars, for example "[3/10]".
            switch( mode) {
            case 0:
            case 1:
            	childcount.setText("["+
    					group.get(groupPosition).getOnlineChildSize()+
						"/"+
						group.get(groupPosition).getChildSize()+
						"]"); 
            	break;
            case 2:
            case 3:
            	childcount.setText("["+ 
    					group.get(groupPosition).getChildSize()+
						"/"+
    					PtCar.Car.getCount() + 
						"]"); 
            	
            	break;
            }
            
            ImageView image = (ImageView)convertView.findViewById(R.id.tubiao);
            if(isExpanded){
                image.setBackgroundResource(R.drawable.group_unfold_arrow);
            }else{
                image.setBackgroundResource(R.drawable.group_fold_arrow);
            }
			return convertView;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public Object getGroup(int groupPosition) {
			
			 return group.get(groupPosition).getGroupName(); 
		}

		@Override
		public int getGroupCount() {
			return group.size();
		}
		
		public PtCarGroup.CarGroupRecList getGroupItem(int groupPosition) {
			return group.get(groupPosition);
		}

		@Override
		public View getChildView(int groupPosition,int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			
		if (convertView == null) {
				
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.yxd_expandable_listview_item,
					null);
		}		
			TextView title = (TextView) convertView
					.findViewById(R.id.name_item);
			TextView title2 = (TextView) convertView
					.findViewById(R.id.id_item);
			TextView tvcarkey = (TextView) convertView
					.findViewById(R.id.id_carkey);
			TextView tvstate = (TextView) convertView
					.findViewById(R.id.tv_state);
			TextView tvspeed = (TextView) convertView
					.findViewById(R.id.tv_speed);
			TextView tvcity = (TextView) convertView
					.findViewById(R.id.id_city);
			
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.imageView_item);
			
			PtCarBase.CarGroupRec item = group.get(groupPosition).getValue();
			PtCarBase.CarRec rec = group.get(groupPosition).getChild(childPosition);
			
			String name = rec.carNumber;
			String carkey = rec.carKey;
			String id = rec.getDriverTel();
			String state = rec.getStateStr();
			double speed = rec.getSpeeding();
			int img = rec.getImg();
			int color = rec.getColor();
			String cityvalue;
			// The expiring group has id -1. Under 25 hours shows hours; otherwise whole days, so
			// 30 hours shows "1天后过期" because 30/24 is 1.
			if (item.id == -1) { //过期车组
				if (rec.timeoutHours < 25) {
					cityvalue = String.format("%d小时后过期", rec.timeoutHours);
				} else {
					cityvalue = String.format("%d天后过期", rec.timeoutHours / 24);
				}
			}
			else {
				cityvalue = rec.getCity(false);
			}
			tvcity.setText(cityvalue);
			title.setText(name);
			title.setTextColor(color);
			tvcarkey.setText(carkey);
			title2.setText(id);
			tvstate.setText(state);
			// Speed is shown with two decimals only when positive; otherwise the view is blanked
			// because the row may be recycled.
			if ( speed > 0 ) {
				String s = String.format("(%.2f km/h)", speed); 
				tvspeed.setText(s);
			}
			else {
				tvspeed.setText("");
			}
			icon.setImageResource(imgs[img]);
						
			convertView
					.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Records the touch position for procEvent. Returning false lets the
							// click still fire afterwards.
							x = (int) event.getX();
							y = (int) event.getY();
							return false;
							// return false 表示ontouch process 触发，然后继续setOndClick
						}
					});
			
			// Only adapters given a listener (pages 1 to 3 here) make rows clickable this way. The
			// group page leaves clicks to ExpandableListView.
			if (onChildClick != null) {
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (onChildClick != null) {
							onChildClick.onChildClick(CarGroupListViewAdapter.this, v, groupPosition, childPosition);
						}
					}					
				});
			}

			return convertView;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return group.get(groupPosition).getChild(childPosition);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return group.get(groupPosition).getChildSize();
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions that change when updata or sort reorders rows, so they are
			// not stable.
			return false;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		private long lastUpdateWindTimeOutGroup = 0; 
		/**
		 * Recomputes hours left for cars in the last (expiring) group at most once per ten
		 * minutes; Math.abs also allows a clock moved backwards.
		 */
		public void updateWindTimeOutGroup() {
			
			if (Math.abs(System.currentTimeMillis() - lastUpdateWindTimeOutGroup) < 10*60*1000) {
				return;
			}

			lastUpdateWindTimeOutGroup = System.currentTimeMillis();
			if (group.size() > 2) {
				PtCarGroup.CarGroupRecList item = group.get(group.size()-1);
				for (int i = 0; i < item.getChildSize(); i++) {
					PtCarBase.CarRec rec = item.getChild(i);
					
					if (rec.expirationDate == null) {
						// A missing expiration date gets a very large hour count, so the ascending
						// sort of the expiring group puts the car last.
						rec.timeoutHours = 9999999;
					}
					else {
						rec.timeoutHours = MsgCommon.getDateHours(rec.expirationDate.getTime(), System.currentTimeMillis());
					}
				}
			}
		}
		
		public void updata(List<PtCarBase.CarGroupRec> group) {
			
			PtCarGroup.CarGroupRecList item;
			PtCarBase.CarRec rec;
			
			// Rebuilds from scratch: the previous groups are dropped before the mode's grouping
			// runs.
			this.group.clear();
			switch(mode) {
			case 0: //car group, 最后一个是过期车辆
				// Mode 0 first pass: each server group collects cars with its id and counts those
				// neither offline nor expired as online. tag 1 marks every car that was placed.
				for (int i = 0; i < group.size(); i++) {		
					item = new PtCarGroup.CarGroupRecList();
					item.setValue(group.get(i));
					int k = 0;
					for (int j = 0; j < PtCar.Car.getCount(); j++) {
						rec = PtCar.Car.getItem(j);
						if (rec.groupId == item.getValue().id) {
							item.add(rec);
							if (rec.carState != PtCarBase.CarState.cs_Offline && rec.carState != PtCarBase.CarState.cs_SvrTimeout) {
								k++;
							}
							rec.tag = 1;
						}
					}
					item.setOnlineChildSize(k);
					this.group.add(item);
				}
				// With more than two groups, the second-last collects cars that no group claimed
				// and the last collects cars expiring within 720 hours. A car can therefore appear
				// both in its group and in the expiring group. tag is reset to 0 for the next
				// rebuild.
				if (group.size()> 2) {
					item = this.group.get(group.size()-1);				
					PtCarGroup.CarGroupRecList u = this.group.get(group.size()-2);
					int k = 0;
					long curTime = System.currentTimeMillis();
					for (int j = 0; j < PtCar.Car.getCount(); j++) {
						rec = PtCar.Car.getItem(j);
						if ( rec.tag != 1 ) {
							if (rec.carState != PtCarBase.CarState.cs_Offline && rec.carState != PtCarBase.CarState.cs_SvrTimeout) {
								k++;
							}
							u.add(rec);
						}
						rec.tag = 0;
						
						if (rec.carState != PtCarBase.CarState.cs_SvrTimeout && rec.expirationDate != null && rec.expirationDate.getTime() > curTime) {
							int hours = MsgCommon.getDateHours(rec.expirationDate.getTime(), curTime);
							if (hours <= 24*30) { //只显示30天内的过期车辆
								rec.timeoutHours = hours;
								item.add(rec);
							}
						}
					}
					u.setOnlineChildSize(k);
					
					this.lastUpdateWindTimeOutGroup = curTime; 
				}
				break;
			case 1: //按城市统计	
				// Mode 1: group 0 holds cars with no city. Other cities are matched
				// case-insensitively from index 1 and appended on first sight; for example,
				// "Wuhan" and "wuhan" share one group.
				item = new PtCarGroup.CarGroupRecList();
				item.setGroupName("未知城市");
				this.group.add(item);
				for(int i = 0; i < PtCar.Car.getCount(); i++) {
					rec = PtCar.Car.getItem(i);
					String city = rec.getCity();
					int j;
					if (city != null && city.length() != 0) {
						for(j = 1; j < this.group.size(); j++) {
							item = this.group.get(j);
							if (item.getGroupName().equalsIgnoreCase(city)) {
								break;
							}
						}
						if (j >= this.group.size()) {
							item = new PtCarGroup.CarGroupRecList();
							item.setGroupName(city);
							this.group.add(item);
						}
						item.add(rec);
					}
					else {
						this.group.get(0).add( rec );
					}
				}
				break;
				
			case 2: //得到在线车辆	
				
				// Mode 2 gives one group holding every car that is neither offline nor expired.
				item = new PtCarGroup.CarGroupRecList();
				item.setGroupName("在线车辆");				
				for(int i = 0; i < PtCar.Car.getCount(); i++) {
					rec = PtCar.Car.getItem(i);
					if (rec != null && rec.carState != PtCarBase.CarState.cs_Offline && rec.carState != PtCarBase.CarState.cs_SvrTimeout) {
						item.add(rec);
					}
				}
				this.group.add(item);
				break;
			case 3: //得到离线车辆
				// Mode 3 gives two groups, offline cars then expired cars. Null entries are
				// skipped.
				item = new PtCarGroup.CarGroupRecList();
				item.setGroupName("离线车辆");				
				for(int i = 0; i < PtCar.Car.getCount(); i++) {
					rec = PtCar.Car.getItem(i);
					if (rec == null) {
						continue;
					}
					if (rec.carState == PtCarBase.CarState.cs_Offline) {
						item.add(rec);
					}
				}
				this.group.add(item);
				
				item = new PtCarGroup.CarGroupRecList();
				item.setGroupName("服务过期车辆");				
				for(int i = 0; i < PtCar.Car.getCount(); i++) {
					rec = PtCar.Car.getItem(i);
					if (rec == null) {
						continue;
					}
					if (rec.carState == PtCarBase.CarState.cs_SvrTimeout ) {
						item.add(rec);
					}
				}
				this.group.add(item);				
				break;
			}
		}
		
		/**
		 * Recounts online children per group after sorting or state changes; modes 0 and 1 show
		 * this count in the group header.
		 */
		public void updataGroupOnLineCount() {
			
			PtCarGroup.CarGroupRecList item;
			
			if (group.size() > 0) { 
				for(int i = 0; i < group.size(); i++) {
					item = group.get(i);							

					int k = 0;
					for(int j = 0; j < item.getChildSize(); j++) {
						if (item.getChild(j).carState != PtCarBase.CarState.cs_Offline && item.getChild(j).carState != PtCarBase.CarState.cs_SvrTimeout ) {
							k++;
						}
					}
					item.setOnlineChildSize( k );
				}
			}			
		}
	
		/**
		 * Returns 1 when a should be swapped with b. Groups with a negative id sort by hours left,
		 * ascending. Otherwise a swap happens unless a's state ordinal is at least b's and a is
		 * not slower. For example, a (ordinal 2, 30 km/h) against b (ordinal 1, 50 km/h) swaps.
		 * Mode 3 orders by carKey ascending.
		 */
		private int SortComparis(PtCarBase.CarGroupRec g, PtCarBase.CarRec a,PtCarBase.CarRec b) {

			boolean r = true;
			switch (mode) {
			case 0:
			case 1:
			case 2:
				if (g.id < 0) {
					r = (a.timeoutHours > b.timeoutHours);
				}
				else if (a.carState.ordinal() >= b.carState.ordinal()) {
					if (! (a.getSpeeding() < b.getSpeeding())) {
						r = false;
					} 
				} 
				break;
			case 3:
				r = (a.carKey.compareTo(b.carKey) < 0);
				break;	
				
			default:
				r = false;
				break;
			}
			
			return r ? 1 : -1;
		}
		
		/**
		 * Exchange sort within each group, comparing position j with every later position. After a
		 * swap, a is set to the car now at j, so later comparisons use the new occupant. Groups
		 * with fewer than two cars are skipped.
		 */
		public void sort() {
			
			PtCarGroup.CarGroupRecList item;
			PtCarBase.CarRec a;
			PtCarBase.CarRec b;
			
			if (group.size() > 0) { 
				for(int i = 0; i < group.size(); i++) {
					item = group.get(i);							
				
					if (item.getChildSize() < 2) {
						continue;
					}
					
					for(int j = 0; j < item.getChildSize(); j++) {
						a = item.getChild(j);
						PtCarBase.CarGroupRec g = item.getValue();
						for(int k = j+1; k < item.getChildSize(); k++) {
							b = item.getChild(k);
							if (SortComparis(g, a, b) > 0) {
								item.setChild(j, b);
								item.setChild(k, a);
								a = b;
							}
						}
						
					}
				}
			}			
		}		

		public void updataGroup(int groupPosition,
				List<PtCarBase.CarRec> data) {
			// These helpers change a group in place and do not notify the view; callers must
			// trigger a redraw.
			group.get(groupPosition).setGroupChild(data);
		}

		public void addChildToGroup(int groupPosition, PtCarBase.CarRec data) {
			group.get(groupPosition).add(data);
		}

		public void clearGroup(int groupPosition) {
			group.get(groupPosition).clear();
		}

		/**
		 * Row-click callback used by getChildView on adapters that have a listener.
		 */
		public interface OnChildClickListener {
			public boolean onChildClick(CarGroupListViewAdapter adapter, View v, int groupPosition, int childPosition);
		}

		public void setOnChildClickListener(OnChildClickListener event) {
			this.onChildClick = event;
		}
		
	}

	@Override
	public void onClick(View v) {
		
		// Tapping a title selects its page. currentIndex is read afterwards, and the list of the
		// current page is refreshed even when its tab was already selected.
		switch (v.getId()) {
    	case R.id.tv_gps_tab_map:
    		mPager.setCurrentItem(PagerCount-1);
    		break;
    	case R.id.tv_gps_tab_cargroup:
    		mPager.setCurrentItem(0);
    		break;
    	case R.id.tv_gps_tab_city:
    		mPager.setCurrentItem(1);
    		break;
    	case R.id.tv_gps_tab_online:
    		mPager.setCurrentItem(2);
    		break;
    	case R.id.tv_gps_tab_offline:
    		mPager.setCurrentItem(3);
    		break;
               
    	}
		
		if (currentIndex == PagerCount-1) {
			mPager.setTouchIntercept(false);
		}
		else {
			mPager.setTouchIntercept(true);
		}
		updateCarList( currentIndex );
	}
	
	/**
	 * Pull-down on the group list starts a network refresh, subject to updateData's 10-second and
	 * busy checks.
	 */
	public class MyRefreshListener implements YxdExpandableListView.OnRefreshListener {
		public void onRefresh() {
			updateData(false);
		}

	}
	
	public class MyOnChildClickListener implements ExpandableListView.OnChildClickListener, CarGroupListViewAdapter.OnChildClickListener {
		
		/**
		 * Entry point for the group page through ExpandableListView. Clicks within 500 ms of the
		 * previous one are dropped, and a handled click returns true.
		 */
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			
			if (MsgCommon.getDateMillSecond(lastclickchild, System.currentTimeMillis()) < 500) {
				return false;
			}
			lastclickchild = System.currentTimeMillis();				

			CarGroupListViewAdapter adapter = (CarGroupListViewAdapter)parent.getExpandableListAdapter();
			PtCarBase.CarRec rec = adapter.getGroupItem(groupPosition).getChild(childPosition);
			procEvent(adapter, rec, groupPosition, childPosition);
			return true;	
		}
		
		/**
		 * Entry point for the other pages through the adapter's row listener; it has no debounce.
		 */
		public boolean onChildClick(CarGroupListViewAdapter adapter, View v, int groupPosition, int childPosition) {
			
			PtCarBase.CarRec rec = adapter.getGroupItem(groupPosition).getChild(childPosition);
			procEvent(adapter, rec, groupPosition, childPosition);
			return false;	
		}
		
		private void procEvent(CarGroupListViewAdapter adapter, PtCarBase.CarRec rec, int groupPosition, int childPosition)
		{
			// The touch position decides the action. Left of x 58, or for an expired car, the info
			// dialog opens. Within 80 px of the right screen edge the car menu opens. Otherwise
			// the car is located. For example, on a 720 px screen a tap at x 650 (70 px from the
			// edge) opens the menu, and one at x 300 locates the car.
			if (adapter.x >= 58 && rec.carState != PtCarBase.CarState.cs_SvrTimeout) {
				if (MsgCommon.getScreenWidth(getWindow()) - adapter.x <= 80) {
					ShowCarItemContextMenu(adapter, rec, groupPosition, childPosition);
				} 
				else {
					carLocation(rec);
				}	
			}
			else {
				showCarInfoMsg(rec, getMoreCarInfo);
			}
		}		
	}	
	
	public void carLocation(PtCarBase.CarRec rec) {
		// Offline and BSOnline cars cannot be tracked live, so they get the base-station prompt.
		// Other cars become curCar and are shown on the map.
		if (rec.carState == PtCarBase.CarState.cs_Offline || rec.carState == PtCarBase.CarState.cs_BSOnline ) {
			baseLocation( rec, true);
		}
		else {
			curCar = rec;
			trackCar(rec.id);
		}
	}	

}
