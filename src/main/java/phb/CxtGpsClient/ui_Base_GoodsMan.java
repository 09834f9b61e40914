/*
 * Abstract base Activity for goods-list screens: subclasses supply the layout, the list adapter
 * and the actions (add, find, modify, delete, refresh). The list rows read from the shared static
 * PtGoods.Goods and show the user's two point balances. A row tap is routed by the last touch
 * x-coordinate that the adapter records: the left and middle of the row open details, and the
 * right strip starts a location lookup. Location requests pair a WaitNotifyEvent, which shows the
 * shared wait dialog, with GpsLocationCallBack or MapLocationCallBack. Each callback hides that
 * dialog and then either opens ui_Phone_MapLoc with the position or shows an error box.
 */
package phb.CxtGpsClient;

import GalviZa.YxdAlertDialog;
import GalviZa.YxdProgressDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import phb.common.UserInfoRec;
import phb.data.PtGoods;
import phb.data.PtLbmpManage;
import phb.data.PtUser;

import ui.common.YxdDownListDialog;

public abstract class ui_Base_GoodsMan extends Activity 
{
	/**
	 * Kept so the row-click handler can read the recorded touch position and hideInitProcessBar
	 * can check the item count.
	 */
	private YxdGoodsListViewAdapter adapter;
	public ListView lstView;	
	protected RelativeLayout layAlertInfo;
	protected Button btnAddInfo;
	protected TextView tvProgress2;	
	private TextView tvLocPoint;
	private TextView tvSmsPoint;
	/**
	 * Anchor for the dropdown menu opened by the menu key or this button.
	 */
	protected Button btnDown=null;
	
	
	protected TextView msg_bubbleText=null;
	protected View layMsgbubble; 
	protected View layFindMsgbubble;
	/**
	 * Created on first use and reused afterwards, so every wait message goes through one dialog
	 * instance.
	 */
	protected YxdProgressDialog waitdlg=null;
	
	/**
	 * Mode 0 shows the GPS message and mode 1 the map message; getLbsNotifyMsg falls back to a
	 * generic text for any other mode.
	 */
	protected WaitNotifyEvent gpsNotifyEvent=new WaitNotifyEvent(0);
	protected WaitNotifyEvent mapNotifyEvent=new WaitNotifyEvent(1);
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Android requires window features to be requested before the content view is set, so this
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题 

        setContentView(getContentView());

        Button btnBack=(Button)findViewById(R.id.btnBack);
        
        // 添加标题栏的事件监听
        btnBack.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
        
