/*
 * Main screen of the client: a four-page pager holds a home page, a chat list, a friend list and a
 * grid of service shortcuts, with a sliding cursor under the bottom tabs. Tab clicks and swipes
 * both reach doPageSelected, which moves the cursor and calls doPageChange to redraw a page only
 * when its dirty flag in PtCommon is set. changeContext hands PtCommon the callbacks for data
 * changes, friend-list setup, logout and re-login. initData binds the shared data singletons and
 * the chat store to the logged-in user and starts the message service. Exit runs through _doExit
 * and onDestroy, which either end the process or leave the service running in background mode.
 */
package phb.CxtGpsClient;

import GalviZa.Common;
import GalviZa.PtDownloadRes;
import GalviZa.YxdAlertDialog;
import GalviZa.YxdAppUpdate;
import GalviZa.YxdEmojiManage;
import GalviZa.YxdHelpView;
import GalviZa.YxdProgressDialog;
import GalviZa.YxdViewPager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.YxdExecBase;
import gxt.common.YxdWeather;

import java.util.ArrayList;
import java.util.List;

import phb.common.UserInfoRec;
import phb.data.PtCar;
import phb.data.PtCarBase;
import phb.data.PtCarGroup;
import phb.data.PtChatData;
import phb.data.PtCommon;
import phb.data.PtConfig;
import phb.data.PtGoods;
import phb.data.PtMan;
import phb.data.PtPhoneCar;
import phb.data.PtShareCar;
import phb.data.PtUser;
import phb.data.PtUserManage;
import phb.data.PtWebShareCar;
import phb.userservice.ui_JOB;
import phb.userservice.ui_LogisticsPark;
import phb.userservice.ui_MileageQuery;
import phb.userservice.ui_News;
import phb.userservice.ui_OilSvr;
import phb.userservice.ui_PoiParkingAccommodations;
import phb.userservice.ui_PoiSearch;
import phb.userservice.ui_Policy;
import phb.userservice.ui_SellingCars;
import phb.userservice.ui_TMC;
import phb.userservice.ui_Tire;
import phb.userservice.ui_ViolationQuery;
import phb.userservice.ui_Weather;

import ui.common.YxdChatInfoList;
import ui.common.YxdDownListDialog;
import ui.common.YxdListView;
import ui.common.YxdMainHomePage;

public class ui_Main extends Activity implements View.OnClickListener{
	public static final String CETUserTitle="车信通用户";
	private static final String reLoginmsg = "与服务器断开连接，自动登录失败";
	private YxdViewPager mPager;// 页卡内容
	private YxdViewPager.YxdPagerAdapter pagerAdapter;
	private List<View> mListViews; // Tab页面列表
	private LinearLayout view_main,view_addrbook,view_self,view_server;    // 页卡头标
	private TextView tv_main, tv_addrbook, tv_self,tv_server;// 底部TAB的文字
	private ImageView cursor;// 动画图片
	private LinearLayout layBody;
	private YxdGridViewAdapter grid_SvrAdapter;
	private GridView grid_Svr;
	private YxdChatInfoList chatlist;
	private YxdListView firend_list;
	private FirendListViewAdapter firend_list_Adapter;
	private YxdMainHomePage selfInfo;
	
	/** 点击按下背景图偏移量 **/
	private static final int viewSelImgSpace = 0;
	/** 页卡切换时动画图片偏移量 **/
	private int offset = 0;
	/** 当前页卡编号 **/
	private int currentIndex = 0;
	/** 点击按下背景图偏移量 **/
	private static final int viewSelImgSpaceOffset = 0;
	/** 页面图片的宽度 **/
	private int bmpW;
	
	/**
	 * Persists config, car cache, user and weather cache, then saves the chat store. The two
	 * groups sit in separate try blocks so a failure in the first group does not skip the chat
	 * save, though one failing save does skip the rest of its own group.
	 */
	private void _doExit() {
		try {
			PtConfig.Config.SaveToFile(null);
			PtCar.Car.SaveCacheToFile(null);
			PtUser.User.saveToFile(null);
			YxdWeather.SaveCacheToFile(null);
		} catch (Exception e) {
		}
		try {
			if ( PtChatData.chat!=null ) {
				PtChatData.chat.SaveToFile(null);
				PtChatData.onChange = null;
			}
		} catch (Exception e) {
		}
		// If offline messages are not wanted, the server logout must finish before the activity
		// closes, so finish runs in its callback. isExitLogin is reset so that onDestroy takes the
		// branch that stops the service and ends the process.
		if ( PtCommon.isGetMsg==false) {
			isExitLogin = false;
			logoutExec(new INotifyEvent(){
				@Override
				public void exec(Object arg) {
					finish();
				}});
		} else
			finish();
	}
	
