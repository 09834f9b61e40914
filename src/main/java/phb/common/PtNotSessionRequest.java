/*
 * Request sent without a session, reporting device type 3.
 */
package phb.common;

public class PtNotSessionRequest extends GalviZa.PtExecBase.PtNotSessionRequestBase {
	public PtNotSessionRequest(){
	}
	
	@Override public byte getDevType(){
		return 3;
	}
}
