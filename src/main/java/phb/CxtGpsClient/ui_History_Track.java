/*
 * Shows one vehicle's recorded GPS track on the base map activity and replays it point by point.
 * onCreate resolves the vehicle from the launching intent, wires the controls and starts a
 * background loop. play() loads the chosen time range into list, draws the route and its markers,
 * and then sets playState.isPlay. While that flag is set, the loop calls playProcess at the chosen
 * speed, and each step moves the car marker. playState, list, isPlayExecing and lastExecTime are
 * shared between that loop, the data callback and the button handlers.
 */
package phb.CxtGpsClient;

import GalviZa.YxdAlertDialog;
import GalviZa.YxdProgressDialog;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.MsgEventHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import phb.data.PtCar;
import phb.data.PtCarBase;
import phb.data.PtCarManage;
import phb.data.PtCommon;
import phb.data.PtConfig;
import phb.map.BaiduMapTrackActivity;
import phb.map.MPoint;

public class ui_History_Track extends  BaiduMapTrackActivity {
	/**
	 * Set in onCreate to either an entry of PtCar.Car or a new record keyed by the intent's devNo.
	 * Its carNumber labels every marker, and it is the key passed to the data fetch.
	 */
	protected PtCarBase.CarRec car;	
	
	private RelativeLayout layTools = null;
	private TextView tvstart;
	private TextView tvend;
	private TextView tvspeed;
	private TextView tvState;
	private Button btnPlay;
	private Button btnPause;
	private Button btnStop;
    // 开始时的年月日
    private int sYear;
    /**
     * Zero-based, as Calendar.MONTH and DatePicker supply it; getTimeStr adds one when formatting.
     */
    private int sMonth;
    private int sDay;
    private int sHour;
    private int sMinute;
    /**
     * No picker sets seconds; only setDateTime does, and getStartTime/getEndTime append them to
     * the minute text.
     */
    private int sSecond;
    // 结束时的年月日
    private int eYear;
    private int eMonth;
    private int eDay;
    private int eHour;
    private int eMinute;
    private int eSecond;
      
	/**
	 * Set by onDestroy to end the refresh loop after its current sleep.
	 */
	private boolean threadDisable = false;
	/**
	 * Wall-clock time of the last step the loop dispatched; it is compared against
	 * playState.playspeed to pace the replay.
	 */
	private long lastExecTime = 0;
	/**
	 * Raised by playProcess and cleared only in its callback, so the loop never posts a second
	 * step while one is still pending.
	 */
	private boolean isPlayExecing = false;
	
	/**
	 * Replay cursor and running totals; the same instance is handed to MsgEventHandler.postNotify
	 * and read back as the callback's sender.
	 */
	static class PlayState{
		public boolean isPlay = false;		//是否处于播放状态
		public int playspeed = 500;			//播放速度 (首次为默认播放速度)
		public boolean pauseing = false;	//是否处于暂停状态
		/**
		 * Index into list of the next point to show; playProcess sets it to -1 after the last
		 * point, and its finally step then brings it back to 0.
		 */
		public int playIndex = 0;			//当前播放地址指针
		public double distance = 0;			//总距离
		public int stopTime = 0;			//停留时间
	}
	
	private PlayState playState = new PlayState();
	
	/**
	 * Output list filled by PtCar.Car.GetDataListForMobile; the drawing code, addFlags and
	 * playProcess all read from this one list.
	 */
	private List<PtCarBase.CarItem> list = new ArrayList<>(0);
	
	
	/**
	 * Runs when the activity is garbage-collected; any Throwable from the superclass finalizer is
	 * swallowed.
	 */
	@SuppressWarnings("deprecation")
	@Override
    protected void finalize()
    {
        //回收时清空轨迹和数据列表
        clearTrack();
        list.clear();
    	try
    	{
    		super.finalize();
    	}
    	catch (Throwable e) {
    		
    	}
    }
	
	
	/**
	 * 加载资源界面布局
	 */
	@Override
    protected int getContentViewResId() {
        return R.layout.gps_maptrack;
    }
	
