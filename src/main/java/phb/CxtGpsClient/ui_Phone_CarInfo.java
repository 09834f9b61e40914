/*
 * An Android screen for adding a vehicle record or editing one held in the shared PtPhoneCar.Car
 * list. onCreate binds the views through initUI and wires picker dialogs that write their choice
 * back into text views. It then reads flags, carid and position from the launching Intent and
 * passes control to setFlags, which picks add or edit mode and fills the form. submit rebuilds a
 * record from the form, checks it with checkinputvalue and sends AddCar or UpdateCar depending on
 * flags. Both setFlags and submit decide the mode from the same three fields, and each network
 * callback re-enables Save through hideWaitDlg.
 */
package phb.CxtGpsClient;

import GalviZa.Common;
import GalviZa.YxdAlertDialog;

import android.app.Activity;
import android.app.Dialog;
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

import phb.common.UserInfoRec;
import phb.data.PtLbmp;
import phb.data.PtLbmp.LbmpCarMoreRec;
import phb.data.PtLbmp.LbmpCarRec;
import phb.data.PtLbmpManage.PtExecLbmpAddCar;
import phb.data.PtLbmpManage.PtExecLbmpGetCarEx;
import phb.data.PtLbmpManage.PtExecLbmpUpdateCar;
import phb.data.PtPhoneCar;
import phb.data.PtUser;

import ui.common.YxdCarNumberInput;
import ui.common.YxdCityMultipleSelect;

public class ui_Phone_CarInfo extends Activity {

	private TextView tvName;
	private Button btnSave;
	private EditText edtDriver;
	private EditText edtPhone;
	private EditText edtCarLength;
	private EditText edtCarTonnage;
	private LinearLayout laySelCX_TGLZ;
	private TextView tvCX_TGLZ;
	private LinearLayout laySelCX_HXJG;
	private TextView tvCX_HXJG;
	private LinearLayout laySelCX_TSGL;
	private TextView tvCX_TSGL;
	private LinearLayout laySelCX_CSPP;
	private TextView tvCX_CSPP;
	private EditText edtRemark;
	private EditText edtCheGao;
	private EditText edtCheKuan;
	private EditText edtRongJi;
	private LinearLayout laySelCarNumber;
	private TextView tvCarNumber;
	private LinearLayout laySelPath;
	private TextView tvPath;
	private EditText edtFDJH;
	private EditText edtCheJiaHaoMa;
	private EditText edtBaoXianKaHao;
	private EditText edtYunYingZhengShu;
	private EditText edtLinkman;
	private EditText edtLinkTel;
	private EditText edtLinkPhone;
	private EditText edtLinkIDCard;
	private EditText edtLinkAddr;
	private EditText edtDriverTel;
	private EditText edtDriverOtherTel;
	private EditText edtJiaShiZhiZhao;
	private EditText edtDriverIDCard;
	private EditText edtDriverAddr;
	
	
	
	/**
	 * Mode switch: 0 means add, nonzero means edit; setFlags falls back to 0 when the record to
	 * edit cannot be found.
	 */
	private int flags=0;
	
