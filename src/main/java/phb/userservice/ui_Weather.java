/*
 * Shows the weather for the configured city on one screen. A header shows the first forecast day
 * and a list shows every forecast day. The last fetched record is kept in a static field and
 * shared by every instance, so onCreate draws it at once and fetches only when nothing is cached
 * yet. refresh asks YxdWeather for data and stores the result, and viewInfo then redraws the
 * header and notifies the list adapter. City changes go through a picker dialog, and resource
 * downloads trigger a redraw so that icons read from downloaded files appear.
 */
package phb.userservice;

import GalviZa.PtDownloadRes;
import GalviZa.YxdAlertDialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import gxt.common.YxdCache;
import gxt.common.YxdWeather;

import phb.data.PtConfig;

import ui.common.YxdSelectCity;

/**
 * 天气页面
 */
public class ui_Weather extends Activity {
	/**
	 * Static, so it survives the activity being recreated; refresh replaces it only on a
	 * successful result, and both viewInfo and the adapter read it.
	 */
	private static YxdWeather.WeatherRec info = null;
	/**
	 * Filled lazily by getResPath on first use, then reused for every icon lookup.
	 */
	private static String onLineResPath = null;

	private ProgressBar progressBar;
	private RelativeLayout lay_content = null;
	private TextView tvRealTime = null;
	private TextView tvWeatherCity = null;
	private TextView tvWeatherDate = null;
	private TextView tvTempInfo = null;
	private TextView tvNotes = null;
	private ImageView imgWeather = null;
	private Button btnChangeCity;
	private Button btnRefresh;
	private ListView listview;
	private ListViewAdapter lstAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 没有标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 定义页面内容
		setContentView(R.layout.ui_weather);

		// ------------------------------------------------
		// 标题控件定义
		Button btnback = (Button) findViewById(R.id.btnBack);
		if (btnback != null) {
			btnback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}

		// ----------------------------------------------
		lay_content = (RelativeLayout) findViewById(R.id.lay_content);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		tvRealTime = (TextView) findViewById(R.id.tvRealTime);
		tvWeatherCity = (TextView) findViewById(R.id.tvWeatherCity);
		tvWeatherDate = (TextView) findViewById(R.id.tvWeatherDate);
		tvTempInfo = (TextView) findViewById(R.id.tvTempInfo);
		tvNotes = (TextView) findViewById(R.id.tvNotes);
		btnChangeCity = (Button) findViewById(R.id.btnChangeCity);
		btnRefresh = (Button) findViewById(R.id.btnRefresh);
		imgWeather = (ImageView) findViewById(R.id.imgWeather);
		listview = (ListView) findViewById(R.id.listview);
		lstAdapter = new ListViewAdapter(ui_Weather.this);
		listview.setAdapter(lstAdapter);
		// ----------------------------------------------

