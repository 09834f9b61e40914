/*
 * User holder whose record, when set, is a UserInfoRec, and whose proxy factories build nested
 * proxies reporting device type 3.
 */
package phb.common;

import GalviZa.PtUserCommonBase;

import android.content.Context;

public abstract class PtUserBase extends PtUserCommonBase{
	public PtUserBase(Context context){
		super(context);
	}
	/**
	 * Creates the record lazily; an existing one is kept.
	 */
	@Override protected void initUserInfo(){
		if(this.Info==null)
			this.Info=new UserInfoRec();
	}
	public UserInfoRec Info = null;

	public UserInfoRecBase getUserInfo() {
		return this.Info;
	}
	
	/**
	 * null clears the record; a UserInfoRec instance is stored as is and shared with the caller,
	 * while any other subclass is copied into the current record, or into a new one if none
	 * exists.
	 */
	public void setUserInfo(UserInfoRecBase v) {
		if (v == null) {
			this.Info = null;
		} else {
			if(v.getClass()==UserInfoRec.class){
				this.Info=(UserInfoRec)v;
			}else{
				if(this.Info==null)
					this.Info=new UserInfoRec();
				this.Info.clone(v);
			}
		}
	}
	
	
	@Override
	public GalviZa.PtExecBase.PtExecHttpGetProxyBase getNewHttpGetProxyExec(){
		return new PtExecHttpGetProxy();
	}
	@Override
	public GalviZa.PtExecBase.PtExecHttpPostProxyBase getNewHttpPostProxyExec(){
		return new PtExecHttpPostProxy();
	}
	
	
	public static class PtExecHttpPostProxy extends GalviZa.PtExecBase.PtExecHttpPostProxyBase{
		@Override
		public byte getDevType(){
			return 3;
		}
	}
	public static class PtExecHttpGetProxy extends GalviZa.PtExecBase.PtExecHttpGetProxyBase{
		@Override
		public byte getDevType(){
			return 3;
		}
	}
}
