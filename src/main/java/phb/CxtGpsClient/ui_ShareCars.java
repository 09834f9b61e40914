/*
 * Hosts five tabs of shared-vehicle lists in one pager, each backed by a shareCars_* page
 * controller. A controller is created the first time its tab is selected, and curActivity then
 * points at it. The drop-down menu and the find-car callback act on curActivity. A tab tap or a
 * swipe goes through the page listener, which slides the cursor image and then switches the
 * controller. The controllers report back through MyPointChange, which refreshes the balance
 * labels, and MyDataChange, which hides the loading label. The static isFirstInit flag stays true
 * until the first onDestroy, and each controller receives it for its first data load.
 */
package phb.CxtGpsClient;

import GalviZa.YxdViewPager;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.content.Context;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import java.util.ArrayList;
import java.util.List;

import phb.common.UserInfoRec;
import phb.data.PtConfig;
import phb.data.PtLbmp;
import phb.data.PtShareCar;
import phb.data.PtUser;
import phb.data.PtWebShareCar;

import ui.common.YxdDownListDialog;

@SuppressLint("DefaultLocale")
public class ui_ShareCars extends ActivityGroup implements OnClickListener {

	/**
	 * Static, so it outlives this activity; after the first onDestroy, controllers created later
	 * get false for their first load.
	 */
	private static boolean isFirstInit = true;
	private ImageView cursor;
	private YxdViewPager mPager;// 页卡内容
	private List<View> mListViews; // Tab页面列表
	private YxdViewPager.YxdPagerAdapter pagerAdapter;

	private TextView tvLoding;
	private TextView tvLocPoint;
	private TextView tvSmsPoint;

	private shareCars_All page_all = null;
	private shareCars_Lorry page_lorry = null;
	private shareCars_Chill page_chill = null;
	private shareCars_MMS page_mms = null;
	private shareCars_Trail page_trail = null;
	/**
	 * Controller of the visible tab; menu actions return early while it is null.
	 */
	private shareCars_Base curActivity = null;

	private int currentIndex = 0;
	private int offset = 0;// 动画图片偏移量
	private int bmpW;
	private static final int PagerCount = 5;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		curActivity = null;
		page_all = null;
		page_lorry = null;
		page_chill = null;
		page_mms = null;
		page_trail = null;
		
