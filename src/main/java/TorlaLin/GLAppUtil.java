package TorlaLin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.Arrays;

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
		// 经本程序的 FileProvider 交给安装程序（Android 7 起不收 file:// 地址），path 须在本程序的 files 目录下
		intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
				new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(intent);
	}

	// 下载的 APK 与本程序签名相同时返回 true；未签名、读不出或出错都算不同
	public static boolean isSameSigner(Activity activity, String path) {
		try {
			PackageManager pm = activity.getPackageManager();
			PackageInfo apk = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
			PackageInfo self = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
			return apk != null && apk.signatures != null && apk.signatures.length > 0
					&& self.signatures != null && Arrays.equals(apk.signatures, self.signatures);
		} catch (Exception e) {
			return false;
		}
	}
}
