/*
 * Launches ui_Logon as the system launcher would, against WebStub and PlatformServer, and follows
 * its startup. The first test waits for PtExecBase to load the server list and for the version
 * notice; the second runs the saved-user login three ways: without useStandIn the request fails as
 * a network error and the app opens ui_Main offline, then with useStandIn a wrong password leads
 * to ui_Login and the right one to ui_Main. launchAndLogIn treats PtUser.User.OnLogin becoming
 * non-null as the sign that the delayed init has started the login.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import GalviZa.PtExecBase;
import GalviZa.RequestRunner;
import GalviZa.YxdAppUpdate;
import phb.data.PtConfig;
import phb.data.PtUser;
import stub.server.PlatformServer;
import stub.web.WebStub;

/** The launcher ui_Logon from the start: server config, version check, InitApp, auto-login. */
@RunWith(RobolectricTestRunner.class)
public class SplashAutoLoginTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		WebStub.start();
		PlatformServer.start();
	}

	private static ui_Logon launch() {
		// The ACTION_MAIN intent carries no component; buildActivity targets ui_Logon anyway.
		return Robolectric.buildActivity(ui_Logon.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	/** Starts the launcher and lets its delayed InitApp start the auto-login. */
	private static void launchAndLogIn() throws Exception {
		Ui.freshUser();
		// Cleared so the loop below can see the launch set it again.
		PtUser.User.OnLogin = null;
		launch();
		// one task at a time up to the delayed InitApp, which starts the login
		while (PtUser.User.OnLogin == null)
			shadowOf(Looper.getMainLooper()).runOneTask();
		// Answers the login request that init just started.
		RequestRunner.runExpired();
	}

	@Test
	public void splashLoadsServerListChecksVersionAndOpensLogin() throws Exception {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The version check runs only on Wi-Fi, so a connected Wi-Fi network is reported first.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		launch();
		// the server list from the web stand-in's server.config.htm
		Ui.until(() -> PtExecBase.inited);
		assertEquals("127.0.0.1", PtExecBase.SvrList.get(0).ip);
		assertEquals(7890, PtExecBase.SvrList.get(0).port);
		// on Wi-Fi the version check reads the version file, then ends at the expiry notice
		Dialog notice = Ui.dialog();
		assertTrue(Ui.texts(notice), Ui.texts(notice).contains("本软件已经过期"));
		assertEquals("ValraTix_1.2", YxdAppUpdate.apkName);
		notice.onBackPressed(); // declined: the start goes on; no saved user, so the login screen
		assertEquals(ui_Login.class.getName(), Ui.next().getComponent().getClassName());
	}

	@Test
	public void savedUserLogsInAndAFailedLoginOpensTheLoginScreen() throws Exception {
		// Saved credentials make ui_Logon log in by itself instead of opening ui_Login.
		PtConfig.Config.UserName = "fleet";
		PtConfig.Config.Password = "123456";
		// from the start the login ends at the expiry check, a network error: the offline path
		launch();
		// A failed request at startup counts as a network error: the app opens ui_Main offline and
		// shows the toast.
		assertEquals(ui_Main.class.getName(), Ui.next().getComponent().getClassName());
		assertEquals("网络连接不可用", ShadowToast.getTextOfLatestToast());

		// behind the check: the stand-in refuses a wrong password, and the login screen opens
		RequestRunner.useStandIn(app);
		PtConfig.Config.Password = "654321";
		launchAndLogIn();
		Dialog box = Ui.dialog();
		assertTrue(Ui.texts(box), Ui.texts(box).contains("用户名或密码错误"));
		// Confirming the error box is what opens the login screen.
		Ui.click(box.getWindow().getDecorView(), "确定");
		assertEquals(ui_Login.class.getName(), Ui.next().getComponent().getClassName());

		// and logs the saved user in
		PtConfig.Config.Password = "123456";
		launchAndLogIn();
		assertEquals(ui_Main.class.getName(), Ui.next().getComponent().getClassName());
		assertTrue(PtUser.User.Logined);
	}
}
