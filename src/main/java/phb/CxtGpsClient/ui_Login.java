/*
 * Login screen: it pre-fills the saved account and an optional custom server address from
 * PtConfig.Config, then sends the credentials to the shared PtUser.User. Login checks the input,
 * or uses the fixed trial account, and parses the "ip:port" field into both PtConfig.Config and
 * PtRemoteAddr. It then disables the buttons and starts the request with OnLogin as the callback.
 * OnLogin moves to ui_Main through gotoMain on success or on a network error. On other failures it
 * shows the error and re-enables the buttons. The hidden server panel layMore opens and closes
 * through showMoreView.
 */
package phb.CxtGpsClient;

import GalviZa.PtExecBase;
import GalviZa.PtRemoteAddr;
import GalviZa.YxdAlertDialog;
import GalviZa.YxdProgressDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ValraTix.R;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;

import phb.data.PtConfig;
import phb.data.PtUser;
import phb.data.PtUserManage;

public class ui_Login extends Activity{
	/**
	 * The trial button logs in with this account. It is never shown in the user field and is kept
	 * out of the history list.
	 */
	private static final String PtTestAccount="gxt8";
	private EditText edtPwd;
	private EditText edtUser;
	private TextView tvMore=null;
	private Button btnTrial=null;
	private Button btnRegist=null;
	private Button btnLogin=null;
	private RelativeLayout mainview=null;
	private LinearLayout layMore;
	private ImageView mMoreImage;
	private YxdProgressDialog m_Dialog=null;

	/**
	 * Any failure while saving the config is ignored so that finish always runs.
	 */
	public void doExit(){
		 try{
			 
			 PtConfig.Config.SaveToFile(null);
			 
		 }catch(Exception e){}
		 finish();
	 }
	
