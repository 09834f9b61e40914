/*
 * Runs the app's version check and download through the YxdUpdate base and keeps one shared
 * instance in the static update field. CheckUpdate reuses or creates that instance, wires a
 * completion callback and a download-start callback, then passes a parser that turns the server's
 * JSON reply into a YxdVersionInfo. Three flags on the instance, updateing, waitdownloading and
 * updated, track progress. They are written only through setState or inside the parser, and the
 * static is* methods read them, answering false while no instance exists. The dialog overrides
 * supply YxdAlertDialog and YxdProgressDialog windows to the base class.
 */
package GalviZa;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import gxt.common.INotifyEvent;
import gxt.common.MsgCommon;
import gxt.common.YxdUpdate;

import org.json.JSONException;
import org.json.JSONObject;

public class YxdAppUpdate extends YxdUpdate {

	private final static String NetURLBase = "http://download.example/download/";
	/**
	 * File name without extension, read from the "apkname" key of the last parsed reply;
	 * getDownURL prefers it over the app name when it is non-empty.
	 */
	public static String apkName = null;
	public static YxdAppUpdate update = null;

	/**
	 * Time in milliseconds when progress text was last pushed to the wait dialog, used to throttle
	 * updateDownPlanMsg.
	 */
	private long lastupdate = 0;
	/**
	 * True from the start of a check until it completes or finds no network; the version parser
	 * treats false as a cancelled check.
	 */
	private boolean updateing = false;
	/**
	 * Set while a mandatory update still has to be downloaded.
	 */
	private boolean waitdownloading = false;
	/**
	 * Set once the base class reports completion through onComplete.
	 */
	private boolean updated = false;

	/**
	 * Release notes from the last reply, with each "|" turned into a line break.
	 */
	public static String UpdateNote = null;

	public YxdAppUpdate(Context context) {
		super(context);
	}

	/**
	 * Starts one check. The context replaces the shared instance's context, url becomes the
	 * version-check address, and UpdateComplete runs after the check ends, or at once when there
	 * is no network.
	 */
	public static void CheckUpdate(final Context context, final String url,
			boolean issumit, final INotifyEvent UpdateComplete) {

		// A second call while a check is running is dropped, and its UpdateComplete is never
		// called.
		if (isUpdateing())
			return;

		// 检查更新
		if (YxdAppUpdate.update == null)
			YxdAppUpdate.update = new YxdAppUpdate(context);
		else
			YxdAppUpdate.update.context = context;

		// Marks the check as running before any callback can fire, so the parser's cancel test
		// sees true.
		YxdAppUpdate.setState(true, false, false);

		INotifyEvent UpdateCancel = new INotifyEvent() {
			@Override
			public void exec(Object Data) {
				// Completion clears the running and waiting flags and sets updated before the
				// caller's callback runs, so isUpdated is already true inside it.
				YxdAppUpdate.setState(false, false, true);
				if (UpdateComplete != null) {
					UpdateComplete.exec(Data);
				}
			}
		};

		YxdAppUpdate.update.setCheckVersionURL(url);
		YxdAppUpdate.update.onComplete = UpdateCancel;
		YxdAppUpdate.update.onStartDown = new INotifyEvent() {
			@Override
			public void exec(Object Data) {
				// The download has begun, so the check is still running and is now waiting on the
				// download.
				YxdAppUpdate.setState(true, true, false);
			}
		};

		// Without a connection all flags go back to false, and UpdateComplete receives the context
		// instead of result data.
		if (!MsgCommon.existNetConnect(context)) {
			YxdAppUpdate.setState(false, false, false);
			if (UpdateComplete != null)
				UpdateComplete.exec(context);
			return;
		}

		YxdAppUpdate.update.CheckUpdate(true, issumit, 50, new IGetVersionCallBack() {
			@Override
			public YxdVersionInfo resultData(Object callbackData, String jovdata) {
				YxdVersionInfo info = null;
				// updateing is false here when the check was reset in between; returning null
				// yields no version info.
				if (!YxdAppUpdate.update.updateing) // 被取消
					return info;

				YxdAppUpdate.update.waitdownloading = false;
				// A null reply, or one shorter than 3 characters, gives null without any parsing.
				if (jovdata == null || jovdata.length() < 3)
					return info;

				YxdVersionInfo versionInfo = new YxdVersionInfo();
				try {
					// 去掉开头的BOM
					JSONObject jsonObject;
					// Only the low 8 bits of the first char are compared, so any leading char
					// whose low byte is 0xff is removed before parsing.
					if((byte)jovdata.charAt(0) == (byte)0xff)
						jsonObject = new JSONObject(jovdata.substring(1));
					else
						jsonObject = new JSONObject(jovdata);

					// Each getString or getInt throws JSONException when its key is missing, which
					// skips all the keys after it.
					versionInfo.version = jsonObject.getString("version");
					versionInfo.time = jsonObject.getString("time");
					versionInfo.mustupdate = jsonObject.getInt("mustupdate");
					versionInfo.minversion = jsonObject.getString("minversion");
					versionInfo.remark = jsonObject.getString("remark");
					versionInfo.curversion = MsgCommon.GetVersionName(context);

					if (versionInfo.remark != null)
						versionInfo.remark = versionInfo.remark.replace("|", "\n");
					UpdateNote = versionInfo.remark;

					// A mandatory update not yet completed in this process sets waitdownloading,
					// so isWaitDownloading can report it.
					if (versionInfo.isMustUpdate() && !YxdAppUpdate.update.updated) {
						YxdAppUpdate.update.waitdownloading = true;
					}

					// apkname is read last, so a reply that lacks only this key still reaches the
					// catch with version already set.
					apkName = jsonObject.getString("apkname");
					info = versionInfo;
				} catch (JSONException e) {
					// A partial parse still returns info once version was read. For example, a
					// reply with version but no time returns info holding just the version.
					if (versionInfo.version != null)
						info = versionInfo;
				}

				return info;
			}
		}, null);
	}

