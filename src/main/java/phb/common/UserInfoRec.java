/*
 * User record that adds parent id, type, group, points, phone numbers and company name to the base
 * record, with helpers that turn the state and type codes into display text.
 */
package phb.common;

import GalviZa.PtUserCommonBase;

public class UserInfoRec extends PtUserCommonBase.UserInfoRecBase {
	public static final String[] USERTYPE_NAME_REG=new String[]{"车主","货主","物流企业"};
	/**
	 * Indexed by the ut_ constants 0 to 4; the registration list holds only the first three.
	 */
	public static final String[] USERTYPE_NAME=new String[]{"车主","货主","物流企业","车队","经销商"};
	public static final int ut_CheZu=0;
	public static final int ut_HuoZu=1;
	public static final int ut_WuLiuQy=2;
	public static final int ut_CheDui=3;
	public static final int ut_JXS=4;
	public static final int usDeleted=0;
	public static final int usNormal=1;
	
	public int ParentUID		= 0;
	public String CorpName=null;
	public int UType=0;
	public int	Group			= 0;
	public int	SmsPoint		= 0;
	public int	LocPoint		= 0;
	public int	AutoLocateTime	= 0;
	public String MobileNo=null;
	public String Tel=null;
	public int DoContract=0;
	
	public String getUserStateString() {
		String mres;
		switch (this.State) {
			case usDeleted :
				mres= "已禁用";
				break;
			case UserInfoRec.usNormal :
				mres= "普通用户";
				break;
			default :
				mres= "未知";
		}
		return mres;
	}
	public String getUserTypeStr(){
		// Codes outside 0 to 4, such as -1 or 5, give the unknown label instead of an
		// out-of-bounds error.
		return (UType>-1&&UType<UserInfoRec.USERTYPE_NAME.length)?UserInfoRec.USERTYPE_NAME[UType]:"未知";
	}
	@Override
	public String getRealName() {
		// A non-empty nickname wins over the real name, then a non-empty real name, then the
		// anonymous label.
		return this.NickName != null && this.NickName.length() > 0 ? NickName:this.RealName!=null&&this.RealName.length()>0?this.RealName:"匿名用户";
	}
	public static String getUserTypeStr(int UType){
		return (UType>-1&&UType<UserInfoRec.USERTYPE_NAME.length)?UserInfoRec.USERTYPE_NAME[UType]:"未知";
	}

	/**
	 * Copies only the fields listed here, then lets the base class copy its own; a null source
	 * changes nothing.
	 */
	public void clone(UserInfoRec source) {
		if(source!=null){
			this.ParentUID=source.ParentUID;
			this.UType=source.UType;
			this.Group=source.Group;
			this.CorpName=source.CorpName;
			this.SmsPoint=source.SmsPoint;
			this.LocPoint=source.LocPoint;
			this.MobileNo=source.MobileNo;
			this.Tel=source.Tel;
			super.clone(source);
		}
	}
}