	/**
	 * Id of the record being edited; 0 for a fresh add form, -1 after a failed lookup in setFlags.
	 */
	private int carid=0;
	/**
	 * Index hint into PtPhoneCar.Car, used only after its id is checked against carid.
	 */
	private int position=0;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);    
		setContentView(R.layout.ui_phone_carinfo);
		
		Button btnBack=(Button)findViewById(R.id.btnBack);
		// Routed through onBackPressed so the back button and the "返回" dialog button behave the
		// same.
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}});
		// Must run before the listeners below, since they dereference the fields it assigns;
		// registering them first would throw a NullPointerException.
		this.initUI();
		this.btnSave.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				submit();
			}});

        laySelCX_TGLZ.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelDialog("拖挂及轮轴",PtLbmp.CX_TGLZ,tvCX_TGLZ);
			}
        });
        laySelCX_HXJG.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelDialog("货箱结构",PtLbmp.CX_HXJG,tvCX_HXJG);
			}
        });
        laySelCX_TSGL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelDialog("特殊功能",PtLbmp.CX_TSGL,tvCX_TSGL);
			}
        });
        laySelCX_CSPP.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelDialog("厂商品牌",PtLbmp.CX_CSPP,tvCX_CSPP);
			}
        });
        laySelCarNumber.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// The dialog opens with the currently shown plate, and its callback writes the
				// result back into tvCarNumber, which submit reads as the record name.
				YxdCarNumberInput dlg=new YxdCarNumberInput(ui_Phone_CarInfo.this,tvCarNumber.getText().toString(),
						new INotifyEvent(){
							@Override
							public void exec(Object sender) {
								tvCarNumber.setText(
									((YxdCarNumberInput)sender).getCarNumber()
									);
							}});
				dlg.show();
			}});
        
        laySelPath.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Same pattern as the plate picker; the selected city names become info.path on
				// submit.
				YxdCityMultipleSelect dlg=new YxdCityMultipleSelect(ui_Phone_CarInfo.this,tvPath.getText().toString(),
						new INotifyEvent(){
							@Override
							public void exec(Object sender) {
								tvPath.setText(
									((YxdCityMultipleSelect)sender).getSelectCityName()
									);
							}});
				dlg.show();
			}});
        
		// Missing extras give carid -1 and position -1, which makes setFlags choose add mode or
		// fall back to a lookup by id.
		Intent intent=this.getIntent();
		flags=intent.getIntExtra("flags", 0);
		carid=intent.getIntExtra("carid", -1);
		position=intent.getIntExtra("position", -1);
		
		// Called last because it reads carid and position, which are set just above.
		setFlags(flags);
	}
	

	/**
	 * Closes the wait dialog and re-enables Save, which submit disables before each request.
	 */
	private void hideWaitDlg(){
		Common.hideWaitDlg();
		if(this.btnSave!=null){
			this.btnSave.setEnabled(true);
		}
	}
	

	/**
	 * Shows the list as choices; picking entry which copies list[which] into v. For example,
	 * picking index 2 of PtLbmp.CX_HXJG puts that string into tvCX_HXJG, which submit later joins
	 * into carType.
	 */
	private void showSelDialog(String title,final String[] list,final TextView v){

		new YxdAlertDialog.Builder(this)
		.setTitle(title)
		.setItems(list,
        		new android.content.DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						v.setText(list[which]);
					}})
		.show();
	}
	/**
	 * Overload for callers that need their own handler instead of copying text into a view.
	 */
	protected void showSelDialog(String title,final String[] list,
			DialogInterface.OnClickListener onclick) {
		new YxdAlertDialog.Builder(this)
		.setTitle(title)
		.setItems(list,onclick)
		.show();
	}
	
	/**
	 * Looks up every view by id; it only works after setContentView has loaded the layout.
	 */
	private void initUI(){
		this.tvName=(TextView)this.findViewById(R.id.tvName);
		this.btnSave=(Button)this.findViewById(R.id.btnSave);
		
		this.laySelCarNumber=(LinearLayout)findViewById(R.id.laySelCarNumber);
		this.tvCarNumber=(TextView)findViewById(R.id.tvCarNumber);
		
		this.edtDriver=(EditText)findViewById(R.id.edtDriver);
		this.edtPhone=(EditText)findViewById(R.id.edtPhone);
		this.edtCarLength=(EditText)findViewById(R.id.edtCarLength);
		this.edtCarTonnage=(EditText)findViewById(R.id.edtCarTonnage);
		
        this.laySelPath=(LinearLayout)findViewById(R.id.laySelPath);
		this.tvPath=(TextView)findViewById(R.id.tvPath);
		
		this.laySelCX_TGLZ=(LinearLayout)findViewById(R.id.laySelCX_TGLZ);
        this.tvCX_TGLZ=(TextView)findViewById(R.id.tvCX_TGLZ);
        this.laySelCX_HXJG=(LinearLayout)findViewById(R.id.laySelCX_HXJG);
        this.tvCX_HXJG=(TextView)findViewById(R.id.tvCX_HXJG);
        this.laySelCX_TSGL=(LinearLayout)findViewById(R.id.laySelCX_TSGL);
        this.tvCX_TSGL=(TextView)findViewById(R.id.tvCX_TSGL);
        this.laySelCX_CSPP=(LinearLayout)findViewById(R.id.laySelCX_CSPP);
        this.tvCX_CSPP=(TextView)findViewById(R.id.tvCX_CSPP);
        
        this.edtCheGao=(EditText)findViewById(R.id.edtCheGao);
        this.edtCheKuan=(EditText)findViewById(R.id.edtCheKuan);
        this.edtRongJi=(EditText)findViewById(R.id.edtRongJi);
        this.edtFDJH=(EditText)findViewById(R.id.edtFDJH);
        this.edtCheJiaHaoMa=(EditText)findViewById(R.id.edtCheJiaHaoMa);
        this.edtBaoXianKaHao=(EditText)findViewById(R.id.edtBaoXianKaHao);
        this.edtYunYingZhengShu=(EditText)findViewById(R.id.edtYunYingZhengShu);
        this.edtLinkman=(EditText)findViewById(R.id.edtLinkman);
        this.edtLinkTel=(EditText)findViewById(R.id.edtLinkTel);
        this.edtLinkPhone=(EditText)findViewById(R.id.edtLinkPhone);
        this.edtLinkIDCard=(EditText)findViewById(R.id.edtLinkIDCard);
        this.edtLinkAddr=(EditText)findViewById(R.id.edtLinkAddr);
        this.edtDriverTel=(EditText)findViewById(R.id.edtDriverTel);
        this.edtDriverOtherTel=(EditText)findViewById(R.id.edtDriverOtherTel);
        this.edtJiaShiZhiZhao=(EditText)findViewById(R.id.edtJiaShiZhiZhao);
        this.edtDriverIDCard=(EditText)findViewById(R.id.edtDriverIDCard);
        this.edtDriverAddr=(EditText)findViewById(R.id.edtDriverAddr);
        this.edtRemark=(EditText)findViewById(R.id.edtRemark);
        
	}
	
	public void setFlags(int value) {
		this.flags=value;

		LbmpCarRec info;

		// Add mode: carid is forced to 0, and an empty record with an empty more part is built so
		// viewMoreInfo blanks the extended fields.
		if(value==0||this.carid<0){
			this.carid=0;
			info=new LbmpCarRec();			
			this.tvName.setText("添加车辆");
			this.btnSave.setText("提交");
			info.more=new LbmpCarMoreRec();
		}else{
			// Position is only a hint. It is reused when the item there exists and has the same
			// id. Otherwise the list is searched by id: position 3 holding id 12 while carid is 7
			// leads to indexOfId(7).
			int i=this.position;
			if (i < 0 || PtPhoneCar.Car.getItem(i)==null
					|| PtPhoneCar.Car.getItem(i).id!=this.carid) {
				i = PtPhoneCar.Car.indexOfId(this.carid);
			}
			// Record not found: the screen reverts to add mode with carid -1, and submit carries
			// that value into info.id.
			if(i<0){
				this.tvName.setText("添加车辆");
				this.btnSave.setText("提交");	
				this.flags=0;
				this.carid=-1;
				info=new LbmpCarRec();		
				info.more=new LbmpCarMoreRec();
			}else{
				// Edit mode shows the list's own record object rather than a copy made here.
				info=PtPhoneCar.Car.getItem(i);
				this.tvName.setText("车辆信息");
				this.btnSave.setText("保存");
			}
		}
		this.tvCarNumber.setText(info.name);
		this.edtDriver.setText(info.driver);
		this.edtPhone.setText(info.phone);
		this.edtCarLength.setText(info.length);
		this.edtCarTonnage.setText(info.duWei);
		this.tvPath.setText(info.path);
		
		// carType stores four comma-joined parts. When it is empty or missing, all four pickers
		// show "其他". A shorter value such as "A,B" sets only the first two, and the last two keep
		// their current text.
		if(this.carid<0||info.carType==null||info.carType.length()==0){
			this.tvCX_TGLZ.setText("其他");
			this.tvCX_HXJG.setText("其他");
			this.tvCX_TSGL.setText("其他");
			this.tvCX_CSPP.setText("其他");
		}else{
			String[] s=info.carType.split(",");
			if(s.length>0) this.tvCX_TGLZ.setText(s[0]);
			if(s.length>1) this.tvCX_HXJG.setText(s[1]);
			if(s.length>2) this.tvCX_TSGL.setText(s[2]);
			if(s.length>3) this.tvCX_CSPP.setText(s[3]);
		}
		this.edtCheGao.setText(info.cheGao);
		this.edtCheKuan.setText(info.cheKuan);
		this.edtRongJi.setText(info.rongJi);
		
		// Extended details already present are shown at once; otherwise, in edit mode, they are
		// fetched.
		if(info.more!=null){			
			btnSave.setVisibility(View.VISIBLE);
			viewMoreInfo(info);
		}else if(this.carid>=0&&this.flags!=0){
			// extended details not loaded yet: fetch them before allowing a save
			btnSave.setVisibility(View.GONE);
			Common.showWaitDlg(this,"正在加载车辆数据...");
			PtPhoneCar.Car.GetCarInfoEx(info,
					new INotifyEvent(){
						@Override
						public void exec(Object sender) {
							hideWaitDlg();
							
							// A null result leaves Save hidden, so the record cannot be saved with
							// blank extended fields; the wait dialog is closed either way.
							if(sender==null) return;
							PtExecLbmpGetCarEx obj=(PtExecLbmpGetCarEx)sender;
							viewMoreInfo(obj.car);
							
							btnSave.setVisibility(View.VISIBLE);
						}});
		}
	}
	
	/**
	 * Requires info.more to be non-null; the callers above create it or check it first.
	 */
	private void viewMoreInfo(LbmpCarRec info) {
		this.edtFDJH.setText(info.more.FDJH);
		this.edtCheJiaHaoMa.setText(info.more.CheJiaHaoMa);
		this.edtBaoXianKaHao.setText(info.more.BaoXianKaHao);
		this.edtYunYingZhengShu.setText(info.more.YunYingZhengShu);
		this.edtLinkman.setText(info.more.Linkman);
		this.edtLinkTel.setText(info.more.LinkTel);
		this.edtLinkPhone.setText(info.more.LinkPhone);
		this.edtLinkIDCard.setText(info.more.LinkIDCard);
		this.edtLinkAddr.setText(info.more.LinkAddr);
		this.edtDriverTel.setText(info.more.DriverTel);
		this.edtDriverOtherTel.setText(info.more.DriverOtherTel);
		this.edtJiaShiZhiZhao.setText(info.more.JiaShiZhiZhao);
		this.edtDriverIDCard.setText(info.more.DriverIDCard);
		this.edtDriverAddr.setText(info.more.DriverAddr);
		this.edtRemark.setText(info.more.Remark);
	}

	private void submit() {
		// Without a logged-in user's info the tap does nothing and shows no message.
		if(PtUser.User==null||PtUser.User.Info==null) return;
		UserInfoRec Info=PtUser.User.Info;
		
		// Only a DoContract value of 2 may submit; any other value returns silently.
		if(Info.DoContract!=2) return;

		LbmpCarRec info = new LbmpCarRec();
		info.id = 0;
		// In add mode the id comes from carid (0, or -1 after a failed lookup). In edit mode the
		// stored record is cloned so fields the form does not show are kept; if it is not found,
		// the id stays 0.
		if(this.carid<0||this.flags==0){
			info.id=this.carid;
		}else{
			int i=this.position;
			if (i < 0 || PtPhoneCar.Car.getItem(i)==null
					|| PtPhoneCar.Car.getItem(i).id!=this.carid) {
				i = PtPhoneCar.Car.indexOfId(this.carid);
			}
			if(i>=0){
				info.clone(PtPhoneCar.Car.getItem(i));
			}
		}
				
		info.uid = PtUser.User.getUID();
		// stateCode is reset to 0 only when the phone is new or changed; an unchanged phone keeps
		// the cloned stateCode.
		if(info.phone==null||info.phone.equals(this.edtPhone.getText().toString()) == false) {
			info.phone = this.edtPhone.getText().toString();
			info.stateCode = 0;
		}
		info.name = this.tvCarNumber.getText().toString();
		info.carType = this.tvCX_TGLZ.getText().toString()+","+this.tvCX_HXJG.getText().toString()+","+this.tvCX_TSGL.getText().toString()+","+this.tvCX_CSPP.getText().toString();
		// Four "其他" picks collapse to a single "其他"; when reloaded, setFlags splits that into one
		// part and sets only the first picker.
		if(info.carType.equals("其他,其他,其他,其他")) info.carType="其他";
		
		info.length = this.edtCarLength.getText().toString();
		info.cheKuan = this.edtCheKuan.getText().toString();
		info.cheGao = this.edtCheGao.getText().toString();
		info.duWei = this.edtCarTonnage.getText().toString();
		info.rongJi = this.edtRongJi.getText().toString();

		
		info.path = this.tvPath.getText().toString();
		info.driver = this.edtDriver.getText().toString();
		info.username = "";
		
		// A cloned record may have no extended part, so one is created before the form values are
		// written into it.
		if(info.more==null){
			info.more=new LbmpCarMoreRec();
		}
		info.more.FDJH=this.edtFDJH.getText().toString();
		info.more.CheJiaHaoMa=this.edtCheJiaHaoMa.getText().toString();
		info.more.BaoXianKaHao=this.edtBaoXianKaHao.getText().toString();
		info.more.YunYingZhengShu=this.edtYunYingZhengShu.getText().toString();
		info.more.Linkman=this.edtLinkman.getText().toString();
		info.more.LinkTel=this.edtLinkTel.getText().toString();
		info.more.LinkPhone=this.edtLinkPhone.getText().toString();
		info.more.LinkIDCard=this.edtLinkIDCard.getText().toString();
		info.more.LinkAddr=this.edtLinkAddr.getText().toString();
		info.more.JiaShiZhiZhao=this.edtJiaShiZhiZhao.getText().toString();
		info.more.DriverTel=this.edtDriverTel.getText().toString();
		info.more.DriverOtherTel=this.edtDriverOtherTel.getText().toString();
		info.more.DriverIDCard=this.edtDriverIDCard.getText().toString();
		info.more.DriverAddr=this.edtDriverAddr.getText().toString();
		info.more.Remark=this.edtRemark.getText().toString();
		
		// A non-empty result lists every failed check on its own line, and nothing is sent to the
		// server.
		String s = checkinputvalue(info);
		if (s != null && s.length() != 0) {
			YxdAlertDialog.MsgBox(this, 
					this.tvName.getText().toString(),
					"您输入的信息不正确: \n\n" + s);
			return;
		}
		
		// Blocks a second tap while the request runs; hideWaitDlg undoes this in both callbacks.
		this.btnSave.setEnabled(false);
		if(this.flags==0){
			Common.showWaitDlg(this, "正在提交数据，请稍候...");
			PtPhoneCar.Car.AddCar(info,new INotifyEvent(){
				@Override
				public void exec(Object sender) {
					hideWaitDlg();
					PtExecLbmpAddCar obj=(PtExecLbmpAddCar)sender;
					// A server error message takes precedence over IsOK, and if neither is set a
					// generic failure toast is shown.
					if(obj.ErrorMessage!=null&&obj.ErrorMessage.length()>0){
						YxdAlertDialog.MsgBox(ui_Phone_CarInfo.this, 
								tvName.getText().toString(),obj.ErrorMessage);
					}else if(obj.IsOK){
						Dialog dialog=new YxdAlertDialog.Builder(ui_Phone_CarInfo.this)
						.setTitle(tvName.getText().toString())
						.setMessage("恭喜，添加车辆成功！")
						.setNegativeButton("返回",new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								onBackPressed();
							}})
						.setPositiveButton("继续添加",new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// "继续添加" resets to a blank add form through clear, while "返回"
								// leaves the screen.
								clear();						
							}}).create();
						dialog.show();						
					}else{
						MsgCommon.DisplayToast(ui_Phone_CarInfo.this,"添加车辆失败!");
					}
				}});
		}else{
			Common.showWaitDlg(this, "正在保存修改，请稍候...");
			PtPhoneCar.Car.UpdateCar(info,new INotifyEvent(){
				@Override
				public void exec(Object sender) {
					hideWaitDlg();
					PtExecLbmpUpdateCar obj=(PtExecLbmpUpdateCar)sender;
					if(obj.ErrorMessage!=null&&obj.ErrorMessage.length()>0){
						YxdAlertDialog.MsgBox(ui_Phone_CarInfo.this, 
								tvName.getText().toString(),obj.ErrorMessage);
					}else if(obj.IsOK){
						// After a successful update the screen stays open with the edited values
						// still in the form.
						MsgCommon.DisplayToast(ui_Phone_CarInfo.this, "保存车辆信息成功");
					}else{
						MsgCommon.DisplayToast(ui_Phone_CarInfo.this, "保存车辆信息失败");
					}}});					
		}
	}
	
	/**
	 * Builds one bullet line per failed rule, and an empty string means the record is valid.
	 * Length must be in (0,35] and tonnage in (0,100]. Text that cannot be parsed becomes 0.0 and
	 * fails, so "12.5" passes and "abc" does not. The plate must be 7 or 8 characters, the driver
	 * non-empty, the phone at least 10 characters and the path at least 2. The remark must hold no
	 * "~" and at most 100 characters. info.more must be non-null, which submit ensures.
	 */
	private String checkinputvalue(LbmpCarRec info) {
		String s="";
		double i=MsgCommon.strToDouble(info.length, 0.0);
		if(i<=0||i>35){
			s+=" ● 车长无效!\n";
		}
		i=MsgCommon.strToDouble(info.duWei, 0.0);
		if(i<=0||i>100){
			s+=" ● 车辆吨位无效!\n";
		}
		if(info.name==null||info.name.length()>8||info.name.length()<7){
			s+=" ● 车牌号码无效!\n";
		}
		if(info.driver==null||info.driver.length()<1){
			s+=" ● 司机姓名未填写!\n";
		}
		if(info.phone==null||info.phone.length()<10){
			s+=" ● 随机手机填写不正确!\n";
		}
		if(info.path==null||info.path.length()<2){
			s+=" ● 期望流向无效!\n";
		}
		
		if(info.more.Remark!=null&&info.more.Remark.indexOf("~")>=0){
			s+=" ● 请勿在备注中输入特殊字符“~”!\n";
		}
		if(info.more.Remark!=null&&info.more.Remark.length()>100){
			s+=" ● 备注中汉字不能超过50字!\n";
		}

		return s;
	}

	/**
	 * Resets to add mode; setFlags(0) takes the add branch whatever carid holds, rebuilding a
	 * blank form with fresh picker defaults.
	 */
	private void clear() {
		this.flags=0;
		this.carid=0;
		setFlags(0);
	}	
}
