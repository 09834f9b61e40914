/*
 * Contract for a map that shows cars, stop points and a track; BaiduMapCarActivity implements it.
 */
package phb.map;

import java.util.List;

import phb.data.PtCarBase;

public interface IMapCarManager {

	void setCurCarId(int curId);

	void setIsPop(boolean isPop);

	void clearCar();

	void addCar(PtCarBase.CarRec car, String title, String string);

	void addCar(double lat, double lng, String title, String describe);
	
	void addCar(MPoint p, String title, String describe);

	void popCar(int index);
	
	void addStopPoint(double lat, double lng, String title, String describe);

	void popupStopPoint(int index);
	
	void addTrack(List<PtCarBase.CarItem> list);
	
	void addTrack(PtCarBase.CarItem rec);
	
	void clearTrack();
	
	int getTrackCount();
	
	MPoint getTrack(int index);	

	/**
	 * addStart detaches the overlays and addOk reattaches and redraws them; fill calls go between
	 * the two.
	 */
	void addStart();

	void addOk();

	void closePopup();
}
