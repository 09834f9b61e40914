/*
 * Drives one screen in three modes picked by the "flags" intent extra: editing the signed-in
 * user's profile (0), changing or first setting the password (1), and registering a new account
 * (2). onCreate binds views and click handlers, then setFlags shows the sections for the mode and
 * fills fields from PtUser.User.Info. register builds a UserInfoRec from the form and checks it
 * with checkinputvalue. It then sends the record through PtUser.User's Update, ModifyPwd or
 * Register with a callback that reports the result and leaves the screen on success. A shared wait
 * dialog disables the two action buttons while a request is in flight.
 */
package phb.CxtGpsClient;

import GalviZa.Common;
import GalviZa.PtDownloadRes;
import GalviZa.YxdAlertDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.CityManage;
import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import phb.common.UserInfoRec;
import phb.data.PtCommon;
import phb.data.PtConfig;
import phb.data.PtUser;
import phb.data.PtUserManage;

import ui.common.YxdSelectCity;

//用户注册 或 更新资料
//flags: 0=查看/修改资料 1=修改密码 2=注册新用户
public class ui_Register extends Activity 
{
	/**
	 * Mode value: 0 profile, 1 password, 2 register. It is read from the intent in onCreate and
	 * drives setFlags, register, checkinputvalue and which pickers may be used.
	 */
	private int flags=0;
	
	private ImageView imgIcon;
	private Button register_btn;
	private Button testuser_btn;
	private Button btnSubmit;
	private TextView tvName;

	private LinearLayout reg_selicon,reg_selcity,reg_selusertype;  	
    private EditText reg_username,reg_lastpassword,reg_password,reg_password2,
    	reg_realname,reg_nickname,reg_corpname,reg_tel,reg_phone;
    private TextView reg_city,reg_usertype;  	
    
	private LinearLayout layMoreInfo,layUserInfo,layBaseInfo,lay_lastpassword;
	private TextView tv_lastpassword;
	
	/**
	 * City and user type chosen in the pickers. In mode 0 they are seeded from the current
	 * profile; in mode 2 both start at 0, meaning "not chosen".
	 */
	private int citycode=0;
	private int utype=0;
	
	/**
	 * True when the current profile has a null or empty password, so mode 1 hides the old-password
	 * row and register skips the old-password comparison.
	 */
	private boolean isFirstSetPwd=false; //第一次设置密码
	
	@Override
	public void onBackPressed()
	{
		// During registration there may be no earlier screen to return to, so back opens the login
		// screen and closes this one. The success callbacks also leave through here.
		if(flags==2)
			gotoLogin();
		else 
			super.onBackPressed();
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
		// selicon starts ui_SelIcon for a result it never reads, so the new icon is picked up from
		// PtUser.User.Info when this screen comes back to the front in profile mode.
		if(flags==0)
		{
			if( PtUser.User!=null && PtUser.User.Info!=null)
			{ //调整了头像 
				imgIcon.setImageBitmap(PtUser.userIconToResId(this,PtUser.User.Info.Icon));
			}
		}
    }	

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        //去掉标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.ui_register);
        