	/**
	 * Creates the shared instance if needed or points it at the given context, without touching
	 * its state flags.
	 */
	public static void initAppUpdate(Context context) {
		if (YxdAppUpdate.update == null)
			YxdAppUpdate.update = new YxdAppUpdate(context);
		else
			YxdAppUpdate.update.context = context;
	}
	
	public static String getDownloadURL(Context context) {
		YxdAppUpdate.initAppUpdate(context);
		return YxdAppUpdate.update.getDownURL();
	}

	public static boolean isUpdated() {
		if (update == null || !update.updated)
			return false;
		return true;
	}

	public static boolean isWaitDownloading() {
		if (update == null || !update.waitdownloading)
			return false;
		return true;
	}

	public static boolean isUpdateing() {
		if (update == null || !update.updateing)
			return false;
		return true;
	}

	/**
	 * Writes all three flags together and does nothing before an instance exists.
	 */
	private static void setState(boolean updateing, boolean waitdowning, boolean updated) {
		if (YxdAppUpdate.update != null) {
			YxdAppUpdate.update.updateing = updateing;
			YxdAppUpdate.update.waitdownloading= waitdowning;
			YxdAppUpdate.update.updated = updated;
		}
	}

	@Override
	public Dialog MsgBox(final Context context, String message, String msg) {
		Dialog dlg = new YxdAlertDialog.Builder(context)
				.setTitle(message)
				.setMessage(msg)
				.setPositiveButton("确定", null)
				.create();
		// The one-button box is shown before it is returned.
		dlg.show();
		return dlg;
	}

	@Override
	public Dialog MsgBox(final Context context, String message, String msg, String button1,
								String button2, DialogInterface.OnClickListener button1_click,
								DialogInterface.OnClickListener button2_click) {
		
		// Unlike the one-button variant, this dialog is created but not shown here.
		Dialog dlg = new YxdAlertDialog.Builder(context)
				.setTitle(message)
				.setMessage(msg)
				.setPositiveButton(button1, button1_click)
				.setNegativeButton(button2, button2_click)
				.create();
		return dlg;
	}

	@Override
	public Dialog MsgWaitBox(Context context, String message, String msg) {
		// Built from msg only; the message argument is not used, and the dialog is not shown here.
		Dialog dlg = new YxdProgressDialog(context, msg, true);
	
		return dlg;
	}

	@Override
	public String getNetURLBase() {
		return NetURLBase;
	}

	@Override
	public String getDownURL() {
		String appname;
		// apkName from the last reply wins. When it is null or empty, the name falls back to
		// MsgCommon.GetAppName, so apkName "demo" gives NetURLBase followed by "demo.apk".
		if (apkName != null && apkName.length() != 0) {
			appname = String.format("%s%s.apk", NetURLBase, apkName);
		} else {
			appname = String.format("%s%s.apk", NetURLBase,
					MsgCommon.GetAppName(context));
		}

		return appname;
	}

	@Override
	protected void updateDownPlanMsg(String msg) {
		// Passes on at most one message per 21 ms or more; messages that arrive sooner are
		// dropped, not queued.
		if ((System.currentTimeMillis() - lastupdate) > 20) {
			lastupdate = System.currentTimeMillis();
			// The cast holds when the wait dialog was created by MsgWaitBox above.
			YxdProgressDialog dialog = (YxdProgressDialog) getWaitDialog();
			if (dialog != null)
				dialog.updateMsg(msg);
		}
	}
}
