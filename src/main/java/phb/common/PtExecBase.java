/*
 * Specialises the base executor so that the GET and POST proxies it creates are the nested types
 * below, both reporting device type 3, the same value the request classes in this package report.
 */
package phb.common;

import android.content.Context;

public abstract class PtExecBase extends GalviZa.PtExecBase {
	public PtExecBase(Context context) {
		super(context);
	}
	
	
	@Override
	public PtExecHttpGetProxyBase getNewHttpGetProxyExec(){
		return new PtExecHttpGetProxy();
	}
	@Override
	public PtExecHttpPostProxyBase getNewHttpPostProxyExec(){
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
