/*
 * Shows a scrollable list of shared vehicle records from a PtLbmp source that a subclass supplies,
 * and builds the popups around that list: a detail view, a search form, an SMS composer, a city
 * filter and a location menu. A tap on a row is routed by its horizontal position to the icon
 * hook, the location menu or the detail popup. Each location request goes through a PtLbmp Svr*
 * call. A WaitNotifyEvent shows its progress text, and a callback class per request kind closes
 * the shared wait dialog and reports the result. Paging waits while the list scrolls. The
 * adapter's request sets a flag, and rows load only once scrolling is idle.
 */
package phb.CxtGpsClient;

import GalviZa.YxdAlertDialog;
import GalviZa.YxdDialog;
import GalviZa.YxdPageDataBase;
import GalviZa.YxdProgressDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.CityManage;
import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import phb.data.PtLbmp;
import phb.data.PtLbmpManage;
import phb.data.PtUser;

import ui.common.YxdCarNumberInput;
import ui.common.YxdCityMultipleSelect;
import ui.common.YxdSelectCity;

public abstract class  shareCars_Base extends YxdPageDataBase
{	public  final static String[] SelLocState=new String[]{"","不可定位","可定位"};
 	/**
 	 * One progress notifier per location kind, shared by all requests. Its mode number picks the
 	 * message in getLbsNotifyMsg: 0 open, 1 GPS, 2 map, 3 city.
 	 */
 	private WaitNotifyEvent openlocNotifyEvent=new WaitNotifyEvent(0);
 	private WaitNotifyEvent gpsNotifyEvent=new WaitNotifyEvent(1);
 	private WaitNotifyEvent mapNotifyEvent=new WaitNotifyEvent(2);
 	private WaitNotifyEvent cityNotifyEvent=new WaitNotifyEvent(3);
 	/**
 	 * First visible row as last reported by onScroll. doUpdateData uses it as the paging start and
 	 * may lower it in place.
 	 */
 	private int firstIndex=0;
 	/**
 	 * Set when the adapter asks for more rows. The load itself waits until the list is no longer
 	 * scrolling.
 	 */
 	private boolean wishDownData=false;
 	private boolean scrolling=false;
	public ListView lstView;
	public TextView tvProgress2;
    /**
     * One progress dialog reused by showWaitDialog. Several callbacks dismiss it and set it to
     * null, so the next showWaitDialog builds a new one.
     */
    protected YxdProgressDialog waitdlg=null;
    /**
     * Id of the car whose detail popup was opened last. GetMoreDataCallBack updates the popup only
     * when the reply's car has this id, so a late reply for an earlier car is dropped.
     */
    private int curInfoCarId=0;
    /**
     * Non-null only while the detail popup is open. The dismiss listener clears it, which tells
     * late callbacks that there is nothing left to update.
     */
    private TextView msg_carinfoText=null;
	protected PtLbmp.LbmpCarRec curcar=null;
	private View layCarInfoMsgbubble,layFindMsgbubble,laySendSmsMsgbubble;
    private TextView msg_carTelText=null;
    private AdapterLbmpCarListViewBase adapter;
    
    /**
     * City filter passed to every page request. Null means no restriction. Otherwise it holds a
     * single code set by doCityFilterChange, or the source's own codes taken by initCurCity.
     */
    private int[]citycodes=null;
	protected String curcity="";	//选中的城市名(过滤器)
	/**
	 * onCityFilterChange receives the new city name, or null for all cities. onDataChange fires
	 * from hideInitProcessBar after each page load.
	 */
	public INotifyEvent onCityFilterChange=null;
	public INotifyEvent onDataChange=null;

	protected abstract void updatePointInfo();
	protected abstract AdapterLbmpCarListViewBase getListViewAdapter();
	protected abstract PtLbmp getCar();
	protected abstract PtLbmp.LBSObjectType getLbsObjType();//获取基本定位的信息
	protected abstract String getMsgPopupCarInfo(PtLbmp.LbmpCarRec rec);
	public abstract void initCityInfo();
	
	public shareCars_Base(Context context, View v) {
		super(context, v);
	}

    /**
     * Optionally shows a blocking progress dialog first. hideInitProcessBar closes it when the
     * load callback runs.
     */
    public void updateData(int start,boolean isRefresh,boolean isMustDown,boolean isShowWaitani)
	{	if( isShowWaitani )
			showWaitDialog("正在加载，请稍等...");
		updateData(start,isRefresh,isMustDown);
	}
	
	/**
	 * Requests 18 records starting at start and does nothing when there is no source. A refresh,
	 * or an empty source, uses GetCarListEx with isMustDown. Otherwise the plain GetCarList is
	 * used. Both callbacks hide progress and redraw the list.
	 */
	public void updateData(int start,boolean isRefresh,boolean isMustDown)
	{	
		if( getCar()==null )return;
		// Example: the first load into an empty source takes the Ex branch even when isRefresh is
		// false.
		if( isRefresh || getCar().getCount()==0 )
			getCar().GetCarListEx(start, 18,true,isMustDown,getCitycodes(),new INotifyEvent(){
				@Override
				public void exec(Object sender) {
					hideInitProcessBar();
					invalidateViews();
				}});
		else
			getCar().GetCarList(start, 18,getCitycodes(),new INotifyEvent(){
				@Override
				public void exec(Object sender) {
					hideInitProcessBar();
					invalidateViews();
				}});
	}


