/*
 * Checks a remote version description, offers an update dialog and downloads, verifies and
 * installs the new APK. CheckUpdate fetches CheckVersionURL, synchronously or asynchronously, and
 * passes the text to the caller's IGetVersionCallBack, which turns it into a YxdVersionInfo.
 * procVersion picks the dialog: an expiry prompt, "failed", "up to date" or "new version". The
 * dialog's update button (MyStartDownloadClick) starts YxdHttp.HttpDownload, shows a wait box and
 * reports progress through doDownloadPlanCallBack. The finished file is installed only if its
 * signatures equal the running app's. The static m_Dialog and NewApkSavePath are shared by every
 * instance, and InitURL in each constructor overwrites the path.
 */
package gxt.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class YxdUpdate {
	static public String AlertTitle = "更新";
	/**
	 * Static wait box, shared by all instances; the download click cancels any earlier one before
	 * creating a new one.
	 */
	private static Dialog m_Dialog = null;
	private static String NewApkSavePath = MsgCommon.GetCardDir(null) + "/download/" + "temp.apk";
	public Context context = null;
	public String CheckVersionURL = null;
	public boolean mustUpdate = false;
	public boolean downOK = false;
	/**
	 * Starts true and is set false by either dialog button, so the dismiss listeners call
	 * onComplete only when the dialog closes without a button click, avoiding a second call after
	 * the button handlers.
	 */
	private boolean clickCancel = true;
	public INotifyEvent onComplete;
	public INotifyEvent onStartDown;
	public YxdHttp.IDownloadPlanCallBack onDownloadPlan;
	public interface IGetVersionCallBack {
		public YxdVersionInfo resultData(Object Sender, String s);
	}
	public static class YxdVersionInfo {
		public String version;
		public String minversion;
		public String curversion;
		public int mustupdate;
		public String remark;
		public String time;
		/**
		 * Returns true when curversion is null. Equal to minversion (case-insensitive) gives
		 * false. Otherwise mustupdate 0 compares curversion against minversion, and any other
		 * mustupdate keeps true; e.g. cur "1.2", min "1.3", mustupdate 0 gives true.
		 */
		public boolean isMustUpdate() {
			boolean Result = true;
			if (this.curversion != null) {
				if (this.curversion.equalsIgnoreCase(this.minversion)) {
					Result = false;
				} else {
					if (this.mustupdate == 0) {
						Result = compareVersion(this.curversion, this.minversion);
					}
				}
			}
			return Result;
		}
	}
	/**
	 * True when curversion is older than newversion, comparing dot-separated parts numerically
	 * with 0 passed as strToInt's default. "1.2" vs "1.10" is true because 2 < 10. "1.2" vs
	 * "1.2.1" is true because the shared parts tie and the first is shorter. Any exception, such
	 * as a null argument, yields false.
	 */
	public static boolean compareVersion(String curversion, String newversion) {
		boolean Result = false;
		try {
			String[] verstrs1 = curversion.split("\\.");
			String[] verstrs2 = newversion.split("\\.");
			int count = verstrs1.length;
			if (verstrs2.length < count) {
				count = verstrs2.length;
			}
			for (int i = 0; i < count; i++) {
				int n1 = MsgCommon.strToInt(verstrs1[i],0);
				int n2 = MsgCommon.strToInt(verstrs2[i],0);
				if (n1 < n2) {
					Result = true;
					return Result;
				} else if (n1 > n2) {
					Result = false;
					return Result;
				}
			}
			if (verstrs1.length < verstrs2.length) {
				Result = true;
			} else {
				Result = false;
			}
		} catch (Exception e) {
		}
		return Result;
	}
	private YxdSyncExecObj syncExecObj = null;
	public boolean isNewVer(YxdVersionInfo info) {
		return compareVersion(info.curversion, info.version);
	}
	/**
	 * Returns true only in the expiry branch; the other branches show their message and return
	 * false even when a new-version dialog is shown.
	 */
	private boolean procVersion(YxdVersionInfo info, boolean showWait,
			INotifyEvent downCallback) {
		boolean Result = false;
		// Once MsgCommon.endTime has passed, only an update button is offered, whatever info
		// contains.
		if (MsgCommon.endTime < System.currentTimeMillis()) {
			MyStartDownloadClick click = new MyStartDownloadClick();
			click.downCallback = downCallback;
			click.showWait = showWait;
			// The two-button MsgBox returns an unshown dialog, so the dismiss listener is attached
			// before show().
			Dialog d1 = this.MsgBox(this.context, "更新提示",
					"本软件已经过期，请点击立即更新下载新版本。", "立即更新",null,
					click, null);
			d1.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface arg0) {
					if (clickCancel)
						if (onComplete != null) {
							onComplete.exec(arg0);
						}
				}
			});
			d1.show();
			Result = true;
		} else {
			// A null info means the caller's callback could not produce version data.
			if (info == null) {
				if (showWait) {
					this.MsgBox(this.context, this.AlertTitle, "检测更新失败");
				}
				if (this.onComplete != null)
					this.onComplete.exec(this);
			} else {
				if (!this.isNewVer(info)) {
					if (showWait) {
						this
								.MsgBox(this.context, this.AlertTitle,
										"已经是最新版本了");
					}
					if (this.onComplete != null)
						this.onComplete.exec(this);
				} else {
					Dialog d1;
					if (info.remark == null) {
						info.remark = "";
					}
					String remark = "有新的版本可以下载哦，点击”立即更新“开始下载。\n更新内容：\n"
							+ info.remark;
					if (info.time != null && info.time.length() > 0)
						remark += "\n更新时间：\n" + info.time;
					// A mandatory update gets no cancel button and sets mustUpdate so callers can
					// see that the update was forced.
					if (info.isMustUpdate()) {
						remark += "\n注：此版本必须更新，否则将无法正常使用。";
					}
					MyStartDownloadClick e = new MyStartDownloadClick();
					e.downCallback = downCallback;
					e.showWait = showWait;
					if (info.isMustUpdate()) {
						this.mustUpdate = true;
						d1 = this.MsgBox(this.context, "发现新版本", remark, "立即更新",
								null, e, null);
					} else {
						this.mustUpdate = false;
						d1 = this.MsgBox(this.context, "发现新版本", remark, "立即更新",
								"取消", e, new MyCancelDownloadClick());
					}
					d1.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface arg0) {
							if (clickCancel)
								if (onComplete != null) {
									onComplete.exec(arg0);
								}
						}
					});
					d1.show();
				}
			}
		}
		return Result;
	}
	public boolean CheckUpdate(boolean ansyMode, final boolean showWait,
			boolean canCache, IGetVersionCallBack getVerCallback,
			INotifyEvent downCallback) {
		// Delegates with type 0; canCache is not passed on.
		return CheckUpdate(ansyMode, showWait, 0, getVerCallback, downCallback);
	}
	private class MyStartDownloadClick implements DialogInterface.OnClickListener {
		public INotifyEvent downCallback;
		public boolean showWait = false;
		public void onClick(DialogInterface arg0, int arg1) {
			clickCancel = false;
			// Cancels the wait box of any earlier download, since m_Dialog is static.
			if (m_Dialog != null) {
				m_Dialog.cancel();
			}
			try {
				syncExecObj = new YxdSyncExecObj();
				syncExecObj.context = context;
				// The progress callback stores the percentage text in syncExecObj.msg; this
				// callback hands that text to updateDownPlanMsg.
				syncExecObj.CallBack = new INotifyEvent() {
					public void exec(Object Sender) {
						updateDownPlanMsg(syncExecObj.msg);
					}
				};
				YxdHttp.HttpDownload(context,
						getDownURL(), NewApkSavePath, true,
						new doDownloadPlanCallBack(), new INotifyEvent() {
							public void exec(Object sender) {
								if (m_Dialog != null) {
									m_Dialog.cancel();
								}
								// A download whose signatures differ from the installed app's is
								// reported as an error and not installed.
								if (!isSameSigner(NewApkSavePath)) {
									if (showWait)
										MsgCommon.DisplayToast(context, "下载更新包出错");
									if (downCallback != null)
										downCallback.exec(this);
									if (onComplete != null)
										onComplete.exec(this);
									return;
								}
								if(showWait)
									MsgCommon.DisplayToast(context, "下载更新包成功");
								if (downCallback != null)
									downCallback.exec(this);
								downOK = true;
								MsgCommon.installAPK(context, NewApkSavePath);
								if (onComplete != null)
									onComplete.exec(this);
							}
						});
				// The wait box is created after the download is started and stored in m_Dialog,
				// which the completion callback cancels.
				m_Dialog = MsgWaitBox(context,"请等待...", "正在下载更新包...");
				if (onStartDown != null)
					onStartDown.exec(context);
				m_Dialog.show();
			} catch (IOException e) {
				e.printStackTrace();
				if (m_Dialog != null) {
					m_Dialog.cancel();
				}
				if (showWait)
					MsgCommon.DisplayToast(context, "下载更新包出错");
				if (downCallback != null)
					downCallback.exec(this);
				if (onComplete != null)
					onComplete.exec(this);
			}
		}
	};
	private class MyCancelDownloadClick implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			clickCancel = false;
			if (onComplete != null)
				onComplete.exec(this);
		}
	};
	/**
	 * Empty hook; subclasses can override it to show progress text.
	 */
	protected void updateDownPlanMsg(String msg) {
	}
	/**
	 * Compares signature arrays with Arrays.equals, so count and order must match. An archive that
	 * cannot be read, has no signatures, or throws returns false.
	 */
	private boolean isSameSigner(String apkPath) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo apk = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			PackageInfo self = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return apk != null && apk.signatures != null && apk.signatures.length > 0
					&& self.signatures != null && Arrays.equals(apk.signatures, self.signatures);
		} catch (Exception e) {
			return false;
		}
	}
	protected class doDownloadPlanCallBack implements YxdHttp.IDownloadPlanCallBack {
		public void onRecvData(int total, int curSize) {
			if (syncExecObj != null) {
				// Float division gives the percentage: total 2000, curSize 500 gives 25. A total
				// of 0 gives Infinity or NaN, which the int cast turns into Integer.MAX_VALUE or
				// 0.
				syncExecObj.msg = String.format("正在下载安装包...(%d%%)", (int) (((float)curSize/total)*100.0));
				YxdExecBase.ExecuteRequest(null, syncExecObj, 0);
			}
			// The caller's own progress listener receives the raw byte counts as well.
			if(onDownloadPlan != null)
				onDownloadPlan.onRecvData(total,curSize);
		}
	}
	public YxdUpdate(Context context) {
		this.context = context;
		this.InitURL();
	}
	/**
	 * Replaces the static default save path with <files dir>/<app name>.apk.
	 */
	public void InitURL() {
		if(this.context != null){
			try{
				// The path is left unchanged if reading the files folder or app name fails.
				NewApkSavePath = this.context.getFilesDir() + "/" + MsgCommon.GetAppName(this.context) + ".apk";
			}catch(Exception ex){
			}
		}
	}
	/**
	 * Shown immediately, with an OK button that has no listener.
	 */
	public Dialog MsgBox(Context context, String title, String msg) {
		Dialog dlg = new AlertDialog.Builder(context).setTitle(title)
				.setMessage(msg).setPositiveButton("确定", null).create();
		dlg.show();
		return dlg;
	}
	public Dialog MsgBox(Context context, String title, String msg,
			String okBtnName, String cancelBtnName, DialogInterface.OnClickListener okCallback,
			DialogInterface.OnClickListener cancelCallback) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(okBtnName, okCallback).setNegativeButton(
						cancelBtnName, cancelCallback).create();
	}
	public Dialog MsgWaitBox(Context context, String title, String msg) {
		Dialog dlg = ProgressDialog.show(context, title, msg, true);
		return dlg;
	}
	/**
	 * Builds the download address as the getNetURLBase() prefix, then the app name, then ".apk".
	 */
	public String getDownURL() {
		return this.getNetURLBase() + MsgCommon.GetAppName(this.context) + ".apk";
	}
	/**
	 * Returns an empty prefix here; subclasses can override it.
	 */
	public String getNetURLBase() {
		String res = "";
		return res;
	}
	public Dialog getWaitDialog() {
		return m_Dialog;
	}
	public void setCheckVersionURL(String url) {
		this.CheckVersionURL = url;
	}
	/**
	 * A null getVerCallback returns false without any request. Async mode returns true as soon as
	 * the request is issued, and results arrive through procVersion. Sync mode returns
	 * procVersion's result.
	 */
	public boolean CheckUpdate(boolean ansyMode, final boolean showWait,
			int type, final IGetVersionCallBack getVerCallback,
			final INotifyEvent downCallback) {
		boolean Result = false;
		if (getVerCallback == null){
			Result = false;
		} else if (ansyMode) {
			YxdHttp.HttpGet(context, this.CheckVersionURL,
					new IHttpGetCallBack() {
						public void resultData(Object Sender, byte[] data, String charsetName, String headdata) {
							String s = "";
							if(data == null)
								s = "";
							else
								if(charsetName == null || charsetName.length() == 0){
									s = new String(data);
								}
								else{
									try {
										s = new String(data, charsetName);
									} catch (UnsupportedEncodingException e) {
									}
								}
							YxdVersionInfo info = getVerCallback.resultData(this,s);
							procVersion(info, showWait, downCallback);
						}
					});
			Result = true;
		} else {
			String s;
			try {
				// A network exception returns false before the callback, so neither procVersion
				// nor onComplete runs.
				byte[] da = YxdHttp.HttpGetBytes(this.CheckVersionURL);
				if(da == null )
					s = "";
				else 
					s = new String(da);
			} catch (Exception e) {
				return Result;
			}
			YxdVersionInfo info = getVerCallback.resultData(this, s);
			Result = procVersion(info, showWait, downCallback);
		}
		return Result;
	}
}
