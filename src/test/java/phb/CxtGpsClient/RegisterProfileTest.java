/*
 * Drives the registration, profile, avatar and password screens through Robolectric, with server
 * requests answered by what RequestRunner.useStandIn sets up. Each step opens the activity from
 * the Intent the previous screen queued (Ui.next), types into fields and taps labelled views, then
 * calls RequestRunner.runExpired so the pending request completes before its toast or saved value
 * is checked. User state lives in static singletons (PtUser.User, PtConfig.Config), so it is reset
 * per test and again in logIn before reading back what the server stored. The second test needs
 * user u2 to exist already with the password and real name it asserts.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ValraTix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import GalviZa.RequestRunner;
import gxt.common.CityManage;
import phb.data.PtConfig;
import phb.data.PtUser;
import stub.web.WebStub;

/**
 * Agreement and registration from ui_Login, profile, avatar and password from the home
 * page's intents, against the platform stand-in (behind the expiry check).
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterProfileTest {
	/**
	 * The Robolectric application, used as the Context for the Intents the tests build.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Must run before ui_Register is opened, because that screen fetches its avatar pack from
		// WebStub.
		WebStub.start(); // the avatar pack that ui_Register downloads
		RequestRunner.useStandIn(app);
		// PtUser.User and PtConfig.Config are static and outlive a single test, so the user is
		// reset before each one.
		Ui.freshUser();
	}

	private static <T extends Activity> T open(Class<T> c, Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views are laid out and clickable on return.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/**
	 * Unchecked cast: an id that is not an EditText fails the test with a ClassCastException.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Logs in through PtUser as ui_Login does, behind the expiry check. */
	private static void logIn(String name, String password) throws Exception {
		// Resetting first means Logined and Info can only come from this login, not from the
		// registration or edits before it.
		Ui.freshUser();
		PtUser.User.Login(name, password, null);
		// The login request stays pending until runExpired runs it.
		RequestRunner.runExpired();
		// Idling delivers the results the login posts back to the main thread, so Info is filled
		// before the caller asserts on it.
		shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
	}

	@Test
	public void agreementLeadsToRegistrationWhichChecksTheNameAndRegisters() throws Exception {
		ui_Login login = open(ui_Login.class, new Intent(app, ui_Login.class));
		Ui.click(login.getWindow().getDecorView(), "注册新用户");
		Intent toProtocol = Ui.next();
		// Defaulting to 0 means a missing extra also fails, since the agreement screen must be
		// opened with flags 1.
		assertEquals(1, toProtocol.getIntExtra("flags", 0));
		ui_UserProtocol protocol = open(ui_UserProtocol.class, toProtocol);
		assertEquals("file:///android_asset/UserProtocol.html",
				shadowOf((WebView) protocol.findViewById(R.id.webUserProtocol)).getLastLoadedUrl());
		Ui.click(protocol.getWindow().getDecorView(), "同意");
		Intent toRegister = Ui.next();
		assertEquals(ui_Register.class.getName(), toRegister.getComponent().getClassName());
		ui_Register reg = open(ui_Register.class, toRegister);
		View root = reg.getWindow().getDecorView();
		assertEquals("注册新用户", text(reg, R.id.tvName));

		// In registration mode reg_lastpassword holds the user name; the check button reads it, as
		// the toast naming "fleet" shows.
		type(reg, R.id.reg_lastpassword, "fleet");
		Ui.click(root, "检测用户名是否可用");
		// Each check is its own server request; without runExpired the assertion would see the
		// previous toast.
		RequestRunner.runExpired();
		assertEquals("用户“fleet”已经存在", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.reg_lastpassword, "zhang3");
		Ui.click(root, "检测用户名是否可用");
		RequestRunner.runExpired();
		assertEquals("恭喜，用户“zhang3”可以注册", ShadowToast.getTextOfLatestToast());

		type(reg, R.id.reg_password, "123456");
		type(reg, R.id.reg_password2, "123456");
		type(reg, R.id.reg_realname, "张三丰");
		type(reg, R.id.reg_nickname, "老张");
		type(reg, R.id.reg_corpname, "武当物流");
		((TextView) reg.findViewById(R.id.tvcity)).setText("上海-上海"); // what the city picker writes
		reg.findViewById(R.id.reg_selusertype).performClick();
		((ListView) Ui.dialog().findViewById(R.id.lstView)).performItemClick(null, 2, 2);
		assertEquals("物流企业", text(reg, R.id.tvusertype));
		type(reg, R.id.reg_phone, "13812345678");
		// reg_tel is checked as a phone number, so its format matters here.
		type(reg, R.id.reg_tel, "8765432"); // seven digits from the first one: a valid number
		Ui.click(root, "注册");
		// The registration request completes here; success stores the name in PtConfig and queues
		// ui_Login.
		RequestRunner.runExpired();
		assertEquals("注册成功!", ShadowToast.getTextOfLatestToast());
		assertEquals("zhang3", PtConfig.Config.UserName);
		assertEquals(ui_Login.class.getName(), Ui.next().getComponent().getClassName());

		// the stand-in keeps what was sent, Chinese text included
		logIn("zhang3", "123456");
		assertTrue(PtUser.User.Logined);
		assertEquals("张三丰", PtUser.User.Info.RealName);
		assertEquals("武当物流", PtUser.User.Info.CorpName);
		// The city is compared by code: "上海-上海" from tvcity must map to the same code CityManage
		// gives for "上海".
		assertEquals(CityManage.CityNameToCityCode("上海"), PtUser.User.Info.CityCode);
		assertEquals(2, PtUser.User.Info.UType);
		assertEquals("8765432", PtUser.User.Info.Tel);
	}

	@Test
	public void profileAvatarAndPasswordAreSavedOnTheServer() throws Exception {
		// u2 must already exist on the server with this password and real name 李四.
		logIn("u2", "654321");
		// A6 my profile (home page btn006, flags 0)
		ui_Register profile = open(ui_Register.class, new Intent(app, ui_Register.class).putExtra("flags", 0));
		assertEquals("我的用户资料", text(profile, R.id.tvName));
		assertEquals("李四", text(profile, R.id.reg_realname));
		type(profile, R.id.reg_nickname, "车队长");
		profile.findViewById(R.id.btnSave).performClick();
		RequestRunner.runExpired();
		assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());
		// A successful save finishes the screen, so the next step opens a new one.
		assertTrue(profile.isFinishing());

		// A7 avatar: the icon row opens the grid with the current icon; pick the 12th and save
		profile = open(ui_Register.class, new Intent(app, ui_Register.class).putExtra("flags", 0));
		profile.findViewById(R.id.reg_selicon).performClick();
		Intent toIcons = Ui.next();
		// 5 is u2's current icon, handed on to ui_SelIcon so the grid can show it.
		assertEquals(5, toIcons.getIntExtra("icon", 0));
		ui_SelIcon icons = open(ui_SelIcon.class, toIcons);
		GridView grid = (GridView) icons.findViewById(R.id.grid_view);
		assertEquals(60, grid.getAdapter().getCount());
		// Position 11 is the 12th cell; icons count from 1, so the saved UserIcon is 12.
		grid.performItemClick(null, 11, 11);
		Ui.click(icons.getWindow().getDecorView(), "保存");
		RequestRunner.runExpired();
		assertEquals("修改头像成功", ShadowToast.getTextOfLatestToast());
		assertEquals(12, PtConfig.Config.UserIcon);
		assertTrue(icons.isFinishing());

		// A8 password (home page btn008, flags 1): the old one is checked first
		ui_Register pwd = open(ui_Register.class, new Intent(app, ui_Register.class).putExtra("flags", 1));
		assertEquals("修改密码", text(pwd, R.id.tvName));
		assertEquals(View.GONE, pwd.findViewById(R.id.reg_selicon).getVisibility()); // no avatar row
		type(pwd, R.id.reg_lastpassword, "000000");
		type(pwd, R.id.reg_password, "abcdef");
		type(pwd, R.id.reg_password2, "abcdef");
		Ui.click(pwd.getWindow().getDecorView(), "确定");
		// No runExpired before this assertion: the wrong old password is rejected locally,
		// compared against the saved one, without a server request.
		assertEquals("请输入正确的原始密码", ShadowToast.getTextOfLatestToast());
		type(pwd, R.id.reg_lastpassword, "654321");
		Ui.click(pwd.getWindow().getDecorView(), "确定");
		RequestRunner.runExpired();
		assertEquals("密码更改成功!", ShadowToast.getTextOfLatestToast());
		assertEquals("abcdef", PtConfig.Config.Password);

		// Logging in with the new password shows the server changed it; NickName and Icon confirm
		// the earlier two saves were kept too.
		logIn("u2", "abcdef");
		assertTrue(PtUser.User.Logined);
		assertEquals("车队长", PtUser.User.Info.NickName);
		assertEquals(12, PtUser.User.Info.Icon);
	}
}
