/*
 * Runs the shared-lorry list screen: cars come from the shared PtWebShareCar.Car list, with a city
 * banner that shows weather and a long-press menu for messaging or calling a driver. initUI must
 * run first. It finds the banner views and wires the listeners, then calls initCityInfo, whose
 * callback and showCityInfo read those views and the inherited curcity. A city chosen through
 * doCityFilterChange is written into the car filter's more.Address before refreshData reloads. The
 * two HTML builders turn a LbmpCarRec into the popup text and the list-row text, skipping empty
 * fields.
 */
package phb.CxtGpsClient;

import GalviZa.YxdContextMenu;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.YxdWeather;

import phb.data.PtLbmp;
import phb.data.PtWebShareCar;

public class shareCars_Lorry extends shareCars_Base {
	private RelativeLayout layCity;
	private TextView tvCityName;
	private TextView tvCityInfo;
	
	protected boolean isFirstInit = true;
	
	/**
	 * Owner-supplied listener; updatePointInfo calls it with this panel as sender, and while it is
	 * null point changes notify no one.
	 */
	public INotifyEvent onPointChange = null;
	
	public shareCars_Lorry(Context context, View view) {
		super(context, view);
	}
	
	@Override
	protected PtLbmp.LBSObjectType getLbsObjType() {
		return PtLbmp.LBSObjectType.otWebShare;
	}

	@Override
	protected AdapterLbmpCarListViewBase getListViewAdapter() {
		return new AdapterShareLorryCarListView(context);
	}

	@Override
	protected PtLbmp getCar() {
		return PtWebShareCar.Car;
	}
	
	@Override
	protected void updatePointInfo() {
		if (onPointChange != null) {
			onPointChange.exec(this);
		}
	}
	
