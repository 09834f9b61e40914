/*
 * Declares methods for a car map screen, with a nested OnOverItemPopup callback that receives an
 * int index.
 */
package phb.map;

import phb.data.PtCarBase;

public interface IMapManager {
	public interface OnOverItemPopup{
		public void onPopup(int index);
	}
	
	public void ChangePrevNextState();
	public void updateCarList();
	public PtCarBase.CarRec getCurCar();
	public void clearCar();
	public int indexOfId(int id);
	public int getCarIndex();
	
	public void start();
	public void stop();
	public void pause();
	public void restart();
	public void setZoom(int zoomLeval);
	public int MoveCarIndex(int i);	
}
