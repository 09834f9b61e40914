/*
 * Runs HTTP GET, file download, form or string POST and DNS lookups, each either blocking or
 * queued through YxdExecBase.ExecuteRequest. The queued overloads fill a YxdRequestObj subclass,
 * and that subclass's Execute calls back into the blocking helpers of this class. GET reads go
 * through an HttpURLConnection into an OutputStream, and HttpGetRequest also copies the response
 * content type and charset onto the request object for later decoding. POSTs use Apache
 * DefaultHttpClient. Many failures come back as false, null, an empty string or an "Error..."
 * string, while others are thrown as IOException.
 */
package gxt.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class YxdHttp {
	// 根据域名返回IP地址。
	public static String DomainNameToAddr(Context context,String url,boolean Async,int MsgID,INotifyEvent OnComplete) {
		// When Async is true this returns null at once; YxdExecuteHttpDNSObj.Execute later
		// replaces its url field with the resolved address.
		String Result =null;
		if (Async) {
			YxdExecuteHttpDNSObj RequestObj = new YxdExecuteHttpDNSObj();
				RequestObj.Owner = null;
				RequestObj.url = url;
				RequestObj.context=context;
				RequestObj.OnComplete = OnComplete;
				YxdExecBase.ExecuteRequest(null, RequestObj, MsgID);
		} else
			Result=DomainNameToAddr(url);
		return Result;
	}
	// 根据域名返回IP地址。
	public static String DomainNameToAddr(String url) {
		String ipAddr = null;
		try {
			// Expects a bare host name or IP literal; any lookup failure is printed and leaves the
			// result null.
			InetAddress address = InetAddress.getByName(url);
			ipAddr = address.getHostAddress();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return ipAddr;
	}

	// 下载文件到指定路径，可选择异步执行并通过回调通知完成。
	public static void HttpDownload(Context context, String url, String dirFilename, boolean bAsync,
			YxdHttp.IDownloadPlanCallBack onDownloadPlan, INotifyEvent DownOK) throws IOException {
		// Queues only when a completion callback exists; the blocking branch uses the two-argument
		// HttpDownload, so onDownloadPlan gets no progress calls there.
		if (bAsync && (DownOK != null)) {
			YxdExecuteHttpDownReqObj RequestObj = new YxdExecuteHttpDownReqObj();
			RequestObj.url = url;
			RequestObj.filename = dirFilename;
			RequestObj.OnComplete = DownOK;
			RequestObj.onDownloadPlan = onDownloadPlan;
			RequestObj.context = null;
			RequestObj.Owner = null;
			RequestObj.context = context;
			YxdExecBase.ExecuteRequest(null, RequestObj, 0);
		}
		else
			HttpDownload(url,dirFilename);
	}

	public static void HttpDownload(Context context, String url, String dirFilename, boolean bAsync, INotifyEvent DownOK) throws IOException
	{
		HttpDownload(context,url,dirFilename,bAsync,null,DownOK);
	}
	/**
	 * Creates the parent folder first, then truncates or creates the file; the boolean from
	 * HttpGet is not checked here, so a false fetch raises no exception.
	 */
	public static void HttpDownload(String url, String pathname) throws IOException {
		if ((url != null) && (pathname != null)) {
			String dirFolder = MsgCommon.ExtractDir(pathname);
			MsgCommon.CreateDir(dirFolder);
			File file = new File(pathname);
			FileOutputStream outStream = new FileOutputStream(file);
			try {
				HttpGet(url, outStream);
			} finally {
				outStream.close();
			}
		}
	}

	public static void HttpDownload(String url, String pathname, IDownloadPlanCallBack onDownloadPlan) throws IOException {
		if ((url != null) && (pathname != null)) {
			String dirFolder = MsgCommon.ExtractDir(pathname);
			MsgCommon.CreateDir(dirFolder);
			File file = new File(pathname);
			FileOutputStream outStream = new FileOutputStream(file);
			try {
				// Chooses the progress-reporting HttpGet only when a callback is given; false from
				// either path becomes an IOException, and finally still closes the file.
				if (onDownloadPlan == null ? !HttpGet(url, outStream) : !HttpGet(url, outStream,onDownloadPlan))
					throw new IOException("Download failed: " + url);
			} finally {
				outStream.close();
			}
		}
	}
	public static void HttpGet(Context context, String URL, IHttpGetCallBack OnComplete) {
		HttpGet(context,URL,OnComplete,null,0);
	}
	public static void HttpGet(Context context, String URL, IHttpGetCallBack OnComplete,int MsgID) {
		HttpGet(context,URL,OnComplete,null,MsgID);
	}
	/**
	 * Nothing is queued when OnComplete is null. The wrapper adapts the generic INotifyEvent to
	 * IHttpGetCallBack, passing the request object, its bytes, charset and type; ProcResult is run
	 * from Execute when the body is non-empty.
	 */
	public static void HttpGet(Context context,final  String URL,final  IHttpGetCallBack OnComplete, INotifyEvent ProcResult, int MsgID) {
		if (OnComplete != null) {
			YxdExecuteHttpReqObj reqObj = new YxdExecuteHttpReqObj();
			reqObj.CallBack= new INotifyEvent() {
				@Override
				public void exec(Object event) {
					YxdExecuteHttpReqObj execObj = (YxdExecuteHttpReqObj) event;
					if (execObj != null) {
						OnComplete.resultData(execObj,
								execObj.resultAsBytes(),
								execObj.contentCharset,
								execObj.contentType);
					}
					else
						OnComplete.resultData(null,null,null,null);
				}
			};
			reqObj.URL=URL;
			reqObj.Owner=null;
			reqObj.context=context;
			reqObj.ProcResult = ProcResult;
			YxdExecBase.ExecuteRequest(null,reqObj,MsgID);
		}
	}
	// 下载文件，并通过回调函数通知下载的进度。
	public static boolean HttpGet(String URL, OutputStream stream, IDownloadPlanCallBack onDownloadPlan) throws IOException {
		if ((URL == null) || (stream == null)) return false;
		boolean Result=false;
		URL url = new URL(URL);
		HttpURLConnection connect = (HttpURLConnection) url.openConnection();
		try {
			// getContentLength returns -1 when the server sends no length, so the callback can see
			// totalBytes of -1.
			int totalBytes = connect.getContentLength();
			if (onDownloadPlan != null)
				onDownloadPlan.onRecvData(totalBytes,0);
			InputStream inputStream = connect.getInputStream();
			byte buffer[] = new byte[1024];
			int hasRecv = 0;
			try {
				int readBytes=0;
				while ((readBytes = inputStream.read(buffer)) != -1) {
					stream.write(buffer, 0, readBytes);
					hasRecv += readBytes;
					if (onDownloadPlan != null) onDownloadPlan.onRecvData(totalBytes, hasRecv);
				}
				// The last progress call reports totalBytes as complete whatever hasRecv reached;
				// with no length that is (-1, -1).
				if (onDownloadPlan != null) onDownloadPlan.onRecvData(totalBytes,totalBytes);
			} finally {
				inputStream.close();
			}
			Result=true;
		} catch (Exception e) {
		}

		// Any exception during connect or read is swallowed and leaves Result false.
		return Result;
	}
	public static boolean HttpGet(String URL, OutputStream stream) throws IOException {
		// Goes through HttpGetRequest, so it gets the 30-second read timeout and writes nothing
		// when the content length is 0.
		return HttpGetRequest(URL,stream,null);
	}
	// 通过URL下载成二进制流，需要自行解码。
	public static byte[] HttpGetBytes(String URL) throws IOException {
		ByteArrayOutputStream BAS=new ByteArrayOutputStream();
		// Returns null on failure, and an empty array for a zero-length response.
		return HttpGetRequest(URL,BAS,null)?BAS.toByteArray():null;
	}

	// 通过URL下载内容，可以设置Referer，并将内容类型和字符集写入execObj。
	@SuppressLint("DefaultLocale")
	public static boolean HttpGetRequest(String URL, OutputStream stream,YxdExecuteHttpReqObj execObj) throws IOException {
		return HttpGetRequest(URL,null,stream,execObj);
	}
	@SuppressLint("DefaultLocale")
	public static boolean HttpGetRequest(String URL, String Refer,OutputStream stream,YxdExecuteHttpReqObj execObj) throws IOException {
		if ((URL == null) || (stream == null)) return false;
		boolean Result = false;
		URL url = new URL(URL);
		HttpURLConnection connect = (HttpURLConnection) url.openConnection();
		// Referer is added only when non-empty, and before the connection is opened by the header
		// reads below.
		if ((Refer != null) && (Refer.length() > 0))
			connect.setRequestProperty("Referer", Refer);
		try {
			// Must be set before getContentLength, which connects and reads the headers.
			connect.setReadTimeout(30000);
			// A declared length of 0 counts as success with nothing written and execObj left
			// untouched; an unknown length (-1) still reads the stream.
			if (connect.getContentLength()==0)
				Result=true;
			else {
				InputStream inputStream = connect.getInputStream();
				byte buffer[] = new byte[1024];
				try {
					int readBytes=0;
					while ((readBytes = inputStream.read(buffer)) != -1) {
						stream.write(buffer, 0, readBytes);
					}
				} finally {
					inputStream.close();
				}
				if (execObj != null) {
					// Example: "text/html; charset=UTF-8" is stored lowercased, "charset" is found
					// at 11 and "=" at 18, so contentCharset becomes "utf-8". Text after "=" is
					// taken to the end, and "charset" at index 0 is not accepted.
					execObj.contentType=connect.getContentType();
					execObj.contentCharset=null;
					if ((execObj.contentType!=null)&&(execObj.contentType.length()>0)) {
						execObj.contentType=execObj.contentType.toLowerCase();
						int i=execObj.contentType.indexOf("charset");i=i>0?execObj.contentType.indexOf("=",i):i;
						if (i > 0) execObj.contentCharset = execObj.contentType.substring(i + 1);
					}
				}
				Result=true;
			}
		} catch (Exception e) {
		}
		return Result;
	}

	// 从网络下载内容，转换为String返回，字符集从Content-Type里提取，失败时返回空串。
	public static String HttpGetStr(String URL) throws IOException {
		YxdExecuteHttpReqObj execObj = new YxdExecuteHttpReqObj();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Uses the header charset if any, else the platform default; an unsupported charset name
		// makes toString throw UnsupportedEncodingException.
		return HttpGetRequest(URL,buffer,execObj)?(((execObj.contentCharset == null) || (execObj.contentCharset.length() == 0)) ? buffer.toString() : buffer.toString(execObj.contentCharset)):"";
	}
	public static String HttpGetStr(String URL, String Refer) throws IOException {
		YxdExecuteHttpReqObj execObj = new YxdExecuteHttpReqObj();
		ByteArrayOutputStream bAS= new ByteArrayOutputStream();
		return HttpGetRequest(URL,Refer,bAS,execObj)?(((execObj.contentCharset == null) || (execObj.contentCharset.length() == 0)) ? bAS.toString() : bAS.toString(execObj.contentCharset)):"";
	}

	// 根据网络地址获取一个图片得Bitmap。
	public static Bitmap getHttpBitmap(String url) {
		Bitmap bitmap = null;
		try {
			URL myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			// Only a 6-second connect timeout is set; null comes back if the request fails or
			// decodeStream cannot decode the bytes.
			conn.setConnectTimeout(6000);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	// 根据网络地址获取一个图片转换为Bitmap，并以回调的方式返回。
	public static void getHttpBitmap(Context context,String URL, INotifyEvent callback) {
		if ((callback != null) && (URL != null)){
			YxdExecuteHttpReqObj execObj = new YxdExecuteHttpReqObj();
			execObj.CallBack= new INotifyEvent(){
				@Override
				public void exec(Object event) {
					YxdExecuteHttpReqObj execObj=(YxdExecuteHttpReqObj)event;
					// A failed fetch leaves recvBuf null, so checking it first keeps resultLength
					// from being reached with no buffer.
					if ((execObj==null)||(execObj.resultAsBytes()==null))
						callback.exec(null);
					else {
						Bitmap bitmap = BitmapFactory.decodeByteArray(execObj.resultAsBytes(),0,execObj.resultLength());
						callback.exec(bitmap);
					}
				}
			};
			execObj.URL=URL;
			execObj.context=null;
			execObj.Owner=null;
			execObj.context=context;
			YxdExecBase.ExecuteRequest(null, execObj, 0);
		}
	}
	// 根据网络地址获取一个图片转换成二进制，并以回调的方式返回。
	public static void getHttpBitmapBuffer(Context context,String URL, INotifyEvent callback) {
		if ((callback != null) && (URL != null)){
			YxdExecuteHttpReqObj execObj = new YxdExecuteHttpReqObj();
			execObj.CallBack= new INotifyEvent(){
				@Override
				public void exec(Object event) {
					YxdExecuteHttpReqObj execObj=(YxdExecuteHttpReqObj)event;
					// A failed fetch passes null through to the callback as the result bytes.
					if (execObj==null)
						callback.exec(null);
					else {
						callback.exec(execObj.resultAsBytes());
					}
				}
			};
			execObj.URL=URL;
			execObj.context=null;
			execObj.Owner=null;
			execObj.context=context;
			YxdExecBase.ExecuteRequest(null, execObj, 0);
		}
	}
	// 以Post的方式提交数据，并将结果以回调的方式返回。
	public static String httpPost(Context context,String url, List<NameValuePair> params,String encoding,boolean bAsync,int nMsgID,INotifyEvent Complete) {
		String Result=null;
		// Queued mode returns null immediately; blocking mode returns the response text or one of
		// the "Error..." strings.
		if (bAsync && (Complete != null)) {
			YxdHttpPostReqObj RequestObj = new YxdHttpPostReqObj();
			RequestObj.url = url;
			RequestObj.params = params;
			RequestObj.encoding = encoding;
			RequestObj.OnComplete = Complete;
			RequestObj.context = null;
			RequestObj.Owner = null;
			RequestObj.context = context;
			YxdExecBase.ExecuteRequest(null, RequestObj, nMsgID);
		}
		else
			Result=httpPost(url,params,encoding);
		return Result;
	}
	public static String httpPost(Context context,String url, List<NameValuePair> params,boolean bAsync,int nMsgID,INotifyEvent Complete) {
		return httpPost(context,url,params,"UTF-8",bAsync,nMsgID,Complete);
	}
	// 以Post的方式提交字符串。
	public static String httpPost(String url, String params) {
		return httpPost(url,params,"UTF-8");
	}
	public static String httpPost(String url, String params,String encoding) {
		String Result="Error: StringEntity Failed.";
		try {
			// The StringEntity is built without the encoding argument, so encoding only affects
			// how the response body is decoded.
			Result=params==null?httpPost(url,(HttpEntity) null,encoding):httpPost(url,new StringEntity(params),encoding);
		} catch (UnsupportedEncodingException e) {
		}
		return Result;
	}
	// 以Post的方式提交表单数据。
	public static String httpPost(String url, List<NameValuePair> params) {
		return httpPost(url,params,"UTF-8");
	}
	public static String httpPost(String url, List<NameValuePair> params,String encoding) {
		String Result;
		if (params!=null) {
			// This message stays the result if UrlEncodedFormEntity rejects the encoding name.
			Result = "Error: UrlEncodedFormEntity Failed.";
			try {
				Result = httpPost(url, new UrlEncodedFormEntity(params,encoding),encoding);
			} catch (UnsupportedEncodingException e) {
			}
		}
		else
			Result = httpPost(url,(HttpEntity)null,encoding);
		return Result;
	}
	// 以Post的方式提交数据。
	public static String httpPost(String url, HttpEntity params,String encoding) {
		HttpEntityEnclosingRequestBase httpRequest = new HttpPost(url);
		String strResult = "Error: Network anomalies.";
		try {
			if (params!=null)
				httpRequest.setEntity(params);
			HttpResponse httpResponse =new DefaultHttpClient().execute(httpRequest);
			// Status 200 decodes the body with encoding, or with the entity's own charset when
			// encoding is empty; any other status yields "Error:" plus the status line, for
			// example "Error:HTTP/1.1 404 Not Found". Callers can only tell errors from bodies by
			// that prefix.
			strResult = (httpResponse.getStatusLine().getStatusCode() == 200)?(((encoding ==null) || (encoding.length() == 0))?EntityUtils.toString(httpResponse.getEntity()):EntityUtils.toString(httpResponse.getEntity(),encoding)):("Error:" + httpResponse.getStatusLine().toString());
		} catch (Exception e) {
		}
		return strResult ;
	}
	/**
	 * Queued GET request: Execute fills recvBuf, contentType and contentCharset, and the result
	 * accessors decode recvBuf from them.
	 */
	public static class YxdExecuteHttpReqObj extends YxdRequestObj {
		private byte[] recvBuf=null;

		public String URL = null;
		public INotifyEvent ProcResult = null;
		public String contentCharset=null;
		public String contentType=null;
		@Override
		protected void Execute() {
			try {
				ByteArrayOutputStream Buffer=new ByteArrayOutputStream();
				if (HttpGetRequest(URL, Buffer, this)) {
					recvBuf=Buffer.toByteArray();
					// 响应头未给出字符集时，从内容开头查找 charset=...
					if ((contentCharset==null)&&(recvBuf.length > 150)) {
						String s; if (recvBuf.length>1024) { byte[]b=new byte[1024];System.arraycopy(recvBuf,0,b,0,1024);s=new String(b);}else s=new String(recvBuf);
						s=s.toLowerCase();
						int i,i2,i3;
						if ((i = s.indexOf("charset")) > 0) {
							i2 = s.indexOf("\"", i);
							i3 = s.indexOf("=", i);
							if ((i2 > 0) && (i3 < i2) && ((i2 - i3) < 16)) {
								contentCharset = s.substring(i3+1, i2);
							}
						}
					}
				}
				else
					recvBuf=null;
			}
			catch (IOException e) {
				ErrorMessage=e.getMessage();
				recvBuf=null;
			}
			// ProcResult runs only for a non-empty body, after the charset has been settled.
			if ((recvBuf!=null)&&(recvBuf.length>0)&&(ProcResult!=null))
				ProcResult.exec(this);
		}
		/**
		 * Returns the original text unchanged if it is null, shorter than 10 characters, or lacks
		 * an exact "<body>" tag; a missing "</body>" gives -1, which fails the i2 < i test.
		 * Example: "<html><body>hi</body></html>" gives i=6, i2=14 and returns "hi".
		 */
		public static String getHtmlBody(String HTML) {
			String Result;
			if ((HTML == null)||(HTML.length() < 10))
				Result=HTML;
			else {
				String Src=HTML.toLowerCase();
				int i,i2;
				if ((i=Src.indexOf("<body>"))<0)
					Result=HTML;
				else
				if ((i2=Src.indexOf("</body>", i + 1))<i)
					Result=HTML;
				else
					Result=HTML.substring(i + 6, i2);
			}
			return Result;
		}

		// 获取原始数据的字节数。
		public int resultLength() {
			// Requires a successful fetch; recvBuf is null after a failure.
			return recvBuf.length;
		}
		// 原始数据
		public byte[] resultAsBytes() {
			return recvBuf;
		}
		// 取原始数据的解码字符串。
		public String resultAsString() {
			// Returns null for an absent or empty body; it uses the default charset when none is
			// known, and null if the charset name is unsupported.
			String S;
			if ((recvBuf == null) || (recvBuf.length == 0))
				return null;
			else
			if ((contentCharset==null)||(contentCharset.length()==0))
				S=new String(recvBuf);
			else {
				S=null;
				try {
					S=new String(recvBuf, contentCharset);
				} catch (UnsupportedEncodingException e) {
				}
			}
			return S;
		}
		// 取原始数据采用指定字符集的解码字符串。
		public String resultAsString(String charsetName) {
			// Returns null when charsetName is not supported.
			String S = null;
			try {
				S = new String(recvBuf, charsetName);
			} catch (UnsupportedEncodingException e) {
			} ;
			return S;
		}
	}
	/**
	 * Queued POST request; the result text is stored in ResultContent.
	 */
	public static class YxdHttpPostReqObj extends YxdRequestObj
	{
		public String url;
		public List<NameValuePair> params;
		public String encoding;
		@Override
		protected void Execute()
		{
			try
			{
				// An empty url gives null content, yet ResultCode is still set to rq_OK, because
				// httpPost reports its own failures as "Error..." strings rather than throwing.
				if ((url==null)||(url.length()==0))
					ResultContent=null;
				else
					ResultContent = httpPost(url,this.params,encoding);
				ResultCode=MsgResponseCode.rq_OK.getIndex();
			}
			catch (Exception ex)
			{
				ResultContent=null;
			}
		}
	}
	/**
	 * Queued DNS lookup: Execute overwrites url with the resolved address, or null on failure, and
	 * getSender exposes that value.
	 */
	public static class YxdExecuteHttpDNSObj extends YxdRequestObj
	{
		@Override
		protected void Execute() {
			url=DomainNameToAddr(url);
		}
		@Override
		protected Object getSender() {
			return this.url;
		}
		public String url;
	}

    /**
     * Progress callback for the download path; totalBytes can be -1 when the server gives no
     * content length.
     */
    public interface IDownloadPlanCallBack {
        /**
         * @param totalBytes 数据内容的总字节数
         * @param completeBytes 已经接收了的字节数
         */
        void onRecvData(int totalBytes, int completeBytes);
    }

	/**
	 * Queued file download; an IOException from a failed fetch is stored in ErrorMessage and
	 * logged, and the partly written file is left in place.
	 */
	public static class YxdExecuteHttpDownReqObj extends YxdRequestObj
	{
		@Override
		protected void Execute() {
			try {
				HttpDownload(url, this.filename,onDownloadPlan);
			} catch (Exception e)
			{
				ErrorMessage=e.getMessage();
				Log.e("exec",e.getMessage());
			}
		}
		public String url;
		public String filename;
		public IDownloadPlanCallBack onDownloadPlan;



	}
}
