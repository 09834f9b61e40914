package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import GalviZa.YxdAppUpdate;
import gxt.common.MsgCommon;
import gxt.common.YxdUpdate;
import stub.web.WebStub;

/**
 * The update check against the web stand-in's version file and APK. Every check ends at the
 * expiry notice today; its 立即更新 downloads the release, and the version rules behind the check
 * decide what a check would offer.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	private static YxdUpdate.YxdVersionInfo release(String current, String version, String min, int must) {
		YxdUpdate.YxdVersionInfo v = new YxdUpdate.YxdVersionInfo();
		v.curversion = current;
		v.version = version;
		v.minversion = min;
		v.mustupdate = must;
		return v;
	}

	@Test
	public void theNoticeDownloadsTheReleaseAndTheVersionRulesDecideTheOffer() throws Exception {
		WebStub.start();
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowToast.reset(); // the map key message of the app's start
		// as ui_Main's menu 检测更新 does
		YxdAppUpdate.CheckUpdate(a, "http://update.example/PZTUpdate/android.cxt.ver.html", true, null);
		Ui.click(Ui.dialog().getWindow().getDecorView(), "立即更新");
		Ui.until(() -> ShadowToast.getTextOfLatestToast());
		assertEquals("下载更新包出错", ShadowToast.getTextOfLatestToast()); // the stand-in's APK is unsigned
		File apk = new File(a.getFilesDir(), MsgCommon.GetAppName(a) + ".apk"); // the app's own files folder
		assertEquals(Files.size(Paths.get("target/app.ap_")), apk.length());
		assertFalse(YxdAppUpdate.isUpdateing());

		// signed with the app's own key: the installer gets it through the FileProvider
		Signature key = new Signature("0123abcd");
		shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).signatures = new Signature[] { key };
		PackageInfo signed = new PackageInfo();
		signed.signatures = new Signature[] { key };
		shadowOf(a.getPackageManager()).setPackageArchiveInfo(apk.getPath(), signed);
		YxdAppUpdate.CheckUpdate(a, "http://update.example/PZTUpdate/android.cxt.ver.html", true, null);
		Ui.click(Ui.dialog().getWindow().getDecorView(), "立即更新");
		Intent install = Ui.next();
		assertEquals(Uri.parse("content://com.ValraTix.fileprovider/update/" + apk.getName()), install.getData());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// the stand-in's newest release (1.2, minimum 1.0, optional) against this build's 1.0
		String current = MsgCommon.GetVersionName(a);
		YxdUpdate.YxdVersionInfo offer = release(current, "1.2", "1.0", 0);
		assertTrue(YxdAppUpdate.update.isNewVer(offer));
		assertFalse(offer.isMustUpdate());
		assertTrue(release(current, "1.2", "1.1", 0).isMustUpdate()); // below the minimum
		assertTrue(release(current, "1.2", "0.9", 1).isMustUpdate()); // marked mandatory
		assertFalse(YxdAppUpdate.update.isNewVer(release("1.10", "1.2", "1.0", 0))); // numbers, not text
		assertFalse(YxdAppUpdate.update.isNewVer(release("1.2", "1.2", "1.0", 0)));
	}
}