	@Override
	protected int getZoom(){
		return 12;
	}
	
	
	/**
	 * While the tool panel is open, Back slides it shut (showTools toggles it) instead of leaving
	 * the screen.
	 */
	@Override
	public void onBackPressed() {
		if(layTools != null && layTools.getVisibility() == View.VISIBLE){
			showTools();
		}
		else{
			super.onBackPressed();
		}
	}
    
	@Override
    public void onDestroy(){
    	threadDisable = true;
    	// If onCreate returned before initUI, the buttons are still null and stop() would throw;
    	// the catch lets onDestroy finish.
    	try{
        	stop();
    	}catch(Exception e){
    	}
    	super.onDestroy();
    }
	

    /**
     * The early returns below skip initUI and the refresh loop, so an unknown vehicle leaves a
     * screen whose only wired control is Back.
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView title = (TextView)findViewById(R.id.tvName);
        Button btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
        
		Intent intent=getIntent();
        // An id above zero selects a vehicle from PtCar.Car; indexOfId turns it into a list
        // position, and a negative result means it is not loaded.
        int id = intent.getIntExtra("id", -1);
		String devNo = intent.getStringExtra("devNo");
		if(id > 0){
			id = PtCar.Car.indexOfId(id);
			if(id < 0){
				return;
			}
			car = PtCar.Car.getItem(id);
			
			title.setText(car.carNumber);
		}
		else{
			// Without an id, the device number alone is enough to query the track, and the plate
			// comes from the local config.
			if(devNo != null && devNo.length() > 0){
				car = new PtCarBase.CarRec();
				car.carKey = devNo;
				car.carNumber = PtConfig.Config.CarNumber;
				
				title.setText("我的历史轨迹");
			}else{
				return; //不能加载
			}
		}
		
        initUI();
      //开始执行线程
        Thread refreshThread = new Thread() {

            @Override
            public void run() {
                while (!threadDisable) {
    	            try {
    	            	//如果控制播放的线程启动，并且没有被执行，
    	            	if(playState.isPlay && !isPlayExecing && MsgCommon.getDateMillSecond(lastExecTime, System.currentTimeMillis()) >= playState.playspeed){
    	            		lastExecTime = System.currentTimeMillis();
    	            		playProcess();	//执行播放过程
    	            	}
    	                // The 200 ms sleep sets the loop's resolution, so the 100 ms and 50 ms
    	                // speeds still step at most once per pass.
    	                Thread.sleep(200);
    	            } catch (java.lang.InterruptedException e) {
    	            }
                }
            }
        };
        refreshThread.start();
    }
    
    /**
     * Stores the device's own fix in the shared config and flags the change before the base class
     * handles it.
     */
    @Override
	protected void onLocationChanged(Location location) {
		if(location != null){
			PtConfig.Config.latitude = location.getLatitude();
			PtConfig.Config.longitude = location.getLongitude();
			PtCommon.locationChange = true;
		}
		super.onLocationChanged(location);
	}
    

    /**
     * Index-aligned with the switch in the speed dialog handler; reordering these labels requires
     * reordering the millisecond values there.
     */
    private String[] speedopt = new String[]{
    		"正常 (10秒)",
    		"2倍速 (5秒)",
    		"4倍速 (快速:2.5秒)",
    		"10倍速 (快速:1秒)",
    		"20倍速 (很快: 0.5秒)",
    		"100倍速 (非常快: 0.1秒)",
    		"200倍速 (非常快: 0.05秒)"
    };

