package gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import TorlaLin.GLAutoUpdate;
import TorlaLin.GLThreadEx;
import stub.web.WebStub;

/** The update check of GlUpdate / GLAutoUpdate against the web stand-in (newest release 1.2). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlUpdateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Activity activity;

	@BeforeClass
	public static void web() {
		WebStub.start();
	}

	@Before
	public void wifi() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
	}

	/** Waits for the GLThreadEx workers, then runs what they posted to the main thread. */
	private static void settle() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof GLThreadEx)
				t.join(20000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newerReleaseIsOfferedAndDownloaded() throws Exception {
		PackageInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		app.versionName = "1.10"; // newer than 1.2, though older as text
		new GlUpdate(activity).update();
		settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		app.versionName = "1.0";
		new GlUpdate(activity).update();
		settle();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新增违章查询|新增里程查询|修复已知问题", shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// saved in the app's own files folder; the stand-in's package is unsigned, so it is not installed
		assertEquals(Files.size(Paths.get("target/app.ap_")), new File(activity.getFilesDir(), "CxtGpsApptem.apk").length());
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void downloadedApkIsSavedAndInstalled() throws Exception {
		File apk = new File(activity.getFilesDir(), "update.apk");
		// signed with the app's own key
		Signature key = new Signature("0123abcd");
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] { key };
		PackageInfo signed = new PackageInfo();
		signed.signatures = new Signature[] { key };
		shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getPath(), signed);
		GLAutoUpdate update = new GLAutoUpdate(activity);
		update.setAPKDownloadURL("http://appserver.example/download/ValraTix.apk");
		update.setAPKSavePath(apk.getPath());
		update.DoUpdate();
		settle();
		assertArrayEquals(Files.readAllBytes(Paths.get("target/app.ap_")), Files.readAllBytes(apk.toPath()));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("content://com.ValraTix.fileprovider/update/update.apk"), install.getData());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		update.setAPKSavePath(tmp.getRoot().getPath()); // a folder: the download comes, the save fails
		update.DoUpdate();
		settle();
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
