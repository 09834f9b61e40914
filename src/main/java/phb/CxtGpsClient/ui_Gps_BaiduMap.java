/*
 * Shows cars from the shared Car list as markers on a Baidu map and follows one selected car.
 * updateCarList rebuilds carList and the markers, leaving out cars without positive coordinates
 * and, while showOnLineCar is set, offline or timed-out cars. It then finds the followed car again
 * by id. CurCarIndex is the followed car (-1 for none), and CarIndex is the position used by the
 * prev and next buttons. Following stops when the base-station button is pressed, when a popup
 * opens for another car, or after many touches in a row with the car off screen.
 */
package phb.CxtGpsClient;

import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.ValraTix.R;
import com.baidu.mapapi.map.MapView;

import gxt.common.MsgCommon;

import java.util.ArrayList;

import phb.data.PtCarBase.CarRec;
import phb.data.PtCarBase.CarState;
import phb.map.BaiduMapCarActivity;
import phb.map.IMapManager;
import phb.map.MPoint;

import static phb.data.PtCar.Car;

public class ui_Gps_BaiduMap extends BaiduMapCarActivity implements IMapManager
{
	/**
	 * Static, so only the first non-null fix in the process centres the map and updates the city
	 * name.
	 */
	private static boolean isInitOk = false;
	private boolean showOnLineCar = true; // 是否显示在线车辆

	protected int getContentViewResId()
	{
		return R.layout.ui_gps_baidumap;
	}

	private LinearLayout lay_Toolbar = null;

