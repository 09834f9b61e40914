/*
 * Holds the login state, event hooks and the current user record for an account session, while
 * subclasses supply login, relogin, locking and the storage of the record. The getters read
 * through getUserInfo and return defaults when no record exists. The setters first call
 * initUserInfo so they have a record to write. Clear resets the session and fires onExitLogin.
 */
package GalviZa;

import android.content.Context;

import gxt.common.CityManage;
import gxt.common.INotifyEvent;
import gxt.common.YxdExecuteObj;

import java.util.Date;

public abstract class PtUserCommonBase extends PtExecBase{
	public INotifyEvent onExitLogin = null;
	public INotifyEvent OnStateChange = null;
	public boolean Logined = false;
	public boolean AutoReLogin = false;
	public Date LoginTime = null;
	public INotifyEvent OnLogin = null;
	public INotifyEvent OnHeart = null;
	public INotifyEvent OnSendMsg = null;
	public INotifyEvent OnRecvMsg = null;
	
	/**
	 * Plain record of one user's profile, which clone copies between instances.
	 */
	public static abstract class UserInfoRecBase{
		/*用户编号*/
		public int UID = 0;
		/*头像*/
		public int Icon = 0;	
		/*用户名*/
		public String UserName = null;
		/*密码*/
		public String Password = null;
		/*昵称*/
		public String NickName = null;
		/*真实姓名*/		
		public String RealName = null;
		/*状态*/
		public int State = -1;
		/*区域编号*/
		public int CityCode = 0;
		/*留守人员电话*/
		public String AgentTel = null;
		/*备用标记*/
		public int Tag = 0;
		
		public abstract String getRealName();
		/**
		 * Copies every field except Icon; a null source leaves this record unchanged.
		 */
		public void clone(UserInfoRecBase backUserInfo){
			if(backUserInfo!=null){
				this.UID = backUserInfo.UID;
				this.UserName = backUserInfo.UserName;
				this.Password = backUserInfo.Password;
				this.RealName =backUserInfo.RealName;
				this.NickName = backUserInfo.NickName;
				this.CityCode = backUserInfo.CityCode;
				this.State = backUserInfo.State;
				this.Tag = backUserInfo.Tag;
				this.AgentTel = backUserInfo.AgentTel;
			}
		}
		
		/**
		 * Returns null when the city code is unknown. It returns the province name alone when it
		 * equals the city name, otherwise "province-city": province P and city C give "P-C".
		 */
		public String getCityName(){
			String CityName = CityManage.CityCodeToCityName(CityCode);
			if(CityName==null){
				return null;
			}else{
				String Str = CityManage.CityCodeToProvinceName(CityCode);
				if(!CityName.equals(Str)){
					Str+="-"+CityName;
				}			
				return Str;
			}					
		}					
	}

	public PtUserCommonBase(Context context) {
		super(context);
	}
		
	public abstract void Login(String user,String pass,INotifyEvent OnError);
	/*账号重新登录*/
	public abstract void ReLogin(YxdExecuteObj owner,boolean idBack,INotifyEvent OnError);	
	/*账号锁定*/
	public abstract void LockUser(final String pass);
	
	/**
	 * The ReLogin flag is not read here; the session is cleared first, and OnError then runs with
	 * this object.
	 */
	public void ExitLogin(boolean ReLogin,INotifyEvent OnError){
		Clear();
		if(OnError!=null)
			OnError.exec(this);
	}
	
	@Override
	public void Clear() {
		super.Clear();
		this.Logined = false;
		this.AutoReLogin = false;
		// LoginTime becomes the epoch rather than null, so readers never see a null date after
		// Clear.
		this.LoginTime = new Date(0);
		// Dropping the record makes the getters below return their defaults.
		this.setUserInfo(null);
		if(onExitLogin!=null)
			onExitLogin.exec(this);
	}
	
	protected abstract void initUserInfo();
	
	public abstract UserInfoRecBase getUserInfo();
	public abstract void setUserInfo(UserInfoRecBase info);

	/**
	 * Logged in with a record gives "disabled" for State 0 and "member" for any other state;
	 * anything else gives "offline".
	 */
	public String getStateString(){
		if((this.Logined)&&(this.getUserInfo()!=null)){
			switch (this.getUserInfo().State) {
			case 0:
				return "已禁用";
			default :
				return "会员";
			}
		}else
			return "离线";
	}
	
	
	@Override
	public final int getUID(){
	   // Each getter falls back to a default when no record exists: 0 for numbers, null for
	   // strings, and -1 for State.
	   return getUserInfo()==null ? 0 : getUserInfo().UID;									
	}
	
	@Override
	public final void setUID(int value){
    // Depends on initUserInfo leaving getUserInfo non-null, otherwise this assignment throws
    // NullPointerException.
    initUserInfo();
	getUserInfo().UID = value;									
	}
	
	public final int getIcon(){
		   return getUserInfo()==null ? 0 : getUserInfo().Icon;									
		}
	
	@Override
	public final String getUserName(){
		   return getUserInfo()==null ? null : getUserInfo().UserName;									
		}
	
	@Override
	public final void setUserName(String value){	
	     initUserInfo();
		getUserInfo().UserName = value;									
		}
	
	public final String getPassword(){
		   return getUserInfo()==null ? null : getUserInfo().Password;									
		}
	
	public void setPassword(String value){	
	     initUserInfo();
		 getUserInfo().Password = value;									
		}
	
	public final String getRealName(){
		   return getUserInfo()==null ? null : getUserInfo().RealName;									
		}
	
	public void setRealName(String value){	
	     initUserInfo();
		 getUserInfo().RealName = value;									
		}
	
	public final int getState(){
		   return getUserInfo()==null ? -1 : getUserInfo().State;									
		}
	
	public int getCityCide(){
		   return getUserInfo()==null ? 0 : getUserInfo().CityCode;									
		}
	
	public final String getAgentTel(){
		   return getUserInfo()==null ? null : getUserInfo().AgentTel;									
		}
	
	public void setAgentTel(String value){	
	     initUserInfo();
		 getUserInfo().AgentTel = value;									
		}
	
	public final String getNickName(){
		   // Returns the record's getRealName() result.
		   return getUserInfo()==null ? null : getUserInfo().getRealName();									
		}
}