        tvName=(TextView)this.findViewById(R.id.tvName);
        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {ui_Register.this.onBackPressed();}});
        
        Intent it = getIntent();
        flags=it.getIntExtra("flags", 0);
        
        // initUI must run before the listeners below are attached and before setFlags, because
        // both use the view fields it fills.
        initUI();
        
        register_btn.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {register();}});
        btnSubmit.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {register(); }});
        if(flags==2)
        	 testuser_btn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){testuser();}});
        
        reg_selcity.setOnClickListener(new View.OnClickListener() {public void onClick(View v) { selcity(); }});
        reg_selusertype.setOnClickListener(new View.OnClickListener() {public void onClick(View v) { selusertype(); }});
        reg_selicon.setOnClickListener(new View.OnClickListener() {public void onClick(View v) { selicon(); }});
        
        setFlags(flags);
	}	
	
	private void initUI()
	{
        imgIcon = (ImageView) findViewById(R.id.imgicon);
        reg_lastpassword=(EditText)findViewById(R.id.reg_lastpassword);
        // Both fields point at the same input. In mode 1 it holds the old password; in mode 2
        // setFlags relabels its row and uses it as the username box.
        reg_username=(EditText)this.findViewById(R.id.reg_lastpassword);
        reg_password=(EditText)findViewById(R.id.reg_password);
        reg_password2=(EditText)findViewById(R.id.reg_password2);
        reg_realname=(EditText)findViewById(R.id.reg_realname);
        reg_corpname=(EditText)findViewById(R.id.reg_corpname);

		reg_selicon = (LinearLayout) this.findViewById(R.id.reg_selicon);
		reg_selcity = (LinearLayout) this.findViewById(R.id.reg_selcity);
		reg_city=(TextView)this.findViewById(R.id.tvcity);
		reg_selusertype = (LinearLayout) this.findViewById(R.id.reg_selusertype);
		reg_usertype=(TextView)this.findViewById(R.id.tvusertype);
        
        reg_phone=(EditText)findViewById(R.id.reg_phone);
        reg_nickname=(EditText)findViewById(R.id.reg_nickname);
        reg_tel=(EditText)findViewById(R.id.reg_tel);
        
        register_btn = (Button) findViewById(R.id.btnSave);
        testuser_btn = (Button) findViewById(R.id.btnUserTest);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        
        layUserInfo=(LinearLayout)findViewById(R.id.layUserInfo);
        layBaseInfo=(LinearLayout)findViewById(R.id.layBaseInfo);
        layMoreInfo=(LinearLayout)findViewById(R.id.layMoreInfo);
        lay_lastpassword=(LinearLayout)findViewById(R.id.lay_lastpassword);
        tv_lastpassword=(TextView)findViewById(R.id.tv_lastpassword);
	}
	
	//设置标题/按钮文字/用户数据 
	public void setFlags(int value)
	{
		// Reads PtUser.User.Info with no null check, so a user object must exist before this
		// screen opens in any mode.
		flags=value;
		UserInfoRec info=PtUser.User.Info;
		if(flags==0)
		{
			tvName.setText("我的用户资料");
			layBaseInfo.setVisibility(View.GONE); 
			layMoreInfo.setVisibility(View.VISIBLE);
			layUserInfo.setVisibility(View.VISIBLE); 

			register_btn.setText("保存");

	        reg_realname.setText(info.RealName);
	        reg_nickname.setText(info.NickName);
	        reg_corpname.setText(info.CorpName);
	        
	        reg_city.setText(info.getCityName());
	        reg_phone.setText(info.MobileNo);
	        reg_tel.setText(info.Tel);
	        reg_usertype.setText(info.getUserTypeStr()); 
	        citycode=info.CityCode;
	        utype=info.UType;
	        reg_city.setTextColor(Color.GRAY);
	        reg_usertype.setTextColor(Color.GRAY);
	        
	        btnSubmit.setText("保存");
	        btnSubmit.setVisibility(View.VISIBLE);
	        reg_selicon.setVisibility(View.VISIBLE);
	        
	        imgIcon.setImageBitmap(PtUser.userIconToResId(this,info.Icon));
	        downRes();
		}
		else if(flags==1)
		{
			// A null or empty stored password counts as never set. Example: Password "" gives
			// isFirstSetPwd true, so the title reads "set password" and no old password is asked
			// for.
			isFirstSetPwd=(info.Password==null || info.Password.length()==0);
			if(isFirstSetPwd)
			{
				lay_lastpassword.setVisibility(View.GONE); 
				tv_lastpassword.setText("*新密码");
				tvName.setText("设置密码");
			}
			else 
				tvName.setText("修改密码");

			layMoreInfo.setVisibility(View.GONE);
			layBaseInfo.setVisibility(View.VISIBLE);
			layUserInfo.setVisibility(View.VISIBLE);
			testuser_btn.setVisibility(View.GONE);
			register_btn.setText("确定");
			btnSubmit.setVisibility(View.GONE);
		}
		else if(flags==2)
		{
			tvName.setText("注册新用户");
	
			layBaseInfo.setVisibility(View.VISIBLE); 
			layMoreInfo.setVisibility(View.VISIBLE);
			layUserInfo.setVisibility(View.VISIBLE); 
	        testuser_btn.setVisibility(View.VISIBLE);
	        register_btn.setText("注册");
	        
	        // Turns the old-password row into the username row, with plain-text input so the name
	        // isn't masked.
	        tv_lastpassword.setText("*用户名称");
	        reg_username.setHint("请设置用户名称");
	        reg_password.setHint("请设置登录密码");
	        // The label shows a fixed type name while utype is reset to 0 below, so if the user
	        // never opens the type picker, type 0 is submitted.
	        reg_usertype.setText("车主");
	        reg_username.setInputType(InputType.TYPE_CLASS_TEXT);
	        
	        citycode=0;
	        utype=0;
	        btnSubmit.setVisibility(View.VISIBLE);
	        reg_selicon.setVisibility(View.GONE);        
	        downRes();
		}
	}
	
	//下载头像资源
	private void downRes()
	{
		// After the avatar resources download, the shared PtCommon change flags are raised and the
		// icon is redrawn from the current profile, if there is one.
		PtDownloadRes.downlaodRes(this, 1, "正在下载头像资源...", 
				new INotifyEvent() {public void exec(Object sender) {
					PtCommon.isMsgListChange=true;
					PtCommon.isSelfDataChange=true;
					PtCommon.isFriendChange=true;
					if(PtUser.User.Info!=null)
						imgIcon.setImageBitmap(PtUser.userIconToResId(ui_Register.this,PtUser.User.Info.Icon));
				}}, 
				null);		
	}
	
	
	private void testuser()
	{
    	//用户名称判断
       	if(reg_username.getText().length()<1)
       		DispMsg("请填写用户名称");
       	else {
    		// Only the name typed in the shared input is sent. The callback treats IsOK as "name
    		// already taken", not as success.
    		showWaitDlg("正在检测...");
    		PtUser.User.CheckUser(reg_username.getText().toString(), new INotifyEvent() {public void exec(Object sender) {		
    			ui_Register.this.hideWaitDlg();
    			if (sender!=null)
    			{
    				PtUserManage.PtExecCheckUser obj = (PtUserManage.PtExecCheckUser)sender;
    				if(obj.ErrorMessage!=null && obj.ErrorMessage.length()>0) {
    					YxdAlertDialog.MsgBox(ui_Register.this, ui_Register.this.tvName.getText().toString(), obj.ErrorMessage);
    				}
    				else if(obj.IsOK) {
    					ui_Register.this.DispMsg("用户“"+obj.UserName+"”已经存在");
    				}
    				else{
    					ui_Register.this.DispMsg("恭喜，用户“"+obj.UserName+"”可以注册");
    				}
    			}
    		}});
       	}
	}
	
	
	private void register()
	{
	   	// Any flags value outside 0..2 does nothing: no record is built and no request is sent.
	   	if(flags>2 || flags<0) return;
	   	UserInfoRec info = new UserInfoRec();
	   	
		if(flags==0)
		{
	        // Only the five editable text fields are overwritten afterwards. Every other field,
	        // including city, type and icon, is whatever clone puts into the new record.
	        info.clone(PtUser.User.Info); //更改内容前先克隆一份对象 
	        info.RealName=reg_realname.getText().toString();
	        info.NickName=reg_nickname.getText().toString();
	        info.CorpName=reg_corpname.getText().toString();        
	        info.MobileNo=reg_phone.getText().toString();
	        info.Tel= reg_tel.getText().toString();	        
		}
		else if(flags==1) //更改密码
		{
			//比较先前密码
			if(!isFirstSetPwd && !reg_lastpassword.getText().toString().equals(PtUser.User.getPassword()))
			{
				MsgCommon.DisplayToast(this, "请输入正确的原始密码"); return;
			}
	        info.Password=reg_password.getText().toString();
		}
		else if(flags==2)
		{
			// If no city was picked in the dialog, the code tries to recover a code from the label
			// text. Example: "A-B" splits into ["A","B"] and the last part "B" is passed to
			// CityNameToCityCode. An empty label splits into one empty string, so citycode stays
			// 0.
			if(citycode==0)
			{
				String[] code=reg_city.getText().toString().split("-");
				if(code==null || code.length==0 || code[0].length()==0)
				{
					citycode=0;
				}
				else {
					String city=code[code.length-1];
					citycode= CityManage.CityNameToCityCode(city);
				}
			}
			// A code of 0 or less is not copied into the record, so checkinputvalue then rejects
			// it with the "choose your city" message.
			if(citycode>0)
				info.CityCode=citycode;
	        info.UType=utype; 
	        
	        info.RealName=reg_realname.getText().toString();
	        info.NickName=reg_nickname.getText().toString();
	        info.CorpName=reg_corpname.getText().toString();        
	        info.MobileNo=reg_phone.getText().toString();
	        info.Tel= reg_tel.getText().toString();	
	        
	        info.UserName=reg_username.getText().toString();
	        info.Password=reg_password.getText().toString();
		}
		
        // checkinputvalue has already shown a toast for the first failed rule, so nothing more is
        // needed here.
        if (!checkinputvalue(info)) return; //检测到错误直接返回
    	//提交注册信息
        register_btn.setEnabled(false);
    	// The wait text is built from the button's current label ("save", "confirm" or
    	// "register"), which setFlags set for the mode.
    	showWaitDlg("正在"+register_btn.getText().toString()+"，请稍候...");
    	
    	// Shared by the update and register paths. A null sender only closes the wait dialog. An
    	// error message takes priority over IsOK. On success in register mode, the new name and
    	// password are stored in PtConfig.Config before leaving.
    	INotifyEvent callback=new INotifyEvent() { @Override public void exec(Object sender)  
            	{
        			ui_Register.this.hideWaitDlg();
        			if(sender!=null)
        			{
	        			PtUserManage.PtExecRegOrUpdate obj = (PtUserManage.PtExecRegOrUpdate)sender;
	        			if(obj.ErrorMessage!=null && obj.ErrorMessage.length()>0)  {
	    		        	YxdAlertDialog.MsgBox(ui_Register.this, ui_Register.this.tvName.getText().toString(), obj.ErrorMessage);
	        			}
	        			else if(obj.IsOK) {
	                		MsgCommon.DisplayToast(ui_Register.this,register_btn.getText().toString()+"成功!");
	            			PtCommon.isSelfDataChange=true;
	                    	
	                    	if(flags==2) 
	                    	{ //注册新用户 保存用户名称和密码 
	                    		PtConfig.Config.UserName=obj.info.UserName; 
	                    		PtConfig.Config.Password=obj.info.Password; 
	                    	}	
	                    	ui_Register.this.onBackPressed();  //退出				
	        			}
	        			else {
	                		MsgCommon.DisplayToast(ui_Register.this,register_btn.getText().toString()+"失败!");
	                	}
        			}
            	}};
		switch(flags)
        {
        	case 0:
        		PtUser.User.Update(info,callback); 
        		break;  //更新数据 
        	case 2:
        		PtUser.User.Register(info,callback); 
        		break;  //注册新用户 
        	case 1:
        		// Password change uses its own callback. On success it writes the new password to
        		// both PtConfig.Config and the in-memory user, so later old-password checks
        		// compare against the new value.
        		PtUser.User.ModifyPwd(info.Password, new INotifyEvent(){ 
            		@Override public void exec(Object sender)  
            		{
            			ui_Register.this.hideWaitDlg();

            			if (sender!=null)
            			{
            				PtUserManage.PtExecModifyPwd obj = (PtUserManage.PtExecModifyPwd)sender;
            				if(obj.ErrorMessage!=null && obj.ErrorMessage.length()>0)  {
    		                	YxdAlertDialog.MsgBox(ui_Register.this, ui_Register.this.tvName.getText().toString(), obj.ErrorMessage);
	            			}
            				else if(obj.IsOK) {
    	                		MsgCommon.DisplayToast(ui_Register.this,"密码更改成功!");
    	                		PtConfig.Config.Password=obj.newPwd; //保存密码
    	                		PtUser.User.setPassword(obj.newPwd);
    	                		ui_Register.this.onBackPressed();  //退出
            				}
            				else {
    	                		MsgCommon.DisplayToast(ui_Register.this,"密码更改失败!");
    	                	}
            			}
                	}});
            	break; //修改密码结果
        }

	}
	
	//消息提示
	private boolean DispMsg(String msg)
	{
		MsgCommon.DisplayToast(this,msg);
		return false;
	}
	
	//检测输入信息
	private boolean checkinputvalue(UserInfoRec info)
	{
		boolean ret=true;
    	switch(flags)
    	{
	        case 0:  //资料更新
	               	if(info.RealName==null || info.RealName.length()<1)
	               		ret=DispMsg("请填写真实姓名");
	               	else if(info.MobileNo==null || info.MobileNo.length()<8)
	               		ret=DispMsg("请填写有效的联系手机号");
	               	else if(info.Tel!=null && info.Tel.length()>0 && !MsgCommon.strIsTel(info.Tel))
	               		ret=DispMsg("电话号码无效");  
	        		break;   
	        case 1:	//更改密码
	        		//密码判断
	               	if(info.Password==null || info.Password.length()<6)
	               		ret=DispMsg("请设置新的登录密码(至少6位)");
	               	else if(!info.Password.equals(reg_password2.getText().toString()))
	               	{
	               		// Only the confirm field is cleared on a mismatch, so the first password
	               		// stays for the user to retype against.
	               		reg_password2.setText("");
	               		ret=DispMsg("两次输入的密码不一致");
	               	}    
		               break; 
	        case 2:	//注册新用户
        		//用户名称判断
               	if(info.UserName==null || info.UserName.length()<1)
               		ret=DispMsg("请填写用户名称");
               	else if(info.Password==null || info.Password.length()<6)
               		ret=DispMsg("请填写登录密码(至少6位)");
               	else if(!info.Password.equals(reg_password2.getText().toString()))
               	{
               		reg_password2.setText("");
               		ret=DispMsg("两次输入的密码不一致");
               	}
               	else if(info.RealName==null || info.RealName.length()<1)
               		ret=DispMsg("请填写真实姓名");
               	else if(info.CityCode<=0) 
               		ret=DispMsg("请选择所在城市"); 
               	else if(info.MobileNo==null || info.MobileNo.length()<8)
               		ret=DispMsg("请填写有效的联系手机号");
               	else if(info.Tel!=null && info.Tel.length()>0 && !MsgCommon.strIsTel(info.Tel))
               		ret=DispMsg("电话号码无效"); 
               	break;
    	}
    
    	return ret;
	}
	
	//选择城市
	private void selcity()
	{
		// City and user type can only be chosen while registering; in other modes a notice is
		// shown instead.
		if(flags!=2){ YxdAlertDialog.MsgBox(this, "提示" ,"所在城市不能修改."); return;}
		YxdSelectCity dlg=new YxdSelectCity(this,reg_city.getText().toString(),false,new INotifyEvent() {
			public void exec(Object sender) {
				reg_city.setText(((YxdSelectCity)sender).getCityName());
				// The dialog's selection replaces both the label and citycode, so register skips
				// its text-parsing fallback.
				citycode=((YxdSelectCity)sender).getCityCode();
			}});
		dlg.show();
	}
	
	//选择头像
	private void selicon()
	{
		Intent it = new Intent(ui_Register.this,ui_SelIcon.class);
		it.putExtra("icon", PtUser.User.Info.Icon);
		startActivity(it);				        
	}
	
	//选择用户类型
	private void selusertype()
	{
		if(flags!=2){ YxdAlertDialog.MsgBox(this, "提示" ,"用户类型不能修改."); return;}
		
		new YxdAlertDialog.Builder(this).setTitle("用户类型").
			setItems(UserInfoRec.USERTYPE_NAME_REG, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface paramDialogInterface, int which) 
				{
					// The tapped index is stored as the type code, and the label is taken from the
					// same index of USERTYPE_NAME_REG, so both stay in step.
					ui_Register.this.utype=which;
					ui_Register.this.reg_usertype.setText(UserInfoRec.USERTYPE_NAME_REG[which]);
				}
			}).show();
	}
	
	

	private void showWaitDlg(String msg){
		register_btn.setEnabled(false); 
		testuser_btn.setEnabled(false);
		// The dismiss listener turns the buttons back on however the dialog closes, including when
		// it is cancelled before a callback arrives.
		Common.showWaitDlg(this, msg, new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface paramDialogInterface) {
				ui_Register.this.register_btn.setEnabled(true); 
				ui_Register.this.testuser_btn.setEnabled(true);
			}});
	}
	private void hideWaitDlg()
	{
		// Also re-enables the buttons directly, covering the case where hiding the dialog does not
		// trigger the dismiss listener.
		Common.hideWaitDlg();
		register_btn.setEnabled(true); 
		testuser_btn.setEnabled(true);
	}
	
	private void gotoLogin(){
	   	Intent it=new Intent(this,ui_Login.class);
		startActivity(it);
		// Finishing here keeps the registration screen from staying on the back stack behind the
		// login screen.
		this.finish();
	}
}
