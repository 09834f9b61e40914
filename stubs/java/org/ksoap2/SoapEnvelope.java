// Stand-in for ksoap2 (no registry serves it): a SOAP 1.1 envelope: the request body (bodyOut) and
// the parsed reply body (bodyIn).
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public Object bodyIn;
	public Object bodyOut;
	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
