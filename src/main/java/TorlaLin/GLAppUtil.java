/*
 * Reads the app's version name from the package manager and hands an APK file to the system
 * installer.
 */
package TorlaLin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

/**
 * 应用信息与安装
 */
public class GLAppUtil {

	// 当前版本名称，取不到时返回 ""
	public static String getVersionName(Activity activity) {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	// 打开系统安装界面安装 APK
	public static void installApk(Activity activity, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// ACTION_VIEW with the APK MIME type lets the system pick its package installer for the
		// file.
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		activity.startActivity(intent);
	}
}
