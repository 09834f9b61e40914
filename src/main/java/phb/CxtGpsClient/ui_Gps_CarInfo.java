/*
 * Shows a form that adds a GPS vehicle or views and edits an existing one, chosen by the integer
 * "flags" intent extra, where 0 means add. onCreate looks up the views through initUI, wires each
 * picker row to a dialog that writes its choice into a label, and then calls setFlags. setFlags
 * fills the shared CarRec field car and the form, either from the intent or from the shared
 * PtCar.Car list, and fetches extended data asynchronously when it is not loaded yet. changeState
 * enables or disables the detail fields and the SIM row by device type. submit copies the form
 * back into car, validates it with checkinputvalue and sends it through AddCar or UpdateCar,
 * reporting the outcome in a callback.
 */
package phb.CxtGpsClient;

import GalviZa.Common;
import GalviZa.YxdAlertDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import phb.data.PtCar;
import phb.data.PtCarBase;
import phb.data.PtCarGroup;
import phb.data.PtCarManage;

import ui.common.YxdCarNumberInput;
import ui.common.YxdCityMultipleSelect;

public class ui_Gps_CarInfo  extends Activity {
	
	/**
	 * Working record for the form: setFlags creates it empty and, in edit mode, copies an entry of
	 * the shared car list into it; submit writes the form back into it before sending.
	 */
	private PtCarBase.CarRec car = null;
	/**
	 * 0 selects add mode and any other value selects edit mode; onCreate reads it from the intent,
	 * and submit checks it again to choose AddCar or UpdateCar.
	 */
	private int flags = 0;
	
	private LinearLayout laySelCarGroup;
	private TextView tvCarGroup;
	private LinearLayout laySelCarNumber;
	private TextView tvCarNumber;
	private EditText edtDevNo;
	private EditText edtDevPwd;
	private LinearLayout laySIM;
	private EditText edtSIM;
	private EditText edtCarLength;
	private EditText edtCarTonnage;
	private EditText edtFDJH;
	private EditText edtNote;
	private EditText edtLinkman;
	private EditText edtLinkTel;
	private EditText edtLinkAddr;
	private EditText edtDriverName;
	private EditText edtDriverTel;
	private EditText edtDriverAddr;
	private EditText edtSpeedTimeout;
	private EditText edtOfflineOverTime;
	private EditText edtStopOverTime;
	private	EditText edtOilwear;
	private	EditText edtFuelTankCap;
	
	private	EditText	edtMinSpeed;
	private	EditText	edtMaxSpeed;
	private TextView tvName;
	private	LinearLayout	laySelCX_TGLZ;	//拖挂及轴
	private	TextView			tvCX_TGLZ;
	private	LinearLayout	laySelCX_HXJG;	//货箱结构
	private	TextView			tvCX_HXJG;
	private	LinearLayout	laySelCX_TSGL;	//特殊功能
	private	TextView			tvCX_TSGL;
	private	LinearLayout	laySelCX_CSPP;	//厂商品牌
	private	TextView			tvCX_CSPP;
	private	LinearLayout	laySelPath;
	private	TextView			tvPath;
	
	/**
	 * Kept as a field because setFlags hides or shows it depending on load state, and submit
	 * disables it while a request is pending.
	 */
	private Button btnSave;
	
	
/**
 * Both the back button and the success callback of an add close the screen through this method.
 */
@Override
	public void	onBackPressed() 
	{
		super.onBackPressed();
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ui_carinfo);

