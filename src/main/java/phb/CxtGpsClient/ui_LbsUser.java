/*
 * Shows the users near the device's current position in a list and lets the user open one of them.
 * onCreate registers a location listener on the application object, reads the last known position
 * and asks for the nearby list at once. If no position is known yet, that first request returns
 * early and the listener's first callback retries it. getNearUserList allows only one request at a
 * time. Its callback replaces the shared data list, which the adapter and the item click both read
 * by position, with one extra summary row at the end.
 */
package phb.CxtGpsClient;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import java.util.ArrayList;

import phb.data.PtChatData;
import phb.data.PtCommon;
import phb.data.PtConfig;
import phb.data.PtUser;
import phb.data.PtUser.NearDevicesItem;
import phb.data.PtUserManage;
import phb.map.BMapApiApp;
import phb.map.MPoint;
import phb.map.MapApplication;

/**
 * 附近的人
 */
public class ui_LbsUser extends Activity {
	private ListView listview;
	private Button btnRefresh;
	private RelativeLayout layLoading;
	private TextView tvProgress;
	private ProgressBar progressBar1;
	protected static BMapApiApp app = null;
	/**
	 * Static, so one instance's value is seen by all. getNearUserList does nothing while it is
	 * null, and onCreate overwrites it from BMapApiApp.getLocation before the first request.
	 */
	protected static Location loc = null;
	private ListViewAdapter listAdapter;

	/**
	 * True from just before GetNearUser until its callback runs, so refresh taps during a search
	 * are ignored.
	 */
	private boolean isInitData = false;
	
	/**
	 * Makes only the first location callback start a search; later callbacks only store the
	 * position.
	 */
	private boolean isFirst = true;
	/**
	 * The callback replaces this list with the result's list instead of filling it.
	 */
	private ArrayList<NearDevicesItem> data = new ArrayList<NearDevicesItem>();