        btnDown = (Button)findViewById(R.id.btnDown);
        btnDown.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				// 显示浮动下拉菜单  
				showDownView();
			}
		});
        
       // Runs last because initUI looks up views that exist only after the subclass layout is
       // inflated.
       initUI();
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key opens the same dropdown as btnDown and is consumed; other keys go
		// to the default handling.
		if (keyCode==KeyEvent.KEYCODE_MENU) 
			showDownView();
	    else 	    	
	        return super.onKeyDown(keyCode, event);	    	
	    return true;
	}	
	
	protected abstract YxdGoodsListViewAdapter getListViewAdapter(Context context);
	protected abstract int getContentView();
	protected abstract void find(); 
	/**
	 * Called for taps outside the right-hand strip, and for every tap that lands within 55 px of
	 * the row's left edge.
	 */
	protected abstract void chickIcon(int position);
	protected abstract void location(final int position);
	protected abstract void add() ;
	/**
	 * The take menu passes 1 and the modify menu passes 0; the returned value becomes the menu
	 * click result.
	 */
	protected abstract boolean modif(final int tag) ;	
	protected abstract boolean delete();
	public abstract void updateData(final boolean updateUI);
		

    /**
     * layAlertInfo, btnAddInfo and tvProgress2 may be absent from a layout because they are
     * null-checked. tvLocPoint, tvSmsPoint and lstView are used without checks, so every layout
     * must contain them.
     */
    protected void initUI()
    {   	
		layAlertInfo = (RelativeLayout)findViewById(R.id.layAlertInfo);
    	btnAddInfo = (Button)findViewById(R.id.btnAddInfo);   
		tvProgress2 = (TextView)findViewById(R.id.tvProgress2);		
		tvLocPoint = (TextView)findViewById(R.id.tvLocPoint);
		tvSmsPoint = (TextView)findViewById(R.id.tvSmsPoint);
		
		updatePointInfo();
		
		if (btnAddInfo!=null)
		{
			btnAddInfo.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					add();
				}
			});
		}
		
		lstView=(ListView)findViewById(R.id.lstView);
        adapter = getListViewAdapter(this); 
        
        lstView.setAdapter(adapter);  

        lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {         	
			@Override
			public void onItemClick(AdapterView<?> parent, 
				View view, final int position, long id) 
			{
				// With no goods data loaded the tap is ignored.
				if (PtGoods.Goods == null)
					return;
				
				// 点击左侧图标区或中间区域打开详情，点击右侧区域进行定位
				if(adapter.x<55){
					chickIcon(position); 	
				}else{
					final int rightlenth = MsgCommon.getScreenWidth(getWindow())-adapter.x;	
					if(rightlenth<=80){	
						location(position);
					}else{
						chickIcon(position); 	
					}
				}				
			}
		});
    }
   
    /**
     * Static adapter whose count and items come from the global PtGoods.Goods, so the list
     * reflects whatever data is loaded there. With no data it reports zero rows.
     */
    public static class YxdGoodsListViewAdapter extends BaseAdapter 
    {
        protected LayoutInflater mInflater;
        
        /**
         * Written by every row's touch listener and read by the activity's click handler, so it
         * always holds the last touched row's position.
         */
        public int x=0;
        public int y=0;
        
        public YxdGoodsListViewAdapter(Context context) 
         {
             mInflater = LayoutInflater.from(context);
         }
        @Override
     public int getCount() 
     {
     	return PtGoods.Goods == null ? 0 : PtGoods.Goods.getCount();
     }

     @Override
     public Object getItem(int position)
     {
     	return PtGoods.Goods == null ? null : PtGoods.Goods.getItem(position);
     }

     @Override
     public long getItemId(int position)
     {
         return position;
     }
        
    @Override
     public View getView(int position, View convertView, ViewGroup parent) 
     {
    	ViewHolder holder;
        
        // Standard view recycling: the ViewHolder is created once per inflated row and later
        // recovered from the view's tag.
        if (convertView == null) 
        {
        	holder = new ViewHolder();
                 
             convertView = mInflater.inflate(R.layout.yxd_goods_listview_item, 
            			 	null);
            	     
           holder.layView = (RelativeLayout) convertView.findViewById(R.id.layView);
           holder.index = (TextView) convertView.findViewById(R.id.index);
           holder.info = (TextView) convertView.findViewById(R.id.info);
           holder.title = (TextView) convertView.findViewById(R.id.title);
           holder.image = (ImageView) convertView.findViewById(R.id.image);
           convertView.setTag(holder);
        } 
        else 
        {
             holder = (ViewHolder) convertView.getTag();
        }
        
        // 记录触摸位置，供点击时判断点击区域
        convertView.setOnTouchListener(new View.OnTouchListener() {
  	  		@Override
  	  		public boolean onTouch(View v, MotionEvent event) {
  	  			x=(int)event.getX();
  	  			y=(int)event.getY();  
  	  			return false;
  	  		}
  	      });   

       // Numbering is 1-based; position 0 shows "1.".
       holder.index.setText((position+1)+".");
       
       if(PtGoods.Goods!=null){
    	   try{
           	if(PtGoods.Goods.list!=null){        		
       			PtGoods.GoodsRec rec=PtGoods.Goods.getItem(position);
       			// A null record hides the row content but leaves the index visible. A recycled
       			// view is made visible again before it is reused for a real record.
       			if(rec==null){
       				holder.layView.setVisibility(View.GONE); 
					} else {	
						if(holder.layView.getVisibility() != View.VISIBLE)  
							holder.layView.setVisibility(View.VISIBLE); 
						
						holder.title.setText(rec.billnum); 
						holder.info.setText(Html.fromHtml(getItemInfo(rec)));  
						holder.image.setImageResource(R.drawable.f5);	
					}
       		}
           }catch(Exception e){
        	   // An exception while binding is shown in the row's title instead of propagating out
        	   // of getView.
        	   holder.title.setText(e.getMessage());	 
           }
       }
       return convertView;
      }
    
      public static final class ViewHolder 
         {
	      	public RelativeLayout layView;
	      	public TextView index;
	      	public TextView age;
	      	public TextView info;
	        public TextView title;
	        public ImageView image;
         }
      
      
      /**
       * Builds the HTML that Html.fromHtml renders. Fields that are null or empty are skipped
       * along with their labels. The name ends with a line break, the owner, phone, car and driver
       * fields share one line, and start and end each begin on a new line. It is protected so
       * subclass adapters can change the row text.
       */
      protected String getItemInfo(final PtGoods.GoodsRec rec)
      { 
    	  StringBuilder sb=new StringBuilder();
    	  
    	  if (rec.name!=null&&rec.name.length()>0)
    		  sb.append("<font color='#6666CC'>货物名称: </font>").append(rec.name).append("<br>");
    	  if (rec.owner!=null&&rec.owner.length()>0)
    		  sb.append("<font color='#6666CC'>货主: </font>").append(rec.owner).append(" ");
    	  if (rec.phone!=null&&rec.phone.length()>0)
    		  sb.append("<font color='#6666CC'>货主手机: </font>").append(rec.phone);    	
    	  if (rec.carNumber!=null&&rec.carNumber.length()>0)
    		  sb.append(" <font color='#6666CC'>车牌: </font>").append(rec.carNumber).append(' ');
    	  if (rec.driver!=null&&rec.driver.length()>0)
    		  sb.append(" <font color='#6666CC'>司机: </font>").append(rec.driver).append(' ');
    	  if (rec.driverPhone!=null&&rec.driverPhone.length()>0)
    		  sb.append("<font color='#6666CC'>随车手机: </font>").append(rec.driverPhone); 

    	  if (rec.start!=null&&rec.start.length()>0)
    		  sb.append("<br><font color='#996600'>起始地点: </font>").append(rec.start); 
    	  if (rec.end!=null&&rec.end.length()>0)
    		  sb.append("<br><font color='#996600'>目的地点: </font>").append(rec.end); 
    	  
    	  return sb.toString();
      }
      
    }
   
    /**
     * The three menu entries are rebuilt each time the dropdown opens, and each one delegates to
     * an abstract action.
     */
    private void showDownView()
    {  	
    	YxdDownListDialog dlg = new YxdDownListDialog(ui_Base_GoodsMan.this);
    	YxdDownListDialog.OnInitMenuItem oninit = new YxdDownListDialog.OnInitMenuItem()
    	{
			@Override
			public void onInitItem(Context context, YxdDownListDialog.YxdFuncMenuList list) 
			{
				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("添加", R.drawable.menu_add, new INotifyEvent() {		
					@Override
					public void exec(Object sender) {
						add();
					}}));
				
				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("查找", R.drawable.menu_find, new INotifyEvent() {		
					@Override
					public void exec(Object sender) {
						find();		
					}}));
				
				list.addItem(new YxdDownListDialog.YxdFuncMenuList.ListItem("刷新", R.drawable.menu_refresh, new INotifyEvent() {		
					@Override
					public void exec(Object sender) {
						// Refresh shows the inline progress bar before reloading;
						// hideInitProcessBar hides it again.
						if(tvProgress2!=null)
							tvProgress2.setVisibility(View.VISIBLE);
						updateData(true);						
					}}));
			}
    	};
    	dlg.showList(btnDown,oninit);
    }
   
    