		viewInfo();
		// Only the first visit fetches on its own (isUpdate false); later visits show the cached
		// record until the user taps refresh or changes city.
		if (info == null) {
			refresh(false);
		}

		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh(true);
			}
		});

		btnChangeCity.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selcity();
			}
		});

		// 下载所需的资源文件
		PtDownloadRes.downlaodRes(ui_Weather.this, 0, "正在下载资源...", new INotifyEvent() {
			// Once resources finish downloading, icons that earlier failed to load from disk can
			// now be read, so both the list and the header are redrawn.
			public void exec(Object sender) {
				if (lstAdapter != null)
					lstAdapter.notifyDataSetChanged();
				viewInfo();
			}
		}, null);
	}

	// 选择城市
	private void selcity() {
		// The first callback takes the city picked in the dialog; the second handles the option to
		// go back to the located city (DefaultCityName). Both store the result in
		// PtConfig.Config.CityName before refreshing, so the fetch queries the new city.
		YxdSelectCity selcity = new YxdSelectCity(ui_Weather.this, PtConfig.Config.CityName, "当前城市", false, new INotifyEvent() {
			public void exec(Object sender) {
				YxdSelectCity obj = (YxdSelectCity) sender;
				PtConfig.Config.CityName = obj.getCity();
				// 根据新选的城市查询天气信息
				refresh(true);
			}
		}, new INotifyEvent() {

			public void exec(Object sender) {
				// 如果定位城市信息不为空
				if (PtConfig.Config.DefaultCityName != null && PtConfig.Config.DefaultCityName.length() != 0) {
					// 改变操作界面的当前城市名称
					PtConfig.Config.CityName = PtConfig.Config.DefaultCityName;
					// 查询默认城市的天气
					refresh(true);
				} else {
					// Reached when no located city is known; CityName stays unchanged and no fetch
					// is made.
					YxdAlertDialog.MsgBox(ui_Weather.this, "提示", "报歉，还没有定位到您的当前城市。");
				}
			}
		});
		selcity.show();
	}

	/**
	 * isUpdate is passed straight to YxdWeather.getWeather. With no config the method does
	 * nothing; with an empty city it only shows a toast, so the progress bar is shown only when a
	 * request is really sent.
	 */
	private void refresh(boolean isUpdate) {
		if (PtConfig.Config == null)
			return;
		if (PtConfig.Config.CityName == null || PtConfig.Config.CityName.length() <= 0) {
			MsgCommon.DisplayToast(ui_Weather.this, "还未定位到您的城市，请选择城市");
			return;
		}
		// 调用获取多天天气信息
		progressBar.setVisibility(View.VISIBLE);
		// The callback delivers null on failure, or either a WeatherRec or a YxdGetWeatherObj
		// wrapping one (failed unless OK); class is compared exactly, so subclasses count as failure.
		YxdWeather.getWeather(ui_Weather.this, PtConfig.Config.CityName, 100, isUpdate, false, new INotifyEvent() {
			public void exec(Object sender) {
				// Hidden first so that the spinner disappears on every outcome, including failures
				// that return early.
				progressBar.setVisibility(View.GONE);
				if (sender == null) {
					MsgCommon.DisplayToast(ui_Weather.this, "获取天气信息失败");
					return;
				}
				if (sender.getClass() == YxdWeather.WeatherRec.class) {
					info = (YxdWeather.WeatherRec) sender;
				} else if (sender.getClass() == YxdWeather.YxdGetWeatherObj.class && ((YxdWeather.YxdGetWeatherObj) sender).getIsOK()) {
					YxdWeather.YxdGetWeatherObj obj = (YxdWeather.YxdGetWeatherObj) sender;
					info = obj.result;
				} else {
					MsgCommon.DisplayToast(ui_Weather.this, "获取天气信息失败");
					return;
				}
				viewInfo();
			}
		});
	}

	/**
	 * Renders the shared record. A record that is null, empty or has lastUpdate 0 hides the whole
	 * content area rather than showing stale or blank fields.
	 */
	private void viewInfo() {
		progressBar.setVisibility(View.GONE);
		// -----------------------------------------
		if (info == null || info.size() == 0 || info.lastUpdate == 0) {
			lay_content.setVisibility(View.GONE);
		} else {
			tvWeatherCity.setText(info.cityname);
			// Gives the month/day of the last update, a full-width space and the weekday name,
			// e.g. 3/7 followed by its weekday.
			tvWeatherDate.setText(DateFormat.format("M/d", info.lastUpdate) + "　"
					+ MsgCommon.getWeekOfDate(info.lastUpdate));
			YxdWeather.WeatherItem w1 = info.get(0);
			if (w1 != null) {
				tvTempInfo.setText(w1.temp + ", " + w1.weather + ", " + w1.wind);
				// When the index is empty only the notes are shown, so no leading comma appears.
				if (w1.index != null && w1.index.length() > 0)
					tvNotes.setText(w1.index + "," + w1.indexNotes);
				else
					tvNotes.setText(w1.indexNotes);
				imgWeather.setImageBitmap(getImgResId(w1.img));
				String s = info.getRealTimeData();
				if (s != null && s.length() != 0) {
					tvRealTime.setText(s);
					// The real-time text can be longer than its view, so scrolling is enabled only
					// when there is text to show.
					tvRealTime.setMovementMethod(ScrollingMovementMethod.getInstance());
					tvRealTime.setVisibility(View.VISIBLE);
				} else {
					tvRealTime.setVisibility(View.GONE);
				}
			}
			lstAdapter.notifyDataSetChanged();
			lay_content.setVisibility(View.VISIBLE);
		}
	}

	public static String getResPath() {
		if (onLineResPath == null) {
			onLineResPath = PtDownloadRes.getOnLineResPath(0);
		}
		return onLineResPath;
	}

	/**
	 * Maps an icon number to a file name: 0 to 31 give b<n>.png (7 gives b7.png), anything else,
	 * such as -1 or 40, gives b99.png. The bitmap is looked up in YxdCache first; otherwise it is
	 * decoded from the online resource folder, with the name appended directly to the path, and
	 * put into the cache.
	 */
	public Bitmap getImgResId(int img) {
		String fn;
		if (img >= 0 && img < 32) {
			fn = String.format("b%d.png", img);
		} else {
			fn = "b99.png";
		}
		Bitmap bmp = YxdCache.getBitmap(fn);
		if (bmp == null) {
			bmp = BitmapFactory.decodeFile(getResPath() + fn);
			YxdCache.put(fn, bmp);
		}
		return bmp;
	}

	/**
	 * Reads the outer static record directly on every call, so a notifyDataSetChanged after info
	 * changes is enough to refresh the list.
	 */
	protected class ListViewAdapter extends BaseAdapter {
		protected LayoutInflater mInflater;

		public ListViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return info == null ? 0 : info.size();
		}

		public Object getItem(int position) {
			return info == null ? null : info.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			public ImageView imgIcon;
			public TextView title;
			public TextView value;
			public TextView time;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			YxdWeather.WeatherItem item = (YxdWeather.WeatherItem) getItem(position);
			// A recycled row is reused only if it carries a holder in its tag; otherwise a new row
			// is inflated and tagged.
			if (convertView != null && convertView.getTag() != null)
				holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lst_nearuser_item, null);
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.image);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.value = (TextView) convertView.findViewById(R.id.value);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			}
			if (item != null) {
				holder.imgIcon.setImageBitmap(getImgResId(item.img));
				holder.title.setText(item.temp);
				holder.value.setText(item.weather + "," + item.wind);
				holder.time.setText(item.date);
			}
			return convertView;
		}

	}

}