		Button btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
            	onBackPressed();
            }
        });
		btnSave=(Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
            	submit();
            }
        });
		// initUI must run before the listeners below, because they attach to the layouts it looks
		// up; setFlags runs last because it fills those views.
		initUI();
		
		laySelCarGroup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
            	selCarGroup();
            }
        });

	    laySelCX_TGLZ.setOnClickListener(new LinearLayout.OnClickListener(){
	           public void onClick(View v) {
	        	   showSelDialog("拖挂及轴", PtCarBase.CX_TGLZ, tvCX_TGLZ);
	           }
        });
		laySelCX_HXJG.setOnClickListener(new LinearLayout.OnClickListener(){
	           public void onClick(View v) {
	        	   showSelDialog("货箱结构", PtCarBase.CX_HXJG, tvCX_HXJG);
	           }
       });
	    laySelCX_TSGL.setOnClickListener(new LinearLayout.OnClickListener(){
	           public void onClick(View v) {
	        	   showSelDialog("特殊功能", PtCarBase.CX_TSGL, tvCX_TSGL);
	           }
        });
	    laySelCX_CSPP.setOnClickListener(new LinearLayout.OnClickListener(){
	           public void onClick(View v) {
	        	   showSelDialog("厂商品牌", PtCarBase.CX_CSPP, tvCX_CSPP);
	           }
       });
	   
	    laySelPath.setOnClickListener(new LinearLayout.OnClickListener(){
	           public void onClick(View v) 
	           {
	        	   // The dialog opens with the current route text as its selection, and on confirm
	        	   // replaces tvPath with the chosen city names.
	        	   YxdCityMultipleSelect	dlg = new YxdCityMultipleSelect(ui_Gps_CarInfo.this, tvPath.getText().toString(),
	        			   new INotifyEvent() 
					        {
								@Override
								public void exec(Object sender) 
								{
									tvPath.setText(((YxdCityMultipleSelect)sender).getSelectCityName());
								}
					        });
	        	   dlg.show();
	           }
         });
	   
	    laySelCarNumber.setOnClickListener(new LinearLayout.OnClickListener(){
	           public void onClick(View v) 
	           {
	        	   selCarNumber();
	           }
       });

		Intent intent = getIntent();
        flags = intent.getIntExtra("flags", 0);
        setFlags(flags, intent);
	}
	
	private void initUI()
	{
		tvName=(TextView)findViewById(R.id.tvName);
		laySelCX_TGLZ=(LinearLayout)findViewById(R.id.laySelCX_TGLZ);
		tvCX_TGLZ=(TextView)findViewById(R.id.tvCX_TGLZ);
		laySelCX_HXJG=(LinearLayout)findViewById(R.id.laySelCX_HXJG);
		tvCX_HXJG=(TextView)findViewById(R.id.tvCX_HXJG);
		laySelCX_TSGL=(LinearLayout)findViewById(R.id.laySelCX_TSGL);
		tvCX_TSGL=(TextView)findViewById(R.id.tvCX_TSGL);
		laySelCX_CSPP=(LinearLayout)findViewById(R.id.laySelCX_CSPP);
		tvCX_CSPP=(TextView)findViewById(R.id.tvCX_CSPP);
		laySelPath=(LinearLayout)findViewById(R.id.laySelPath);
		tvPath=(TextView)findViewById(R.id.tvPath);
		laySelCarNumber = (LinearLayout)findViewById(R.id.laySelCarNumber);
		tvCarNumber = (TextView)findViewById(R.id.tvCarNumber);
		laySIM = (LinearLayout)findViewById(R.id.laySIM);
		edtCarLength = (EditText)findViewById(R.id.edtCarLength);
		edtCarTonnage = (EditText)findViewById(R.id.edtCarTonnage);
		edtFDJH = (EditText)findViewById(R.id.edtFDJH);
		edtMinSpeed = (EditText)findViewById(R.id.edtMinSpeed);
		edtMaxSpeed = (EditText)findViewById(R.id.edtMaxSpeed);
		edtSpeedTimeout = (EditText)findViewById(R.id.edtSpeedOverTime);
		edtNote = (EditText)findViewById(R.id.edtNote);
		laySelCarGroup = (LinearLayout)findViewById(R.id.laySelCarGroup);
		tvCarGroup = (TextView)findViewById(R.id.tvCarGroup);
		edtDevNo = (EditText)findViewById(R.id.edtDevNo);
		edtDevPwd = (EditText)findViewById(R.id.edtDevPwd);
		edtSIM = (EditText)findViewById(R.id.edtSIM);
		edtOilwear = (EditText)findViewById(R.id.edtOilwear);
		edtFuelTankCap = (EditText)findViewById(R.id.edtFuelTankCap);
		edtOfflineOverTime = (EditText)findViewById(R.id.edtOfflineOverTime);
		edtStopOverTime = (EditText)findViewById(R.id.edtStopOverTime);
		edtDriverName = (EditText)findViewById(R.id.edtDriverName);
		edtDriverAddr = (EditText)findViewById(R.id.edtDriverAddr);
		edtDriverTel = (EditText)findViewById(R.id.edtDriverTel);
		edtLinkAddr = (EditText)findViewById(R.id.edtLinkAddr);
		edtLinkman= (EditText)findViewById(R.id.edtLinkman);
		edtLinkTel= (EditText)findViewById(R.id.edtLinkTel);
	}

	/**
	 * Generic single-choice picker: the tapped index selects an entry of list and shows it in v;
	 * the car record reads these labels only later, in submit.
	 */
	private void showSelDialog(String title, final String[] list, final TextView v)
	{
		new YxdAlertDialog.Builder(this)
		.setTitle(title)
		.setItems(list, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				v.setText(list[which]);
			}
		})
		.show();
	}	
	
    public void setFlags(int value, Intent intent)
    {
        // Without the shared car list neither mode can run, so the form stays empty and car stays
        // null.
        if (PtCar.Car == null) return;
        flags = value;
        // car is reused on repeat calls, such as the one made from the fetch callback below, so
        // only the first call creates it; id 0 marks a record that is not yet loaded.
        if (car == null)
        {
            car = new PtCarBase.CarRec();
            car.id = 0;
        }

        if (value == 0) 
        {
        	car.groupId = intent.getIntExtra("groupid", 0);
        	car.carState = PtCarBase.CarState.cs_Offline; // no position yet: offline until the next refresh
        	tvName.setText("添加GPS车辆");
        	YxdAlertDialog.MsgBox(this,"提示","您正要添加的设备还没有车辆信息，请认真填写好车辆信息后，点击“提交”。\n\n注意：添加成功后，平台将以当前日期作为启用时间。");
        	// Add mode takes the group, device number and password from the intent and locks the
        	// device number field, so submit keeps this carKey instead of reading edtDevNo.
        	car.carKey = intent.getStringExtra("devno");
        	edtDevNo.setText(car.carKey);
        	edtDevPwd.setText(intent.getStringExtra("devpwd"));
        	edtDevNo.setEnabled(false);
        	tvCarGroup.setText(PtCarGroup.CarGroup.idToName(car.groupId));
    		// For a smart-phone key this hides the SIM row and disables the detail fields; for
    		// other keys it only shows the SIM row and returns, leaving the fields enabled as laid
    		// out.
    		changeState(false);
        } else
        {
            // The record is loaded only once: the carid extra is looked up in the shared list and
            // copied; an unknown id hides Save and leaves the form blank.
            if (car.id == 0)
            {
                int i = PtCar.Car.indexOfId(intent.getIntExtra("carid", 0));
                if (i < 0)
                {
                    btnSave.setVisibility(View.GONE);
                    return;
                } else
                {
                	car.clone(PtCar.Car.getItem(i));
                }
            }
            tvName.setText("GPS车辆资料");
            edtDevNo.setText(car.carKey);
        	// Leaving the device number field re-evaluates the device type from the typed text, so
        	// the enabled fields follow edits to the key.
        	edtDevNo.setOnFocusChangeListener(new EditText.OnFocusChangeListener(){
    		    public void onFocusChange(View v, boolean hasFocus) {
    		    		if (!hasFocus) changeState(true);
    		    }
    		});
            tvCarGroup.setText(PtCarGroup.CarGroup.idToName(car.groupId));
            tvCarNumber.setText(car.carNumber);
            tvPath.setText(car.path);
            // carType holds up to four comma-separated picker values in the order TGLZ, HXJG,
            // TSGL, CSPP. An empty value shows the default choice in all four. A shorter list,
            // such as the single value submit writes when all four are the default, sets only the
            // leading labels and leaves the rest unchanged.
            if(car.carType==null||car.carType.length()==0){
                tvCX_TGLZ.setText("其他");
                tvCX_HXJG.setText("其他");
                tvCX_TSGL.setText("其他");
                tvCX_CSPP.setText("其他");
            }else{
                String[] s=car.carType.split(",");
                if(s.length>0)
                    tvCX_TGLZ.setText(s[0]);
                if(s.length>1)
                    tvCX_HXJG.setText(s[1]);
                if(s.length>2)
                    tvCX_TSGL.setText(s[2]);
                if(s.length>3)
                    tvCX_CSPP.setText(s[3]);
            }
            
            edtCarLength.setText(car.carLength);
            edtCarTonnage.setText(car.tonnage);
            edtSIM.setText(car.sim);
            edtDriverTel.setText(car.driverTel);
            // oilwear is stored in hundredths: a stored 1250 shows as 12.5, and submit multiplies
            // by 100 and rounds back.
            edtOilwear.setText(String.valueOf(car.oilwear / 100.0));
            edtFuelTankCap.setText(String.valueOf(car.fuelTankCap));
            edtMinSpeed.setText(String.valueOf(car.minSpeed));
            edtMaxSpeed.setText(String.valueOf(car.maxSpeed));
            edtSpeedTimeout.setText(String.valueOf(car.speedTime));
            edtOfflineOverTime.setText(String.valueOf(car.offlineTimeout));
            edtStopOverTime.setText(String.valueOf(car.stopTimeout));
            edtFDJH.setText(car.fdjh);
            edtLinkman.setText(car.linkman);
            edtLinkTel.setText(car.linktel);
            edtLinkAddr.setText(car.linkaddr);
            edtDriverName.setText(car.driver);
            edtDriverTel.setText(car.driverTel);
            edtDriverAddr.setText(car.driveraddr);
            edtNote.setText(car.remark);
            
        	// hasMore tells whether the extended data is already present; when it is, Save is
        	// shown and editing can start at once.
        	if (car.hasMore())
        	{
        		btnSave.setVisibility(View.VISIBLE);
        		changeState(false);
        	} else if (car.id > 0)
        	{
        		btnSave.setVisibility(View.INVISIBLE);
        		Common.showWaitDlg(this,"正在加载车辆数据...");
        		PtCar.Car.GetCarInfoEx(car, new INotifyEvent() 
				{
        			@Override
        			public void exec(Object sender) 
        			{
        				Common.hideWaitDlg();
        				// A null sender or a failed result leaves Save hidden, so a record that
        				// did not load cannot be saved from this screen.
        				if (sender != null)
        				{
        					PtCarManage.PtExecGpsGetCarEx	obj = (PtCarManage.PtExecGpsGetCarEx)sender;
        					if (obj.IsOK)
        					{
                                int	i = PtCar.Car.indexOfId(obj.id);
                                if (i >=0 ) PtCar.Car.getItem(i).clone(obj.car);
        						setFlags( flags, null);
        					}
        				}
					}
        		});
        	}
        }
    }
    
    /**
     * fromInput is true when the user has just left the device number field; in that case the
     * typed key replaces carKey before the type check.
     */
    private void changeState(boolean fromInput)
    {
        if(fromInput)car.carKey = edtDevNo.getText().toString();	//注意及时更新车辆的终端号
        // Keys shorter than 3 characters leave the form unchanged.
        if (car.carKey == null || car.carKey.length() < 3) return;
        boolean b;

        // Smart-phone devices get b = false, which hides the SIM row and disables the fields
        // below. Other devices show the SIM row, and only when called from input do they go on to
        // re-enable the fields, undoing an earlier disable.
        if (PtCar.deviceIsSmartPhone(car.carKey)) //智能终端
        {
            b = false;
            laySIM.setVisibility(View.GONE);
        } else //标准手机
        {
            b = true;
            laySIM.setVisibility(View.VISIBLE);
            if (!fromInput) return;
        }
        edtCarLength.setEnabled(b);
        edtCarTonnage.setEnabled(b);
        tvPath.setEnabled(b);
        tvCarNumber.setEnabled(b);
        laySelCarNumber.setEnabled(b);
        
        laySelPath.setEnabled(b);
        laySelCX_TGLZ.setEnabled(b);
        tvCX_TGLZ.setEnabled(b);
        laySelCX_HXJG.setEnabled(b);
        tvCX_HXJG.setEnabled(b);
        laySelCX_TSGL.setEnabled(b);
        tvCX_TSGL.setEnabled(b);
        laySelCX_CSPP.setEnabled(b);
        tvCX_CSPP.setEnabled(b);
        
        edtOilwear.setEnabled(b);
        edtFuelTankCap.setEnabled(b);
        
        edtMinSpeed.setEnabled(b);
        edtMaxSpeed.setEnabled(b);
        edtSpeedTimeout.setEnabled(b);
        edtOfflineOverTime.setEnabled(b);
        edtStopOverTime.setEnabled(b);
        
        edtFDJH.setEnabled(b);
        
        edtLinkman.setEnabled(b);
        edtLinkTel.setEnabled(b);
        edtLinkAddr.setEnabled(b);
        
        edtDriverName.setEnabled(b);
    }
	
    private void submit()
	{
		// Nothing is submitted if setFlags never created car, for example when PtCar.Car was null.
		if(car==null)return;
		
		car.carNumber=tvCarNumber.getText().toString();
		// In add mode the device number field is disabled and carKey already holds the intent
		// value, so the field is read back only when editing.
		if(flags!=0) car.carKey = edtDevNo.getText().toString();
		car.devPwd = edtDevPwd.getText().toString();
		// The device type of the possibly edited key decides which fields are copied; for
		// smart-phone keys the detail fields keep the values car already held.
		if (!PtCar.deviceIsSmartPhone(car.carKey)) //标准手机才有这些信息
		{
            car.path=tvPath.getText().toString();
            car.carLength=edtCarLength.getText().toString();
            car.tonnage=edtCarTonnage.getText().toString();
            car.sim=edtSIM.getText().toString();
            car.carType=tvCX_TGLZ.getText().toString()+","+tvCX_HXJG.getText().toString()+","+tvCX_TSGL.getText().toString()+","+tvCX_CSPP.getText().toString();
            // Four default choices collapse to one value: 其他,其他,其他,其他 becomes 其他, which setFlags
            // later shows in the first picker only.
            if(car.carType.equals("其他,其他,其他,其他")){
                car.carType="其他";
            }
            // An entry of 12.5 becomes round(12.5 × 100) = 1250; unparsable text falls back to 0.
            car.oilwear=Math.round(MsgCommon.strToFloat(edtOilwear.getText().toString(), 0F)*100.0F);
            car.fuelTankCap=MsgCommon.strToDouble(edtFuelTankCap.getText().toString(), 0D);
            car.minSpeed=MsgCommon.strToInt(edtMinSpeed.getText().toString(), 0);
            car.maxSpeed=MsgCommon.strToInt(edtMaxSpeed.getText().toString(), 0);
            car.speedTime=MsgCommon.strToInt(edtSpeedTimeout.getText().toString(), 0);
            car.offlineTimeout=MsgCommon.strToInt(edtOfflineOverTime.getText().toString(), 0);
            car.stopTimeout=MsgCommon.strToInt(edtStopOverTime.getText().toString(), 0);
            car.fdjh=edtFDJH.getText().toString();
            car.linkman=edtLinkman.getText().toString();
            car.linktel=edtLinkTel.getText().toString();
            car.linkaddr=edtLinkAddr.getText().toString();
            car.createDate=System.currentTimeMillis();
            car.driver=edtDriverName.getText().toString();
        }
        car.driverTel=edtDriverTel.getText().toString();
        car.driveraddr=edtDriverAddr.getText().toString();
        car.remark=edtNote.getText().toString();
	 	
        // While the request is pending, Save is disabled and a wait dialog is shown. Both
        // callbacks hide the dialog and re-enable Save, whatever the outcome.
        if (checkinputvalue(car))
        {
        	btnSave.setEnabled(false);
        	Common.showWaitDlg(this,"正在提交数据，请稍候...");
            if (flags == 0)
            {
            	PtCar.Car.AddCar(car, new INotifyEvent() 
            	{
                    @Override
                    public void exec(Object sender) 
                    {
                    	Common.hideWaitDlg();
                    	btnSave.setEnabled(true);
                    	PtCarManage.PtExecGpsAddCar	obj = (PtCarManage.PtExecGpsAddCar)sender;
                    	// A server error message takes priority over the IsOK flag and is shown in
                    	// a dialog titled with the current screen name.
                    	if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0) 
                    	{
                    		YxdAlertDialog.MsgBox(ui_Gps_CarInfo.this, tvName.getText().toString(), obj.ErrorMessage);
                    	} else if (obj.IsOK)
                        {          
                        	MsgCommon.DisplayToast(ui_Gps_CarInfo.this, "恭喜，添加车辆成功!");
                    		// After a successful add the screen closes.
                    		ui_Gps_CarInfo.this.onBackPressed();      
                        } else
                        {
                        	MsgCommon.DisplayToast(ui_Gps_CarInfo.this, "添加车辆失败");
                        }
					}
                });
            } else
            {
            	PtCar.Car.UpdateCar(car, new INotifyEvent()
                {
                    @Override
                    public void exec(Object sender) 
                    {
                    	Common.hideWaitDlg();
                    	btnSave.setEnabled(true);
                    	PtCarManage.PtExecGpsUpdateCar	obj = (PtCarManage.PtExecGpsUpdateCar)sender;
                    	if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0)
                    	{
                    		YxdAlertDialog.MsgBox(ui_Gps_CarInfo.this, tvName.getText().toString(), obj.ErrorMessage);
                    	} else if (obj.IsOK)
                    	{
                    		MsgCommon.DisplayToast(ui_Gps_CarInfo.this, "保存车辆信息成功");
                    	} else 
                    	{
                    		MsgCommon.DisplayToast(ui_Gps_CarInfo.this, "保存车辆信息失败");
                    	}
                    }
                });
            }
        }
	}
    
    /**
     * Checks run in a fixed order and stop at the first failure, which DispMsg reports as a toast
     * before returning false. The rules are: car number of 7 or 8 characters, device key of at
     * least 8, password of exactly 6, and a driver phone of at least 8.
     */
    private boolean checkinputvalue(PtCarBase.CarRec car)
    {
        if (car.groupId < 0) 
        	return DispMsg("请选择车辆分组");
        else if(car.carType == null || car.carType.length() == 0)
        	return DispMsg("请选择车辆类型");
        else if(car.carNumber == null || car.carNumber.length() > 8 || car.carNumber.length() < 7)
        	return DispMsg("请输入有效的车牌号码");
        else if(car.carKey==null || car.carKey.length() < 8)
        	return DispMsg("请输入有效的终端号码");
        else if(car.devPwd == null || car.devPwd.length() != 6)
        	return DispMsg("请输入有效的终端密码");
        // Only devices that are not smart phones need the SIM, size, tonnage and route checks. For
        // example, a carLength of 40 fails the 0 < length <= 35 range, and unparsable text parses
        // to 0 and fails as well.
        if (!PtCar.deviceIsSmartPhone(car.carKey))
        {
            if (car.sim==null||car.sim.length() < 8) {
            	return DispMsg("请输入SIM卡号");
            }

            double i=MsgCommon.strToDouble(car.carLength,0D);
            if (i<=0D||i>35D)
            {
            	return DispMsg("车长无效");
            }
            i=MsgCommon.strToDouble(car.tonnage,0D);
            if (i<=0D||i>100D){
            	return DispMsg("车辆吨位无效");
            }
            
            if (car.path==null ||car.path.length() < 2)
            {
            	return DispMsg("常跑路线无效");
            }
            
            if (car.remark!=null && car.remark.length() > 100)
            {
                return DispMsg("备注中汉字不能超过50字");
            }
        }
        if (car.driverTel==null || car.driverTel.length() <8)
        {
        	return DispMsg("司机电话无效");
        }
        return true;
    }    
   
    /**
     * Always returns false, so callers can write return DispMsg(...) to report a validation
     * failure in one step.
     */
    private boolean DispMsg(String msg)
    {
    	MsgCommon.DisplayToast(this, msg);
    	return false;
    }
    
    private void selCarNumber()
    {
    	// The car number dialog starts from the current label text and writes its result back to
    	// tvCarNumber, where submit reads it.
    	YxdCarNumberInput	dlg = new YxdCarNumberInput(this, tvCarNumber.getText().toString(),
    			new INotifyEvent() 
    			{
	    			@Override
	    			public void exec(Object sender) 
	    			{
	    				tvCarNumber.setText( ((YxdCarNumberInput)sender).getCarNumber() );
	    			}
    			});
    	dlg.show();
    }
    
    /**
     * Group names and group items are assumed to share indexes: the tapped position picks both the
     * shown name and the id stored in car.groupId. The method returns quietly when no groups are
     * loaded.
     */
    public void selCarGroup()
    {
        final String[] cargroup;
        if(PtCarGroup.CarGroup==null)return;
        cargroup = PtCarGroup.CarGroup.getNames();
        if(cargroup==null)return;
        
        new YxdAlertDialog.Builder(this)
        	.setTitle("请选择车组")
			.setItems(cargroup, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					tvCarGroup.setText(cargroup[which]);
					if(car!=null)
						car.groupId=PtCarGroup.CarGroup.getItem(which).id;
					
				}
			})
			.show();
    }   
}
