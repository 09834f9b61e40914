// Stand-in for ksoap2 (no registry serves it): writes bodyOut (a SoapObject) as a SOAP 1.1 request
// and parses a reply into bodyIn: the Body's first element as a SoapObject, or a SoapFault. With
// dotNet the parameters are written in the method's namespace, as ASP.NET services expect.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The first property of the reply element, or null when it has none. */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) throw (SoapFault) bodyIn;
		SoapObject body = (SoapObject) bodyIn;
		return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}

	public void write(XmlSerializer out) throws IOException {
		out.startDocument("UTF-8", true);
		out.setPrefix("v", ENV);
		out.startTag(ENV, "Envelope");
		out.startTag(ENV, "Body");
		writeObject(out, (SoapObject) bodyOut);
		out.endTag(ENV, "Body");
		out.endTag(ENV, "Envelope");
		out.endDocument();
	}

	private void writeObject(XmlSerializer out, SoapObject o) throws IOException {
		String ns = o.getNamespace();
		out.setPrefix(dotNet ? "" : "n0", ns);
		out.startTag(ns, o.getName());
		for (int i = 0; i < o.getPropertyCount(); i++) {
			String pns = dotNet ? ns : "";
			// No xsi:type attribute is written, unlike ksoap2, which adds one per parameter unless
			// implicitTypes is set.
			out.startTag(pns, o.getPropertyName(i));
			Object v = o.getProperty(i);
			if (v instanceof SoapObject) writeObject(out, (SoapObject) v);
			else if (v != null) out.text(v.toString());
			out.endTag(pns, o.getPropertyName(i));
		}
		out.endTag(ns, o.getName());
	}

	/** Reads a reply; the parser must be namespace aware and set on its input. */
	public void parse(XmlPullParser in) throws IOException, XmlPullParserException {
		in.nextTag();
		in.require(XmlPullParser.START_TAG, ENV, "Envelope");
		in.nextTag();
		if ("Header".equals(in.getName())) {
			readElement(in);
			in.nextTag();
		}
		in.require(XmlPullParser.START_TAG, ENV, "Body");
		if (in.nextTag() == XmlPullParser.END_TAG) {
			bodyIn = null;
			return;
		}
		Object body = readElement(in);
		if (ENV.equals(in.getNamespace()) && "Fault".equals(in.getName())) {
			SoapObject f = (SoapObject) body;
			bodyIn = new SoapFault(String.valueOf(f.getProperty("faultcode")), String.valueOf(f.getProperty("faultstring")));
		} else {
			bodyIn = body instanceof SoapObject ? body : new SoapObject(in.getNamespace(), in.getName());
		}
	}

	/** Reads the element at a start tag up to its end tag: a SoapObject when it has child elements, else its text. */
	private static Object readElement(XmlPullParser in) throws IOException, XmlPullParserException {
		SoapObject o = new SoapObject(in.getNamespace(), in.getName());
		StringBuilder text = new StringBuilder();
		while (in.next() != XmlPullParser.END_TAG) {
			if (in.getEventType() == XmlPullParser.START_TAG) {
				String name = in.getName();
				o.addProperty(name, readElement(in));
			} else if (in.getEventType() == XmlPullParser.TEXT) {
				text.append(in.getText());
			}
		}
		return o.getPropertyCount() > 0 ? o : new SoapPrimitive(text.toString());
	}
}