	/**
	 * Toggles the server panel and its arrow image. It is called from tvMore, layMoreBk, the menu
	 * key, the back key and onCreate.
	 */
	public void showMoreView() {
		if(layMore.getVisibility()==View.VISIBLE)
		{
			layMore.setVisibility(View.GONE);
			mMoreImage.setImageResource(R.drawable.login_more_up);
		}
		else
		{
			layMore.setVisibility(View.VISIBLE);
			mMoreImage.setImageResource(R.drawable.login_more);
		}
		mainview.invalidate();
    }
	@Override
	public void onBackPressed() {
		// Back first closes an open panel. Only a later back press clears the custom server, saves
		// the config and ends the process with System.exit.
		if (layMore != null && layMore.getVisibility() == View.VISIBLE) {
			showMoreView();
		} else {
			if(PtConfig.Config !=null){
				PtConfig.Config.CustomServerIP = null;
				PtConfig.Config.CustomServerPort =0;
				PtConfig.Config.SaveToFile(null);
			}
			System.exit(0);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret =false;
		// The menu key toggles the panel and consumes the event.
		if(keyCode == android.view.KeyEvent.KEYCODE_MENU){
			showMoreView();
			ret =true;
		}else{
			ret =super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Screens whose smaller side is under 640 are locked to portrait; larger ones may rotate.
        if(MsgCommon.getScreenMinSize(getWindow())<640){
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        setContentView(R.layout.ui_login);//绑定登录布局  
		edtPwd = (EditText) this.findViewById(R.id.edtPwd);
		edtUser = (EditText) this.findViewById(R.id.edtUser);
		mainview = (RelativeLayout) this.findViewById(R.id.mainview);  
		layMore =(LinearLayout) this.findViewById(R.id.layMore);
		mMoreImage =(ImageView) this.findViewById(R.id.more_image);
		btnLogin=(Button) this.findViewById(R.id.btnLogin);
		btnTrial=(Button) this.findViewById(R.id.btnTrial);
		btnRegist=(Button) this.findViewById(R.id.btnRegist);
		 
		 tvMore = (TextView) this.findViewById(R.id.tvMore);
         tvMore.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMoreView();
			}
		});
       
         ((RelativeLayout) this.findViewById(R.id.layMoreBk)).setOnClickListener(new OnClickListener() { //后台登录层单击
 			
 			@Override
 			public void onClick(View v) {
 				showMoreView();
 			}
 		});
        
        if(PtConfig.Config!=null){
	        ((CheckBox)this.findViewById(R.id.rem_account)).setChecked(PtConfig.Config.RememberUser);
	        // The password is filled only when both remember flags are set. For the test account
	        // the user field stays empty and the password is cleared.
	        if(PtConfig.Config.RememberUser){
	        	((CheckBox)this.findViewById(R.id.rem_password)).setChecked(PtConfig.Config.RememberPwd);
				if(!PtTestAccount.equals(PtConfig.Config.UserName)){//非开发账号就显示出来
					edtUser.setText(PtConfig.Config.UserName);  
					if(PtConfig.Config.RememberPwd)
						edtPwd.setText(PtConfig.Config.Password);
				}
				else edtPwd.setText("");
			}else{
				((CheckBox)this.findViewById(R.id.rem_password)).setChecked(false);
			}
			// A stored custom server is shown as ip:port and opens the panel, so it is visible.
			if(PtConfig.Config.CustomServerIP!=null && PtConfig.Config.CustomServerIP.length()>0){
	        	((EditText)this.findViewById(R.id.edtAddr)).setText(PtConfig.Config.CustomServerIP+":"+PtConfig.Config.CustomServerPort);
	        	showMoreView();
	        }
        }
		btnLogin.setOnClickListener(new View.OnClickListener() {//登录按钮监听
            public void onClick(View v) {
                Login(v,false);
            }
        });
		final Button login_history_btn = (Button) findViewById(R.id.login_history_btn);
		login_history_btn.setOnClickListener(new OnClickListener() { // 历史登录用户单击
			
			@Override
			public void onClick(final View v) {
					dialog_HisUserList.OnSelectedHisUser onSelectedListener = new dialog_HisUserList.OnSelectedHisUser() {
						
						@Override
						public void OnSelected(PtConfig.HisUserRec data) {
							edtUser.setText(data.name);
							edtPwd.setText(data.pwd);
						}
					};
					dialog_HisUserList popup = new dialog_HisUserList(
							v.getContext(), onSelectedListener);
					popup.showHisUserList(edtUser, null);
				
			}
		});
		btnTrial.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Login(v,true);
			}
		});
		
		Button btnClear  = (Button) this.findViewById(R.id.btnClear);
		btnClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText)findViewById(R.id.edtAddr)).setText("");
				// Resets only the config's server values, and these are saved only by a later
				// login or back press.
				PtConfig.Config.CustomServerIP ="";
				PtConfig.Config.CustomServerPort =PtExecBase.DefaultPort;
			}
		});
		btnRegist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent(ui_Login.this,//从一个活动跳入到另一个活动  
					        ui_UserProtocol.class);  
				 // Passes flags = 1 to ui_UserProtocol and closes the login screen.
				 intent.putExtra("flags", 1);
	            	startActivity(intent);
	            	finish();//销毁当前的登录界面  
				
			}
		});
    }

	protected void Login(View v,boolean isTry) {
		
		// These trial values are replaced by the field contents unless isTry is set.
		String strUser =PtTestAccount,strPwd ="<TRIAL_PASSWORD>";
		if(!isTry){
			strUser=edtUser.getText().toString();
			if(strUser.length()<1){
				MsgCommon.DisplayToast(ui_Login.this, "请输入有效的账号！");
				MsgCommon.SetFoucs(this, edtUser, true);
				return;
			}
			strPwd=edtPwd.getText().toString();
			// Passwords shorter than 6 characters are rejected; for example, "12345" fails.
			if(strPwd.length()<6){
				MsgCommon.DisplayToast(ui_Login.this, "请输入有效的密码！");
				MsgCommon.SetFoucs(this, edtPwd, true);
				return;
			}
		}
		EditText edtAddr = (EditText)this.findViewById(R.id.edtAddr);
		if(edtAddr.getText().toString().length()>0)//设定了服务器地址
		{
			// "host" keeps the default port. "host:8080" uses 8080, and strToInt falls back to
			// DefaultPort for a port that is not a number. Three or more parts, or a host of 20+
			// characters, show an error and cancel the login.
			String[] s =edtAddr.getText().toString().split(":");
			if(s.length==1 && s[0].length()<20)
			{
				PtConfig.Config.CustomServerIP =s[0];
				PtConfig.Config.CustomServerPort=PtExecBase.DefaultPort;
				PtRemoteAddr.RemoteAddr =s[0];
				PtRemoteAddr.RemotePort =PtExecBase.DefaultPort;
			}
			else if(s.length==2 && s[0].length()<20)
			{
				PtConfig.Config.CustomServerIP =s[0];
				PtConfig.Config.CustomServerPort=MsgCommon.strToInt(s[1],PtExecBase.DefaultPort);
				PtRemoteAddr.RemoteAddr =s[0];
				PtRemoteAddr.RemotePort =PtConfig.Config.CustomServerPort;
			}
			else
			{
				YxdAlertDialog.MsgBox(this, "登录", "网络设置不正确！\n正确格式是：\nIp地址:端口号");
				return;
			}
		}else{
			// With the field empty, only PtRemoteAddr is reset; the saved config is left as it
			// was.
			PtRemoteAddr.RemoteAddr ="";
			PtRemoteAddr.RemotePort =PtExecBase.DefaultPort;
		}
		// The buttons stay disabled to block a second request. Only OnLogin's failure paths enable
		// them again.
		btnLogin.setEnabled(false);
		btnTrial.setEnabled(false);
		m_Dialog=new YxdProgressDialog(ui_Login.this, "正在为您登录...");
		m_Dialog.show();
		// The context and callback are set on the shared PtUser.User before Login, so the result
		// reaches this activity.
		PtUser.User.context = this;
        PtUser.User.OnLogin =new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				  OnLogin(sender);
			}
		};
        PtUser.User.Login(strUser,strPwd,null);
	}
	
	public static void OffLineLogin(Context context,PtUserManage.PtExecLogin obj){
		// Creates the shared user if needed, then takes the credentials from obj or, when obj is
		// null, from the saved config.
		if (PtUser.User == null)
			PtUser.User = new PtUser(context);
		if(obj!=null){
			PtUser.User.setUserName(obj. UserName);
			PtUser.User.setPassword(obj.Password);
		}else {
			PtUser.User.setUserName(PtConfig.Config.UserName);
			PtUser.User.setPassword(PtConfig.Config.Password );
		}
	}

	protected void OnLogin(Object sender) {
		if(m_Dialog!=null)m_Dialog.dismiss();
		PtUserManage.PtExecLogin obj = (PtUserManage.PtExecLogin)sender;
		// On a network error the app still enters the main screen, with the entered credentials
		// copied into PtUser.User.
		if(obj.isNetError()){
			MsgCommon.DisplayToast(obj.context, "网络连接不可用");
			PtUser.User.setUserName(obj. UserName);
			PtUser.User.setPassword(obj.Password);
	    	 gotoMain();
		}else{
			if(obj.ErrorMessage!=null && obj.ErrorMessage.length()>0)
			{
				// The agent phone number is added to the error dialog only when one is available.
				String tmp =PtUser.User.getAgentTel();
				if(tmp!=null&& tmp.length()>0)
					YxdAlertDialog.MsgBox(obj.context, "登录", obj.ErrorMessage +"\n\n如果您的软件不是最新版本，您可以卸载本软件后，下载安装最新版本后再试。\n服务电话: "+tmp);
				else YxdAlertDialog.MsgBox(obj.context, "登录", obj.ErrorMessage +"\n\n如果您的软件不是最新版本，您可以卸载本软件后，下载安装最新版本后再试。");
			}
			else if(obj.IsOK)
			{
				// The remember flags are read from the checkboxes at success time. The password is
				// stored only when both are checked, and the test account is never added to the
				// history.
				PtConfig.Config.RememberUser =((CheckBox)this.findViewById(R.id.rem_account)).isChecked();
				PtConfig.Config.RememberPwd =((CheckBox)this.findViewById(R.id.rem_password)).isChecked();
				if(PtConfig.Config.RememberUser){
					PtConfig.Config.UserName = obj.UserName;
					if(PtConfig.Config.RememberPwd){
						PtConfig.Config.Password = obj.Password;
					}else{
						PtConfig.Config.Password ="";
					}
					if(!obj.UserName.equals(PtTestAccount))
						PtConfig.Config.addToHisUserList(obj.UserName, obj.Password);
				}else{
					PtConfig.Config.UserName = "";
					PtConfig.Config.Password ="";
				}
				PtConfig.Config.SaveToFile(null);
				gotoMain();
				return;
			}
			else{
				MsgCommon.DisplayToast(obj.context, "登录失败! 请稍候再试.");
			}
			// Reached after an error message or a plain failure, so the user can try again.
			btnLogin.setEnabled(true);
			btnTrial.setEnabled(true);
			
		}
		
	}

	protected void gotoMain() {
		// ui_Logon.Init runs before ui_Main starts. This screen is then finished, so back from the
		// main screen does not return here.
		ui_Logon.Init(this);
		
		 Intent intent = new Intent(ui_Login.this,//从一个活动跳入到另一个活动  
			        ui_Main.class);  
			 startActivity(intent);
			 this.finish();
		
	}
}
