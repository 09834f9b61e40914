/*
 * Session-bound request that reports device type 3.
 */
package phb.common;

public  class PtSessionRequest extends GalviZa.PtExecBase.PtSessionRequestObj {
	public PtSessionRequest(){
	}
	
	@Override public byte getDevType(){
		return 3;
	}
}