	public void onBackPressed()
	{
		// When this screen is hosted inside a parent activity, the back press goes to the parent.
		if (getParent() != null)
		{
			getParent().onBackPressed();
		}
		else
		{
			super.onBackPressed();
		}
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		lay_Toolbar = (LinearLayout) findViewById(R.id.lay_Toolbar);
		lay_Toolbar.setVisibility(View.GONE);

		RadioButton radioAllCar = (RadioButton) findViewById(R.id.radioAllCar);
		final RadioButton radioOnLineCar = (RadioButton) findViewById(R.id.radioOnLineCar);
		OnCheckedChangeListener radioChangeEvent = new OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Both radio buttons share this listener, and comparing with showOnLineCar makes
				// the list rebuild only once for each real switch.
				boolean vis = radioOnLineCar.isChecked();
				if (vis == showOnLineCar)
					return;

				showOnLineCar = vis;
				updateCarList();
			}
		};
		radioAllCar.setOnCheckedChangeListener(radioChangeEvent);
		radioOnLineCar.setOnCheckedChangeListener(radioChangeEvent);

		ChangePrevNextState();
	}

	@Override
	protected void initControlsVisible()
	{
		setLocationVisible(false);
		setChangeIndexVisible(true);
		setZoomVisible(true);
		setToolbarVisible(true);
	}

	@Override
	protected void onClickToolBar(View v)
	{
		if (lay_Toolbar.getVisibility() == View.GONE)
			lay_Toolbar.setVisibility(View.VISIBLE);
		else
			lay_Toolbar.setVisibility(View.GONE);
	}

	@Override
	protected void onClickBasestation(View v)
	{
		CarRec rec = getCarRec(CurCarIndex);
		if (rec != null)
			stopTrack(rec.carNumber);
		else
			stopTrack(null);
		setCenter(true);
	}

	@Override
	protected void onClickPrev(View v)
	{
		// When no car is being followed, prev and next first select the car at CarIndex again
		// instead of stepping.
		if (CurCarIndex == -1)
			MoveCarIndex(CarIndex);
		else
			MoveCarIndex(CarIndex - 1);
	}

	@Override
	protected void onClickNext(View v)
	{
		setIsPop(true);

		if (CurCarIndex == -1)
			MoveCarIndex(CarIndex);
		else
			MoveCarIndex(CarIndex + 1);
	}

	public void onLocationChanged(Location l)
	{
		if (l != null && !isInitOk)
		{
			isInitOk = true;
			setCenter(true);

			updateCurCityName(l);
		}
	}

	/**
	 * -1 means no car is followed; CarIndex keeps the last position even after following stops.
	 */
	private int CurCarIndex = -1;
	private int CarIndex = 0;
	/**
	 * Id of the car whose popup was shown last, or -1.
	 */
	private int CarPopId = -1;
	/**
	 * Counts touch events in a row during which the followed car was off screen.
	 */
	private int MoveOutRef = 0;

	public boolean onTouchEvent(MotionEvent event, MapView mapView)
	{
		CarRec rec = getCarRec(CurCarIndex);
		if (rec != null && rec.location != null)
		{
			if (!pointIsVisible(rec.location.latitude, rec.location.longitude))
			{
				MoveOutRef++;
				// Following stops on the 21st off-screen touch in a row, and any touch with the
				// car visible resets the count; returning false lets the map still handle the
				// event.
				if (MoveOutRef > 20)
				{
					stopTrack(rec.carNumber);
					MoveOutRef = 0;
				}
			}
			else
			{
				MoveOutRef = 0;
			}
		}
		return false;
	}

	public void onOverItemPopupEvnet(int id)
	{
		if (CurCarIndex >= 0 && CurCarIndex < carList.size())
		{
			// A popup for a different car ends following, but its id is still kept in CarPopId.
			if (id != carList.get(CurCarIndex).id)
			{
				CurCarIndex = -1;
			}
		}
		CarPopId = id;
	}

	public void ChangePrevNextState()
	{
		imgPrev.setEnabled(CarIndex > 0);
		// With an empty list, size()-1 is -1, so next is disabled; prev is enabled only when
		// CarIndex is above 0.
		imgNext.setEnabled(CarIndex < carList.size() - 1);
	}

	private ArrayList<CarRec> carList = new ArrayList<CarRec>();

	@Override
	public int MoveCarIndex(int newindex)
	{
		if (carList == null)
			CurCarIndex = 0;
		else
		{
			CurCarIndex = newindex;
			// A negative index is clamped to 0, so -1 selects the first car; the map is then
			// centred and the off-screen count reset.
			if (CurCarIndex < 0)
				CurCarIndex = 0;
			if (CurCarIndex > carList.size())
				CurCarIndex = carList.size() - 1;
		}
		CarIndex = CurCarIndex;
		MoveOutRef = 0;
		moveMapCenter();
		ChangePrevNextState();
		return CarIndex;
	}

	public int indexOfId(int id)
	{
		int index = -1;

		// An empty list is built on demand before searching.
		if (carList == null || carList.size() == 0)
			updateCarList();

		int count = carList.size();
		for (int i = 0; i < count; i++)
		{
			CarRec car = carList.get(i);
			if (car.id == id)
			{
				index = i;
				break;
			}
		}
		return index;
	}

	public int getCarIndex()
	{
		return CurCarIndex;
	}

	@Override
	public void clearCar()
	{
		super.clearCar();
		if (carList != null)
			carList.clear();
	}

	public void updateCarList()
	{
		int newIndex = -1;
		// The followed record is read before clearCar empties carList, so it can be matched again
		// by id.
		CarRec last = getCarRec(CurCarIndex);

		clearCar();

		addStart();
		CarRec c;
		try
		{
			for (int i = 0; i < Car.getCount(); i++)
			{
				c = Car.getItem(i);

				if (showOnLineCar
						&& (c.carState == CarState.cs_Offline || c.carState == CarState.cs_SvrTimeout))
					continue;

				// Cars with no location or a latitude or longitude at or below 0 are left out, so
				// they cannot be stepped to.
				if (c.location == null || c.location.latitude <= 0 || c.location.longitude <= 0)
					continue;

				carList.add(c);
				addCar(c, c.carNumber, c.carKey);

				if (newIndex < 0 && last != null && c.id == last.id)
					newIndex = carList.size() - 1;
			}
		}
		finally
		{
			// Runs even if the loop throws, so the markers are finished and the button states
			// updated.
			addOk();
			ChangePrevNextState();

			if (newIndex >= 0)
			{
				CurCarIndex = newIndex;
				CarIndex = newIndex;
				moveMapCenter();
			}
			else
			{
				// When the followed car is no longer in the list, following ends.
				CurCarIndex = -1;
				if (CarPopId >= 0) // 如果有弹出车辆框则要进行缺省赋值
					setCurCarId(CarPopId);
			}
		}
	}

	private CarRec getCarRec(int index)
	{
		if (index >= 0 && index < carList.size())
			return carList.get(index);
		return null;
	}

	private void moveMapCenter()
	{
		CarRec rec = getCarRec(CurCarIndex);
		if (rec != null && rec.location != null)
		{
			// Marks the car as current, and pans only when its point is not already visible.
			setCurCarId(rec.id);
			if (!pointIsVisible(rec.location.latitude, rec.location.longitude))
				setCenter(MPoint.from(rec.location.latitude, rec.location.longitude));
		}
	}

	private void stopTrack(String what)
	{
		// The toast shows only when a car was being followed; a null name is printed as "null" by
		// string concatenation.
		if (CurCarIndex >= 0)
		{
			CurCarIndex = -1;
			MsgCommon.DisplayToast(ui_Gps_BaiduMap.this,
					"停止跟踪" + what + ",点击“<”或“>”继续跟踪");
		}
	}

	public void start()
	{
		initPopview();
	}

	public void stop()
	{
	}

	public CarRec getCurCar()
	{
		return getCarRec(CurCarIndex);
	}

	public void pause()
	{
	}

	public void restart()
	{
	}

}
