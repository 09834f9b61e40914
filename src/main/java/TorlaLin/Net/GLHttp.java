/*
 * Downloads a URL's whole body into memory. Both public methods open a connection, let read check
 * the status and copy the body in 4096-byte chunks, and always disconnect afterwards.
 */
package TorlaLin.Net;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET (在工作线程中调用)
 */
public class GLHttp {

	// 下载进度: 已传输字节数, 总字节数 (未知时为 -1)
	public interface ProgressListener {
		void transferred(long transferredBytes, long total);
	}

	private static byte[] read(HttpURLConnection conn, ProgressListener listener) throws IOException {
		// The timeouts are set before getResponseCode, which is the call that connects.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + conn.getResponseCode() + ": " + conn.getURL());
		// getContentLength gives -1 when the server sends no length, and listeners see that as
		// total.
		long total = conn.getContentLength();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = conn.getInputStream();
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				if (listener != null)
					listener.transferred(out.size(), total);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	public static byte[] getHttpData(Activity activity, String url, ProgressListener listener) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			return read(conn, listener);
		} finally {
			conn.disconnect();
		}
	}

	// 按响应的字符集解码，未给出时用 UTF-8
	public static String getHttpDataAsString(Activity activity, String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			byte[] data = read(conn, null);
			String charset = "UTF-8";
			String type = conn.getContentType();
			int i = type == null ? -1 : type.toLowerCase().indexOf("charset=");
			if (i >= 0)
				charset = type.substring(i + 8).trim();
			return new String(data, charset);
		} finally {
			conn.disconnect();
		}
	}
}