	/**
	 * With an alert and offline messages enabled, a dialog offers a checkbox that starts checked.
	 * Any other case exits at once.
	 */
	public void doExit(boolean isAlert) {
		if (isAlert) {
			if (PtCommon.isGetMsg) {
				String[] multiChoiceItems = { "是否接收离线消息？" };
				boolean[] defaultSelectedStatus = { true };
				Dialog dialog = new YxdAlertDialog.Builder(this)
						.setTitle("退出")
						.setMultiChoiceItems(multiChoiceItems,
								defaultSelectedStatus,
								new DialogInterface.OnMultiChoiceClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which, boolean isChecked) {
										// The checkbox writes PtCommon.isGetMsg as soon as it is
										// toggled, so the new value stays even if Cancel is
										// pressed afterwards.
										PtCommon.isGetMsg = isChecked;
									}
								})
						.setNegativeButton("取消", null)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										_doExit();
									}
								}).create();
				dialog.show();
			} else
				_doExit();
		} else {
			_doExit();
		}
	}

	/**
	 * Time in milliseconds of the last back press that showed the exit hint, starting at 0.
	 */
	private long lastdownBack = 0;
	@Override
	public void onBackPressed() {
		// On any tab but the first, Back returns to the first tab instead of exiting.
		if (currentIndex!=0 && mPager!=null){
			mPager.setCurrentItem(0, true);
			return;
		}
		
		// A second press within the window (the result of getDateSecond is not over 2) exits
		// without a dialog. Otherwise the time is recorded and a hint is shown.
		if (MsgCommon.getDateSecond(lastdownBack, System.currentTimeMillis()) > 2) {
            lastdownBack = System.currentTimeMillis();
            MsgCommon.DisplayToast(this, "再按一次退出");
        } else {
        	doExit(false);
        }
	}

	/**
	 * Set in onPause and onDestroy and cleared on resume; doStateChange skips UI work while it is
	 * true.
	 */
	private boolean isPause=false;
	/**
	 * Set to true only by logout, so that onDestroy keeps the service and process alive while the
	 * login screen takes over.
	 */
	private boolean isExitLogin = false;
	
	/**
	 * Unbinds from the service and clears the shared data sets. The process is ended only when
	 * this is not a user switch and either no service intent exists or offline messages are off.
	 * Otherwise the service is switched to background mode and a broadcast announces it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		isPause = true;
		
		PtCommon.unbindSvr(this);
		DoExitLogin();
		if ( !isExitLogin && (PtCommon.msgSvrIntent==null || PtCommon.isGetMsg==false) ) {
			if (PtUser.User != null && PtUser.User.Logined)
				PtUser.User.ExitLogin(false,null);
			PtCommon.stopSvr(this);
			System.exit(0);
		} else {
			if (PtCommon.msgSvr != null) {
				if (PtUser.User != null && PtUser.User.Logined)
					PtUser.User.context = null;
				
				PtCommon.msgSvr.setbgMode(true);
		        Intent  intent = new Intent();
		        intent.setAction("phb.client.backkey");
		        sendBroadcast(intent);
			}
		}
	}
	
	@Override
	public void onResume() {
		Log.d("CXT DEBUG", "onResume main.");
		// Without a user object the process ends here, so super.onResume is never reached in that
		// case.
		if (PtUser.User == null)
			System.exit(0);
		else {
			super.onResume();
			isPause = false;
		}
	}
	
	/**
	 * Registers four callbacks with PtCommon: a data-change hook that redraws the current page and
	 * the status bar, the friend-list seeding, the logout cleanup and the re-login result handler.
	 * It is called from both onCreate and onRestart so the callbacks always point at the live
	 * activity.
	 */
	private void changeContext(){
		
		PtCommon.changeContext(this, new INotifyEvent() {
			
			@Override
			public void exec(Object sender) {
				//处理页面为主界面且数据有改变
				doPageChange(currentIndex);
				//用户状态框发生切换
				doStateChange();
			}
		}, new OnInitFriend(), new INotifyEvent() {
			
			@Override
			public void exec(Object arg) {
				DoExitLogin();
			}
		}, OnLogon);
	}
	
	@Override
	public void onRestart() {
		Log.d("CXT DEBUG", "onRestart main.");
		super.onRestart();
		// The help overlay is shown only when returning to the home tab; showHelpView itself
		// ensures it appears at most once.
		if ( currentIndex==0 ){
			showHelpView(this);
		}

		isPause = false;
		if (PtCommon.msgSvr != null) {
			PtCommon.msgSvr.setbgMode(true);
		}
		
		// Reattaches the existing home page to this activity rather than rebuilding it.
		initSelfInfo();
		
		changeContext();
	}

	private ImageView imgUser;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters. Callbacks are registered first, then initUI builds mListViews and the
		// cursor, which initImageView needs to size itself. initData runs only when a user object
		// already exists.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_main);
		
		changeContext();
		
		imgUser = (ImageView)findViewById(R.id.imgUser);
		imgUser.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ShowUserInfo();
			}});
		
		initUI();
		initImageView();

		if (PtUser.User != null)
			initData();
		
		isExitLogin = false;
		//延时检测是否有冲突的旧版软件，再下载资源
		YxdExecBase.delayedExec(this, 500, new INotifyEvent(){

			@Override
			public void exec(Object arg) {
				if ( MsgCommon.checkAPK(ui_Main.this, "com.PeiZaiTongHZB") ) {
					Dialog dlg = new YxdAlertDialog.Builder(ui_Main.this).setTitle("提示信息")
						.setMessage("检测到本手机有安装旧版本“货e通”软件，与本软件有冲突，为了您能正常使用，请立即卸载这个旧版本的“货e通”。")
						.setNegativeButton("暂不卸载", null)
						.setNeutralButton("立即卸载", new DialogInterface.OnClickListener(){
	
							@Override
							public void onClick(DialogInterface dialog,
									int item) {
								Uri packageURI = Uri.parse("package:com.PeiZaiTongHZB");
								try {
							    	Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
									startActivity(intent);
								} catch (Exception e) {
									MsgCommon.DisplayToast(ui_Main.this,e.getMessage());
								}
							}
						}).create();
					dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog) {
							downRes();
						}});
					dlg.show();
				} else 
					downRes();
			}
			});
		
		// The welcome message appears only while the config flag is false; the flag is set here
		// and saved with the config later.
		if ( PtConfig.Config.firstuse==false ){
			PtConfig.Config.firstuse = true;
			
			YxdAlertDialog.MsgBox(this,"欢迎使用","尊敬的用户，欢迎您使用新版车信通。");
		}
	}

	/**
	 * Chains two downloads. The first callback of download 1 marks the home, chat and friend pages
	 * dirty and redraws. The second callback starts download 2, whose completion re-parses emoji
	 * data and marks the chat list dirty before redrawing.
	 */
	private void downRes() {
		PtDownloadRes.downlaodRes(this, 1, "正在下载头像资源...", new INotifyEvent(){
			
			@Override
			public void exec(Object sender) {
				PtCommon.isMsgListChange = true;
				PtCommon.isSelfDataChange = true;
				PtCommon.isFriendChange = true;
				if ( selfInfo!=null )
					selfInfo.show();
				doPageChange(currentIndex);
			}}, new INotifyEvent(){
			
			@Override
			public void exec(Object sender) {
				PtDownloadRes.downlaodRes(ui_Main.this, 2, "正在下载聊天表情资源...", new INotifyEvent(){
					
					@Override
					public void exec(Object sender) {
						PtCommon.isMsgListChange = true;
						
						YxdEmojiManage.getInstace(ui_Main.this).ParseData();
						if ( selfInfo!=null )
							selfInfo.show();
						
						doPageChange(currentIndex);
					}}, null);
			}});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isPause = true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Screen width changes on rotation, so the grid column count and the cursor width and
		// position are computed again.
		changeGridViewColumns();
		initImageView();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showDownView();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Column count comes from the width in dp: 90 dp per column up to 480 dp and 120 dp beyond
	 * that. For example, 360 dp gives 4 columns and 600 dp gives 5.
	 */
	private void changeGridViewColumns() {
		int dpW=MsgCommon.getScreenWidthAsDp(this);
		int columns = dpW/90;
		if ( dpW>480 ) {
			columns = dpW/120;
		}
		grid_Svr.setNumColumns(columns);
	}
	
	/**
	 * The flag is saved before the overlay is shown, so the tip appears only once per install,
	 * even if the app closes while the tip is up.
	 */
	private void showHelpView(Context context) {
		if (PtConfig.Config.help_main_001 == false) {
			PtConfig.Config.help_main_001 = true;
			PtConfig.Config.SaveToFile(null);
			new YxdHelpView.Builder(context).addItemAsScreenCenter(R.drawable.help_tip).show();
		}
	}
	
	/**
	 * Returns early when called before initUI has set the cursor. Each tab gets an equal share of
	 * the screen width. For example, 1080 px over 4 pages gives an offset of 270, a cursor 270 px
	 * wide, and a start at 540 px for page 2.
	 */
	private void initImageView() {
		if ( cursor==null )
			return;
		
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		offset = screenW / mListViews.size();// 计算偏移量
		int translateX = offset * currentIndex + viewSelImgSpace;
		bmpW = offset + viewSelImgSpaceOffset;
		cursor.getLayoutParams().width = bmpW;
		
		Matrix matrix = new Matrix();
		matrix.postTranslate(translateX, 0);
		cursor.setImageMatrix(matrix);
		
		// Calling with the current index animates over zero distance, which still recolors the tab
		// labels through the animation listener.
		doPageSelected(currentIndex);
	}
	
	/**
	 * Each page has its own dirty flag: 0 uses isSelfDataChange, 1 uses isMsgListChange and 2 uses
	 * isFriendChange. A flag is cleared after the redraw, so repeated calls cost nothing until the
	 * data changes again. Page 3 has nothing to refresh.
	 */
	private void doPageChange(int page) {
		switch ( page ) {
		case 0:
			if ( selfInfo!=null ){
				// The home page gets this activity as its context on every call, whether or not
				// its data changed.
				selfInfo.setContext(this);
				if ( PtCommon.isSelfDataChange ){
					selfInfo.invalid();
					PtCommon.isSelfDataChange = false;
				}
			}
			break;
		case 1:
			if ( chatlist!=null && PtCommon.isMsgListChange ){
				chatlist.invalid();
				PtCommon.isMsgListChange = false;
			}
			break;
		case 2:
			if ( firend_list_Adapter!=null && PtCommon.isFriendChange ) {
				firend_list_Adapter.notifyDataSetChanged();
				PtCommon.isFriendChange = false;
			}
			break;
		}
	}
	
	/**
	 * Slides the cursor from the old page to the new one. For example, with an offset of 270, a
	 * move from 0 to 2 animates x from 0 to 540. setFillAfter keeps the cursor where it lands.
	 */
	private void doPageSelected(int page) {
		doPageChange(page);
		
		int pageWidth = offset;
		Animation animation = new TranslateAnimation(currentIndex
				* pageWidth + viewSelImgSpaceOffset, page * pageWidth
				+ viewSelImgSpaceOffset, 0, 0);
		// currentIndex is updated before the animation starts, so the end listener reads the new
		// page when it colors the labels.
		currentIndex = page;
		
		animation.setFillAfter(true);
		animation.setDuration(300);
		cursor.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
								
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								// Tab index to label: 0 is tv_self, 1 is tv_main, 2 is tv_addrbook
								// and 3 is tv_server. Only the selected one gets the highlight
								// color.
								int txtColor_sel = getResources().getColor(R.color.bar_bottom_txtcolor_select);
								int txtColor = getResources().getColor(R.color.bar_bottom_txtcolor);
								if (currentIndex == 0) {
									tv_self.setTextColor(txtColor_sel);
								} else {
									tv_self.setTextColor(txtColor);
								}
								if (currentIndex == 1) {
									tv_main.setTextColor(txtColor_sel);
								} else {
									tv_main.setTextColor(txtColor);
								}
								if (currentIndex == 2) {
									tv_addrbook.setTextColor(txtColor_sel);
								} else {
									tv_addrbook.setTextColor(txtColor);
								}
								if (currentIndex == 3) {
									tv_server.setTextColor(txtColor_sel);
								} else {
									tv_server.setTextColor(txtColor);
								}
								
								showHelpView(ui_Main.this);
							}
						});
	}
	
	/**
	 * Runs only for a live, foreground activity. The offline state shows the top info bar. Any
	 * other state hides it, rebinds the data objects to the user and copies the user icon into the
	 * config. It also marks the home page dirty and redraws it.
	 */
	private void doStateChange() {
		if ( PtUser.User!=null && isFinishing()==false && isPause==false ) {
			LinearLayout layInfo = (LinearLayout) findViewById(R.id.topinfolayout);
			if (PtUser.User.getStateString().equals("离线"))
				layInfo.setVisibility(View.VISIBLE);
			else {
				layInfo.setVisibility(View.GONE);
				
				setGlobalObjUser();
				
				PtConfig.Config.UserIcon = PtUser.User.Info.Icon;
				PtCommon.isSelfDataChange = true;
				doPageChange(currentIndex);
			}
		}
	}

	/**
	 * 初始化头标
	 */
	private void initUI() {
		
			Button btn = (Button) findViewById(R.id.btnDown);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDownView();
				}
			});


		mPager = (YxdViewPager) findViewById(R.id.viewPager);

		mListViews = new ArrayList<View>();
		LayoutInflater inflater = LayoutInflater.from(this);
		// The same list layout is inflated twice so that the chat page and the friend page each
		// have their own listview.
		View lay1 = inflater.inflate(R.layout.ui_main_listview, null);
		View lay2 = inflater.inflate(R.layout.ui_main_listview, null);
		View lay3 = inflater.inflate(R.layout.ui_main_homepage, null);
		View lay4 = inflater.inflate(R.layout.ui_main_gridview, null);
		// Page order is home, chats, friends, services. This order must match the indices used in
		// onClick, doPageChange and the label coloring.
		mListViews.add(lay3);
		mListViews.add(lay1);
		mListViews.add(lay2);
		mListViews.add(lay4);

		view_main = (LinearLayout) findViewById(R.id.view_main);
		view_addrbook = (LinearLayout) findViewById(R.id.view_addrbook);
		view_self = (LinearLayout) findViewById(R.id.view_self);
		view_server = (LinearLayout) findViewById(R.id.view_server);
		tv_main = (TextView) findViewById(R.id.view_txt_main);
		tv_addrbook = (TextView) findViewById(R.id.view_txt_addrbook);
		tv_self = (TextView) findViewById(R.id.view_txt_self);
		tv_server = (TextView) findViewById(R.id.view_txt_server);
		view_main.setOnClickListener(this);
		view_addrbook.setOnClickListener(this);
		view_self.setOnClickListener(this);
		view_server.setOnClickListener(this);

		pagerAdapter = new YxdViewPager.YxdPagerAdapter(mListViews);
		mPager.setAdapter(pagerAdapter);
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new YxdOnPageChangeListener());

		cursor = (ImageView) findViewById(R.id.view_sel);
		
		layBody = (LinearLayout) findViewById(R.id.bodylayout);
		layBody.setFocusable(true);
		
		chatlist = new YxdChatInfoList(this,(YxdListView) lay1.findViewById(R.id.listview), R.layout.lst_chatinfo_item);
		chatlist.show();

		firend_list = (YxdListView) lay2.findViewById(R.id.listview);
		firend_list.setLoadMoreable(false);
		firend_list_Adapter = new FirendListViewAdapter(this);
		firend_list.setAdapter(firend_list_Adapter);
		firend_list.setOnItemClickListener(new AdapterView.OnItemClickListener (){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The friend list is shared and can change between drawing and clicking, so the
				// position is checked against its current size.
				if (PtUser.User==null || PtUser.User.friend==null || position>=PtUser.User.friend.size() )
					return;
				
				PtUser.FriendItem item = PtUser.User.friend.get(position);
				// Entries with utype below 1 are the fixed rows added by OnInitFriend: the header
				// runs nothing because its click is null, and the action rows run their own
				// handler. Real friends open a chat screen.
				if ( item.utype<1 ){
					if ( item.click!=null ) 
						item.click.exec(item);
				} else {
					Intent m_Intent = new Intent(ui_Main.this, ui_Chat.class);
					m_Intent.putExtra("username", item.name);
					m_Intent.putExtra("nickname", item.nick);
					m_Intent.putExtra("usericon", item.imgResId);
					m_Intent.putExtra("usertype", PtChatData.UserType.ut_User.ordinal());
					startActivity(m_Intent);
				}
			}});
		
		grid_Svr = (GridView) lay4.findViewById(R.id.grid_view);
		grid_SvrAdapter = new YxdGridViewAdapter(this, dataMain, imgMainId);
		grid_Svr.setAdapter(grid_SvrAdapter);
		grid_Svr.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Dispatches on the drawable id rather than the position, so reordering imgMainId
				// and dataMain together needs no change here. Ids without a case do nothing.
				switch (imgMainId[position]) {
				case R.drawable.page_001:
					// 交易支付
					gotoWebView("http://www.trade.example/mobile","安宝担保交易平台");
					break;
				case R.drawable.page_002: {
					// 买车卖车
					Intent intent = new Intent(ui_Main.this, ui_SellingCars.class);
					startActivity(intent);
				}
					break;
				case R.drawable.page_004: {
					// 配件与维修
					Intent intent = new Intent(ui_Main.this, ui_PoiSearch.class);
					intent.putExtra("title", "配件与维修");
					intent.putExtra("poikey","汽车维修,汽车配件");
					startActivity(intent);
					break;
				}
				case R.drawable.page_005: {
					// 停车与住宿
					Intent intent = new Intent(ui_Main.this, ui_PoiParkingAccommodations.class);
					intent.putExtra("title", "停车住宿");
					startActivity(intent);
					break;
				}
				case R.drawable.page_006: {
					// 场站园区
					Intent intent = new Intent(ui_Main.this, ui_LogisticsPark.class);
					startActivity(intent);
					break;
				}

				case R.drawable.page_007: {
					// 求职招聘
					Intent intent = new Intent(ui_Main.this, ui_JOB.class);
					startActivity(intent);
					break;
				}
				case R.drawable.page_008: {
					// 里程查询
					Intent intent = new Intent(ui_Main.this,ui_MileageQuery.class);
					startActivity(intent);
				}
					break;
				case R.drawable.page_009:
					// 保险安全
					gotoWebView("http://insurance.example/mobile","保险安全");
					break;
				case R.drawable.page_010: {
					// 新闻资讯
					Intent intent = new Intent(ui_Main.this, ui_News.class);
					startActivity(intent);
					break;
				}
				case R.drawable.page_011: {
					// 法规服务
					Intent intent = new Intent(ui_Main.this, ui_Policy.class);
					startActivity(intent);
					break;
				}
				case R.drawable.page_012: {
					// 违章查询
					Intent intent = new Intent(ui_Main.this,ui_ViolationQuery.class);
					startActivity(intent);
					break;
				}
				case R.drawable.page_013: {
					// 路况信息
					Intent intent = new Intent(ui_Main.this,ui_TMC.class);
					startActivity(intent);
					break;
				}
				case R.drawable.page_014: {
					// 天气预报
					Intent intent = new Intent(ui_Main.this,ui_Weather.class);
					startActivity(intent);
					break;
				}
				case R.drawable.page_015: {
					// 加油服务
					Intent intent = new Intent(ui_Main.this,ui_OilSvr.class);
					startActivity(intent);
					break;
				}
				case R.drawable.page_017: {
					// 轮胎服务
					Intent intent = new Intent(ui_Main.this,ui_Tire.class);
					startActivity(intent);
					break;
				}
				}
			}
		});
		changeGridViewColumns();
		
		initSelfInfo();
	}
	
	private void initSelfInfo() {
		if ( selfInfo!=null ){
			selfInfo.setContext(this);
		} else {
			// Page 0 of mListViews is the home page layout, so the home page view is built only
			// once and reused afterwards.
			View lay = mListViews.get(0);
			selfInfo = new YxdMainHomePage(this,lay);
			selfInfo.show();
		}
	}

	/**
	 * Parallel to dataMain: both hold 15 entries in the same order, and the grid adapter reads
	 * both by position.
	 */
	private static final int[] imgMainId = { R.drawable.page_001,
			R.drawable.page_015, R.drawable.page_017, R.drawable.page_002,
			R.drawable.page_007, R.drawable.page_009, R.drawable.page_004,
			R.drawable.page_005, R.drawable.page_006, R.drawable.page_008,
			R.drawable.page_010, R.drawable.page_011, R.drawable.page_012,
			R.drawable.page_013, R.drawable.page_014
	};
	private static final String[] dataMain = { "交易支付", "加油服务", "轮胎服务",
			"买车卖车", "求职招聘", "保险安全", "配件维修", "停车住宿", "场站园区", "里程查询", "新闻资讯",
			"法规服务", "违章查询", "路况信息", "天气预报"
	};
		
	 private void gotoWebView(String url,String title) {
		Intent intent = new Intent(this,  ui_WebBrowse.class);
		intent.putExtra("url", url);
		intent.putExtra("title",title);
		startActivity(intent);
	}
	 
	 /**
	  * Builds the drop-down menu anchored to btnDown, with feedback, update check, switch user and
	  * exit items.
	  */
	 private void showDownView() {
		YxdDownListDialog dlg = new YxdDownListDialog(this);
		YxdDownListDialog.OnInitMenuItem onInit = new YxdDownListDialog.OnInitMenuItem(){
			@Override
			public void onInitItem(Context context,YxdDownListDialog.YxdFuncMenuList list) {
				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("在线反馈",
						R.drawable.menu_feedback, new INotifyEvent() {

							@Override
							public void exec(Object arg) {
								Intent intent = new Intent(ui_Main.this,
										ui_Feedback.class);
								startActivity(intent);
							}
						}));
				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("检测更新", R.drawable.menu_update,
						new INotifyEvent() {
							@Override
							public void exec(Object arg) {
								String url = "http://update.example/PZTUpdate/android.cxt.ver.html";
								YxdAppUpdate.CheckUpdate(ui_Main.this, url, true,null);
							}
						}));

				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("切换用户", R.drawable.menu_contact,
						new INotifyEvent() {

							@Override
							public void exec(Object arg) {
								logout();
							}
						}));
				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("退出", R.drawable.menu_exit,
						new INotifyEvent() {

							@Override
							public void exec(Object arg) {
								doExit(true);
							}
						}));
			}};
		dlg.showList(findViewById(R.id.btnDown),onInit);
	}
	 
	/**
	 * Shows a progress dialog and dismisses it inside the logout callback before passing the
	 * result on. PtUser.User must be non-null when this is called.
	 */
	private void logoutExec(final INotifyEvent callback) {
		final YxdProgressDialog dlg = new YxdProgressDialog(this,"正在退出...");
		dlg.show();
		PtUser.User.ExitLogin(true, new INotifyEvent() {
			
			@Override
			public void exec(Object arg) {
				dlg.dismiss();
				
				if ( callback!=null )
					callback.exec(arg);
			}
		});
	}

	private void logout() {
		// Must be set before the activity finishes, so onDestroy leaves the service and process
		// running for the login screen.
		isExitLogin = true;
		logoutExec(new INotifyEvent() {
			
			@Override
			public void exec(Object arg) {
				Intent intent = new Intent(ui_Main.this,
						ui_Login.class);
				startActivity(intent);

				finish();
				
				// The stored password is cleared and saved, so the next launch does not log in
				// automatically with it.
				PtConfig.Config.Password = null;
				PtConfig.Config.SaveToFile(null);
			}
		});
	}
	
	/**
	 * Appends three fixed rows to the friend list: two action rows with utype 0 and an icon, and a
	 * header row with utype -1 and no click. The adapter picks a layout per row from these utype
	 * values.
	 */
	private class OnInitFriend implements INotifyEvent{

		@Override
		public void exec(Object arg) {
			PtUser.User.friend.add(new PtUser.FriendItem("附近的人", null, null, 0, R.drawable.icon_recent_lbs_hello,new INotifyEvent(){
				@Override
				public void exec(Object arg){
					Intent intent = new Intent(ui_Main.this,
							ui_LbsUser.class);
					startActivity(intent);}
			}));
			PtUser.User.friend.add(new PtUser.FriendItem("添加新朋友", null, null, 0, R.drawable.icon_recent_troop_assistant,new INotifyEvent(){
					@Override
					public void exec(Object arg){
						Intent intent = new Intent(ui_Main.this,
								ui_AddFriend.class);
						startActivity(intent);}
			}));
			PtUser.User.friend.add(new PtUser.FriendItem("我的好友", null, null, -1, 0,null));
		}
	}
	
	/**
	 * Clears each shared data set that exists and saves the chat store. The chat object itself is
	 * kept; only its change hook is removed.
	 */
	public void DoExitLogin(){
		if ( PtCarGroup.CarGroup!=null )
			PtCarGroup.CarGroup.Clear();
		if ( PtPhoneCar.Car!=null )
			PtPhoneCar.Car.Clear();
		if (PtGoods.Goods!=null)
			PtGoods.Goods.Clear();
		if (PtMan.Man!=null)
			PtMan.Man.Clear();
		if (PtCar.Car!=null)
			PtCar.Car.Clear();
		
		if ( PtChatData.chat!=null ) {
			PtChatData.chat.SaveToFile(null);
			PtChatData.onChange = null;
		}
	}
	
	/**
	 * Handles only PtExecLogin results. Checks run in order: network error, then a server message
	 * (with the agent phone appended when one exists), then a plain failure. Only a full success
	 * runs initData again.
	 */
	private INotifyEvent OnLogon = new INotifyEvent(){

		@Override
		public void exec(Object sender) {
			if ( sender!=null && sender.getClass()==PtUserManage.PtExecLogin.class) {
				PtUserManage.PtExecLogin obj = (PtUserManage.PtExecLogin)sender;
				
				if ( obj.isNetError() ) {
					MsgCommon.DisplayToast(obj.context, "登录失败,请检查您的网络.");
				} else if ( obj.ErrorMessage!=null && obj.ErrorMessage.length()>0 ) {
					String tmp = PtUser.User.getAgentTel();
					if ( tmp!=null && tmp.length()>0 ) {
						MsgCommon.DisplayToast(obj.context, reLoginmsg+"\n" + obj.ErrorMessage+"\n"+"代理电话: "+tmp);
					} else {
						MsgCommon.DisplayToast(obj.context, reLoginmsg+"\n" + obj.ErrorMessage);
					}
				} else if ( obj.IsOK==false )
					MsgCommon.DisplayToast(obj.context, reLoginmsg);
				else {
					initData();
					
					Log.d("CXT DEBUG", "重新登录成功！");
				}
			}
		}
	};
	
	/**
	 * Balances are stored in hundredths and divided as floats. For example, LocPoint 1250 shows as
	 * 12.5.
	 */
	public void ShowUserInfo() {
		UserInfoRec Info = PtUser.User.Info;
		YxdAlertDialog.MsgBox(this, "用户信息", "用户名：" + PtUser.User.getUserName()
				+ "\n真实姓名："
				+ Info.RealName
				+ "\n手机号码："
				+ Info.MobileNo
				+ "\n所在城市："
				+ Info.getCityName()
				+ "\n\n客服电话：" + PtUser.User.getAgentTel() 
				+"\n定位余额："+String.valueOf((float)Info.LocPoint/100)+"元"
				+"\n短信余额："+String.valueOf((float)Info.SmsPoint/100)+"元");
	}

	/**
	 * Points a shared data object at this activity and copies the user id and name when a user
	 * exists.
	 */
	private void initGlobalObj(PtCarBase obj) {
		obj.context = this;
		if ( PtUser.User != null ){
			obj.setUID(PtUser.User.getUID());
			obj.setUserName(PtUser.User.getUserName());
		}
	}
	
	private void setGlobalObjUser() {
		initGlobalObj(PtCarGroup.CarGroup);
		initGlobalObj(PtCar.Car);
		initGlobalObj(PtPhoneCar.Car);
		initGlobalObj(PtShareCar.Car);

		initGlobalObj(PtWebShareCar.Car);
		initGlobalObj(PtGoods.Goods);
		initGlobalObj(PtMan.Man);
	}

	/**
	 * Rebinds the data singletons, then fixes the chat store under PtChatData.syncLock. The store
	 * is reused only if it belongs to the same user name, compared case-insensitively. Otherwise
	 * it is saved, dropped and replaced by a new store loaded from file.
	 */
	public void initData() {
		setGlobalObjUser();
		
		synchronized (PtChatData.syncLock) {
			boolean create = PtChatData.chat==null;
			if ( create==false && PtUser.User.getUserName().equalsIgnoreCase(PtChatData.chat.getUserName())==false ){
				PtChatData.chat.SaveToFile(null);
				PtChatData.onChange = null;
				PtChatData.chat = null;
				create = true;
			}
			if ( create ) {
				PtChatData.chat = new PtChatData(this,PtUser.User.getUserName());
				PtChatData.chat.context = this;
				PtChatData.chat.LoadFromFile(null);
			}
			// Installed on every call, even when the store is reused, so chat changes always
			// redraw this activity's current page.
			PtChatData.onChange = new INotifyEvent(){

				@Override
				public void exec(Object sender) {
					doPageChange(currentIndex);
				}
			};
		}

		PtUser.User.OnSendMsg = new PtChatData.OnSendMsg();
		// Starts the message service only after the chat store and send hook are in place.
		PtCommon.startSvr(this);
	}

	/**
	 * 头标点击监听
	 */
	@Override
	public void onClick(View v) {
		// Only moves the pager. The page change listener then calls doPageSelected, which does the
		// refresh and the animation.
		switch (v.getId()) {
		case R.id.view_self:
			mPager.setCurrentItem(0);
			break;
		case R.id.view_main:
			mPager.setCurrentItem(1);
			break;
		case R.id.view_addrbook:
			mPager.setCurrentItem(2);
			break;
		case R.id.view_server:
			mPager.setCurrentItem(3);
			break;
		}
	}

	/**
	 * 定义页卡切换监听类
	 */
	public final class YxdOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			doPageSelected(arg0);
		}
	}

	/**
	 * Grid adapter over two parallel arrays, text and icon. getItem returns the position itself
	 * rather than a data object.
	 */
	public static class YxdGridViewAdapter extends BaseAdapter {

		private String[] data = null;
		private int[] imgId = null;
		public Context context = null;
		private LayoutInflater inflater = null;

		public YxdGridViewAdapter(Context context, String[] data,
				int[] imgId) {
			this.data = data;
			this.imgId = imgId;
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() { // 组件数量
			return data.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// A new item view is inflated only when none is recycled; a recycled one keeps its
			// Holder in the view tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.main_gridview_item, null);
				holder = new Holder();
				holder.tv = (TextView) convertView.findViewById(R.id.gridview_text);
				holder.img = (ImageView) convertView.findViewById(R.id.gridview_img);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.tv.setText(data[position]);
			holder.img.setImageResource(imgId[position]);

			return convertView;
		}

		public static class Holder {
			TextView tv = null;
			ImageView img = null;

			public TextView getTv() {
				return tv;
			}

			public void setTv(TextView tv) {
				this.tv = tv;
			}

			public ImageView getImg() {
				return img;
			}

			public void setImg(ImageView img) {
				this.img = img;
			}
		}
	}
	
	/**
	 * Lists two choices for a friend. Choice 0 looks up and shows the profile, and choice 1
	 * removes the friend through addFriend.
	 */
	private void showMoreDownListDlg(final PtUser.FriendItem item) {
		if ( item!=null ) {
			String[] items = { "查看资料", "删除好友" }; 
			new YxdAlertDialog.Builder(this).setTitle(item.nick).setItems(items, 
	                new DialogInterface.OnClickListener() { 
	                @Override
	                public void onClick(DialogInterface dialog, int which) { 
                    switch (which) { 
                    case 0: // "查看资料";
                    	showUserData(item.name);
                        break; 
                    case 1: // "删除好友";
                    	addFriend(item);
                        break; 
                    case 2: // "删除好友";
                    	addFriend(item);
                        break; 
                    } 
	                }
	                }).show();
		}
	}
	
	/**
	 * 好友列表适配器
	 * **/
	protected class FirendListViewAdapter extends BaseAdapter {
		protected LayoutInflater mInflater;

		public FirendListViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Returns 0 when there is no user or no friend list. getItem and getView assume both
			// exist.
			return PtUser.User==null || PtUser.User.friend==null ? 0 : PtUser.User.friend.size();
		}

		@Override
		public Object getItem(int position) {
			return PtUser.User.friend.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			PtUser.FriendItem item = PtUser.User.friend.get(position);
			// Three layouts are used depending on utype, so a recycled view is reused only if its
			// holder was made for the same utype. Otherwise a fresh view is inflated.
			if ( convertView!=null && convertView.getTag()!=null && ((ViewHolder)convertView.getTag()).flags==item.utype )
				holder = (ViewHolder)convertView.getTag();
			if (holder==null) {
				holder = new ViewHolder();
				holder.flags = item.utype;
				switch ( item.utype ) {
				case -1:
					convertView = mInflater.inflate(R.layout.list_firend_hit_item, null);
					break;
				case 0:
					convertView = mInflater.inflate(R.layout.list_firend_c_item, null);
					break;
				default:
					convertView = mInflater.inflate(R.layout.list_firend_item, null);
					break;
				}
				convertView.setTag(holder);
			} // 判断是否有缓存

			switch ( item.utype ) {
			case -1:
				holder.imgIcon = null;
				holder.title = (TextView) convertView.findViewById(R.id.tvtitle);
				holder.title.setText(item.name);
				
				if ( holder.imgIcon!=null && item.imgResId>0 )
					holder.imgIcon.setImageResource(item.imgResId);
				break;
			case 0:
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
				holder.title = (TextView) convertView.findViewById(R.id.tvtitle);
				holder.title.setText(item.name);
				
				if ( holder.imgIcon!=null && item.imgResId>0 )
					holder.imgIcon.setImageResource(item.imgResId);
				break;
			default:
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.image);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.value = (TextView) convertView.findViewById(R.id.value);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				if ( item.nick!=null && item.nick.length()!=0 ) {
					holder.title.setText(item.nick);
					holder.value.setText(item.name);
				} else {
					holder.title.setText(item.name);
					holder.value.setText("");
				}
				// A utype of 1 shows one platform label, and any other positive utype shows the
				// other.
				if ( item.utype==1 )
					holder.time.setText("车信通");
				else
					holder.time.setText("物流APP平台");
				ImageView imgdelete = (ImageView)convertView.findViewById(R.id.imgdelete);
				if ( imgdelete!=null ) {
					// The row position is stored on the delete icon. The click re-reads the list
					// at that index and checks the bounds, since the list may have changed since
					// the row was drawn.
					imgdelete.setTag(Integer.valueOf(position));
					imgdelete.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							int findex = (Integer)v.getTag();
							if ( findex>=0 && PtUser.User.friend!=null && findex<PtUser.User.friend.size()){
								PtUser.FriendItem item = PtUser.User.friend.get(findex);
								showMoreDownListDlg(item);
							}
						}});
				}
				
				if ( holder.imgIcon!=null )
					holder.imgIcon.setImageBitmap(PtUser.userIconToResId(ui_Main.this,item.imgResId));
				break;
			}

			return convertView;
		}

		/**
		 * flags records which utype layout the holder's view was inflated for, and getView reads
		 * it when deciding whether to reuse.
		 */
		private class ViewHolder {
			private int flags=0;
			public ImageView imgIcon;
			public TextView title;
			public TextView time;
			public TextView value;
		}
	}

	/**
	 * Removes the friend from the shared list and redraws the friend page. Any exception is
	 * ignored, leaving the list unchanged.
	 */
	private void addFriend(PtUser.FriendItem item) {
		try {
			PtUser.User.friend.remove(item);
			firend_list_Adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows a wait dialog during the lookup and hides it in the callback. A user item opens the
	 * profile, a string result is shown as a message, and anything else reports that the user does
	 * not exist.
	 */
	private void showUserData(String name) {
		Common.showWaitDlg(this, "正在读取信息，请稍等...");
		ui_AddFriend.finduser(this, name, new INotifyEvent(){
			@Override
			public void exec(Object sender) {
				Common.hideWaitDlg();
				if ( sender!=null && sender.getClass()==PtUser.NearDevicesItem.class ) {
					PtUser.NearDevicesItem item = (PtUser.NearDevicesItem)sender;
					ui_AddFriend.info(ui_Main.this,item);
				} else if ( sender!=null && sender.getClass()==String.class)
					MsgCommon.DisplayToast(ui_Main.this,(String)sender);
				else
					MsgCommon.DisplayToast(ui_Main.this,"系统中不存在这个用户");
			}});
	}
}
