// Stand-in for ksoap2 (no registry serves it): posts a SOAP 1.1 envelope over HTTP to the URL it
// was made with and parses the reply (status 200, or 500 with a Fault) into the envelope's bodyIn.
package org.ksoap2.transport;

import android.util.Xml;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {
	private final String url;
	/**
	 * Ignored here; in ksoap2 it keeps requestDump and responseDump.
	 */
	public boolean debug;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		XmlSerializer ser = Xml.newSerializer();
		ser.setOutput(body, "UTF-8");
		envelope.write(ser);

		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setConnectTimeout(20000);
			c.setReadTimeout(20000);
			c.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			c.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
			c.setFixedLengthStreamingMode(body.size());
			try (OutputStream out = c.getOutputStream()) {
				body.writeTo(out);
			}
			int status = c.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR)
				throw new IOException("HTTP request failed, HTTP status: " + status);
			try (InputStream in = status == HttpURLConnection.HTTP_OK ? c.getInputStream() : c.getErrorStream()) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(in, null);
				envelope.parse(parser);
			}
		} finally {
			c.disconnect();
		}
	}
}
