/*
 * Extends PtLbmp with add, update and delete requests for cars that keep the in-memory list in
 * step with the server. Each method returns at once and calls the caller's callback with null when
 * no user is logged in or the input is null. Otherwise the caller's callback goes in OnComplete
 * and a private CallBack updates the list. Add reloads the whole list; update and delete change
 * the list of the static Car instance in place.
 */
package phb.data;

import android.content.Context;

import gxt.common.INotifyEvent;

public class PtPhoneCar extends PtLbmp
{
  public PtPhoneCar(Context ctx)
  {
    super(ctx);
  }
  @Override
  public int indexOfId(int id)
  {
    // Linear scan that skips null entries; returns -1 for an empty list or an id not found.
    if (list == null || list.size() == 0) return -1;
    for(int i = 0; i < list.size(); i++)
    {
      LbmpCarRec car = list.get(i);
      if (car == null) continue;
      if (car.id == id) return i;
    }
    return -1;
  }
/**
 * 添加一车辆
 * @param car
 * @param callback
 */
  public void AddCar(LbmpCarRec car, INotifyEvent callback)
  {
    if (!PtUser.User.Logined || car == null)
    {
      if (callback != null) callback.exec(null);
      return;
    }
    PtLbmpManage.PtExecLbmpAddCar acr = new PtLbmpManage.PtExecLbmpAddCar();
    acr.OnComplete = callback;
    acr.CallBack = new INotifyEvent(){

      @Override
      public void exec(Object sender)
      {
        if (sender == null) return;
        // The exact class is compared, so a subclass instance is ignored.
        if (sender.getClass() != PtLbmpManage.PtExecLbmpAddCar.class) return;
        PtLbmpManage.PtExecLbmpAddCar r = (PtLbmpManage.PtExecLbmpAddCar)sender;
        if (!r.IsOK || r.car == null) return;
        // The list is emptied before the full reload so the new car appears with the rest in
        // server order.
        list.clear();
        GetCarListEx(0, -1, true, true, null, onDataChange);
      }
      
    };
    acr.car = car;
    acr.ObjType = getObjType();
    acr.ZlibParam = true;
    Execute(acr, true);    
  }
  /**
   * 修改车辆
   * @param car
   * @param callback
   */
  public void UpdateCar(LbmpCarRec car, INotifyEvent callback)
  {
    if (!PtUser.User.Logined || car == null)
    {
      if (callback != null) callback.exec(null);
      return;
    }
    PtLbmpManage.PtExecLbmpUpdateCar acr = new PtLbmpManage.PtExecLbmpUpdateCar();
    acr.OnComplete = callback;
    acr.CallBack = new INotifyEvent(){

      @Override
      public void exec(Object sender)
      {
        if (sender == null) return;
        if (sender.getClass() != PtLbmpManage.PtExecLbmpUpdateCar.class) return;
        PtLbmpManage.PtExecLbmpUpdateCar r = (PtLbmpManage.PtExecLbmpUpdateCar)sender;
        // Nothing changes unless the server returned a car with a non-negative id.
        if (!r.IsOK || r.car == null || r.car.id < 0) return;
        int h = Car.indexOfId(r.car.id);
        if (h >= 0)
        {
          // The existing entry is updated from the returned car, so the list is not reordered and
          // onDataChange fires only when a match is found.
          Car.list.get(h).clone(r.car);
          if (onDataChange != null)
            onDataChange.exec(sender);
        }
      }
      
    };
    acr.car = car;
    acr.ObjType = getObjType();
    acr.ZlibParam = true;
    Execute(acr, true);
  }
  /**
   * 删除车辆
   * @param carids
   * @param callback
   */
  public void DeleteCar(int[] carids, INotifyEvent callback)
  {
    if (!PtUser.User.Logined || carids == null)
    {
      if (callback != null) callback.exec(null);
      return;
    }
    PtLbmpManage.PtExecLbmpDeleteCar acr = new PtLbmpManage.PtExecLbmpDeleteCar();
    acr.OnComplete = callback;
    acr.CallBack = new INotifyEvent(){

      @Override
      public void exec(Object sender)
      {
        if (sender == null) return;
        if (sender.getClass() != PtLbmpManage.PtExecLbmpDeleteCar.class) return;
        PtLbmpManage.PtExecLbmpDeleteCar r = (PtLbmpManage.PtExecLbmpDeleteCar)sender;
        if (!r.IsOK || r.Deleteds == null) return;
        // Ids the server reports as deleted but not held locally are skipped; onDataChange still
        // fires even when nothing was removed.
        for(int i = 0; i < r.Deleteds.length; i++)
        {
          int h = Car.indexOfId(r.Deleteds[i]);
          if (h >= 0)
          {
            Car.list.remove(h);
          }
        }
        if (onDataChange != null)
          onDataChange.exec(sender);
      }
      
    };
    acr.CarIDs = carids;
    acr.ObjType = getObjType();
    acr.ZlibParam = true;
    Execute(acr, true);    
  }
  
  /**
   * Shared instance that the update and delete callbacks work on; it stays null until something
   * assigns it.
   */
  public static PtPhoneCar Car = null;
}