    /**
     * Binds views and handlers, then fills both time fields with today's range; Pause and Stop
     * stay disabled until data has loaded.
     */
    private void initUI(){
    	layTools = (RelativeLayout)findViewById(R.id.layTools);
        tvstart = (TextView)findViewById(R.id.TextView2);
        tvend = (TextView)findViewById(R.id.TextView4);
        tvspeed = (TextView)findViewById(R.id.textView6);
        tvState = (TextView)findViewById(R.id.tvState);
        Button btnDown = (Button)findViewById(R.id.btnDown);
        btnDown.setOnClickListener(new View.OnClickListener() {        	
			@Override
			public void onClick(View v) {
				showTools();				
			}
		});
        
        setDateTime(0); //设置默认时间
        
        //单击所在地址触发事件
		ImageView imglocation = (ImageView)findViewById(R.id.imglocation);
		imglocation.setOnClickListener(new View.OnClickListener() {        	
			@Override
			public void onClick(View v) {
				//获取播放点时
				if(list == null || list.size() == 0) return;
				// After a replay ends the cursor can be -1 or past the end, so the tap is ignored
				// rather than reading outside list.
				if(playState.playIndex < 0 || playState.playIndex >= list.size()) return;
				PtCarBase.CarItem item = list.get(playState.playIndex);
    			setCenter(MPoint.from(item.latitude, item.longitude));

			}
		});
		
        // The four pickers edit only the start or end date and hour/minute, then refresh the
        // matching label; seconds keep the values from setDateTime.
        Button button1 = (Button)findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {				
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				DatePickerDialog dlg = new DatePickerDialog(ui_History_Track.this,new DatePickerDialog.OnDateSetListener(){
			        @Override
					public void onDateSet(DatePicker datePicker, int year,int month, int day) {   
			        	sYear = year;
			        	sMonth = month;
			        	sDay = day;
			        	updateDisplay(tvstart);
			        }
				},
				sYear,sMonth,sDay);
				dlg.show();
			}
		});
        
        Button button2 = (Button)findViewById(R.id.button2);
        button2.setOnClickListener(new View.OnClickListener() {				
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				TimePickerDialog dlg = new TimePickerDialog(ui_History_Track.this,new TimePickerDialog.OnTimeSetListener(){
			        @Override
					public void onTimeSet(TimePicker timePicker, int hourOfDay,int minute) { 
			        	sHour = hourOfDay;
			        	sMinute = minute;
			        	updateDisplay(tvstart);
			        }
				},
				sHour,sMinute,true);		
				dlg.show();
			}
		});
        
        Button button3 = (Button)findViewById(R.id.button3);
        button3.setOnClickListener(new View.OnClickListener() {				
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				DatePickerDialog dlg = new DatePickerDialog(ui_History_Track.this,new DatePickerDialog.OnDateSetListener(){
			        @Override
					public void onDateSet(DatePicker datePicker, int year,int month, int day) {   
			        	eYear = year;
			        	eMonth = month;
			        	eDay = day;
			        	updateDisplay(tvend);
			        }
				},
				eYear,eMonth,eDay);
				dlg.show();
			}
		});
        
        Button button4 = (Button)findViewById(R.id.button4);
        button4.setOnClickListener(new View.OnClickListener() {				
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				TimePickerDialog dlg = new TimePickerDialog(ui_History_Track.this,new TimePickerDialog.OnTimeSetListener(){
			        @Override
					public void onTimeSet(TimePicker timePicker, int hourOfDay,int minute) { 
			        	eHour = hourOfDay;
			        	eMinute = minute;
			        	updateDisplay(tvend);
			        }
				},
				eHour,eMinute,true);		
				dlg.show();
			}
		});

        // Quick presets: button7 picks the day before yesterday, button8 yesterday and button9
        // today.
        Button button7 = (Button)findViewById(R.id.button7);
        button7.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setDateTime(-2);
			}
		});
        
        Button button8 = (Button)findViewById(R.id.button8);
        button8.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setDateTime(-1);
			}
		});
        
        Button button9 = (Button)findViewById(R.id.button9);
        button9.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setDateTime(0);
			}
		});
        
        
        Button button6 = (Button)findViewById(R.id.button6);
        button6.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				YxdAlertDialog.Builder builder = new YxdAlertDialog.Builder(ui_History_Track.this);
				builder.setTitle("请选择回放速度").setItems(speedopt, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Maps the chosen row to milliseconds per step, e.g. row 3 gives 1000,
						// i.e. one point per second; the new value takes effect on the loop's next
						// pass, even mid-replay.
						switch(which){
						case 0:
							playState.playspeed = 10000;
							break;
						case 1:
							playState.playspeed = 5000;
							break;
						case 2:
							playState.playspeed = 2500;
							break;
						case 3:
							playState.playspeed = 1000;
							break;
						case 4:
							playState.playspeed = 500;
							break;
						case 5:
							playState.playspeed = 100;
							break;	
						case 6:
							playState.playspeed = 50;
							break;
						default:
							playState.playspeed = 500; 
						}
						tvspeed.setText(speedopt[which]);
					}
				});
				builder.show();
			}
		});
        
        btnPlay = (Button)findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				play();
			}
		});
        
        btnPause = (Button)findViewById(R.id.btnPause);
        btnPause.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				pause(false);
			}
		});
        
        btnStop = (Button)findViewById(R.id.btnStop);
        btnStop.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				stop();
			}
		});

		btnPause.setEnabled(false);
		btnStop.setEnabled(false);
    }
    
    //设置日期时间，0当前天，-1昨天，-2前天
    private void setDateTime(int offsetDay){
    	Date d=new Date();
    	// The offset is whole 24-hour days in int milliseconds; -2 gives -172800000, which still
    	// fits before being added to the long time.
    	d.setTime(d.getTime() + offsetDay *1000*60*60*24);
    	Calendar c = Calendar.getInstance();
    	c.setTime(d);
    	
    	eYear = c.get(Calendar.YEAR); 
        eMonth = c.get(Calendar.MONTH);
        eDay = c.get(Calendar.DAY_OF_MONTH);
        // Today ends at the current time; a past day ends at 23:59:59. Either way the start is
        // 00:00:00 of the same day.
        if(offsetDay == 0){
        	eHour = c.get(Calendar.HOUR_OF_DAY);
        	eMinute = c.get(Calendar.MINUTE);
        	eSecond = c.get(Calendar.SECOND);
        }
        else{
        	eHour = 23;
        	eMinute = 59;
        	eSecond = 59;
        }
        sYear = eYear;
        sMonth = eMonth;
        sDay = eDay;
        sHour = 00;
        sMinute = 00;
        sSecond = 00;
        
        updateDisplay(tvstart);
        updateDisplay(tvend);
    }
    
    
    /**
     * Builds "yyyy-MM-dd HH:mm" from the start or end fields with zero padding, e.g. month 0, day
     * 5, hour 7, minute 3 give "-01-05 07:03".
     */
    private String getTimeStr(boolean isStart){
      return isStart? (new StringBuilder()
      	.append(sYear).append("-")
      	.append((sMonth+1)< 10?"0"+(sMonth+1):(sMonth+1)).append("-")
      	.append(sDay<10?"0"+sDay:sDay)
      	.append(" ")
      	.append(sHour<10?"0"+sHour:sHour).append(":")
      	.append(sMinute<10?"0"+sMinute:sMinute)
      	.toString())
      :(new StringBuilder()
      	.append(eYear).append("-")
      	.append((eMonth+1)< 10?"0"+(eMonth+1):(eMonth+1)).append("-")
      	.append(eDay<10?"0"+eDay:eDay)
      	.append(" ")
      	.append(eHour<10?"0"+eHour:eHour).append(":")
      	.append(eMinute<10?"0"+eMinute:eMinute)
      	.toString());
    }
    
    /**
     * Chooses by identity: only tvstart gets the start time, and any other view shows the end
     * time.
     */
    private void updateDisplay(TextView v) {
    	if(v == tvstart){
    		v.setText(getTimeStr(true));
    	}
    	else{
    		v.setText(getTimeStr(false));
    	}
    }
    
    
	
	
	//显示/关闭 回放控制工具窗口
	private void showTools(){
		final Animation animation;
		final int targetVisibility;
		int yOffset;
		if(layTools.getVisibility() == View.VISIBLE){
			targetVisibility = View.GONE;
			// Both directions slide by -(bottom + top), so the panel moves up out of view or drops
			// in from above.
			yOffset = -layTools.getBottom() - layTools.getTop();
			animation=new TranslateAnimation(0,0,0,yOffset);		
		}
		else{
			targetVisibility = View.VISIBLE;
			yOffset = -layTools.getBottom() - layTools.getTop();
			animation=new TranslateAnimation(0,0,yOffset, 0);
		}
        animation.setFillAfter(false);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Visibility changes only when the 300 ms slide finishes, so a hiding panel stays
				// drawn during the motion; clearAnimation ends it, because fillAfter is false.
				layTools.setVisibility(targetVisibility);
				layTools.clearAnimation();
			}
        });
        layTools.startAnimation(animation);
	}

	
	/**
	 * Adds the seconds field to the minute text and parses the whole string with
	 * MsgCommon.StrToDate for the data request.
	 */
	private Date getStartTime(){
		return MsgCommon.StrToDate(getTimeStr(true) + ":" + (sSecond<10?"0"+sSecond:sSecond), "yyyy-MM-dd kk:mm:ss");
	}
	
	private Date getEndTime(){
		return MsgCommon.StrToDate(getTimeStr(false) + ":" + (eSecond<10?"0"+eSecond:eSecond), "yyyy-MM-dd kk:mm:ss");
	}
	
	//地图上两点距离(公里)，x=纬度 y=经度
	private double CalcMapDistance(double x1, double y1, double x2, double y2){
	    final double RADIUS = 6371;	//KM(地球半径)
		double dLat = (x2 - x1) * Math.PI / 180;//纬度之间的差值(弧度)
		double dLon = (y2 - y1) * Math.PI / 180;//经度之间的差值(弧度)
		  
		// Haversine formula on a 6371 km sphere. For example, 0.01 degrees of latitude alone gives
		// 0.01·π/180 ≈ 0.0001745 rad, times 6371 ≈ 1.11 km.
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(Math.PI * x1 / 180) * Math.cos(Math.PI * x2 / 180) * Math.sin(dLon/2) * Math.sin(dLon/2);
		
		return RADIUS * (2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}
	

	/**
	 * Turns seconds into Chinese hour/minute/second text, e.g. 125 gives 2分5秒 and 3725 gives
	 * 1小时2分5秒.
	 */
	private String getTimeStr(int value){
		if(value < 60){
			return value + "秒";
		}
		else if(value < 3600){
			return  (value / 60) + "分" + (value % 60) + "秒";
		}
		else{
			return String.format("%d小时%d分%d秒", value/3600, value%3600/60, value%3600%60);
		}
	}
	
	/**
	 * Puts the item's oil text on its own line when there is any; otherwise the value is returned
	 * unchanged.
	 */
	private String getOilStr(PtCarBase.CarItem item){
		String output = item.getOilStr();
		if(output != null && output.length() > 0){
			output = "\n" + output;
		}
		return output;
	}
	
	/**
	 * Popup text for the moving marker: cumulative kilometres and stop seconds from the replay
	 * state, plus this point's speed, report time and oil line.
	 */
	private String getPopupStr(PtCarBase.CarItem item, PlayState playState){
		return String.format("里程: %.3f 公里\n速度: %.2f 公里/小时\n停留: %s\n时间: %s", 
				playState.distance, 
				item.speeding,
				getTimeStr(playState.stopTime),
				DateFormat.format("yyyy-MM-dd kk:mm:ss", item.reportTime))
		+ 
		getOilStr(item)
				;
	}
	
	
	
	private void playProcess(){
		// Set before posting so the loop skips further steps until the callback below clears it.
		isPlayExecing = true;
		MsgEventHandler.postNotify(this,  playState, null, new INotifyEvent(){
				@Override
				public void exec(Object sender) {
					// A null sender carries no state, so the step only advances the cursor.
					if(sender == null){ 
						playState.playIndex++;
						isPlayExecing = false; 
						return; 
					}
					
					try{
						MsgEventHandler.MsgInfoCls tmp = (MsgEventHandler.MsgInfoCls)sender;
						PlayState setEvent = (PlayState)tmp.sender;
						//如果当前播放指针在未执行之前则将播放设置为开始
						if(setEvent.playIndex < 0){
							// At index 0 the marker is placed directly on the first point and its
							// popup opened; no distance is added.
							setEvent.playIndex = 0;
						}
						else if(list != null && setEvent.playIndex < list.size()){
							//获得当前轨迹数据点
							MPoint p = getTrack(setEvent.playIndex);
							PtCarBase.CarItem item = list.get(setEvent.playIndex);
	    					if(setEvent.playIndex != 0){
	    						PtCarBase.CarItem lastItem = list.get(setEvent.playIndex - 1);
	    						
	    						double dis = 0;
	    						// lastItem stays at the entry index minus one while the cursor
	    						// moves on until a point is between 0 and 5 km from it. The loop
	    						// exits one past that point. Example: entered at 3, d(2,3)=0 moves
	    						// to 4, d(2,4)=0.3 exits at 5, adds 0.3 km, and finally leaves the
	    						// cursor at 6.
	    						do{
	    							dis = CalcMapDistance(lastItem.latitude, lastItem.longitude, item.latitude, item.longitude);
	    							// Running out of points here returns early; the finally block
	    							// still advances the cursor, so the next step reaches the end
	    							// branch.
	    							if(setEvent.playIndex + 1 >= list.size()) return;
	    							item = list.get(++setEvent.playIndex);	//平移指针
	    						}while((dis > 5) || (dis == 0));	//间距大于5公里或与上一点重合时继续平移指针
	    						
	    						//递增路程
	    						setEvent.distance = setEvent.distance + dis;  
	    						
	    						// Only gaps over 600 seconds between the two report times count as
	    						// stop time.
	    						int stopSecond = MsgCommon.getDateSecond(item.reportTime, lastItem.reportTime);
	    						if(stopSecond > 600){
	    							//大于10分钟的停车，则记录停留时间
	    							setEvent.stopTime = setEvent.stopTime + stopSecond;
	    						}
	    						
	    						
	    						// The marker moves to p, the track point at the entry index, while
	    						// the popup text comes from the item now under the cursor.
	    						updateCur(p, car.carNumber, getPopupStr(item, setEvent));
	    	        		}
	    					else{
	    						updateCur(item.latitude, item.longitude, car.carNumber, getPopupStr(item, setEvent));
	    						popupCur();
	    					}
	    					
	    					//当前点不在可视范围内时移动地图中心
	    					if(!pointIsVisible(item.latitude, item.longitude)){
	    						// Recentres the map only when the point has left the visible area,
	    						// so the view stays still while the car is on screen.
	    						setCenter(MPoint.from(item.latitude, item.longitude), true);
	    					}
	    				}
						else{
							if(list != null){
	    						// End of data: the moving marker is removed and the end flag's
	    						// popup shown. pause(true) marks the replay finished, so Play
	    						// restarts from the first point without fetching again.
	    						closePopup();
		    					hideCur();
		    					popupEndPoint();
							}
							pause(true);	//当播放结束就标记为暂停,并且显示播放完毕，可以重新播放
	    					setEvent.playIndex = -1;	//当所有事情处理完毕，点为-1，然后等待下次点击重新启动播放计时控件.
	    					setEvent.distance = 0;
	    					setEvent.stopTime = 0;
	    				}
					}finally{
						// Runs on every path, including the early return; isPlayExecing is cleared
						// last, letting the loop post the next step.
						playState.playIndex++;	//递增
						isPlayExecing = false;
					}
				}    			
		});
		
	}
	
	//放置停留点start
	private void addStop(PtCarBase.CarItem last, PtCarBase.CarItem item, int stopTime){
		// The stop marker sits at the earlier point and shows how long the car stayed and when
		// that stay began and ended.
		addStopPoint(last.latitude, last.longitude, car.carNumber, 
				String.format("停留: %s\n开始: %s\n结束: %s",
						getTimeStr(stopTime),
						DateFormat.format("yyyy-MM-dd kk:mm:ss", last.reportTime),
						DateFormat.format("yyyy-MM-dd kk:mm:ss", item.reportTime)
						));
	}
	//放置停留点end
	
	
	//放置旗子start
	private void addFlags(){
		// Places the start flag, then walks consecutive points to add stop markers and total the
		// distance and stop time, and finally places the end flag with the trip summary.
		if(list != null && list.size() >= 1){
			PtCarBase.CarItem item = list.get(0);
			addStartPoint(item.latitude, item.longitude, car.carNumber + "(起点)"
					, 
				String.format("时间: %s", DateFormat.format("yyyy-MM-dd kk:mm:ss", item.reportTime))
				);
			
			if(list.size() >= 2){
				// lastItem is the last accepted point; noMoveItem is the first zero-distance point
				// seen, used to merge a long stay that ends in a rejected jump.
				PtCarBase.CarItem lastItem = item, noMoveItem=null;
				double distance = 0;	//总距离
				int stopTime = 0;		//停留时间
				for(int i = 1; i < list.size(); i++){
					PtCarBase.CarItem tmp = list.get(i);
					
					double disTance = CalcMapDistance(lastItem.latitude, lastItem.longitude, tmp.latitude, tmp.longitude);

					// The implied speed is km / (seconds / 3600), e.g. 1 km in 10 s gives 360
					// km/h. A zero gap makes it Infinity or NaN, and both fail the test below.
					int second = MsgCommon.getDateSecond(tmp.reportTime, lastItem.reportTime);
					//计算移动的速度
					double actuallySpeed = (float)disTance / ((float)second / 3600f);
		    						
					//速度达到280公里/小时及以上的点视为异常点剔除
					if(actuallySpeed < 280){
		    			distance = distance + disTance;
		    									
						// A gap over 10 minutes with under 5 km moved counts as a stay, marked at
						// the earlier point.
						if(second > 600 && disTance < 5){
			    			stopTime += second;	//多以叠加 单位秒
			    									
			    			//放置停留点，显示上一个点，下一个点
			    			addStop(lastItem, tmp, second);
		    			}
		    			lastItem = tmp;
		    		
			    		//记录第一个未移动的点，用于合并停留行为
			    		if(disTance == 0){
			    			if(noMoveItem == null) noMoveItem = tmp; //需要合并
			    		}
					}
					else{
						//合并相同点（停留行为）
						if(noMoveItem != null){
							// For a rejected point, a zero-distance run older than 600 s is closed
							// as one stay and the rejected point becomes the reference. A shorter
							// run keeps lastItem where it is.
							second = MsgCommon.getDateSecond(noMoveItem.reportTime, lastItem.reportTime);
							if(second > 600){
				    			//放置停留点，显示上一个点，下一个点
				    			addStop(noMoveItem, lastItem, second);
				    			stopTime += second;	//多以叠加 单位秒
								noMoveItem = null;
								lastItem = tmp;	//平移
							}
						}
						else{
							// With no run pending, the rejected point still becomes the reference
							// for the next distance.
							lastItem = tmp;	//平移
						}
					}
			    }				
						
			    //放置终点,显示行车时间，停止时间（大于10分钟）			
			    item = list.get(list.size() - 1);
		    	// Driving time is the span from first to last report minus the summed stop
		    	// seconds.
		    	addEndPoint(item.latitude, item.longitude, car.carNumber + "(终点)"
					, 
		    			String.format("里程: %.3f 公里\n停留时间: %s\n行驶时间: %s\n开始行驶: %s\n停止行驶: %s", 
					 		distance,
							getTimeStr(stopTime),
		    				getTimeStr(MsgCommon.getDateSecond(list.get(0).reportTime, item.reportTime) - stopTime),
		    				DateFormat.format("yyyy-MM-dd kk:mm:ss",list.get(0).reportTime).toString(),
		    				DateFormat.format("yyyy-MM-dd kk:mm:ss",item.reportTime).toString()) +
		    				getOilStr(item)
					);
			}							
		}
	}
	//放置旗子end
	

	/**
	 * 开始播放
	 */
	private void play(){
		// When not paused, Play resets the replay, clears the drawn track and car markers, and
		// fetches the range again; when paused, it just resumes from the current cursor.
		if(playState.pauseing == false){
			stop();	//停止所有播放
			//清除原有轨迹
			super.clearTrack();
			super.clearCar();
			
			btnStop.setEnabled(false);
			btnPause.setEnabled(false);
			tvState.setText(null);
			btnPlay.setEnabled(false);

			// While the dialog is open, Play is disabled, and the dismiss listener re-enables it
			// on every path except a successful load.
			final YxdProgressDialog dlg = new YxdProgressDialog(ui_History_Track.this, "正在努力获取数据，请稍等...");
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {				
				@Override
				public void onDismiss(DialogInterface dialog) {
					btnPlay.setEnabled(true);
				}
			});
			dlg.show();
			PtCar.Car.GetDataListForMobile(car, getStartTime(), getEndTime(), 1, list,
					new INotifyEvent() {			
				@Override
				public void exec(Object sender) {
					// Only a result of exactly this class is handled; any other sender just closes
					// the dialog.
					if(sender != null && sender.getClass() == PtCarManage.PtExecGpsGetDatasForMobile.class){
						PtCarManage.PtExecGpsGetDatasForMobile obj=(PtCarManage.PtExecGpsGetDatasForMobile)sender;
						if(obj.IsOK){
							if(list.size() > 0){
								dlg.updateMsg("获取成功，正在加载...");
								
								//开始解析数据
								try{
									clearTrack();
									addStart();
									addTrack(list);	//绘制轨迹
									addFlags();
									addOk();
									// The listener is removed first so that dismissing the dialog
									// leaves Play disabled while the replay runs.
									dlg.setOnDismissListener(null);
									dlg.dismiss();
									tvState.setText("开始播放");
									btnStop.setEnabled(true);
									btnPause.setEnabled(true);
									// Setting isPlay last lets the refresh loop start stepping
									// only after the track and flags are drawn.
									playState.isPlay = true;
								}catch(Exception e){
									dlg.dismiss();
									YxdAlertDialog.MsgBox(ui_History_Track.this, "错误", e.getMessage());
									btnPlay.setEnabled(true);
									tvState.setText(null);
								}
							}
							else{
								// An empty result resets the controls through stop(), which
								// re-enables Play.
								stop();
								MsgCommon.DisplayToast(ui_History_Track.this, "没有轨迹数据");
							}
						}else{
							if(obj.ErrorMessage != null && obj.ErrorMessage.length() != 0){
								YxdAlertDialog.MsgBox(ui_History_Track.this, "提示", obj.ErrorMessage);
							}else{
								MsgCommon.DisplayToast(ui_History_Track.this, "获取轨迹数据失败!");
							}
							btnPlay.setEnabled(true);
							tvState.setText(null);
						}
						dlg.dismiss();
					}
					else{
						dlg.dismiss();
					}
				}			
			}
		   );	
		}else{
				
			// Resuming keeps playIndex and the totals, so the replay continues from the point
			// where it was paused.
			tvState.setText("正在播放");
			btnStop.setEnabled(true);
			btnPause.setEnabled(true);
			btnPlay.setEnabled(false);
			playState.pauseing = false;
			playState.isPlay = true;
		}
	}
	
	/**
	 * Full reset: the cursor returns to 0 and pauseing is cleared, so the next Play fetches and
	 * redraws.
	 */
	private void stop(){
		playState.isPlay = false;
		playState.playIndex = 0;
		playState.distance = 0;
		playState.stopTime = 0;
		playState.pauseing = false;
		
		btnPlay.setEnabled(true);
		btnStop.setEnabled(false);
		btnPause.setEnabled(false);
		
		tvState.setText(null);
		
		//隐藏当前位置并关闭弹窗
		hideCur();
		closePopup();
	}
	
	//isPlayed: 播放是否结束
	private void pause(boolean isPlayed){
		// Stops stepping but keeps the cursor; pauseing makes the next Play resume instead of
		// reloading, and Stop stays enabled for a full reset.
		playState.isPlay = false;
		playState.pauseing = true;
		
		btnPlay.setEnabled(true);
		btnStop.setEnabled(true);
		btnPause.setEnabled(false);
		// isPlayed is true only when playProcess reaches the end of the data.
		if(isPlayed){
			tvState.setText("播放结束，再次点击播放重新开始");
		}
		else{
			tvState.setText("暂停播放");
		}
	}
}