	public void onDestroy() {
		super.onDestroy();// 父类方法
		data.clear();
		data = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.ui_lbsuser);
		// 获得返回按钮
		Button btnBack = (Button) this.findViewById(R.id.btnBack);
		// 为导航栏的返回按钮注册按下事件监听器
		btnBack.setOnClickListener(new View.OnClickListener() {
			// run the code when the button is clicked
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		app = (BMapApiApp) this.getApplication();
		// The listener is set before startLocation so the first fix reaches MyOnLocationListenner.
		app.setOnLocationListenner(new MyOnLocationListenner());
		app.startLocation();

		btnRefresh = (Button) this.findViewById(R.id.btnRefresh);
		layLoading = (RelativeLayout) this.findViewById(R.id.layLoading);
		tvProgress = (TextView) this.findViewById(R.id.tvProgress);
		progressBar1 = (ProgressBar) this.findViewById(R.id.progressBar1);
		listview = (ListView) this.findViewById(R.id.listview);
		listAdapter = new ListViewAdapter(this);
		listview.setAdapter(listAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The adapter reports one row more than data holds. Tapping that last summary row
				// gives position == data.size(), which is ignored here.
				if (data == null || position >= data.size())
					return;
				NearDevicesItem user = data.get(position);
				ui_ChatUserInfo.showLbsUser(ui_LbsUser.this, user, "定位时间");
			}
		});
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getNearUserList();
			}
		});

		showWait("正在读取您的位置...");
		getLocation();
		// With no cached position this returns at once and the wait overlay stays up until the
		// listener's first callback searches again or hides it.
		getNearUserList();
	}

	private void showWait(String msg) {
		try {
			// The null check lets these helpers be called before onCreate has looked up the views.
			if (layLoading != null) {
				tvProgress.setText(msg);
				btnRefresh.setEnabled(false);
				progressBar1.setVisibility(View.VISIBLE);
				layLoading.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideWait() {
		try {
			if (layLoading != null) {
				btnRefresh.setEnabled(true);
				layLoading.setVisibility(View.GONE);
				progressBar1.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike showWait, this hides the spinner and leaves the refresh button as it is. It runs
	 * after hideWait, so the button is already enabled.
	 */
	private void showHint(String msg) {
		try {
			if (layLoading != null) {
				tvProgress.setText(msg);
				progressBar1.setVisibility(View.GONE);
				layLoading.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * get location info from Map
	 */
	private void getLocation() {
		loc = BMapApiApp.getLocation(this);
	}

	private void getNearUserList() {
		if (isInitData || loc == null)
			return;
		showWait("正在搜寻附近的人...");
		
		// 30秒内已读取过则视为已加载
		boolean isLoaded =(MsgCommon.getDateMillSecond(System.currentTimeMillis(), PtCommon.lastLbsUser)<30*1000);
		// isLoaded is true when the last successful load was under 30 s ago; for example, 12 000
		// ms elapsed < 30 000. The busy flag is raised before the call, so a callback that runs
		// straight away and clears it is not undone afterwards.
		isInitData = true;
		PtUser.User.GetNearUser(
				loc.getLatitude(),
				loc.getLongitude(), isLoaded,
				new ArrayList<>(), 
				new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						// The flag is cleared and the overlay hidden before the result type is
						// checked, so even a null or foreign result re-enables refresh.
						isInitData = false;
						hideWait();
						if (sender == null || sender.getClass() != PtUserManage.PtExecNearUser.class)
							return;
						PtUserManage.PtExecNearUser obj = (PtUserManage.PtExecNearUser) sender;
						try {
							if (obj.IsOK) {
								// The activity takes over the result's list and clears the
								// result's reference to it.
								data = obj.data;
								obj.data = null;
								listAdapter.notifyDataSetChanged();
								
								// The timestamp is set only on success, so the 30-second window
								// behind isLoaded counts from the last good load.
								PtCommon.lastLbsUser =System.currentTimeMillis();
								if(data.size()>0){
									// Friend and chat nicknames are refreshed from every nearby
									// entry, but only when the friend list is not empty.
									if(PtUser.User.friend!=null && PtUser.User.friend.size()>0){
										for(int i=0;i<data.size();i++){
											NearDevicesItem item = data.get(i);
											PtUser.User.updateFriendNickName(item.citycode, item.icon, item.deviceNo, item.getNickName());
											PtChatData.chat.updateUserNick(item.icon, item.deviceNo, item.getNickName());
										}
									}
									
									MsgCommon.DisplayToast(ui_LbsUser.this, String.format("发现了%d个附近的人",
											data.size()));
								}else{
									showHint("没有可显示的数据");
								}
							} else {
								// A failure with an empty message leaves nothing on screen,
								// because the overlay was already hidden.
								if(obj.ErrorMessage!=null && obj.ErrorMessage.length()>0)
									showHint(obj.ErrorMessage);
							}
						} catch (Exception ex) {
							MsgCommon.DisplayToast(ui_LbsUser.this, ex.getMessage());
						}
					}
				});
	}
	/**
	 * 位置监听器
	 */
	public class MyOnLocationListenner implements MapApplication.OnLocationListenner {
		@Override
		public void onLocationChange(Location location, MPoint curPos) {
			// With no fix, the wait overlay is hidden only if no earlier position exists;
			// otherwise a search already running keeps its overlay.
			if (location == null) {
				MsgCommon.DisplayToast(ui_LbsUser.this, "无法获取到您的位置");
				if (loc == null && layLoading != null) {
					hideWait();
				}
			} else {
				loc = location;
				// The fix is mirrored into the config's coordinates.
				PtConfig.Config.latitude = loc.getLatitude();
				PtConfig.Config.longitude = loc.getLongitude();
			}
			// This also runs when the location is null; getNearUserList then returns at once
			// because loc is still null.
			if(isFirst){
				isFirst =false;
				getNearUserList();
			}
			
		}
	}
	
	protected class ListViewAdapter extends BaseAdapter {
		protected LayoutInflater mInflater;
		public ListViewAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			int cnt = ui_LbsUser.this.data.size();
			// For example, 5 users give 6 rows, the last being the summary. An empty list gives 0
			// rows, so no summary row is shown.
			return cnt > 0 ? (cnt + 1) : 0;
		}

		public Object getItem(int position) {
			return (position < ui_LbsUser.this.data.size()) ? ui_LbsUser.this.data
					.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			boolean isDisplayFlagLayout = false;// 是否显示标识布局
			NearDevicesItem nearItem = null;
			// Any position at or past data.size() is the summary row and uses the other layout.
			if (position >= data.size()) {
				isDisplayFlagLayout = true;
			} else {
				nearItem = data.get(position);
			}
			// A recycled view is reused only if its holder's flags match this row's type;
			// otherwise a fresh view of the right layout is inflated.
			if (convertView != null && convertView.getTag() != null
					&& ((ViewHolder) convertView.getTag()).flags == (isDisplayFlagLayout ? 1
							: 0))
				holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.flags = isDisplayFlagLayout ? 1 : 0;
				if (!isDisplayFlagLayout)
					convertView = mInflater.inflate(
							R.layout.lst_nearuser_item, null);
				else
					convertView = mInflater.inflate(
							R.layout.list_firend_hit_item, null);
				if (!isDisplayFlagLayout) {
					holder.imgIcon = (ImageView) convertView
							.findViewById(R.id.image);
					holder.title = (TextView) convertView
							.findViewById(R.id.title);
					holder.value = (TextView) convertView
							.findViewById(R.id.value);
					holder.time = (TextView) convertView
							.findViewById(R.id.time);
				} else
					holder.title = (TextView) convertView
							.findViewById(R.id.tvtitle);
				convertView.setTag(holder);
			}
			if (!isDisplayFlagLayout) {
				if (nearItem != null) {
					// The title is the first non-empty of carNumber, realName and corpName, with
					// deviceNo beneath it. If all three are empty, deviceNo becomes the title and
					// the second line is blank.
					if (nearItem.carNumber != null
							&& nearItem.carNumber.length() > 0) {
						
						holder.title.setText(nearItem.carNumber);
						holder.value.setText(nearItem.deviceNo);
					}else if (nearItem.realName != null
							&& nearItem.realName.length() > 0) {						
						holder.title.setText(nearItem.realName);
						holder.value.setText(nearItem.deviceNo);
					} else if (nearItem.corpName != null
							&& nearItem.corpName.length() > 0) {
						holder.title.setText(nearItem.corpName);
						holder.value.setText(nearItem.deviceNo);
					} else {
						holder.title.setText(nearItem.deviceNo);
						holder.value.setText("");
					}
					// Distance and time text are joined with one space.
					holder.time.setText(String.format("%s %s",
							nearItem.getDistanceStr(),nearItem.getTimeStr(true)
							));
					
					holder.imgIcon.setImageBitmap(PtUser
							.userIconToResId(ui_LbsUser.this, nearItem.icon));
				}
			} else {
				holder.title.setText(String.format("附近共有%d个人", data.size()));
			}
			return convertView;
		}

		private class ViewHolder {
			public TextView title;
			public TextView value;
			public ImageView imgIcon;
			/**
			 * Records which layout the holder was built for, and is checked when a view is
			 * recycled.
			 */
			private int flags; // 0 userinfo ,1 hit layout
			public TextView time;
		}
	}
}