	/**
	 * Binds the progress text and list, installs the subclass adapter, then wires tap routing,
	 * scroll tracking and the adapter's request for more data.
	 */
	@Override
	protected void initUI()
	{	
		tvProgress2=(TextView)view.findViewById(R.id.tvProgress2);
		lstView=(ListView)view.findViewById(R.id.lstView);
        adapter=getListViewAdapter();
		lstView.setAdapter(adapter);
		
		lstView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
    			if( getCar()==null )return;
    			// Example with ScreenWidth 480: adapter.x 30 goes to chickIcon, 420 opens the
    			// location menu because 480-420=60 is at most 80, and 200 opens the detail popup.
    			if( adapter.x<55 )
    			{	chickIcon(position);
    			}else if( ScreenWidth-adapter.x<=80 )
    				location(getCar().getItem(position));
    			else
    				showCarInfoMsg(getCar().getItem(position),position);
			}
		});
    	lstView.setOnScrollListener(new AbsListView.OnScrollListener(){
    		// Only records the first visible row. Loading is left to the scroll-state change so
    		// that nothing loads mid-fling.
    		public void onScroll(AbsListView view,int firstIndex, int visibleIndex, int totlaIndex)
    		{	shareCars_Base.this.firstIndex=firstIndex;
    		}
	    	public void onScrollStateChanged(AbsListView view,int scrollState) {
	    		// Any state other than idle counts as scrolling. Reaching idle retries a pending
	    		// load, so rows requested during a fling load once the list settles.
	    		scrolling = scrollState!=SCROLL_STATE_IDLE;
	    		if( !scrolling )doUpdateData();
	    	}
    	});
    	adapter.onReqDownData=new AdapterLbmpCarListViewBase.OnReqDownDataListener(){
			@Override
			public void onDownData(AdapterLbmpCarListViewBase adapter, View v,int position) {
				// Marks the request and tries at once. doUpdateData defers it while scrolling.
				wishDownData=true;
				doUpdateData();
			}};
	}
	private void doUpdateData()
	{	
		if( !scrolling && wishDownData )
		{	if( firstIndex>5 )firstIndex-=5;
			if( tvProgress2!=null )tvProgress2.setVisibility(View.VISIBLE);
			// With isRefresh false this uses GetCarList, unless the source is still empty.
			updateData(firstIndex,false,false);
		}
	}
	/**
	 * Runs at the end of every page load. It closes the wait dialog, hides the inline progress
	 * text and notifies onDataChange.
	 */
	public void hideInitProcessBar()
	{	hideWaitDialog();
		if( tvProgress2!=null )tvProgress2.setVisibility(View.GONE);
		if( onDataChange!=null )onDataChange.exec(this);
	}
	public void invalidateViews() 
	{	lstView.invalidateViews();
    	updatePointInfo();
	}
	/**
	 * Reuses the existing dialog by changing its message, and builds one only when none is held.
	 */
	public void showWaitDialog(String msg)
	{	if( waitdlg!=null ) 
			waitdlg.updateMsg(msg);
		else
			waitdlg=new YxdProgressDialog(context,msg);
		waitdlg.show();
	}
	public void hideWaitDialog()
	{	if( waitdlg!=null ) waitdlg.dismiss();
	}

	
	//--------------------------------------------------------------------------
	//处理定位
	protected void chickIcon(int position)
	{
	}
	/**
	 * Opens the location menu using the object type the subclass reports.
	 */
	private void location(PtLbmp.LbmpCarRec rec)
	{	if( rec==null ) return;
		showBaseLocMsg(rec,getLbsObjType());
	}
	/**
	 * Each wrapper forwards to the matching PtLbmp call, which takes the completion callback
	 * before the progress notifier, the reverse of these wrappers' parameter order. Without a
	 * source each wrapper does nothing.
	 */
	private void openloc(PtLbmp.LbmpCarRec rec,INotifyEvent lbsNotify,INotifyEvent callback)
	{	if( getCar()!=null )
			getCar().SvrOpenLoc(rec, callback, lbsNotify);
	}
	private void gpsloc(PtLbmp.LbmpCarRec rec,INotifyEvent lbsNotify,INotifyEvent callback)
	{	if( getCar()!=null )
			getCar().SvrGpsLoc(rec, callback, lbsNotify);
	}
	private void cityloc(PtLbmp.LbmpCarRec rec,INotifyEvent lbsNotify,INotifyEvent callback)
	{	if( getCar()!=null )
			getCar().SvrCityLoc(rec, callback, lbsNotify);
	}
	private void maploc(PtLbmp.LbmpCarRec rec,INotifyEvent lbsNotify,INotifyEvent callback)
	{	if( getCar()!=null )
			getCar().SvrMapLoc(rec, callback, lbsNotify);
	}
	private void refreshstate(PtLbmp.LbmpCarRec rec,INotifyEvent lbsNotify,INotifyEvent callback)
	{	if( getCar()!=null )
			getCar().SvrGetState(rec, callback, lbsNotify);
	}
	/**
	 * Fetches extra detail for one record. The result reaches the given callback, here
	 * GetMoreDataCallBack.
	 */
	private void getmoredata(PtLbmp.LbmpCarRec rec,INotifyEvent callback)
	{	if( getCar()!=null )
			getCar().GetCarInfoEx(rec, callback);
	}
    /**
     * Builds and shows the detail popup for one row. The text can be replaced later when more
     * detail arrives.
     */
    protected void showCarInfoMsg(final PtLbmp.LbmpCarRec rec,int position)
    {	if( rec==null ) return;
	    // Stored before any request goes out so the asynchronous reply can be matched to this
	    // popup.
	    curInfoCarId=rec.id;
		final YxdAlertDialog dlg = new YxdAlertDialog.Builder(context).create();
		layCarInfoMsgbubble=android.view.LayoutInflater.from(context).inflate(R.layout.msg_lbmp_popview, null);
		TextView msgTitle=((TextView)layCarInfoMsgbubble.findViewById(R.id.msg_bubbleTitle));
		// Falls back to the 1-based row number, so position 0 shows item 1.
		if( rec.name!=null && rec.name.length()!=0 )
			msgTitle.setText(rec.name);
		else
			msgTitle.setText("第"+(position+1)+"项");

		msg_carinfoText=((TextView)layCarInfoMsgbubble.findViewById(R.id.msg_bubbleText));
		msg_carTelText=((TextView)layCarInfoMsgbubble.findViewById(R.id.msg_Tel));
		msg_carTelText.setVisibility(View.GONE);
		ImageView msgClose=(ImageView)layCarInfoMsgbubble.findViewById(R.id.msg_bubbleImage);
		// Clearing both text fields on dismiss lets GetMoreDataCallBack see that the popup is
		// gone.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				msg_carinfoText=null;
				msg_carTelText=null;
			}});
		msgClose.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				dlg.dismiss();
			}});
		Button btnOK=(Button)layCarInfoMsgbubble.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				dlg.dismiss();
			}});
		
		// Detail not yet loaded: the request is sent and the popup opens now with what is known.
		// GetMoreDataCallBack rewrites the text when the reply arrives.
		if( rec.more==null ) getmoredata(rec,new GetMoreDataCallBack());
		// The subclass text is treated as HTML, so tags such as <br> format the popup.
		msg_carinfoText.setText(Html.fromHtml(getMsgPopupCarInfo(rec))); 
		dlg.show();
	    // Set after show(), replacing the window content with the inflated bubble.
	    dlg.getWindow().setContentView(layCarInfoMsgbubble);
 	}

    /**
     * Builds the HTML text for the location menu. A car counts as locatable when its state is
     * pending or registered. For otPrivate, the text lists phone and driver, then the state:
     * registered, pending, or not opened with numbered steps. Other object types get only a short
     * note, or a suggestion to try GPS.
     */
    protected String getMsgPopupTip(PtLbmp.LbmpCarRec rec,PtLbmp.LBSObjectType objType)
    {	boolean canLoc=rec.state()==PtLbmp.LbmpState.lssPending
		   			 ||rec.state()==PtLbmp.LbmpState.lssReged;
		//文字提示
    	return objType==PtLbmp.LBSObjectType.otPrivate? 		//不是访客模式
	    	     canLoc?
	    	    	 (rec.state()==PtLbmp.LbmpState.lssReged?
	    	    			 "随车手机："+rec.phone+"<br>司机姓名："+rec.driver+"<br>当前状态：已经开通定位服务"+"<br><br><font color='#336600'>【注】</font>城市定位和地图定位均使用基站定位，定位成功后，会扣取您的定位点数。定位失败不扣。"
			    	    :"随车手机："+rec.phone+"<br>司机姓名："+rec.driver+"<br>当前状态：正在开通中定位服务"+"<br><br><font color='#336600'>【注】</font>城市定位和地图定位均使用基站定位，定位成功后，会扣取您的定位点数。定位失败不扣。"
			    	 ):
			    	 "随车手机："+rec.phone+"<br>司机姓名："+rec.driver+"<br>当前状态：未开通定位服务"+"<br><br><font color='#336600'>【说明】</font><br>1. 如果该手机号未注册，则表示未开通位置服务。<br>2. 如果要开通定位服务，则点击“开通定位”按钮。<br>3. 在点击“开通定位”按钮后，系统向司机下发一条询问短信。<br>4. 通知司机在收到询问短信后，回复“Y”以开通位置服务。<br>5. 司机回复成功后，约2-10分钟后，注册状态可变为“已开通”。<br><br>（可通过点击“刷新状态”按钮查询注册状态）":
	    	 canLoc?
	    		"<font color='#336600'>【注】</font>城市定位和地图定位均使用基站定位，定位成功后，会扣取您的定位点数。定位失败不扣。":
	    			 "<font color='#336600'>该车辆未开通定位。</font><br><br>您可以试试免费GPS定位。";
    }
    /**
     * Holds the SMS popup's views, looked up once by initSendSmsPopView so the listeners can share
     * them.
     */
    public final static class SendSmsViewHolder
    {	public ImageView msgClose;
    	public TextView edtPhone;
    	public TextView edtCarNumber;
    	public CheckBox chkSelfSms;
    	public EditText edtMsg;
    	public Button btnOK;
    	public Button btnCancel;
    	public TextView tvMsgHint;
    };
    /**
     * Returns without a dialog when the record is null, its id is negative, or its phone is
     * missing or shorter than 10 characters.
     */
    public void sendMsg(final PtLbmp.LbmpCarRec rec)
    {	if( rec==null || rec.id<0 || (rec.phone==null || rec.phone.length()<10 )) return;
 	    // Each call builds a new dialog and layout. The listeners capture this dialog and holder.
 	    final YxdDialog dlg = new YxdDialog(context);
		laySendSmsMsgbubble=android.view.LayoutInflater.from(context).inflate(R.layout.msg_lbmpsendsms_popview, null);
		final SendSmsViewHolder view=initSendSmsPopView(laySendSmsMsgbubble,rec);
		//----------------------------------------------------------------------
		if( rec!=null )
		{	view.edtCarNumber.setText(rec.name);
			view.edtPhone.setText(rec.phone);
		}
		view.msgClose.setOnClickListener(new View.OnClickListener(){
   			@Override
			public void onClick(View v) {
   				dlg.dismiss();
			}});
   		view.btnCancel.setOnClickListener(new View.OnClickListener(){
   			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}});
   		view.edtMsg.setOnKeyListener(new View.OnKeyListener()
   		{	public boolean onKey(View v,int keyCode,KeyEvent event)
   			{	int words=view.edtMsg.getText().toString().length();
   				// Rounds the character count up to 62-character messages: 0 chars gives 0, 62
   				// gives 1, and 63 gives 2, shown as 0.2 at 0.1 per message.
   				int multiply=(words+62-1)/62;
   				if( view.tvMsgHint!=null ) 
   					view.tvMsgHint.setText(
   						String.format("短信内容共%d个字，分割成%d条。短信发送成功后将从您的帐户上扣除%.1f元 (0.1元/条)",words,multiply,multiply*0.1));
   				// Returning false lets the key event still reach the EditText, so typing works
   				// normally.
   				return false;
   			}
   		});
		view.btnOK.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Rejects text shorter than two characters before anything is sent.
				if( view.edtMsg.getText().length()<2 )
				{	MsgCommon.DisplayToast(context,"请输入短消息内容");
					return;
				}
				// Disabled until the server replies, to stop repeat taps from sending twice.
				view.btnOK.setEnabled(false);
				// Unchecked sends through the server to this one number. Checked sends from the
				// device itself after a format check on the number.
				if( !view.chkSelfSms.isChecked() )
				{	String[] s=new String[]{rec.phone};
					getCar().SvrSendSms(s, view.edtMsg.getText().toString(),new INotifyEvent(){
						@Override
						public void exec(Object sender) {
							view.btnOK.setEnabled(true);
							PtLbmpManage.PtExecLbmpSendSms obj=(PtLbmpManage.PtExecLbmpSendSms)sender;
							// A non-empty error message takes precedence over IsOK. On success the
							// dialog closes and point info refreshes. On plain failure the dialog
							// stays open for another try.
							if( obj.ErrorMessage!=null && obj.ErrorMessage.length()>0 )
								YxdAlertDialog.MsgBox(context,"发送信息",obj.ErrorMessage);
							else if( obj.IsOK)
							{	MsgCommon.DisplayToast(context, "发送信息成功");
								updatePointInfo();
								dlg.dismiss();
							}else
								MsgCommon.DisplayToast(context, "发送信息失败");
						}},null);
				}else
				{	  String phone=rec.phone;
						// isGlobalPhoneNumber only checks that the string has a dialable format,
						// not that the number exists.
						if( PhoneNumberUtils.isGlobalPhoneNumber(rec.phone) )
						{
						   boolean sent=MsgCommon.sendSMS(context,phone, view.edtMsg.getText().toString(),context.getClass());
						   view.btnOK.setEnabled(true);
						   if( sent )
							   MsgCommon.DisplayToast(context, "信息已发送");
						} else
						{	MsgCommon.DisplayToast(context, "短信发送失败");
						}
				}
			}});
		dlg.addContentView(laySendSmsMsgbubble, new LinearLayout.LayoutParams(
	                 LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dlg.show();    	
    }
    private SendSmsViewHolder initSendSmsPopView(View lay,PtLbmp.LbmpCarRec rec)
    {	SendSmsViewHolder view=new SendSmsViewHolder();
    	view.msgClose=((ImageView)lay.findViewById(R.id.msg_close));
    	view.edtPhone=((TextView)lay.findViewById(R.id.edtPhone));
    	view.edtCarNumber=((TextView)lay.findViewById(R.id.edtCarNumber));
    	view.edtMsg=(EditText)lay.findViewById(R.id.edtMsg);
    	view.chkSelfSms=(CheckBox)lay.findViewById(R.id.chkSelfSms);
    	view.btnOK=(Button)lay.findViewById(R.id.btnOK);
    	view.btnCancel=(Button)lay.findViewById(R.id.btnCancel);
    	view.tvMsgHint=(TextView)lay.findViewById(R.id.tvMsgHint);
    	return view;
    }

    /**
     * Holds the search form's views. laySelPath and tvPath are private but still reachable from
     * this outer class.
     */
    public final static class FindCarViewHolder
    {	public ImageView msgClose;
    	public Button btnCancel;
    	public LinearLayout layBaseInfo,layCarTypeInfo;
    	public LinearLayout laySelCarNumber;
    	public TextView tvCarNumber;
    	public EditText edtDriver;
    	public EditText edtPhone;
    	public EditText edtCarLength;
    	public EditText edtCarTonnage;
    	public EditText edtCheGao;
    	public EditText edtCheKuan;
    	public EditText edtRongJi;
    	public TextView tvCX_TGLZ;
    	public TextView tvCX_HXJG;
    	public TextView tvCX_TSGL;
    	public TextView tvCX_CSPP;
    	public LinearLayout laySelCX_TGLZ;
    	public LinearLayout laySelCX_HXJG;
    	public LinearLayout laySelCX_TSGL;
    	public LinearLayout laySelCX_CSPP;
    	public TextView tvLocState;
    	public LinearLayout laySelLocState;
    	private LinearLayout laySelPath;
    	private TextView tvPath;
    	public EditText edtPosition;
    }
	/**
	 * Looks up every form view and wires each selector row to a picker that writes its result into
	 * the matching text view.
	 */
	private FindCarViewHolder initFindPopView(View lay,PtLbmp.LbmpCarRec rec)
    {	final FindCarViewHolder view=new FindCarViewHolder();
    	view.msgClose=((ImageView)lay.findViewById(R.id.msg_bubbleImage));
    	view.btnCancel=(Button)lay.findViewById(R.id.msg_btnCancel);
    	view.layBaseInfo=(LinearLayout)lay.findViewById(R.id.layBaseInfo);
    	view.layCarTypeInfo=(LinearLayout)lay.findViewById(R.id.layCarTypeInfo);
    	view.laySelCarNumber=(LinearLayout)lay.findViewById(R.id.laySelCarNumber);
       	view.tvCarNumber=((TextView)lay.findViewById(R.id.tvCarNumber));
    	view.edtDriver=((EditText)lay.findViewById(R.id.edtDriver));
    	view.edtPhone=((EditText)lay.findViewById(R.id.edtPhone));
    	view.edtCarLength=((EditText)lay.findViewById(R.id.edtCarLength));
    	view.edtCarTonnage=((EditText)lay.findViewById(R.id.edtCarTonnage));
    	view.edtCheGao=((EditText)lay.findViewById(R.id.edtCheGao));
    	view.edtCheKuan=((EditText)lay.findViewById(R.id.edtCheKuan));
    	view.edtRongJi=((EditText)lay.findViewById(R.id.edtRongJi));
    	view.tvCX_TGLZ=(TextView)lay.findViewById(R.id.tvCX_TGLZ);
    	view.tvCX_HXJG=(TextView)lay.findViewById(R.id.tvCX_HXJG);
    	view.tvCX_TSGL=(TextView)lay.findViewById(R.id.tvCX_TSGL);
    	view.tvCX_CSPP=(TextView)lay.findViewById(R.id.tvCX_CSPP);
    	view.tvLocState=(TextView)lay.findViewById(R.id.tvLocState);
    	view.laySelCX_TGLZ=(LinearLayout)lay.findViewById(R.id.laySelCX_TGLZ);
    	view.laySelCX_HXJG=(LinearLayout)lay.findViewById(R.id.laySelCX_HXJG);
    	view.laySelCX_TSGL=(LinearLayout)lay.findViewById(R.id.laySelCX_TSGL);
    	view.laySelCX_CSPP=(LinearLayout)lay.findViewById(R.id.laySelCX_CSPP);
    	view.laySelLocState=(LinearLayout)lay.findViewById(R.id.laySelLocState);
    	view.laySelPath=(LinearLayout)lay.findViewById(R.id.laySelPath);
    	view.tvPath=((TextView)lay.findViewById(R.id.tvPath));
    	
    	// The four car-type pickers take their choices from PtLbmp lists. The location-state
    	// picker uses SelLocState.
    	view.laySelCX_TGLZ.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showSelDialog("拖挂及轮轴",PtLbmp.CX_TGLZ,view.tvCX_TGLZ);
			}});
    	view.laySelCX_HXJG.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showSelDialog("货箱结构",PtLbmp.CX_HXJG,view.tvCX_HXJG);
			}});
    	view.laySelCX_TSGL.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showSelDialog("特殊功能",PtLbmp.CX_TSGL,view.tvCX_TSGL);
			}});
    	view.laySelCX_CSPP.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showSelDialog("厂商品牌",PtLbmp.CX_CSPP,view.tvCX_CSPP);
			}});
    	view.laySelLocState.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showSelDialog("定位状态",SelLocState,view.tvLocState);
			}});
    	view.laySelCarNumber.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The car number input starts with the current text, and its callback writes the
				// result back.
				YxdCarNumberInput dlg=new YxdCarNumberInput(context,view.tvCarNumber.getText().toString(),new INotifyEvent(){
					@Override
					public void exec(Object sender) {
						view.tvCarNumber.setText(((YxdCarNumberInput)sender).getCarNumber());
					}});
				dlg.show();
			}});
    	view.laySelPath.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The multi-city picker starts with the current path text and returns the chosen
				// names as one string.
				YxdCityMultipleSelect dlg=new YxdCityMultipleSelect(context,view.tvPath.getText().toString(),new INotifyEvent(){
					@Override
					public void exec(Object sender) {
						view.tvPath.setText(((YxdCityMultipleSelect)sender).getSelectCityName());
					}});
				dlg.show();
			}});
    	view.edtPosition=(EditText)lay.findViewById(R.id.edtPosition);
    	return view;
    }

	/**
	 * Single choice: the tapped entry list[prwhich] is copied into v, and nothing else changes.
	 */
	private void showSelDialog(String title,final String[] list,final TextView v)
	{	new YxdAlertDialog.Builder(context).setTitle(title).setItems(list,
			new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int prwhich) {
                    v.setText(list[prwhich]);
				}}).show();	
	}
	/**
	 * Copies the form into the given record in place, returning at once on a null record. Name,
	 * driver and phone are copied only when the base section is visible. Car type is copied only
	 * when the type section is visible, so hidden sections keep the record's earlier values.
	 */
	public void setFilter(PtLbmp.LbmpCarRec filter,FindCarViewHolder view)
	{	if( filter==null ) return;
		if( view.layBaseInfo.getVisibility()==View.VISIBLE )
		{	filter.name=view.tvCarNumber.getText().toString();
			filter.driver=view.edtDriver.getText().toString();
			filter.phone=view.edtPhone.getText().toString();
		}
		filter.length=view.edtCarLength.getText().toString();
		filter.duWei=view.edtCarTonnage.getText().toString();
		filter.cheGao=view.edtCheGao.getText().toString();
		filter.cheKuan=view.edtCheKuan.getText().toString();
		filter.rongJi=view.edtRongJi.getText().toString();
		if( view.layCarTypeInfo.getVisibility()==View.VISIBLE )
		{	filter.carType=view.tvCX_TGLZ.getText().toString()+","
						+view.tvCX_HXJG.getText().toString()+","
						+view.tvCX_TSGL.getText().toString()+","
						+view.tvCX_CSPP.getText().toString();
			// All four pickers at their default value collapse to an empty carType, meaning no
			// car-type filter.
			if( filter.carType.equals("其他,其他,其他,其他") )
				filter.carType="";
		}	
		// Empty state gives -1, SelLocState[1] gives 1, SelLocState[2] gives 3, and any other text
		// gives 0.
		String s=view.tvLocState.getText().toString();
		if( s==null||s.length()==0 )
			filter.stateCode=-1;
		else if( s.equals(SelLocState[1]) )			//不可定位
			filter.stateCode=1;
		else if( s.equals(SelLocState[2]) )			//可定位
			filter.stateCode=3;
		else
			filter.stateCode=0;
		// Empty position drops the whole more record. Otherwise more is created if needed and only
		// Address is set, so other fields of an existing more record stay.
		s=view.edtPosition.getText().toString();
		if( s==null||s.length()==0 )
			filter.more=null;
		else
		{	if( filter.more==null ) filter.more=new PtLbmp.LbmpCarMoreRec();
			filter.more.Address=s;
		}
		filter.path=view.tvPath.getText().toString();
	}
	/**
	 * Gets the form holder when Find is pressed, so the caller can pass it to setFilter.
	 */
	public interface ILbmpFincCarCallBack
	{	void onFindCar(FindCarViewHolder view);
	}
	/**
	 * Builds the search dialog. It shows sections by object type and selCarType, and pre-fills the
	 * form from filter when filter is non-null.
	 */
	public void findcar(final PtLbmp.LbmpCarRec filter,PtLbmp.LBSObjectType objType,
		boolean selCarType,final ILbmpFincCarCallBack callback)
	{	final YxdDialog dlg = new YxdDialog(context);
		layFindMsgbubble=android.view.LayoutInflater.from(context).inflate(R.layout.msg_lbmpfind_popview, null);
		final FindCarViewHolder view=initFindPopView(layFindMsgbubble,filter);
		// Name, driver and phone fields appear only for otPrivate.
		if( objType!=PtLbmp.LBSObjectType.otPrivate )		//不是访客模式
			view.layBaseInfo.setVisibility(View.GONE);
		else
			view.layBaseInfo.setVisibility(View.VISIBLE);
		// The car-type section is hidden only for otWebShare when selCarType is false.
		if( objType==PtLbmp.LBSObjectType.otWebShare && !selCarType )	//网站共享，不需要过滤车型
			view.layCarTypeInfo.setVisibility(View.GONE);
		else
			view.layCarTypeInfo.setVisibility(View.VISIBLE);
		//----------------------------------------------------------------------
		if( filter!=null )
		{	view.tvCarNumber.setText(filter.name);
			view.edtDriver.setText(filter.driver);
			view.edtPhone.setText(filter.phone);
			view.edtCarLength.setText(filter.length);
			view.edtCarTonnage.setText(filter.duWei);
			view.edtCheGao.setText(filter.cheGao);
			view.edtCheKuan.setText(filter.cheKuan);
			view.edtRongJi.setText(filter.rongJi);
			if( filter.carType==null||filter.carType.length()==0 )
			{	view.tvCX_TGLZ.setText("其他");
				view.tvCX_HXJG.setText("其他");
				view.tvCX_TSGL.setText("其他");
				view.tvCX_CSPP.setText("其他");
			}else
			{	String[] s=filter.carType.split(",");
				if( s.length>0 ) view.tvCX_TGLZ.setText(s[0]);
				if( s.length>1 ) view.tvCX_HXJG.setText(s[1]);
				if( s.length>2 ) view.tvCX_TSGL.setText(s[2]);
				if( s.length>3 ) view.tvCX_CSPP.setText(s[3]);
			}
			// Only codes 1 and 3 map back to labels. Any other code shows blank, which setFilter
			// later reads as -1.
			switch( filter.stateCode )
			{
			case 1:		//不能定位
				view.tvLocState.setText("不可定位");
				break;
			case 3:
				view.tvLocState.setText("可定位");
				break;
			default:
				view.tvLocState.setText("");
				break;
			}
			if( filter.more!=null )view.edtPosition.setText(filter.more.Address);
			view.tvPath.setText(filter.path);
		}
		view.msgClose.setOnClickListener(new View.OnClickListener(){
   			@Override
			public void onClick(View v) {
   				dlg.dismiss();
			}});
   		view.btnCancel.setOnClickListener(new View.OnClickListener(){
   			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}});
   		Button btnFind=((Button)layFindMsgbubble.findViewById(R.id.msg_btnFind));
   		btnFind.setOnClickListener(new View.OnClickListener(){
   			@Override
			public void onClick(View v) {
				// Dismisses first and then passes the holder. Its views can still be read after
				// the dialog closes.
				dlg.dismiss();
				if( callback!=null ) callback.onFindCar(view);
			}});		
   		Button btnReset=((Button)layFindMsgbubble.findViewById(R.id.msg_btnReset));
		// Clears only the form: text fields go empty and car-type pickers return to their default.
		// The filter record is untouched until setFilter runs.
		btnReset.setOnClickListener(new View.OnClickListener(){
   			@Override
			public void onClick(View v) {
				view.tvCarNumber.setText("");
				view.edtDriver.setText("");
				view.edtPhone.setText("");
				view.edtCarLength.setText("");
				view.edtCarTonnage.setText("");
				view.edtCheGao.setText("");
				view.edtCheKuan.setText("");
				view.edtRongJi.setText("");
				view.tvCX_TGLZ.setText("其他");
				view.tvCX_HXJG.setText("其他");
				view.tvCX_TSGL.setText("其他");
				view.tvCX_CSPP.setText("其他");
				view.tvLocState.setText("");
				view.edtPosition.setText("");
				view.tvPath.setText("");
			}});
		dlg.addContentView(layFindMsgbubble, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dlg.show();
	}
	
	//--------------------------------------------------------------------------
	public  class MySendSmsOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener
	{	@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Returns false when no car is current, so the menu item is not consumed.
			if( curcar==null )return false;
			sendMsg(curcar);
			return true;
		}
	}
	public  class MyDialOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener
	{	@Override
		public boolean onMenuItemClick(MenuItem item) {
			if( curcar==null )return false;
        	// Starts a dial to the current car's phone through MsgCommon.
        	MsgCommon.startDial(context,curcar.phone);
			return true;
		}
	}  
	
	/**
	 * Overridable source of the city filter passed to each page request.
	 */
	protected int[] getCitycodes() {
		return citycodes;
	}
	public void cityfilter()
	{	 new YxdSelectCity(context,curcity,"全国",false,
			 new INotifyEvent(){
				public void exec(Object sender) {
					YxdSelectCity obj=(YxdSelectCity)sender;
					doCityFilterChange(obj.getCity(),obj.getCityCode());
				}},
		   	new INotifyEvent(){
				@Override
				public void exec(Object arg0) {
					doCityFilterChange(null,-1);
				}}).show();
	}
	protected void doCityFilterChange(String city,int cityid)
	{	if( cityid<0 )		//全部范围
		{	citycodes=null;
			city=null;
		}else
		{	if( citycodes==null || citycodes.length!=1 )
			{	citycodes=new int[1];
			}
			citycodes[0]=cityid;
		}
		// Fires only on change. Two nulls count as equal, null after a name counts as a change,
		// and the same name twice fires nothing.
		if( city!=curcity || (city!=null && !city.equals(curcity)) )
		{	curcity=city;
			if( onCityFilterChange!=null )
				onCityFilterChange.exec(curcity);
		}
	}
   
	/**
	 * Takes the source's first city code for the displayed name and keeps the source's array
	 * itself as the filter. Without codes, the city name becomes null.
	 */
	protected void initCurCity()
	{	if( getCar()!=null && getCar().citycodes!=null && getCar().citycodes.length>0 )
		{	curcity=CityManage.CityCodeToCityName(getCar().citycodes[0]);
			this.citycodes=getCar().citycodes;
		}else
			curcity=null;
	}    
	/**
	 * Empties the list and redraws it, shows the inline progress text, then forces a full reload
	 * from row 0.
	 */
	public void refreshData()
	{	getCar().list.clear();
	    lstView.invalidateViews();
		if( tvProgress2!=null )tvProgress2.setVisibility(View.VISIBLE);
		updateData(0,true,true);
	}
	//--------------------------------------------------------------------------
	protected class GetMoreDataCallBack implements INotifyEvent 
	{	@Override
		public void exec(Object sender) {
			// Drops the shared dialog reference, so the next wait message builds a new dialog.
			if( waitdlg!=null ) waitdlg.dismiss();
			waitdlg=null;
			boolean error=sender==null?true:false;
			// A null sender, or any result class other than PtExecLbmpGetCarEx, is ignored. The
			// popup is updated only while it is still open for the same car.
			if( !error && sender.getClass()==PtLbmpManage.PtExecLbmpGetCarEx.class )
			{	PtLbmpManage.PtExecLbmpGetCarEx obj=(PtLbmpManage.PtExecLbmpGetCarEx)sender;
				if( obj.IsOK )
				{	if( obj.car!=null && msg_carinfoText!=null && curInfoCarId==obj.car.id)
						msg_carinfoText.setText(Html.fromHtml(getMsgPopupCarInfo(obj.car))); 
				}
			}
		}
	}
	//定位后返回的操作。
    //----------------------------------------------------------------------
	protected class WaitNotifyEvent implements INotifyEvent
	{	private int mode=0;
		/**
		 * Mode is fixed at construction. exec always shows that mode's message.
		 */
		public WaitNotifyEvent(int m){ mode=m; }
		public String getLbsNotifyMsg(int m)
		{	String s;
			switch( m )
			{
			case 0: s="正在为您开通定位服务..."; break;
			case 1: s="正在进行GPS定位..."; break;
			case 2: s="正在进行地图定位..."; break;
			case 3: s="正在进行城市定位..."; break;
			// Any mode outside 0 to 3 falls back to a generic waiting message.
			default:s="正在处理，请等待...";break;
			}
			return s;
		}
		@Override
		public void exec(Object sender) {
			showWaitDialog(getLbsNotifyMsg(mode));
		}
	}
	/**
	 * After a state refresh, reopens the location menu for the returned car. It may now offer map
	 * and city buttons if the state changed.
	 */
	protected class RefreshStateCallBack implements INotifyEvent
	{	public PtLbmp.LBSObjectType objType=PtLbmp.LBSObjectType.otPrivate;
		@Override
		public void exec(Object sender) {
			hideWaitDialog();
			lstView.invalidateViews();
			boolean error=sender==null?true:false;
			// The result class must match exactly. Otherwise only the wait dialog closes and the
			// list redraws.
			if( !error && sender.getClass()==PtLbmpManage.PtExecLbmpGetState.class )
			{	PtLbmpManage.PtExecLbmpGetState obj=(PtLbmpManage.PtExecLbmpGetState)sender;
				if( obj.IsOK )
				{	if( obj.car!=null )
						showBaseLocMsg(obj.car,objType);
				}
			}
		}
	}
	protected class OpenLocationCallBack implements INotifyEvent
	{	@Override
		public void exec(Object sender) {
			// Closes the wait dialog and drops its reference, then redraws so the row shows any
			// new state.
			if( waitdlg!=null ) waitdlg.dismiss();
			waitdlg=null;
			lstView.invalidateViews();
			boolean error=sender==null?true:false;
			if( !error && sender.getClass()==PtLbmpManage.PtExecLbmpOpenLoc.class )
			{
				PtLbmpManage.PtExecLbmpOpenLoc obj=(PtLbmpManage.PtExecLbmpOpenLoc)sender;
				if( obj.IsOK )
				{	if( obj.car!=null )
					{	if( obj.car.stateCode==3 )
						{	YxdAlertDialog.MsgBox(context,obj.car.name,
								String.format("手机号码：%s\n已开通定位，您现在可以对该车辆进行定位了。",obj.car.phone));
						}else
						{	YxdAlertDialog.MsgBox(context,obj.car.name,
								String.format("手机号码：%s\n定位开通短信已发送。",obj.car.phone));
						}
					}
					return;
				}else if( obj.ErrorMessage!=null && obj.ErrorMessage.length()>0 )
				{	YxdAlertDialog.MsgBox(context,"开通定位",obj.ErrorMessage);
					return;
				}
			}
			// Reached for a null sender, a wrong result class, or a failure without a message.
			YxdAlertDialog.MsgBox(context,"开通定位","开通定位失败了.");
		}
	}
	protected class MapLocationCallBack implements INotifyEvent
	{	@Override
		public void exec(Object sender) {
			if( waitdlg!=null ) waitdlg.dismiss();
			waitdlg=null;
			boolean error=sender==null?true:false;
			if( !error && sender.getClass()==PtLbmpManage.PtExecLbmpMapLoc.class )
			{
				PtLbmpManage.PtExecLbmpMapLoc obj=(PtLbmpManage.PtExecLbmpMapLoc)sender;
				// The list redraws before the map screen opens, so the row reflects the new locate
				// when the user returns.
				if( obj.IsOK )
				{	lstView.invalidateViews();
					// After a successful locate, the user's stored LocPoint is replaced with the
					// value the server returned, then shown.
					PtUser.User.Info.LocPoint=obj.locatePoint;
					updatePointInfo();
					// The map screen gets the coordinates, the car's address and details, and the
					// last locate time in milliseconds, with convertCoord set to true.
					Intent intent=new Intent(context,ui_Phone_MapLoc.class);
					intent.putExtra("convertCoord", true);
					intent.putExtra("latitude", obj.latitude);
					intent.putExtra("longitude", obj.longitude);
					intent.putExtra("position", obj.car.position);
					intent.putExtra("driver", obj.car.driver);
					intent.putExtra("carid", obj.car.id);
					intent.putExtra("name", obj.car.name);  
					intent.putExtra("time", obj.car.lastLocateTime.getTime());
					intent.putExtra("phone", obj.car.phone);  
					context.startActivity(intent);
					return;
				}else if( obj.ErrorMessage!=null && obj.ErrorMessage.length()>0 ){
					YxdAlertDialog.MsgBox(context,"地图定位",obj.ErrorMessage);
					return;
				}
			}
			// Generic failure shown for a null sender, a wrong class, or a failure without a
			// message.
			YxdAlertDialog.MsgBox(context,"地图定位","地图定位失败了.");
		}
	}
	protected class CityLocationCallBack implements INotifyEvent
	{	@Override
		public void exec(Object sender) {
			if( waitdlg!=null ) waitdlg.dismiss();
			waitdlg=null;
			boolean error=sender==null?true:false;
			if( !error && sender.getClass()==PtLbmpManage.PtExecLbmpCityLoc.class )
			{
				PtLbmpManage.PtExecLbmpCityLoc obj=(PtLbmpManage.PtExecLbmpCityLoc)sender;
				if( obj.IsOK )
				{	
					// The server's new point value replaces the stored one and is shown before the
					// result dialog.
					PtUser.User.Info.LocPoint=obj.locatePoint;
					updatePointInfo();
					// Reports the city position from the reply, not from the car record.
					YxdAlertDialog.MsgBox(context,"城市定位",obj.car.name+" 目前位于"+obj.position+"。");
					lstView.invalidateViews();
					return;
				}else if( obj.ErrorMessage!=null && obj.ErrorMessage.length()>0 ){
					YxdAlertDialog.MsgBox(context,"城市定位",obj.ErrorMessage);
					return;
				}
			}
			// Generic failure shown for a null sender, a wrong class, or a failure without a
			// message.
			YxdAlertDialog.MsgBox(context,"城市定位","城市定位失败了.");
		}
	}
	protected class GpsLocationCallBack implements INotifyEvent
	{	@Override
		public void exec(Object sender) {
			// Closes through hideWaitDialog, so unlike the other location callbacks the dialog
			// object is kept for reuse.
			hideWaitDialog();
			boolean error=sender==null?true:false;
			if( !error && sender.getClass()==PtLbmpManage.PtExecLbmpGpsLoc.class )
			{
				PtLbmpManage.PtExecLbmpGpsLoc obj=(PtLbmpManage.PtExecLbmpGpsLoc)sender;
				// Needs both the GPS record and the car. If either is missing, the error message
				// or generic failure is shown instead.
				if( obj.IsOK && obj.gpsrec!=null && obj.car!=null )
				{	Intent intent=new Intent(context,ui_Phone_MapLoc.class);
					intent.putExtra("convertCoord", true);
					intent.putExtra("latitude", obj.gpsrec.latitude);
					intent.putExtra("longitude", obj.gpsrec.longitude);  
					intent.putExtra("position", obj.address);
					intent.putExtra("driver", obj.car.driver);
					intent.putExtra("name", obj.car.name);  
					intent.putExtra("time", obj.gpsrec.reportTime.getTime());
					intent.putExtra("title", "GPS定位");
					// For id -1 the car's phone goes out as carkey and its username as phone.
					// Other cars send their phone as phone.
					if( obj.car.id==-1 ){
						intent.putExtra("carkey", obj.car.phone);
						intent.putExtra("phone", obj.car.username);  
					}
					else 
						intent.putExtra("phone", obj.car.phone);  

					context.startActivity(intent);
					return;
		        }else if( obj.ErrorMessage!=null && obj.ErrorMessage.length()>0 )
		        {	YxdAlertDialog.MsgBox(context,"GPS定位",obj.ErrorMessage);
		        	return;
		        }
			}
			YxdAlertDialog.MsgBox(context,"GPS定位","GPS定位失败了.");
		}
	}

	//---------------------------------------------------------------------
	private void showBaseLocMsg(final PtLbmp.LbmpCarRec rec,final PtLbmp.LBSObjectType objType)
	{	if( rec==null ) return;
 	    // The location menu always offers GPS. Pending or registered cars also get map and city.
 	    // Other cars get open and refresh only for otPrivate, otherwise GPS alone.
 	    YxdAlertDialog.Builder dlgBuilder =new YxdAlertDialog.Builder(context);
    	dlgBuilder.setTitle(rec.name).setMessage(Html.fromHtml(getMsgPopupTip(rec,objType)));
    	String btn2=null,btn3=null;
    	if( rec.state()==PtLbmp.LbmpState.lssPending || rec.state()==PtLbmp.LbmpState.lssReged )	
    	{	btn2="地图定位";
    		btn3="城市定位";
    	}else if( objType == PtLbmp.LBSObjectType.otPrivate )	//不是访客模式
    	{	btn2="开通定位";
 	    	btn3="刷新状态";
 	    }
    	dlgBuilder.setNegativeButton("GPS定位",new DialogInterface.OnClickListener(){
     		public void onClick(DialogInterface dialog,int which) 
    		{		gpsloc(rec,gpsNotifyEvent,new GpsLocationCallBack());
    		}
    	});
    	if( btn2!=null )
			dlgBuilder.setNeutralButton(btn2,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which) 
				{	if( rec.state()==PtLbmp.LbmpState.lssPending || rec.state()==PtLbmp.LbmpState.lssReged )	
					{	maploc(rec,mapNotifyEvent,new MapLocationCallBack());
					}else if( objType == PtLbmp.LBSObjectType.otPrivate )	//不是访客模式
					{	openloc(rec,openlocNotifyEvent,new OpenLocationCallBack());
					}
				}
			});
     	if( btn3!=null )
     	{	dlgBuilder.setPositiveButton(btn3,new DialogInterface.OnClickListener(){
     			public void onClick(DialogInterface dialog,int which) 
     			{	if( rec.state()==PtLbmp.LbmpState.lssPending || rec.state()==PtLbmp.LbmpState.lssReged )	
     				{	cityloc(rec,cityNotifyEvent,new CityLocationCallBack());
     				}else if( objType == PtLbmp.LBSObjectType.otPrivate )	//不是访客模式
     				{	RefreshStateCallBack e=new RefreshStateCallBack();
     					e.objType=objType;
						showWaitDialog("正在刷新数据...");
     					// Passes no progress notifier, since the wait dialog was already shown
     					// just before.
     					refreshstate(rec,null,e);
     				}
     			}
     		});
     	}
     	YxdAlertDialog dlg=dlgBuilder.create();
    	dlg.show();
	}
}