public class MyTakeOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener  
{    	
	    public boolean onMenuItemClick(MenuItem item)  
	    {  
	    	return modif(1);	        
	    } 
	}
	
	public class MyModifOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener  
	{    	
	    public boolean onMenuItemClick(MenuItem item)  
	    {  
	    	return modif(0);	        
	    } 
    }	
	
	public class MyDeleteOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener  
    {    	
        public boolean onMenuItemClick(MenuItem item)  
        {  
        	return delete();	        
        } 
    }	
	
	/**
	 * If the dialog already exists only its message is replaced, so repeated calls never stack
	 * several dialogs.
	 */
	public void showWaitDialog(final String msg)
	{
		if (waitdlg!=null)
			waitdlg.updateMsg(msg);
		else
			waitdlg = new YxdProgressDialog(this, msg);
		
		waitdlg.show();	
	}
	
	public void hideWaitDialog() {
		if (waitdlg!=null)
			waitdlg.dismiss();
	}
	
	/**
	 * Ends a load: it hides the wait dialog and the progress text. It shows the empty-list notice
	 * when the adapter has no rows and hides it otherwise.
	 */
	public void hideInitProcessBar()     
    {
		hideWaitDialog();
		if (tvProgress2!=null)
			tvProgress2.setVisibility(View.GONE);	
		if(layAlertInfo!=null&&adapter!=null){
	    	if(adapter.getCount() <= 0){
	    		layAlertInfo.setVisibility(View.VISIBLE);
	    	}else{
	    		layAlertInfo.setVisibility(View.GONE);
	    	}
		}
	}
	    	
	/**
	 * Redraws the rows from the current data and refreshes the balance labels.
	 */
	public void invalidateViews() {
		lstView.invalidateViews();		
		updatePointInfo();
	}
		
	private void updatePointInfo(){
		final UserInfoRec Info = PtUser.User.Info; 
		// Balances are stored in hundredths; a LocPoint of 1234 is shown as "12.34 元".
		tvLocPoint.setText(String.format("%.2f 元", Info.LocPoint/100.0));
		tvSmsPoint.setText(String.format("%.2f 元", Info.SmsPoint/100.0));
	}
	
	protected class WaitNotifyEvent implements INotifyEvent 
	{
		private int mode=0;

		public WaitNotifyEvent(int m)
		{
			mode=m;			
		}
		
		/**
		 * Maps a mode to its wait message: 0 for GPS, 1 for map, and anything else for the generic
		 * text.
		 */
		public String getLbsNotifyMsg(final int type) {
			String msg;
			switch(type){				
			case 0:
				msg="正在进行GPS定位...";break;
			case 1:
				msg="正在进行地图定位...";break;
			default:
				msg="正在处理，请等待...";break;		
			}
			return msg;
		}

		@Override
		public void exec(Object sender) {
			showWaitDialog(getLbsNotifyMsg(mode));			
		}		
  	}
	
	protected class GpsLocationCallBack implements INotifyEvent 
	{
		@Override
		public void exec(Object sender) 
		{
			hideWaitDialog();
			// A null sender, or any type other than exactly PtExecLbmpGpsLoc, falls through to the
			// generic failure message.
			boolean won=sender == null;
			
			if(!won && sender.getClass() == PtLbmpManage.PtExecLbmpGpsLoc.class)
			{
				final PtLbmpManage.PtExecLbmpGpsLoc obj = (PtLbmpManage.PtExecLbmpGpsLoc)sender;
				
				// The map screen is opened only when the request succeeded and both the GPS record
				// and the car are present.
				if(obj.IsOK && obj.gpsrec!=null && obj.car!=null)
				{// 定位成功
					Intent intent = new Intent(ui_Base_GoodsMan.this,ui_Phone_MapLoc.class);
					intent.putExtra("latitude", obj.gpsrec.latitude);
					intent.putExtra("longitude", obj.gpsrec.longitude);
					intent.putExtra("position", obj.address);
					intent.putExtra("driver", obj.car.driver);
					intent.putExtra("name", obj.car.name);
					// Passes this screen's layout id to ui_Phone_MapLoc.
					intent.putExtra("flag",getContentView());				
					intent.putExtra("time", obj.gpsrec.reportTime.getTime());
					intent.putExtra("title", "GPS定位");
					
					if(obj.car.id==-1)// id 为 -1 时以 phone 作为 carkey，以 username 作为 phone 传递
					{
						intent.putExtra("carkey",obj.car.phone);
						intent.putExtra("phone",obj.car.username);
					}
					else
						intent.putExtra("phone",obj.car.phone);
					startActivity(intent);
					return;
				}
				else if(obj.ErrorMessage != null && obj.ErrorMessage.length() > 0)///弹出错误提示
				{
					YxdAlertDialog.MsgBox(ui_Base_GoodsMan.this, "GPS定位", obj.ErrorMessage);
					return;
				}
			}		
			
			YxdAlertDialog.MsgBox(ui_Base_GoodsMan.this, "GPS定位", "GPS定位失败了.");
		}			
  	}	
	
	protected class MapLocationCallBack implements INotifyEvent 
	{
		@Override
		public void exec(Object sender) 
		{
			hideWaitDialog();
			boolean won=(sender == null);
			
			// As in the GPS callback, only an exact PtExecLbmpMapLoc sender is handled.
			if(!won && sender.getClass() == PtLbmpManage.PtExecLbmpMapLoc.class)
			{
				PtLbmpManage.PtExecLbmpMapLoc obj = (PtLbmpManage.PtExecLbmpMapLoc)sender;
				
				if(obj.IsOK)
				{// 定位成功
					// A successful map lookup returns the new location balance, which is stored
					// and redrawn before the map opens; the GPS path leaves the balance unchanged.
					PtUser.User.Info.LocPoint=obj.locatePoint;
					lstView.invalidateViews();		
					updatePointInfo();
	
					Intent intent = new Intent(ui_Base_GoodsMan.this,ui_Phone_MapLoc.class);
					intent.putExtra("latitude", obj.latitude);
					intent.putExtra("longitude", obj.longitude);
					// Unlike the GPS path, the address and the time both come from the car record.
					intent.putExtra("position", obj.car.position);
					intent.putExtra("driver", obj.car.driver);
					intent.putExtra("name", obj.car.name);
					intent.putExtra("flag",getContentView());
					intent.putExtra("time", obj.car.lastLocateTime.getTime());
					
					intent.putExtra("phone",obj.car.phone);						
					startActivity(intent);
					return;
				}
				else if(obj.ErrorMessage != null && obj.ErrorMessage.length() > 0)///弹出错误提示
				{
					YxdAlertDialog.MsgBox(ui_Base_GoodsMan.this, "地图定位", obj.ErrorMessage);
					return;
				}
			}

			// Reached for a null sender, a different sender type, or a failure without an error
			// message.
			YxdAlertDialog.MsgBox(ui_Base_GoodsMan.this, "地图定位", "地图定位失败了.\n\n出现此错误可能是因为手机号非法.");
		}
  	}	
}
