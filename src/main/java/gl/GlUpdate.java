/*
 * Checks a version file on a server through GLAutoUpdate and, when YxdUpdate.compareVersion
 * returns true for the installed and server versions, either starts the download at once or asks
 * the user first. The parsing callback is registered before CheckUpdate, which fetches the version
 * text and hands it to that callback.
 */
package gl;

import TorlaLin.GLAppUtil;
import TorlaLin.GLAutoUpdate;
import gxt.common.YxdUpdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONObject;

/**
 * 封装的在线升级
 *
 */
public class GlUpdate {

	/**
	 * Activity that supplies the installed version name, the files directory and the dialog.
	 */
	private Activity context;
	
	public GlUpdate(Activity AContext)
	{
		context=AContext;
	}	

	public void update() {
		final GLAutoUpdate glAutoUpdate = new GLAutoUpdate(context);
		glAutoUpdate.setServerVersionURL("http://appserver.example/PZTUpdate/android.cxt.ver.html");
		glAutoUpdate.setDoAnalyData(new GLAutoUpdate.DoAnalyData() {
			@Override
			public void AnalyData(String data, GLAutoUpdate glAutoUpdate) {

				try {
					// If any key is missing, getString throws, so the whole check stops with only
					// a stack trace.
					JSONObject jb = new JSONObject(data);
					String newversion = jb.getString("version");
					String updatetime = jb.getString("time");
					String mustupdate = jb.getString("mustupdate");
					String minversion = jb.getString("minversion");
					String apkfile = jb.getString("apkname");
					String remark = jb.getString("remark");
					String CurVersionName = GLAppUtil.getVersionName(context);
					if (YxdUpdate.compareVersion(CurVersionName, newversion)) {
						// Only the exact string "1" forces the update; any other value shows the
						// dialog.
						if ("1".equals(mustupdate)) {
							glAutoUpdate.setAPKDownloadURL("http://appserver.example/PZTUpdate/" + apkfile);
							// Both paths save the download to the same file in the app's private
							// files directory.
							glAutoUpdate.setAPKSavePath(context.getFilesDir() + "/CxtGpsApptem.apk");
							glAutoUpdate.DoUpdate();
						} else {

							new AlertDialog.Builder(context)
									.setTitle("有新版本")
									.setMessage(remark)
									.setNegativeButton("取消",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											})
									.setPositiveButton("更新",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// 更新
													glAutoUpdate.setAPKDownloadURL("http://appserver.example/download/ValraTix.apk");
													glAutoUpdate.setAPKSavePath(context.getFilesDir() + "/CxtGpsApptem.apk");
													try {
														glAutoUpdate.DoUpdate();
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}).show();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Starts the check; the lines above only configure the updater.
		glAutoUpdate.CheckUpdate();
	}
	
	
}
