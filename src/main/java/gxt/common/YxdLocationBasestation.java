/*
 * Works out the phone's position from the cell towers it sees. TelephonyManager supplies the
 * operator, network type and serving and neighbouring cell ids, which are packed into a JSON
 * request posted to a web location service. The returned latitude, longitude, accuracy and region
 * or city become a YxdLocationInfo.SItude stored in the shared LocationInfo. Callers can block in
 * getLocation or getLocationInfo, or pass useThread so SyncExecObj hands a YxdGetLocationBasestat
 * request to YxdExecBase and the result arrives through the INotifyEvent set with
 * setOnLocationChanged. Within Interval seconds of the last attempt the cached lastStation is
 * returned instead of a new lookup, and the TelephonyManager is one static object shared by all
 * instances.
 */
package gxt.common;

import android.content.Context;
import android.location.Location;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class YxdLocationBasestation
{
	/**
	 * Carrier code set by initNetworkType: 0, 1 or 2 for the three IMSI prefix groups, -1 for an
	 * unmatched prefix, -2 with no SIM and -3 for any other non-ready SIM state; any negative
	 * value makes getPhoneInfo leave the cell list empty and getSimOperatorName return the unknown
	 * text.
	 */
	public int 			NetworkType;
	/**
	 * True only when initNetworkType judged the current bearer 3G for the matched carrier group;
	 * it is reset to false on every call.
	 */
	public boolean 		Network3G;
	/**
	 * Throttle window read by isLocationOverquick: a new lookup is skipped while fewer than this
	 * many seconds have passed since lastLocationTime.
	 */
	public int 			Interval;				//联网设定单位：秒
	
	/**
	 * When true, each successful lookup also makes a blocking getAddress request and stores its
	 * raw response text in station.address.
	 */
	public boolean		needAddress;			//默认：false  -->是否从网上获取文字地址至station
	
	/**
	 * Listener told of each update through LocationCallBack; it stays null until
	 * setOnLocationChanged, so the callback fired during construction reaches no one.
	 */
	private INotifyEvent 		CallBack_LocationChanged;
	
	/**
	 * Set while a threaded lookup is in flight so getLocationProc does not dispatch a second one;
	 * cleared at the end of getLocation, getLocationInfo and setLocation.
	 */
	private boolean				locationing;
	
	/**
	 * Single result object returned by every getter and changed in place, so callers holding it
	 * see later updates.
	 */
	public YxdLocationInfo		LocationInfo;
	/**
	 * Last fix, reused whenever a lookup is throttled or its response fails to parse;
	 * LocationCallBack overwrites it with LocationInfo.station, which may be null.
	 */
	private YxdLocationInfo.SItude lastStation;
	
	public Context 		context;
	/**
	 * Milliseconds of the last attempt, set even when the attempt failed, so failed lookups are
	 * throttled too.
	 */
	private long		lastLocationTime;
	
	    
	public YxdLocationBasestation(Context context) 
	{
		super();
		locationing = false;
		
		CallBack_LocationChanged = null;		
		
		lastStation = new YxdLocationInfo.SItude();
		LocationInfo = new YxdLocationInfo();
		lastLocationTime = 0;
		
		needAddress = false;
		
		NetworkType = -1;
		Network3G = false;
		Interval = 15;		//single-second

		// TM is static and this.context is still null here, so any non-null context discards the
		// TelephonyManager left by an earlier instance and initTelephonyManager rebuilds it from
		// this context.
		if (this.context != context) TM = null;
		this.context = context;
		
		//init
		if (TM == null) initTelephonyManager();
	}
	 
	/**
	 * Each override only delegates to super, so the listener adds no behavior of its own.
	 */
	PhoneStateListener MyPhoneListener = new PhoneStateListener()
	{
		@Override
		public void onCellLocationChanged(CellLocation location)
		{
			super.onCellLocationChanged(location);
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) 
		{
			super.onServiceStateChanged(serviceState);
		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) 
		{
			super.onSignalStrengthsChanged(signalStrength);
		}
	};
	
	/**
	 * Caches LocationInfo.station as lastStation, then forwards LocationInfo.toLocation() to the
	 * listener; obj is ignored and any exception, including one thrown by the listener, is
	 * swallowed.
	 */
	private void LocationCallBack(Object obj)
	{
		try
		{
			if (LocationInfo != null)
			{
				lastStation = LocationInfo.station;
				
				if (CallBack_LocationChanged != null)
					CallBack_LocationChanged.exec(LocationInfo.toLocation());	//obj 传递Location实例
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * These values are compared directly against TelephonyManager.getNetworkType() results in
	 * initNetworkType.
	 */
	public static final int NETWORK_TYPE_UNKNOWN = 0;
	public static final int NETWORK_TYPE_GPRS = 1;				//中国移动：GPRS		
	public static final int NETWORK_TYPE_EDGE = 2;
	public static final int NETWORK_TYPE_UMTS = 3;
	public static final int NETWORK_TYPE_CDMA = 4;				//中国电信：CDMA
	public static final int NETWORK_TYPE_EVDO_0 = 5;			//电信：EVDO_O		
	public static final int NETWORK_TYPE_EVDO_A = 6;			//电信：EVDO_A
	public static final int NETWORK_TYPE_1xRTT = 7;				//中国电信：1xRTT	
	public static final int NETWORK_TYPE_HSDPA = 8;				//联通：HSDPA		
	public static final int NETWORK_TYPE_HSUPA = 9;				//联通：HSUPA
	public static final int NETWORK_TYPE_HSPA = 10;				//联通：HSPA
	
	/**  
	 * 获取手机号
	 */  
	public static String getTerminalNumber(Context context) 
	{
		// Static, so it may run before any instance exists; in that case it creates the shared TM
		// from the given context.
		if( TM == null ) TM = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
		String imsi = TM.getSubscriberId();  //获取imsi号码  
		if(imsi!=null)
		{
			char[] imsiR = imsi.toCharArray();	            //字符数组
			// Needs at least 15 characters: a 15-character IMSI yields "9" followed by the
			// characters at indexes 4 through 14, while shorter or null IMSIs give null.
			if( imsiR.length - 4 >= 11)			//imsi资费号提取			
				return "9" + String.copyValueOf(imsiR, 4, 11);  //从第5位起截取11位	            
			else return null;
		}
		else return null;
	}
		
	/**
	 * Shared by every instance and the static helpers, and reset by each constructor call that
	 * brings a new context.
	 */
	private static TelephonyManager TM = null;
	/**
	 * Time of the last reinitialization done by refresh; it is static, so the 600-second limit
	 * spans all instances.
	 */
	private static long 		lastInitTM = 0;
		
		 /**
		 * 判断当前网络类型
		 * @return -3：SIM卡被锁定、设备不支持或未知状态；-2：无SIM卡；-1：未知；0：中国电信；1：中国移动；2：中国联通
		 * */
	 private int initNetworkType()
	 {			 		
		 // Cleared first so that only a matching carrier branch can set it true.
		 Network3G = false;
		 
		 if (TM.getSimState() == TelephonyManager.SIM_STATE_READY )
		 {
			 int type = TM.getNetworkType();
			 String imsi = TM.getSubscriberId();
	         // With a ready SIM but a null IMSI, NetworkType keeps the value it already held,
	         // which is -1 on a new instance.
	         if (imsi != null) 
	         {
	        	 if (imsi.startsWith("46001")) 		//GPRS联通
	        	 {
	        		 NetworkType = 2;
	        		 if (type == NETWORK_TYPE_UMTS || type == NETWORK_TYPE_HSUPA) Network3G = true;	        		 
	        	 }
	        	 else if (imsi.startsWith("46000") || imsi.startsWith("46002")) //EDGE移动
	        	 {
	        		 NetworkType = 1;
	        		 // For this group any type other than EDGE or GPRS counts as 3G, including an
	        		 // unknown type of 0.
	        		 if (type == NETWORK_TYPE_EDGE || type == NETWORK_TYPE_GPRS) Network3G = false; else Network3G = true;
	        	 }
	        	 else if (imsi.startsWith("46003"))	//cdma中国电信
	        	 {
	        		 NetworkType = 0;
	        		 if (type == NETWORK_TYPE_EVDO_0 || type == NETWORK_TYPE_EVDO_A) Network3G = true; else Network3G = false;
	        	 }
	        	 else
	        	 {
	        		 NetworkType = -1;
	        	 }
	         }
			 
		 }
		 else if (TM.getSimState() == TelephonyManager.SIM_STATE_ABSENT )
		 {
			 NetworkType = -2;	//无SIM卡
		 }
		 else
		 {
			 NetworkType = -3;	//SIM卡被锁定、设备不支持或未知状态
		 }		
		
		 return NetworkType;
	 }
		 
	/**
	 * Order matters: initNetworkType must run before getPhoneInfo, which returns early on a
	 * negative NetworkType. getPhoneInfo only fills an existing LocationInfo.infoList, and the
	 * getCellIDInfo call below then replaces that list.
	 */
	private void initTelephonyManager()
	{
		try 
		{			
			if (TM == null) TM = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);				
			initNetworkType(); 
			
			getPhoneInfo();
			
			try 
			{
				// A failure here keeps the list built by getPhoneInfo and still lets the callback
				// below fire.
				LocationInfo.infoList = getCellIDInfo();
			} 
			catch (Exception e) 
			{				
			}	        
			
			LocationCallBack(this);			
		
		} 
		catch (Exception e) 
		{
		}		
	}
	
	/**  
	 * 检测是不是GSM网络
	 * @param type  
	 * @return  
	 */  
	public static boolean isGsm(int type) 
	{  
		return checkType(type, gsm_types);  
	}  

	/**  
	 * 检测是不是CDMA网络 
	 * @param type  
	 * @return  
	 */  
	public static boolean isCdma(int type) 
	{  
		return checkType(type, cdma_types);  
	}
	
	/**  
	 * 检测网络类型  
	 * @param type  
	 * @param type_tables  
	 * @return  
	 */  
	private static boolean checkType(int type, int[] type_tables) 
	{  
		// Linear scan; an empty table always yields false.
		for (int t : type_tables) 
		{  
			if (type == t) 
				return true;  
		}  
		return false;  
	}
	
	public int getNetworkType()
	{
		// Returns 0, the same value as NETWORK_TYPE_UNKNOWN, when TM is missing or the SIM is not
		// ready.
		if( TM == null || TM.getSimState() != TelephonyManager.SIM_STATE_READY ) 
			 return 0;
		else return TM.getNetworkType();	 
	}
	
	 /**
     * 获得用户手机的IMEI
     * @return
     */
    public String getDeviceId()
    {
         // Unlike getNetworkType, these accessors do not check TM, so they need a constructed
         // instance.
         return TM.getDeviceId();
    }

    /**
     * 返回手机运营商名字
     * @return
     */
    public String getSimOperatorName()
    {
         // Falls back to the fixed unknown text whenever initNetworkType found no usable carrier
         // or SIM.
         if (NetworkType < 0) return "未知";
         else return TM.getSimOperatorName();
    }
    
    /**
     * 获取到达此遐(未 必为该设备) 的信息
     * @return
     */
    public String getLine1Number()
    {
         return TM.getLine1Number();
    }

    public String getSimSerialNumber()
    {
         return TM.getSimSerialNumber();
    }

    public String getSubscriberId()
    {         
         return TM.getSubscriberId();
    }
    
    /**
     * gsm_types and cdma_types choose the branch in getCellIDInfo and getPhoneInfo; types in
     * neither table, such as HSUPA or HSPA, take the fallback path.
     */
    private static final int[] 	gsm_types = { TelephonyManager.NETWORK_TYPE_GPRS, 
								    			TelephonyManager.NETWORK_TYPE_EDGE,
												TelephonyManager.NETWORK_TYPE_HSDPA, 
												TelephonyManager.NETWORK_TYPE_UMTS, };
	private static final int[] 	cdma_types = {	TelephonyManager.NETWORK_TYPE_CDMA, 
												TelephonyManager.NETWORK_TYPE_1xRTT,
												TelephonyManager.NETWORK_TYPE_EVDO_0,
												TelephonyManager.NETWORK_TYPE_EVDO_A
												};
    
	/**
	 * 调用 Google Gear API 发送 HTTP 的请求 
	 * @param infoList 
	 * @return 
	 */ 
	private static String callGear(List<YxdLocationInfo.CellIDInfo> infoList) 
	{ 
		// Null or empty input never reaches the network; getLocationInfo then fails to parse the
		// null result and reuses lastStation.
		if ( infoList == null || 0 == infoList.size() )
		{
			return null; 
		}
		else
		{
			DefaultHttpClient client = new DefaultHttpClient();      
			HttpPost post = new HttpPost("http://www.google.com/loc/json"); 
			JSONObject holder = new JSONObject(); 
			try 
			{ 
				holder.put("version", "1.1.0"); 
				holder.put("host", "maps.google.com"); 
				// Home codes and radio type all come from the first entry, which getCellGsmList
				// and getCellCDMAList fill from the serving cell.
				holder.put("home_mobile_country_code", infoList.get(0).MCC); //cellID信息 
				holder.put("home_mobile_network_code", infoList.get(0).MNC); 
				holder.put("radio_type", infoList.get(0).TYPE); 
				holder.put("request_address", true); 
				// An MCC of 460 selects zh_CN address text; any other value selects en_US.
				if (infoList.get(0).MCC == 460)
				{ 
					holder.put("address_language", "zh_CN"); 
				} 
				else
				{ 
					holder.put("address_language", "en_US"); 
				}
				JSONObject cell = null; 
				JSONArray array = new JSONArray(); 
				cell = new JSONObject(); 
				cell.put("cell_id", infoList.get(0).cellId); 
				cell.put("location_area_code", infoList.get(0).LAC); 
				cell.put("mobile_country_code", infoList.get(0).MCC); 
				cell.put("mobile_network_code", infoList.get(0).MNC); 
				// Only the serving cell carries the fixed age, signal_strength and timing_advance
				// values; neighbour entries get age only.
				cell.put("age", 0); 
				cell.put("signal_strength", -60); 
				cell.put("timing_advance", 5555); 
				array.add(cell); 
				// Entries from index 1 onward are appended only when the list has more than two
				// entries: with three entries the request carries all three towers, with two it
				// carries only the first.
				if ( infoList.size() > 2)
				{ 
					for (int i = 1; i < infoList.size(); i++)
					{ 
						cell = new JSONObject(); 
						cell.put("cell_id", infoList.get(i).cellId); 
						cell.put("location_area_code", infoList.get(i).LAC);
						cell.put("mobile_country_code", infoList.get(i).MCC); 
						cell.put("mobile_network_code", infoList.get(i).MNC); 
						cell.put("age", 0); 
						array.add(cell); 
					} 
				} 
				holder.put("cell_towers", array); 
				StringEntity se = new StringEntity(holder.toString()); 
				post.setEntity(se); 
				HttpResponse resp = client.execute(post); 
				HttpEntity entity = resp.getEntity(); 
				// The status code is not checked here, so an error body is returned as is and left
				// to the JSON parse in getLocationInfo; lines are joined without separators.
				BufferedReader br = new BufferedReader( 
						new InputStreamReader(entity.getContent())); 
				StringBuffer sb = new StringBuffer(); 
				String result = br.readLine(); 
				while (result != null)
				{ 
					sb.append(result); 
					result = br.readLine(); 
				} 
				return sb.toString();
			} 
			catch (JSONException e) 
			{ 
				// Each handled failure only logs and falls through to the final null return; other
				// unchecked exceptions propagate to getLocationInfo's outer catch.
				e.printStackTrace(); 
			}
			catch (UnsupportedEncodingException e)
			{ 
				e.printStackTrace(); 
			} 
			catch (ClientProtocolException e)
			{ 
				e.printStackTrace(); 
			}
			catch (IOException e)
			{ 
				e.printStackTrace(); 
			} 
		} 			 
		 
		return null; 
	}
	
	/**
	 * 得到CDMA网络下的CellID
	 */
	private static List<YxdLocationInfo.CellIDInfo> getCellCDMAList(TelephonyManager tm) 
	{
		// Returns null when getCellLocation is null or on any exception, including the
		// ClassCastException a GSM cell location raises on the cast below; getCellIDInfo relies on
		// that null to try the GSM reader.
		List<YxdLocationInfo.CellIDInfo> cidList = null;		
		
		try
		{
			cidList = new ArrayList<YxdLocationInfo.CellIDInfo>();

			// CDMA
			YxdLocationInfo.CellIDInfo cid = new YxdLocationInfo.CellIDInfo();
			CdmaCellLocation ll = (CdmaCellLocation) tm.getCellLocation();
			if (ll != null)
			{
				int lac = ll.getSystemId();// 系统识别码，作为LAC使用
				int ci = ll.getBaseStationId();// 基站ID号
				// The MCC is the first three characters of the network operator string; a shorter
				// or non-numeric string throws and the method returns null.
				int mcc = Integer.parseInt(tm.getNetworkOperator().substring(0, 3));
				// The network id plus 20 is used as MNC, so network id 3 gives MNC 23.
				int mnc = ll.getNetworkId()+20;

				cid.cellId = ci;
				cid.MCC = mcc;
				cid.MNC = mnc;
				cid.LAC = lac;
				cid.TYPE = "cdma";
				cid.LAT = ll.getBaseStationLatitude();
				cid.LNG = ll.getBaseStationLongitude();
				cidList.add(cid);
				
				// Neighbour entries get only a cell id and reuse the serving cell's MCC, MNC and
				// LAC; their TYPE stays unset.
				List<NeighboringCellInfo> infos = tm.getNeighboringCellInfo();
				for (int j = 0, len = infos.size(); j < len; j++)
				{
					YxdLocationInfo.CellIDInfo nCid = new YxdLocationInfo.CellIDInfo();
					nCid.cellId = infos.get(j).getCid();
					nCid.MCC = mcc;
					nCid.MNC = mnc;
					nCid.LAC = lac;
					cidList.add(nCid);
				}
				 return cidList;
			}
			return null;
		}
		catch(Exception e)
		{
			 e.printStackTrace();
			 return null;
		}		
	}
	
	/**
	 * 中国移动 GPRS
	 * @param tm
	 * @return
	 */
	private static List<YxdLocationInfo.CellIDInfo> getCellGsmList(TelephonyManager tm)
	{
		// Mirrors getCellCDMAList: null on a null cell location or any exception, including a
		// failed cast when the phone reports a CDMA cell.
		List<YxdLocationInfo.CellIDInfo> cidList = null;
		
		try
		{
			cidList  = new ArrayList<YxdLocationInfo.CellIDInfo>();;
			YxdLocationInfo.CellIDInfo cid = new YxdLocationInfo.CellIDInfo();
	
			GsmCellLocation ll = (GsmCellLocation) tm.getCellLocation();
			
			if (ll != null)
			{
				int lac = ll.getLac();// 取出当前的LAC值
				int ci = ll.getCid();// cellID：相当于基站ID
				int mcc = Integer.parseInt(tm.getNetworkOperator().substring(0, 3));
				// Only the two characters after the MCC are read, so an operator string 12345
				// yields MCC 123 and MNC 45; a string shorter than five characters throws and
				// yields null.
				int mnc = Integer.parseInt(tm.getNetworkOperator().substring(3, 5));
				
				cid.cellId = ci;
				cid.MCC = mcc;
				cid.MNC = mnc;
				cid.LAC = lac;
				cid.TYPE = "gsm";
				cidList.add(cid);
				List<NeighboringCellInfo> infos = tm.getNeighboringCellInfo();
				for (int j = 0, len = infos.size(); j < len; j++)
				{
					YxdLocationInfo.CellIDInfo nCid = new YxdLocationInfo.CellIDInfo();
					nCid.cellId = infos.get(j).getCid();
					nCid.MCC = mcc;
					nCid.MNC = mnc;
					nCid.LAC = lac;
					cidList.add(nCid);
				}
				
				return cidList;
			}
			
			return null;
		}
		catch(Exception e)
		{
			 e.printStackTrace();
			 return null;
		}
	}

	/**
	 * Picks the reader from the current network type and falls back to the other one when the
	 * first gives nothing; the result may be null, and callers store it straight into
	 * LocationInfo.infoList.
	 */
	public List<YxdLocationInfo.CellIDInfo> getCellIDInfo() throws Exception
	{		
		List<YxdLocationInfo.CellIDInfo> cidList = new ArrayList<YxdLocationInfo.CellIDInfo>();
		int type = TM.getNetworkType();
		
		if (isGsm(type)) //中国移动 GPRS 
		{
			cidList = getCellGsmList(TM);
		} 
		else if (isCdma(type)) //中国电信 CDMA
		{
			Log.d("CXT DEBUG", "中国电信CDMA网络");
			cidList = getCellCDMAList(TM);
			if( cidList == null || cidList.isEmpty())	cidList = getCellGsmList(TM);
		} 
		else	//未知
		{
			cidList = getCellGsmList(TM);
			if( cidList == null || cidList.isEmpty())	cidList = getCellCDMAList(TM);			
			// Only a null result, not an empty list, triggers refresh, and the method still
			// returns that null.
			if( cidList == null)   
				refresh();
		}
		
		return cidList;
	}	
	
	/**
	 * Accepts a fix obtained elsewhere and counts it as the latest attempt, so the throttle window
	 * restarts and the in-flight flag clears.
	 */
	public void setLocation(Location Location)
	{
		LocationInfo.setLocation(Location);
		lastLocationTime = System.currentTimeMillis();
		locationing = false;
	}
	
	public void refresh()
	{		
		// Reinitializes at most once per 600 seconds as reported by MsgCommon.getDateSecond;
		// lastInitTM is set before initTelephonyManager, so a nested refresh reached again through
		// getCellIDInfo compares against the new time.
		long dis = MsgCommon.getDateSecond(System.currentTimeMillis(), lastInitTM);
		if (dis >= 600)
		{
			lastInitTM = System.currentTimeMillis();
			initTelephonyManager();
		}
	}
	
	/**
	 * Rebuilds LocationInfo.infoList in place as at most one serving-cell entry; nothing happens
	 * when the list is null, and the list is left empty when NetworkType is negative or the cell
	 * location is null.
	 */
	public void getPhoneInfo()
	{		
		if (LocationInfo.infoList != null)
		{
			LocationInfo.infoList.clear();
			
			if (NetworkType < 0) return; 
			
			int type = TM.getNetworkType();
			YxdLocationInfo.CellIDInfo cidInfo = new YxdLocationInfo.CellIDInfo();
	
			// A type in neither table still adds the newly created entry with its default fields.
			if (isGsm(type)) //中国移动 GPRS
			{
				GsmCellLocation loc = (GsmCellLocation) TM.getCellLocation();
				if (loc == null) return;
				cidInfo.cellId = loc.getCid();
				cidInfo.LAC = loc.getLac();
				cidInfo.MCC = Integer.valueOf(TM.getNetworkOperator().substring(0, 3));
				cidInfo.MNC = Integer.valueOf(TM.getNetworkOperator().substring(3, 5));
				cidInfo.TYPE = "gsm";
			}
			else if (isCdma(type)) //中国电信 CDMA
			{
				CdmaCellLocation loc = (CdmaCellLocation) TM.getCellLocation();	//CDMA无法取得LAC，因此无法定位
				if (loc == null) return;
				cidInfo.cellId = loc.getBaseStationId();
				cidInfo.MCC = Integer.parseInt(TM.getNetworkOperator().substring(0, 3));
				// Uses the same network-id-plus-20 MNC and system-id LAC as getCellCDMAList.
				cidInfo.MNC = loc.getNetworkId()+20;
				cidInfo.LAC = loc.getSystemId();

				cidInfo.TYPE = "cdma";
			}

			LocationInfo.infoList.add(cidInfo);
		}
	}
		
	/**
	 * Full-list variant: gathers serving and neighbour cells through getCellIDInfo and posts them
	 * with callGear, whereas getLocation sends only the single serving cell from getPhoneInfo.
	 */
	public YxdLocationInfo getLocationInfo()
	{		
		if (!isLocationOverquick())
		{
			try
			{
				LocationInfo.infoList = getCellIDInfo();		//某些地区无法取得基站信息，导致空指针 ? 
				
				String location = callGear(LocationInfo.infoList);				
				
				try 
				{
					// Any parse failure, including a null or non-JSON response or a missing
					// location object, lands in the catch below, which republishes lastStation.
					JSONObject jsonObj = (JSONObject) JSONObject.parseObject(location).get("location");
					
					YxdLocationInfo.SItude station = new YxdLocationInfo.SItude();
						
					station.latitude = jsonObj.getDouble("latitude"); 
					station.longitude  = jsonObj.getDouble("longitude"); 
					// Accuracy is read through toString and then parsed, so both a numeric and a
					// string value work.
					station.accuracy = Float.parseFloat(jsonObj.get("accuracy").toString());
					station.time = MsgCommon.GetUTCTime();							
					
					try
					{
						// Region and city are optional: a missing address object leaves them unset
						// without failing the fix.
						JSONObject jsonObj1 = JSONObject.parseObject(jsonObj.get("address").toString());
						station.region = jsonObj1.get("region").toString();
						station.city = jsonObj1.get("city").toString();
					}
					catch(Exception e1)
					{}
					
					// Runs a second blocking request on this same thread.
					if (needAddress) station.address = getAddress(station);
	
					lastStation = station;	//缓存中
					LocationInfo.station = station;	
				}
				catch (Exception e) 
				{
					//解析失败,可能是GOOGLE各项初始化资源未就绪		
					
					LocationInfo.station = lastStation;							
				}			
								
				// Set whether or not parsing succeeded; an exception from getCellIDInfo or
				// callGear skips it, so the next call retries at once.
				lastLocationTime = System.currentTimeMillis(); //集中，不重复作			
			} 
			catch (Exception e) 
			{
			}			
		}
		else
		{
			//近期已取得定位信息
			LocationInfo.station = lastStation;
		}
		
		// Cleared on every path, which ends the in-flight state set in getLocationProc.
		locationing = false;
		return LocationInfo;
	}
	
	public YxdLocationInfo getLocation(boolean useThread)
	{
		return getLocationProc(useThread, 0);
	}
	
	public YxdLocationInfo getLocationInfo(boolean useThread)
	{
		return getLocationProc(useThread, 1);
	}
	
	/**
	 * Mode 0 maps to getLocation and mode 1 to getLocationInfo; the same values are passed to the
	 * threaded request.
	 */
	private YxdLocationInfo getLocationProc(boolean useThread, int mode)
	{
		if( useThread)
		{	
			// When throttled, or when a lookup is already running, the listener is notified at
			// once with the current data instead of starting another request.
			if (isLocationOverquick() || locationing)
			{
				//只是作缓警告，也可用线程方式，但因是集中考虑到实时需求，故直接调用，避免线程开销造成的反应所迟缓
				LocationCallBack(this);
			}
			else
			{
				locationing = true;
				SyncExecObj(mode, new INotifyEvent() 
				{
					public void exec(Object sender) 
					{		
						LocationCallBack(sender);
					}
				});			
			}

			// Returns the shared object immediately; after a new request is dispatched it still
			// holds the previous result until the callback fires.
			return LocationInfo;
		}
		else
		{
			return (mode == 0) ? getLocation() : getLocationInfo();			
		}		
	}
	
	private boolean isLocationOverquick()
	{
		// lastStation starts non-null from the constructor, so the time test usually decides: with
		// Interval 15, a gap of 10 seconds throttles and 20 does not. If LocationCallBack copies a
		// null station in, throttling stops until a fix succeeds.
		return (lastStation != null && (MsgCommon.getDateSecond(lastLocationTime, System.currentTimeMillis()) < Interval));  //singleSecond
	}
	
	public YxdLocationInfo getLocation()
	{				
		if( !isLocationOverquick())
		{
			getPhoneInfo();
			
			// getJSONObjectInfo yields null when the serving-cell list is empty, and
			// getTelephoneInfo then returns null without a request, which the parse below treats
			// as a failure.
			String location = getTelephoneInfo(getJSONObjectInfo());
			try
			{
				JSONObject jsonObj = (JSONObject) JSONObject.parseObject(location).get("location");
				
				YxdLocationInfo.SItude station = new YxdLocationInfo.SItude();
					
				station.latitude = jsonObj.getDouble("latitude"); 
				station.longitude  = jsonObj.getDouble("longitude");
				station.accuracy = Float.parseFloat(jsonObj.get("accuracy").toString());
				station.time = MsgCommon.GetUTCTime();		
				
				try
				{
					JSONObject jsonObj1 = JSONObject.parseObject(jsonObj.get("address").toString());
					station.region = jsonObj1.get("region").toString();	//HUNAN
					station.city = jsonObj1.get("city").toString();	//CHANGSHA
				}
				catch (Exception e)
				{}
				if (needAddress) station.address = getAddress(station);
				
				lastStation = station;	//缓存中
				LocationInfo.station = station;
			}
			catch (Exception e)
			{
				//解析失败,可能是GOOGLE各项初始化资源未就绪			
				//可继续调用前的记录
				LocationInfo.station = lastStation;	//缓存中
			}
			
			// As in getLocationInfo, failed attempts also restart the Interval window.
			lastLocationTime = System.currentTimeMillis(); //集中，不重复作
		}
		else
		{
			//近期已取得定位信息
			LocationInfo.station = lastStation;
		}
		
		locationing = false;
		return LocationInfo;
	}
	
	/**
	 * Builds a request for the first list entry only, without home codes or radio type; returns
	 * null when the list is null or empty.
	 */
	private JSONObject getJSONObjectInfo()
	{
		//业务功能		
		JSONObject jsonObjs = null;

		if (LocationInfo.infoList != null && !LocationInfo.infoList.isEmpty())
		{
			try
			{					
				jsonObjs = new JSONObject();
				jsonObjs.put("version", "1.1.0");
				jsonObjs.put("host", "maps.google.com");	// 不知道具体什么作用
				
				jsonObjs.put("request_address", true);
				if (LocationInfo.infoList.get(0).MCC == 460)//获取的地址为中文或者英文
				{
					jsonObjs.put("address_language", "zh_CN");
				}
				else
				{
					jsonObjs.put("address_language", "en_US");
				}

				JSONObject jsonObj = null;

				JSONArray jsonArray = new JSONArray();
				jsonObj = new JSONObject();
				jsonObj.put("cell_id", LocationInfo.infoList.get(0).cellId);
				jsonObj.put("location_area_code", LocationInfo.infoList.get(0).LAC);
				jsonObj.put("mobile_country_code", LocationInfo.infoList.get(0).MCC);
				jsonObj.put("mobile_network_code", LocationInfo.infoList.get(0).MNC);
				jsonArray.add(jsonObj);
				
				jsonObjs.put("cell_towers", jsonArray);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}			
		}

		return jsonObjs;
	}
	
	private String getTelephoneInfo(JSONObject jsonObjs)
	{
		// 无基站信息时不发请求
		if (jsonObjs == null) return null;
		
		try
		{
			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost("http://www.google.com/loc/json");// 固定的网络地址
			StringEntity entity = new StringEntity(jsonObjs.toString());
			post.setEntity(entity);
			HttpResponse httpResponse = client.execute(post);
			// Any status other than 200 returns a fixed non-JSON message, which the parse in
			// getLocation rejects, so the cached station is reused.
			if (httpResponse.getStatusLine().getStatusCode() == 200)
			{		
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
		        StringBuffer buffer = new StringBuffer();
		        String line = null;
		        while ((line = reader.readLine()) != null) 
		        {
		            buffer.append(line);
		        }
		        reader.close();
		        
				return buffer.toString();
			}
			else
			{
				//一些网络错误原因
				return "网络请求失败";				
			}			
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	
	/**
	 * Reverse-geocodes with a GET carrying latitude and then longitude; returns empty text when
	 * the request fails.
	 */
	public String getAddressFromGoogle(YxdLocationInfo.SItude station)
	{
		String result = "";
		
		try
		{
			String url = String .format("http://maps.google.cn/maps/geo?key=abcdefg&q=%s,%s",  station.latitude, station.longitude); 
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			try
			{				
				HttpEntity entity = client.execute(get).getEntity(); 
				BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
				StringBuffer buffer = new StringBuffer();
				String line = null;
				while ((line = reader.readLine()) != null) 
				{
					buffer.append(line);
				}
				
				result = buffer.toString();
				
				if (result != null && result.length() > 0)
				{
					/*
					{ "name": "29.5", 
					   "Status": {"code": 200, "request": "geocode"}, 
					   "Placemark": [{
							"id": "p1", 
							"address": "106A, Anhui Sheng, 中国 (SOSO)",
							"AddressDetails": {
								   "Accuracy": 4, 
								   "SoSoData": {"NaviHref": "http://3g.soso.com/bizapp/longurl/v_106_260_130000_4204910033.htm"}
								}, 
								"ExtendedData": {"LatLonBox": {"north": 31.85690890016938, "south": 31.81582509983062, "east": 117.3178732767948, "west": 117.27678932320521}}, 
							   "Point": {"coordinates": [117.297652, 31.836367, 0]}
						}]
					}
					*/
					JSONObject jsonObj = JSONObject.parseObject(result);
					JSONArray array = JSONArray.parseArray(jsonObj.get("Placemark").toString());
		
					result = "";
					// Each iteration overwrites result, so the last placemark's address wins and
					// an empty array gives empty text.
					for (int i = 0; i < array.size(); i++)
					{
						result = array.getJSONObject(i).getString("address");
					}			
				}
				
				return result;			
			}
			catch (Exception e)
			{
				// If parsing fails after the body was read, result still holds the raw response
				// text, and that text is returned.
				get.abort();
				
				return result;
			}
			finally
			{
				get.abort();
			}			
		}
		catch (Exception e)
		{
			return result;
		}
	}
	
	public String getAddressFromGoogle(YxdLocationInfo.SItude station, boolean useThread, INotifyEvent callBack)
	{
		return getAddressProc(station, useThread, 3, callBack);
	}
	
	public String getAddress(YxdLocationInfo.SItude station, boolean useThread, INotifyEvent callBack)
	{
		return getAddressProc(station, useThread, 2, callBack);
	}
	
	/**
	 * The threaded path dispatches mode 2 or 3 with the caller's callback and immediately returns
	 * the address already on LocationInfo.station, or null when there is none; the direct path
	 * returns a fresh lookup.
	 */
	private String getAddressProc(YxdLocationInfo.SItude station, boolean useThread, int mode, INotifyEvent callBack)
	{
		if (useThread)
		{
			//是否要作超频处理			
			SyncExecObj(mode, callBack);
			
			String result = null;
			try
			{
				result = LocationInfo.station.address;
			}
			catch (Exception e)
			{
			}
			
			return result;
		}
		else
		{
			return  (mode == 2) ? getAddress(station) : getAddressFromGoogle(station);					
		}
	}

	/**
	 * Queries with longitude before latitude and returns the raw response body unparsed; any
	 * failure returns empty text.
	 */
	public String getAddress(final YxdLocationInfo.SItude station)
	{		
		String result = "";
		
		try
		{
			String url = String
					.format("http://g.gpsoo.net/o.jsp?i=%s,%s", 
							station.longitude, station.latitude);
	
			HttpClient client = new DefaultHttpClient();
	
			HttpGet get = new HttpGet(url);
			try
			{
				HttpEntity entity = client.execute(get).getEntity();
				BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
				StringBuffer buffer = new StringBuffer();
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					buffer.append(line);
				}
	
				result = buffer.toString();
			}
			catch (Exception e)
			{
			}
			finally
			{
				get.abort();
			}
		}
		catch (Exception e)
		{
			
		}
		
		return result;
	}	
	
	
	public INotifyEvent getOnLocationChanged()
	{
		return this.CallBack_LocationChanged;
	}
	
	/**
	 * Replaces any earlier listener; with null, LocationCallBack skips notification.
	 */
	public void setOnLocationChanged(INotifyEvent callBack)
	{
		this.CallBack_LocationChanged = callBack;
	}
	
    /**
     * Packs mode, callback, context and this instance as owner into a YxdGetLocationBasestat and
     * hands it to YxdExecBase.ExecuteRequest with a null first argument; modes 0 and 1 come from
     * getLocationProc, 2 and 3 from getAddressProc.
     */
    private void SyncExecObj(int mode, INotifyEvent callBack) 
    {
		YxdGetLocationBasestat req = new YxdGetLocationBasestat();
		req.CallBack 	= callBack;
		req.context	= this.context;
		req.mode = mode;
		req.Owner = this;
		YxdExecBase.ExecuteRequest(null, req);
	}
}