		isFirstInit = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ui_sharecars);
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		tvLoding = (TextView) findViewById(R.id.tvLoding);
		

		// Must follow the tvLoding lookup so initData can hide it, and initUI must set up the
		// pager before initImageView sizes the cursor that later page changes animate.
		initData();
		initUI();
		initImageView();
		showHelpView(this);
	}

	private void initUI() {
		Button btnDown = (Button) findViewById(R.id.btnDown);
		btnDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showDownView();
			}
		});

		// 初始化tab选项按钮
		TextView tv_tab_1 = (TextView) findViewById(R.id.tv_tab_1);
		TextView tv_tab_2 = (TextView) findViewById(R.id.tv_tab_2);
		TextView tv_tab_3 = (TextView) findViewById(R.id.tv_tab_3);
		TextView tv_tab_4 = (TextView) findViewById(R.id.tv_tab_4);
		TextView tv_tab_5 = (TextView) findViewById(R.id.tv_tab_5);
		tv_tab_1.setOnClickListener(this);
		tv_tab_2.setOnClickListener(this);
		tv_tab_3.setOnClickListener(this);
		tv_tab_4.setOnClickListener(this);
		tv_tab_5.setOnClickListener(this);

		cursor = (ImageView) findViewById(R.id.tab2_bg);
		mPager = (YxdViewPager) findViewById(R.id.viewPager);
		mListViews = new ArrayList<View>();

		LayoutInflater inflater = LayoutInflater.from(this);
		mListViews.add(inflater.inflate(R.layout.ui_sharecars_listview, null));
		mListViews.add(inflater.inflate(R.layout.ui_sharecars_listview, null));
		mListViews.add(inflater.inflate(R.layout.ui_sharecars_listview, null));
		mListViews.add(inflater.inflate(R.layout.ui_sharecars_listview, null));
		mListViews.add(inflater.inflate(R.layout.ui_sharecars_listview, null));

		pagerAdapter = new YxdViewPager.YxdPagerAdapter(mListViews);
		mPager.setAdapter(pagerAdapter);
		mPager.setOnPageChangeListener(new YxdOnPageChangeListener());
		// The first page is bound by calling changePage(0) directly rather than through the
		// listener, so page_all exists and curActivity is set before any menu use.
		mPager.setCurrentItem(0);
		changePage(0);
	}

	private void initImageView() {
		cursor = (ImageView) findViewById(R.id.tab2_bg);
		// Each tab gets one fifth of the screen width; for example, with a 1080 px screen bmpW is
		// 216.
		bmpW = MsgCommon.getScreenWidth(getWindow()) / PagerCount;
		cursor.getLayoutParams().width = bmpW;

		// 获取分辨率宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int w = dm.widthPixels;
		// Centres the cursor inside a tab slot; when both width sources give 1080, offset is (216
		// - 216) / 2 = 0 and the initial translation below is 0 * 5 + 216 - 2 = 214.
		offset = ((w / PagerCount) - bmpW) / 2;// 计算偏移量
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset * PagerCount + bmpW - 2, 0);
		cursor.setImageMatrix(matrix);// 设置动画初始位置
	}

	private void initData() {
		if (tvLoding != null)
			tvLoding.setVisibility(View.GONE);
		tvLocPoint = (TextView) findViewById(R.id.tvLocPoint);
		tvSmsPoint = (TextView) findViewById(R.id.tvSmsPoint);
		updatePointInfo();
	}

	private void showDownView() {

		if (curActivity == null)
			return;

		YxdDownListDialog dlg = new YxdDownListDialog(this);
		YxdDownListDialog.OnInitMenuItem onInit = new YxdDownListDialog.OnInitMenuItem() {

			@Override
			public void onInitItem(Context context, YxdDownListDialog.YxdFuncMenuList list) {
				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("城市过滤",
						R.drawable.menu_filter, new INotifyEvent() {

							@Override
							public void exec(Object sender) {
								curActivity.cityfilter();
							}
						}));

				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("查找车辆",
						R.drawable.menu_find, new INotifyEvent() {

							@Override
							public void exec(Object sender) {
								findcar();
							}

						}));

				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("刷新",
						R.drawable.menu_refresh, new INotifyEvent() {

							@Override
							public void exec(Object sender) {
								curActivity.refreshData();
							}
						}));
			}
		};
		dlg.showList(findViewById(R.id.btnDown), onInit);
	}

	private void showHelpView(Context context) {
		// Shows the help overlay at most once: the flag is set and saved before the overlay
		// appears, so later calls from SharePageChanged return here.
		if (PtConfig.Config == null || PtConfig.Config.help_lbmp_001)
			return;
		PtConfig.Config.help_lbmp_001 = true;
		PtConfig.Config.SaveToFile(null);
		new GalviZa.YxdHelpView.Builder(context).addItemAsScreenCenter(R.drawable.help_tip).show();
	}

	private void findcar() {
		if (curActivity == null)
			return;

		boolean isAll = false;
		// Uses exact class equality rather than instanceof, so only the All and Lorry tabs search
		// all vehicles and subclasses get false.
		if (curActivity.getClass() == shareCars_All.class
				|| curActivity.getClass() == shareCars_Lorry.class)
			isAll = true;

		curActivity.findcar(curActivity.getCar().filter,
				curActivity.getLbsObjType(), isAll, new LbmpFincCarCallBack());
	}

	public void updatePointInfo() {
		if (PtUser.User == null)
			return;
		if (PtUser.User.Info == null)
			return;
		UserInfoRec Info = PtUser.User.Info;
		// Balances are held in hundredths, so LocPoint 1234 shows as "12.34 元".
		tvLocPoint.setText(String.format("%.2f 元", Info.LocPoint / 100.0));
		tvSmsPoint.setText(String.format("%.2f 元", Info.SmsPoint / 100.0));
	}

	/**
	 * 头标点击监听
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_tab_1:
			// Tab taps only move the pager; the page listener does the cursor animation and the
			// controller switch, so swipes and taps take the same path.
			mPager.setCurrentItem(0);
			break;
		case R.id.tv_tab_2:
			mPager.setCurrentItem(1);
			break;
		case R.id.tv_tab_3:
			mPager.setCurrentItem(2);
			break;
		case R.id.tv_tab_4:
			mPager.setCurrentItem(3);
			break;
		case R.id.tv_tab_5:
			mPager.setCurrentItem(4);
			break;
		default:
			break;
		}
	}

	/**
	 * 页卡切换监听
	 */
	public final class YxdOnPageChangeListener implements
			ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {

			doPageSelected(position);
			changePage(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float v, int i) {
		}
	}

	private void doPageSelected(int position) {
		// Distance between two tab positions; with offset 0 and bmpW 216 it is 214, so going from
		// tab 0 to tab 2 slides from 0 to 428 px.
		int one = offset * 2 + bmpW - 2;// 页卡1 -> 页卡2 偏移量
		
		// Built from the old currentIndex before it is overwritten, so the slide starts where the
		// cursor last stopped.
		Animation animation = new TranslateAnimation(one * currentIndex, one
				* position, 0, 0);
		
		currentIndex = position;
		animation.setFillAfter(true);// True:图片停在动画结束位置
		animation.setDuration(300);
		cursor.startAnimation(animation);
	}

	private void changePage(int index) {

		switch (index) {
		case 0:
			if (page_all == null) {
				page_all = new shareCars_All(this, mListViews.get(index));
				page_all.onPointChange = new MyPointChange();
				page_all.onDataChange = new MyDataChange();
			}
			// The All tab only publishes its filter to PtShareCar and triggers no reload or
			// loading label, unlike the other tabs, which go through SharePageChanged.
			PtShareCar.Car.filter = page_all.getFilter();
			curActivity = page_all;
			break;
		case 1:
			if (page_lorry == null) {
				page_lorry = new shareCars_Lorry(this, mListViews.get(index));
				page_lorry.onPointChange = new MyPointChange();
				page_lorry.onDataChange = new MyDataChange();
				page_lorry.isFirstInit = isFirstInit;
			}
			// SharePageChanged takes a shareCars_Lorry, so the MMS, Chill and Trail controllers
			// passed here must be subclasses of it.
			SharePageChanged(page_lorry);
			curActivity = page_lorry;
			break;
		case 2:
			if (page_mms == null) {
				page_mms = new shareCars_MMS(this, mListViews.get(index));
				page_mms.onPointChange = new MyPointChange();
				page_mms.onDataChange = new MyDataChange();
				page_mms.isFirstInit = isFirstInit;
			}
			SharePageChanged(page_mms);
			curActivity = page_mms;
			break;
		case 3:
			if (page_chill == null) {
				page_chill = new shareCars_Chill(this, mListViews.get(index));
				page_chill.onPointChange = new MyPointChange();
				page_chill.onDataChange = new MyDataChange();
				page_chill.isFirstInit = isFirstInit;
			}
			SharePageChanged(page_chill);
			curActivity = page_chill;
			break;
		case 4:
			if (page_trail == null) {
				page_trail = new shareCars_Trail(this, mListViews.get(index));
				page_trail.onPointChange = new MyPointChange();
				page_trail.onDataChange = new MyDataChange();
				page_trail.isFirstInit = isFirstInit;
			}
			SharePageChanged(page_trail);
			curActivity = page_trail;
			break;
		default:
			break;
		}

		// Runs for the new or the reused controller on every switch, so city info and list rows
		// are refreshed even when the tab was built earlier.
		curActivity.initCityInfo();
		curActivity.invalidateViews();
	}

	class MyPointChange implements INotifyEvent {

		@Override
		public void exec(Object sender) {
			updatePointInfo();
		}
	}

	class MyDataChange implements INotifyEvent {

		@Override
		public void exec(Object sender) {
			if (tvLoding != null)
				tvLoding.setVisibility(View.GONE);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			this.showDownView();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void SharePageChanged(shareCars_Lorry activity) {
		PtWebShareCar.Car.filter = activity.getFilter();
		// The list is cleared before the loading label appears and the reload from index 0 starts,
		// so old rows from another tab are not shown.
		PtWebShareCar.Car.list.clear();

		if (tvLoding != null)
			tvLoding.setVisibility(View.VISIBLE);
		
		activity.updateData(0, true, activity.isFirstInit);
		// Only a controller's first load after creation receives the isFirstInit value; every
		// later switch to it passes false.
		activity.isFirstInit = false;
		showHelpView(this);		
	}
	
	private class LbmpFincCarCallBack implements shareCars_Base.ILbmpFincCarCallBack{

		@Override
		public void onFindCar(shareCars_Base.FindCarViewHolder view) {
			if(curActivity==null)
				return;
			
			// Creates an empty filter if none exists, because setFilter copies the dialog values
			// into it.
			if(curActivity.getCar().filter==null){				
				curActivity.getCar().filter = new PtLbmp.LbmpCarRec();
			}
			
			curActivity.setFilter(curActivity.getCar().filter, view);
			curActivity.getCar().list.clear();
			curActivity.lstView.invalidateViews();			
			
			if (tvLoding != null)
				tvLoding.setVisibility(View.VISIBLE);
			// Clears and redraws the list before reloading from index 0 with true as the third
			// argument, so the search starts from a blank list.
			curActivity.updateData(0, true, true);
		}
		
	}
}
