/*
 * Fetches three kinds of zipped resource packs and remote images or text, keeping them under the
 * card directory's onlineRes folder. downlaodRes is the UI entry point: it checks through
 * existDownRes, and only when that check fails does it show a wait dialog and call downloadZipRes,
 * which downloads through downloadRes and then forces extraction. existDownRes extracts only after
 * entriesWithinDir confirms that every entry stays inside the target folder, and it records in the
 * shared static isReUnZip whether it just extracted. httpDownloadBmp and httpGet read from
 * YxdCache before going to the network, and images can also be stored in a local file named by
 * getLocalCacheBmpFileName.
 */
package GalviZa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import gxt.common.IHttpGetCallBack;
import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.YxdCache;
import gxt.common.YxdExecBase;
import gxt.common.YxdHttp;
import gxt.common.YxdSyncExecObj;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class PtDownloadRes {
	private static final String downresUrl = "http://appserver.example/download/res/";
	private static final String onlineRes = "gxt/onlineRes/";
	private static final String weathericon = "weather_icon.zip";
	private static final String headportrait = "headportrait.zip";
	private static final String emojidefaulttrait = "emojidefault.zip";
	/**
	 * Set by existDownRes: true when the last check had to extract the archive, false when the
	 * extracted folder already had content. downlaodRes reads it to decide whether the callback
	 * must run.
	 */
	private static boolean isReUnZip = false;
	/**
	 * Time of the last wait-dialog text update; the progress callback compares it with the current
	 * time to skip updates that arrive too close together.
	 */
	private static long lastupdate=0;
	
	public static void downlaodRes(final Context context,final int restype,final String waitmsg,final INotifyEvent callback,final INotifyEvent nextdown){
		final YxdSyncExecObj syncExecObj = new YxdSyncExecObj();
		syncExecObj.context = context;
		// Runs for each progress tick queued below and pushes the latest percentage into the wait
		// dialog, unless the user has cancelled the wait.
		syncExecObj.CallBack = new INotifyEvent() {
			
			@Override
			public void exec(Object param) {
				if(!Common.isCancelWait()){
					if(System.currentTimeMillis()-lastupdate>5){
						lastupdate = System.currentTimeMillis();
						Common.updateWaitMsg(context, syncExecObj.msg);
					}
				}
			}
		};
		// This check can itself extract an archive that is already on disk, which sets isReUnZip
		// before the else branch reads it.
		if(!PtDownloadRes.existDownRes(restype,false)){
			Common.showWaitDlg(context, waitmsg);
			PtDownloadRes.downloadZipRes(context, restype, new INotifyEvent() {
				@Override
				public void exec(Object param) {
					Common.hideWaitDlg();
					if(callback != null){
						callback.exec(param);
					}
					if(nextdown != null){
						nextdown.exec(null);
					}
				}
			}, new YxdHttp.IDownloadPlanCallBack() {
				@Override
				public void onRecvData(int all, int plan) {
					// Builds the dialog text as a percentage; for example all=200 and plan=50
					// gives 50/200*100 = 25, so the text reads waitmsg followed by "(25%)".
					syncExecObj.msg = String.format(waitmsg+"(%d%%)", (int)((float)plan/all*100.0));
					YxdExecBase.ExecuteRequest(null, syncExecObj, 0);
				}
			});
		}
		else{
			// The callback runs here only when the check above has just extracted the archive;
			// nextdown always runs, so chained downloads continue either way.
			if(isReUnZip&&callback!=null){
				callback.exec(null);
			}
			if(nextdown != null){
				nextdown.exec(null);
			}
		}
	}
	
	/**
	 * Resolves the archive name and local save path, creates the folder, and starts the download
	 * with resume enabled when isAutoResume is set. If HttpDownload throws, callback gets null,
	 * which callers treat as failure. The save path is returned whether or not the call threw.
	 */
	public static String downloadRes(final Context ctxt,final boolean isAutoResume,final int restype,final INotifyEvent callback,final YxdHttp.IDownloadPlanCallBack planCallBack){
		String fileName = getDownResFileName(restype);
		String saveFileName = getDownResSaveFileName(fileName);
		String saveDir = MsgCommon.ExtractDir(saveFileName);
		MsgCommon.CreateDir(saveDir);
		try {
			YxdHttp.HttpDownload(ctxt, downresUrl+fileName, saveFileName, isAutoResume, planCallBack, callback);
		} catch (IOException e) {
			e.printStackTrace();
			if(callback!=null){
				callback.exec(null);
			}
		}
		return saveFileName;
	}
	
	public static void downloadZipRes(final Context context,final int restype,final INotifyEvent callback,final YxdHttp.IDownloadPlanCallBack planCallback){
		PtDownloadRes.downloadRes(context, true, restype, new INotifyEvent() {
			@Override
			public void exec(Object param) {
				// A null param means the download failed, so the result goes back to the caller
				// without trying to extract anything.
				if(param == null){
					if(callback != null){
						callback.exec(param);
					}
				}
				else{
					try {
						// Passing true forces a fresh extraction over any existing folder. The
						// finally block makes sure the callback runs even if extraction throws.
						if(!PtDownloadRes.existDownRes(restype, true)){
							MsgCommon.DisplayToast(context, "解压缩资源文件失败");
						}
					} finally {
						if(callback != null){
							callback.exec(param);
						}
					}
				}
			}
		}, planCallback);
	}
	
	/**
	 * Returns true when the archive exists and either the extracted folder is already non-empty
	 * (when isAutoUnzip is false) or extraction succeeds. In every other case, including a missing
	 * archive, an entry outside the folder or a zip or IO error, the archive file is deleted and
	 * false is returned, so the next call downloads it again.
	 */
	public static boolean existDownRes(int resType,boolean isAutoUnzip){
		String resSaveName = getDownResSaveFileName(resType); 
		if(MsgCommon.existsFile(resSaveName)){
			String saveDir = MsgCommon.ExtractDir(resSaveName) + getOnLineResName(resType);
			if(isAutoUnzip||(!MsgCommon.existsDirNotEmpty(saveDir))){
				MsgCommon.CreateDir(saveDir);
				File zfile = new File(resSaveName);
				try {
					if(entriesWithinDir(zfile, saveDir)){
						isReUnZip = true;
						MsgCommon.upZipFile(zfile, saveDir);
						return true;
					}
				} catch (ZipException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else{
				isReUnZip = false;
				return true;
			}
		}
		MsgCommon.DeleteFile(resSaveName);
		return false;
	}
	
	/**
	 * Compares canonical paths so that entries containing ".." or absolute names cannot resolve
	 * outside dir. The second test allows an entry that resolves to dir itself, whose canonical
	 * path has no trailing separator.
	 */
	private static boolean entriesWithinDir(File zfile, String dir) throws IOException {
		File baseDir = new File(dir);
		String base = baseDir.getCanonicalPath() + File.separator;
		ZipFile zip = new ZipFile(zfile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while(entries.hasMoreElements()){
				String target = new File(baseDir, entries.nextElement().getName()).getCanonicalPath();
				// For example, with base "/x/weather/", an entry "../a.png" resolves to
				// "/x/a.png", which fails the prefix test, so the whole archive is rejected.
				if(!target.startsWith(base) && !(target + File.separator).equals(base)){
					return false;
				}
			}
		} finally {
			zip.close();
		}
		return true;
	}
	
	/**
	 * Type 0 selects the weathericon archive and 1 the headportrait archive; any other value,
	 * including negative ones, falls through to the emoji archive.
	 */
	private static String getDownResFileName(int resType){
		String fileName;
		if(resType == 0){
			fileName = weathericon;
		}
		else if(resType == 1){
			fileName = headportrait;
		}
		else{
			fileName = emojidefaulttrait;
		}
		return fileName;
	}

	public static String getDownResSaveFileName(int resType){
		String fileName = getDownResFileName(resType);
		return getDownResSaveFileName(fileName);
	}
	
	/**
	 * Joins the onlineRes card directory with fileName and creates that directory as a side
	 * effect, so callers can write to the result straight away.
	 */
	public static String getDownResSaveFileName(String fileName){
		String saveFilePath = MsgCommon.GetCardDir(onlineRes) + "/";
		MsgCommon.CreateDir(saveFilePath);
		saveFilePath += fileName;
		return saveFilePath;
	}
	
	public static String getOnLineResName(int resType){
		String onLineResName;
		if(resType == 0){
			onLineResName = "weather/";
		}
		else if(resType == 1){
			onLineResName = "headportrait/";
		}
		else{
			onLineResName = "emoji_default/";
		}
		return onLineResName;
	}

	/**
	 * Uses the same base directory as the archives, with the per-type folder name appended in
	 * place of an archive name.
	 */
	public static String getOnLineResPath(int resType){
		return getDownResSaveFileName(getOnLineResName(resType));
	}
	
	/**
	 * Lookup order is the memory cache, then (only if saveToLocal) the local cache file, then the
	 * network. On a cache hit the callback runs synchronously and no request is made. When
	 * useCacle is false, both caches are skipped.
	 */
	public static void httpDownloadBmp(final Context ctxt,final String url,final boolean useCacle,final boolean saveToLocal,final INotifyEvent callback){
		if(useCacle){
			Bitmap data = YxdCache.getBitmap(url);
			if(data==null&&saveToLocal){
				String fileName = getLocalCacheBmpFileName(url);
				if(!TextUtils.isEmpty(fileName)){
					try {
						// A file decoded from disk is added back into the memory cache so the next
						// call returns without touching the file.
						data = BitmapFactory.decodeFile(fileName);
						if(data!=null){
							YxdCache.put(url, data);
						}
					} catch (Exception e) {
						e.printStackTrace();
						data=null;
					}
				}
			}
			if(data!=null){
				if(callback!=null){
					callback.exec(data);
				}
				return;
			}
		}
		YxdHttp.getHttpBitmapBuffer(ctxt, url, new INotifyEvent() {
			@Override
			public void exec(Object param) {
				Bitmap data = null;
				if(param!=null){
					byte[] result = (byte[])param;
					// The callback receives the decoded Bitmap, or null when the request returned
					// no bytes. The raw bytes, not the re-encoded bitmap, are written to the local
					// cache file.
					data = BitmapFactory.decodeByteArray(result, 0, result.length);
					if(useCacle){
						YxdCache.put(url, data);
					}
					if(saveToLocal){
						String fileName = getLocalCacheBmpFileName(url);
						try {
							FileOutputStream fos = new FileOutputStream(fileName);
							fos.write(result);
							fos.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if(callback!=null){
					callback.exec(data);
				}
			}
		});
	}
	
	/**
	 * Serves a non-empty cached string synchronously. Otherwise it issues an HTTP GET, and the
	 * callback receives null unless the request object is exactly YxdHttp.YxdExecuteHttpReqObj.
	 */
	public static void httpGet(final Context ctxt,final String url,final boolean useCache,final INotifyEvent callback){
		if(useCache){
			String str = YxdCache.getString(url);
			if(str!=null&&str.length()>0){
				if(callback != null){
					callback.exec(str);
				}
				return;
			}
		}
		YxdHttp.HttpGet(ctxt, url, new IHttpGetCallBack() {
			@Override
			public void resultData(Object httpReq, byte[] reqData, String url, String errMsg) {
				String str = null;
				if(httpReq != null && httpReq.getClass() == YxdHttp.YxdExecuteHttpReqObj.class){
					str = ((YxdHttp.YxdExecuteHttpReqObj)httpReq).resultAsString();
				}
				if(callback != null){
					callback.exec(str);
				}
			}
		});
	}
	
	/**
	 * Builds a readable and mostly unique file name. The hash of the full URL keeps URLs that
	 * share a last segment apart, and a cleaned tail of the path adds readability. For example,
	 * ".../img/photo.jpg?w=1" becomes "photo.jpg?w=1" after the last slash, "photo.jpg" after the
	 * query is cut, and the result is "cache_" plus the hex hash plus "_photo.jpg".
	 */
	public static String getLocalCacheBmpFileName(String url){
		String path = MsgCommon.GetCardDir(onlineRes) + "/"+"imgcache/";
		MsgCommon.CreateDir(path);
		int hash = url.hashCode();
		int p;
		p = url.lastIndexOf("/");
		if(p > 0){
			url = url.substring(p+1);
		}
		p = url.indexOf("?");
		if(p > 0){
			url = url.substring(0,p);
		}
		url = url.replaceAll("[:/,%?&=-]+", "");
		if(url.length() > 24){
			// Keeps only the last 24 characters, so a file extension at the end survives the trim.
			url = url.substring(url.length() - 24);
		}
		url = path + "cache_" + Integer.toHexString(hash)+"_"+url;
		return url;
	}
}