	@Override
	protected void initUI() {
		// Base setup runs before the lookups and listeners below, which use the inherited view and
		// lstView.
		super.initUI();
		
		layCity = (RelativeLayout)view.findViewById(R.id.layCity);
		tvCityName = (TextView)view.findViewById(R.id.tvCityName);
		tvCityInfo = (TextView)view.findViewById(R.id.tvCityInfo);
		
		ImageView imgAllCity = (ImageView)view.findViewById(R.id.imgAllCity);
		imgAllCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing null and -1 means no city, so doCityFilterChange leaves the filter
				// address alone and only reloads.
				doCityFilterChange(null, -1);
			}
		});
		lstView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The menu listeners are built without arguments, so the pressed car is kept in
				// the shared curcar field before the menu opens.
				curcar = getCar().getItem(position);
				// No record at that position leaves the long press unconsumed and shows no menu.
				if (curcar == null)
					return false;
				YxdContextMenu menu = new YxdContextMenu();
				menu.add("发送短信", new MySendSmsOnMenuItemClickListener());
				// The dial entry is added only for a non-empty phone; with phone "" the menu holds
				// just the SMS entry.
				if (curcar.phone != null && curcar.phone.length()>0) {
					menu.add("拨打电话“"+curcar.phone+"”", new MyDialOnMenuItemClickListener());
				}
				menu.show(context, curcar.name);
				return true;
			}
        });
		// Must follow the view lookups above, because showCityInfo writes into tvCityName,
		// tvCityInfo and layCity.
		initCityInfo();
	}
	
	private void hideCityInfo() {
		// The null check lets the banner be hidden even when the layout has no layCity.
		if (layCity != null)
			layCity.setVisibility(View.GONE);
	}
	
	@Override
	public void initCityInfo() {
		// A null sender hides the banner; any other sender rebuilds it from the current curcity.
		onCityFilterChange = new INotifyEvent() {
        	@Override
        	public void exec(Object sender) {
        		if (sender == null) {
        			hideCityInfo();
        		} else {
            		showCityInfo();
        		}
        	}
        };
		// initCurCity runs before the first showCityInfo, so the banner starts from whatever city
		// it leaves in curcity.
		initCurCity();
		showCityInfo();
	}
	
	private void showCityInfo() {
		// A null or empty city hides the whole banner rather than showing a blank name.
		if (curcity==null || curcity.length()==0) {
			hideCityInfo();
			return;
		}
		// Any exception while filling the banner is swallowed, and layCity keeps its previous
		// visibility.
		try {
			tvCityName.setText(curcity);
			// The returned string is shown at once. The callback overwrites tvCityInfo when it
			// fires, with the real-time weather it carries (a cached WeatherItem or the finished
			// request), and clears it for anything else.
			String w = YxdWeather.getWeather(context, curcity, new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					// Text from the callback gets a leading space before display; a null result
					// shows as an empty string.
					String t = sender instanceof YxdWeather.YxdGetWeatherObj ? ((YxdWeather.YxdGetWeatherObj)sender).getDesc()
						: sender instanceof YxdWeather.WeatherItem ? YxdWeather.WeatherRec.getTodayWeater((YxdWeather.WeatherItem)sender, true) : null;
					tvCityInfo.setText(t == null ? "" : " " + t);
				}
			});
			// A null immediate result clears the field until the callback supplies weather.
			if (w==null)
				tvCityInfo.setText("");
			else
				tvCityInfo.setText(w);
			// The banner becomes visible only after both the name and the weather text are set.
			layCity.setVisibility(View.VISIBLE);
		} catch (Exception er) {
		}
	}
	
	@Override
	protected void doCityFilterChange(String city, int cityid) {
		super.doCityFilterChange(city, cityid);
		// Only a non-empty city is written; a null city from the all-city icon does not clear an
		// Address set earlier.
		if (city != null && city.length()>0) {
			// With no filter nothing is stored, and a missing more record is created on first use.
			if (getCar().filter !=null ) {
				if (getCar().filter.more == null)
					getCar().filter.more = new PtLbmp.LbmpCarMoreRec();
				getCar().filter.more.Address = city;
			}
		}
		// Reload runs on every call, whether or not the address changed.
		refreshData();
	}
	
	protected PtLbmp.LbmpCarRec getFilter() {
		// The plain lorry list returns no preset record; the subclasses return one with a fixed
		// carType and stateCode -1.
		return null;
	}
	
	@Override
	protected String getMsgPopupCarInfo(PtLbmp.LbmpCarRec rec) {
		StringBuilder s = new StringBuilder();
		if (rec.position!=null && rec.position.length() > 0)
			s.append("<font color='#6666CC'>当前位置: </font>").append(rec.position).append("<br>");
		if (rec.lastLocateTime != null && rec.lastLocateTime.getTime() > 0)
			s.append("<font color='#996600'>定位时间: </font>").append(DateFormat.format("yyyy-MM-dd kk:mm", rec.lastLocateTime)).append("<br>");
		s.append("<br>");
		if (rec.path!=null && rec.path.length() > 0) {
			s.append("<font color='#6666CC'>期望流向: </font>").append(rec.path).append("<br>");
		}
		if (rec.carType != null && rec.carType.length() > 0)
			s.append("<font color='#6666CC'>车型: </font>").append(rec.carType).append("<br>");
		// Length, width, height and tonnage share one line, separated by spaces.
		if (rec.length != null && rec.length.length() > 0)
			s.append("<font color='#6666CC'>车长: </font>").append(rec.length).append(" ");
		if (rec.cheKuan != null && rec.cheKuan.length() > 0)
			s.append("<font color='#6666CC'>车宽: </font>").append(rec.cheKuan).append(" ");
		if (rec.cheGao != null && rec.cheGao.length() > 0)
			s.append("<font color='#6666CC'>车高: </font>").append(rec.cheGao).append(" ");
		if (rec.duWei != null && rec.duWei.length() > 0)
			s.append("<font color='#6666CC'>吨位: </font>").append(rec.duWei);
		s.append("<br><br>");
		
		if (rec.driver!=null && rec.driver.length() > 0)
			s.append("<font color='#6666CC'>司机姓名: </font>").append(rec.driver).append("<br>");
		if (rec.usercompany!=null && rec.usercompany.length() > 0)
			s.append("<font color='#6666CC'>所属货站: </font>").append(rec.usercompany).append("<br>");
		
		// A null more record means details are not loaded yet, so a loading placeholder is shown.
		// Otherwise both numbers are joined with a comma, for example phone "123" and DriverTel
		// "456" give "123,456", or the one present is shown, or a none placeholder.
		if (rec.more!=null) {
			if (rec.phone != null && rec.phone.length() > 0) {
				s.append("<font color='#6666CC'>司机电话: </font>").append(rec.phone);
				if (rec.more.DriverTel != null && rec.more.DriverTel.length() > 0)
					s.append(",").append(rec.more.DriverTel);
			} else if (rec.more.DriverTel != null && rec.more.DriverTel.length() > 0) {
				s.append("<font color='#6666CC'>司机电话: </font>").append(rec.more.DriverTel);
			} else {
				s.append("<font color='#6666CC'>司机电话: </font>暂无");
			}
		} else {
			s.append("<font color='#6666CC'>司机电话: </font>正在获取...");
		}
		return s.toString();
	}
	
	public static class AdapterShareLorryCarListView extends AdapterLbmpCarListViewBase {
		public AdapterShareLorryCarListView(Context context) {
			super(context, PtWebShareCar.Car);
		}
		@Override
		protected String getItemInfo(PtLbmp.LbmpCarRec rec) {
			StringBuilder s = new StringBuilder();
			if (rec.carType != null && rec.carType.length() > 0)
				s.append("<font color='#6666CC'>车辆类型: </font>").append(rec.carType).append(' ');
			if (rec.length != null && rec.length.length() > 0)
				s.append("<font color='#6666CC'>车长: </font>").append(rec.length).append(' ');
			if (rec.duWei != null && rec.duWei.length() > 0)
				s.append("<font color='#6666CC'>吨位: </font>").append(rec.duWei).append(' ');
			if (rec.path!=null && rec.path.length() > 0) {
				s.append("<font color='#6666CC'>期望流向: </font>").append(rec.path);
			}
			if (rec.lastLocateTime!=null && rec.lastLocateTime.getTime()>0) {
				s.append("<br><font color='#996600'>定位时间: </font>").append(DateFormat.format("yyyy-MM-dd kk:mm", rec.lastLocateTime));
			}
			return s.toString();
		}
	}
}
