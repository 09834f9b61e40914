/*
 * Provides the list of all shared vehicles, with a city filter and a weather strip above it. It
 * plugs into shareCars_Base by overriding its hooks. These give the shared PtShareCar.Car store as
 * data, no filter record, the share object type, and its own adapter and popup text. On creation
 * it loads the store if it is empty. A long press on a row opens a menu for texting or dialling
 * that vehicle, and a city filter change reloads the data and redraws the city strip.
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
import phb.data.PtShareCar;

public class shareCars_All extends shareCars_Base {

	public shareCars_All(Context context, View view) {
		super(context, view);
		// An empty store triggers the first load behind a wait dialog; a store that already has
		// rows, or a null store, only hides the initial progress bar.
		if(getCar() != null) {
			if(getCar().getCount() == 0) {
				showWaitDialog("正在加载，请稍等...");
				updateData(0, true, true);
			} else {
				hideInitProcessBar();
			}
		} else {
			hideInitProcessBar();
		}
	}
	
	@Override
	protected PtLbmp.LBSObjectType getLbsObjType() {
		return PtLbmp.LBSObjectType.otShare;
	}

	/**
	 * Optional listener for point updates; updatePointInfo forwards to it with this instance as
	 * sender.
	 */
	public INotifyEvent onPointChange = null;
	@Override
	protected void updatePointInfo() {
		if(onPointChange != null) {
			onPointChange.exec(this);
		}
	}
	
	@Override
	protected AdapterLbmpCarListViewBase getListViewAdapter() {
		return new AdapterShareAllCarListView(context);
	}
	
	/**
	 * Returns no filter record for this screen.
	 */
	protected PtLbmp.LbmpCarRec getFilter() {
		return null;
	}

	@Override
	protected PtLbmp getCar() {
		return PtShareCar.Car;
	}
	
	private RelativeLayout layCity;
	private TextView tvCityName;
	private TextView tvCityInfo;
	@Override
	protected void initUI() {
		super.initUI();
		layCity = (RelativeLayout) view.findViewById(R.id.layCity);
		tvCityName = (TextView) view.findViewById(R.id.tvCityName);
		tvCityInfo = (TextView) view.findViewById(R.id.tvCityInfo);
		
		ImageView imgAllCity = (ImageView) view.findViewById(R.id.imgAllCity); 
		imgAllCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null city with id -1 clears the city filter, and the override below then
				// reloads the list.
				doCityFilterChange(null, -1);
			}
		});
		
		lstView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
				boolean ret = false;
				// The pressed row's record is kept in curcar so the menu handlers act on it. The
				// dial entry appears only when the record has a phone number, and returning true
				// consumes the long press.
				curcar = getCar().getItem(position);
				if (curcar != null) {
					ret = true;
					YxdContextMenu menu = new YxdContextMenu();
					menu.add("发送短信", new MySendSmsOnMenuItemClickListener());
					if(curcar.phone != null && curcar.phone.length() > 0)
						menu.add("拨打电话“" + curcar.phone + "”", new MyDialOnMenuItemClickListener());
					menu.show(context, curcar.name);
				}
				return ret;
			}
		});
		// This runs last so the city views found above exist when the strip is first drawn.
		initCityInfo();
	}

	private void hideCityInfo() {
		if(layCity != null) {
			layCity.setVisibility(View.GONE);
		}
	}
	
	private void showCityInfo() {
		// Without a current city the strip is hidden and no weather lookup is made.
		if(curcity == null || curcity.length() == 0) {
			hideCityInfo();
			return ;
		}
		// An exception anywhere in this block skips the step that makes the strip visible.
		try {
			tvCityName.setText(curcity);
			// The returned text is shown at once. The callback may replace it later, with a
			// leading space, with the real-time weather it carries (a cached WeatherItem or the
			// finished request); anything else clears the text.
			String link = YxdWeather.getWeather(context, curcity, new INotifyEvent() {
				public void exec(Object sender) {
					String w = sender instanceof YxdWeather.YxdGetWeatherObj ? ((YxdWeather.YxdGetWeatherObj)sender).getDesc()
						: sender instanceof YxdWeather.WeatherItem ? YxdWeather.WeatherRec.getTodayWeater((YxdWeather.WeatherItem)sender, true) : null;
					tvCityInfo.setText(w == null ? "" : " " + w);
				}
			});
			if(link == null) {
				tvCityInfo.setText("");
			} else {
				tvCityInfo.setText(link);
			}
			layCity.setVisibility(View.VISIBLE);
		} catch(Exception ex) {
		}
	}
	
	@Override
	public void initCityInfo() {
		this.onCityFilterChange = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				// A null sender means the filter was cleared; otherwise the strip is redrawn from
				// curcity, not from the sender.
				if(sender == null) {
					hideCityInfo();
				} else {
					showCityInfo();
				}
			}
		};
		// initCurCity sets curcity before showCityInfo reads it.
		initCurCity();
		showCityInfo();
	}
	
	@Override
	protected void doCityFilterChange(String city, int cityid) {
		super.doCityFilterChange(city, cityid);
		// The base records the new city; refreshData then reloads the list under it.
		refreshData();
	}
	
	@Override
	protected String getMsgPopupCarInfo(PtLbmp.LbmpCarRec rec) {
		// Builds HTML for the vehicle popup in blocks: position and fix time, then route, type and
		// dimensions, then driver, company and phones. Empty fields are skipped, but the blank
		// lines between blocks are always added.
		StringBuilder s = new StringBuilder();
		
		if(rec.position != null && rec.position.length() > 0) {
			s.append("<font color='#6666CC'>当前位置: </font>").append(rec.position).append("<br>");
		}
		
		if(rec.lastLocateTime != null && rec.lastLocateTime.getTime() > 0) {
			s.append("<font color='#996600'>定位时间: </font>").append(DateFormat.format("yyyy-MM-dd kk:mm", rec.lastLocateTime)).append("<br>");
		}
		
		s.append("<br>");
		
		if(rec.path != null && rec.path.length() > 0) {
			s.append("<font color='#6666CC'>期望流向: </font>").append(rec.path).append("<br>");
		}
		if(rec.carType != null && rec.carType.length() > 0) {
			s.append("<font color='#6666CC'>车型: </font>").append(rec.carType).append("<br>");
		}
		if(rec.length != null && rec.length.length() > 0) {
			// The dimensions stay on one line, separated by spaces, with the tonnage last.
			s.append("<font color='#6666CC'>车长: </font>").append(rec.length).append(" ");
		}
		if(rec.cheKuan != null && rec.cheKuan.length() > 0) {
			s.append("<font color='#6666CC'>车宽: </font>").append(rec.cheKuan).append(" ");
		}
		if(rec.cheGao != null && rec.cheGao.length() > 0) {
			s.append("<font color='#6666CC'>车高: </font>").append(rec.cheGao).append(" ");
		}
		if(rec.duWei != null && rec.duWei.length() > 0) {
			s.append("<font color='#6666CC'>吨位: </font>").append(rec.duWei);
		}
		s.append("<br><br>");
		if(rec.driver != null && rec.driver.length() > 0) {
			s.append("<font color='#6666CC'>司机姓名: </font>").append(rec.driver).append("<br>");
		}
		if(rec.usercompany != null && rec.usercompany.length() > 0) {
			s.append("<font color='#6666CC'>所属货站: </font>").append(rec.usercompany).append("<br>");
		}
		// When rec.more is null the contact details are not loaded yet, so both phone lines show
		// placeholder text.
		if(rec.more != null) {
			if(rec.more.UserTel != null && rec.more.UserTel.length() > 0) {
				s.append("<font color='#6666CC'>货站电话: </font>").append(rec.more.UserTel).append("<br>");
			} else {
				s.append("<font color='#6666CC'>货站电话: </font>暂无");
			}
			if(rec.phone != null && rec.phone.length() > 0) {
				// Mobile numbers are joined with a comma, so phone 123 with driver tel 456 gives
				// "123,456"; if only the driver tel exists it is shown alone.
				s.append("<font color='#6666CC'>货站手机: </font>").append(rec.phone);
				if(rec.more.DriverTel != null && rec.more.DriverTel.length() > 0) {
					s.append(",").append(rec.more.DriverTel); 
				}
			} else if(rec.more.DriverTel != null && rec.more.DriverTel.length() > 0) {
				s.append("<font color='#6666CC'>货站手机: </font>").append(rec.more.DriverTel);
			} else {
				s.append("<font color='#6666CC'>货站手机: </font>暂无");
			}
		} else {
			s.append("<font color='#6666CC'>货站电话: </font>正在获取...<br>");
			s.append("<font color='#6666CC'>货站手机: </font>正在获取...");
		}
		return s.toString();
	}

	/**
	 * Row adapter bound to the same PtShareCar.Car store as the screen.
	 */
	public static class AdapterShareAllCarListView extends AdapterLbmpCarListViewBase {

		public AdapterShareAllCarListView(Context context) {
			super(context, PtShareCar.Car);
		}
		
		@Override
		protected String getItemInfo(PtLbmp.LbmpCarRec rec) {
			// Each filled field becomes a coloured label and value followed by a space on one
			// line; the fix time, when set, goes on a second line.
			StringBuilder s = new StringBuilder();
			if(rec.usercompany != null && rec.usercompany.length() > 0) {
				s.append("<font color='#6666CC'>货站名称: </font>").append(rec.usercompany).append(' ');
			}
			if(rec.carType != null && rec.carType.length() > 0) {
				s.append("<font color='#6666CC'>车型: </font>").append(rec.carType).append(' ');
			}
			if(rec.length != null && rec.length.length() > 0) {
				s.append("<font color='#6666CC'>车长: </font>").append(rec.length).append(' ');
			}
			if(rec.duWei != null && rec.duWei.length() > 0) {
				s.append("<font color='#6666CC'>吨位: </font>").append(rec.duWei).append(' ');
			}
			if(rec.path != null && rec.path.length() > 0) {
				s.append("<font color='#6666CC'>期望流向: </font>").append(rec.path).append(' ');
			}
			if(rec.username != null && rec.username.length() > 0) {
				s.append("<font color='#6666CC'>所属用户: </font>").append(rec.username);
			}
			if(rec.lastLocateTime != null && rec.lastLocateTime.getTime() > 0) {
				s.append("<br><font color='#996600'>定位时间: </font>").append(DateFormat.format("yyyy-MM-dd kk:mm", rec.lastLocateTime));
			}
			return s.toString();
		}
	}
}
