/*
 * Checks ui_Login's input checks, a failed and a successful login, what the successful login
 * saves, the trial account and the earlier-accounts popup. setUp passes the application to
 * RequestRunner.useStandIn, puts a new PtConfig into the static PtConfig.Config and calls
 * Ui.freshUser before every test. Login requests are completed by RequestRunner.runExpired, so
 * every server outcome is asserted only after that call. Screens are built with open; the second
 * test opens a second screen for the trial login.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ValraTix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import GalviZa.PtRemoteAddr;
import GalviZa.RequestRunner;
import phb.data.PtConfig;
import phb.data.PtUser;

/** ui_Login as ui_Logon opens it (after ui_Logon.Init), against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		RequestRunner.useStandIn(app);
		// Replacing the static config keeps one test's saved user, flags and history from carrying
		// over into the next.
		PtConfig.Config = new PtConfig();
		Ui.freshUser();
	}

	private ui_Login open() {
		return Robolectric.buildActivity(ui_Login.class, new Intent(app, ui_Login.class)).setup().get();
	}

	private static void type(ui_Login a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void emptyFieldsAreRefusedAndAWrongPasswordShowsTheServersAnswer() throws Exception {
		ui_Login a = open();
		View root = a.getWindow().getDecorView();
		Ui.click(root, "登录");
		// The user field is checked before the password: with no user, only the account toast
		// shows.
		assertEquals("请输入有效的账号！", ShadowToast.getTextOfLatestToast());
		type(a, R.id.edtUser, "fleet");
		type(a, R.id.edtPwd, "12345");
		Ui.click(root, "登录");
		// A five-character password is refused with its own toast.
		assertEquals("请输入有效的密码！", ShadowToast.getTextOfLatestToast());

		// wrong password: the stand-in's message and the agent's phone; the buttons come back
		type(a, R.id.edtPwd, "654321");
		Ui.click(root, "登录");
		// Lets the pending login request finish, so the error dialog exists before Ui.dialog reads
		// it.
		RequestRunner.runExpired();
		Dialog box = Ui.dialog();
		assertTrue(Ui.texts(box), Ui.texts(box).contains("用户名或密码错误") && Ui.texts(box).contains("服务电话: 400-000-0000"));
		box.dismiss();
		// The login button is enabled again after the failed attempt.
		assertTrue(a.findViewById(R.id.btnLogin).isEnabled());
	}

	@Test
	public void loginKeepsTheRememberFlagsAndServerRowThenTheTrialAccount() throws Exception {
		ui_Login a = open();
		View root = a.getWindow().getDecorView();
		type(a, R.id.edtUser, "fleet");
		Ui.click(root, "更多登录设置");
		assertEquals(View.VISIBLE, a.findViewById(R.id.layMore).getVisibility());
		type(a, R.id.edtAddr, "127.0.0.1:7890");
		type(a, R.id.edtPwd, "123456");
		((CheckBox) a.findViewById(R.id.rem_password)).setChecked(false);
		Ui.click(root, "登录");
		// The host part of the address field is in PtRemoteAddr.RemoteAddr as soon as login is
		// pressed, before the request has run.
		assertEquals("127.0.0.1", PtRemoteAddr.RemoteAddr);
		RequestRunner.runExpired();
		assertEquals(ui_Main.class.getName(), Ui.next().getComponent().getClassName());
		assertTrue(PtUser.User.Logined);
		assertEquals("fleet", PtConfig.Config.UserName);
		// With the remember-password box off, the password is saved as "", while the user name is
		// still saved and heads the history list.
		assertEquals("", PtConfig.Config.Password); // 记住密码 off
		assertEquals("127.0.0.1", PtConfig.Config.CustomServerIP);
		assertEquals(7890, PtConfig.Config.CustomServerPort);
		assertEquals("fleet", PtConfig.Config.hisUserList.get(0).name);

		// the trial account logs in and stays out of the earlier accounts
		Ui.click(open().getWindow().getDecorView(), "试用");
		RequestRunner.runExpired();
		assertEquals(ui_Main.class.getName(), Ui.next().getComponent().getClassName());
		assertEquals("gxt8", PtUser.User.getUserName());
		// The history still holds one entry, so the trial account is not added to it.
		assertEquals(1, PtConfig.Config.hisUserList.size());
	}

	@Test
	public void earlierAccountsFillTheFieldsAndAreDeletedAtOnce() throws Exception {
		// Two accounts are stored before the screen opens; row 1 of the popup is u2, the second
		// one added.
		PtConfig.Config.addToHisUserList("fleet", "123456");
		PtConfig.Config.addToHisUserList("u2", "654321");
		ui_Login a = open();
		Ui.click(a.getWindow().getDecorView(), "历史");
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(R.id.lstView);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		// A row shows only the account name, not its password.
		assertEquals("u2|", Ui.texts(row));
		row.findViewById(R.id.tv_text).performClick();
		// Runs the main looper so the click's effect reaches the fields and the popup.
		shadowOf(a.getMainLooper()).idle();
		assertEquals("u2", ((EditText) a.findViewById(R.id.edtUser)).getText().toString());
		assertEquals("654321", ((EditText) a.findViewById(R.id.edtPwd)).getText().toString());
		assertFalse(popup.isShowing());

		Ui.click(a.getWindow().getDecorView(), "历史");
		list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lstView);
		// The close icon of row 0 removes fleet's entry.
		list.getAdapter().getView(0, null, list).findViewById(R.id.img_close).performClick();
		shadowOf(a.getMainLooper()).idle();
		// A new PtConfig loaded from the file already holds just u2, so the deletion was written
		// straight away.
		PtConfig saved = new PtConfig();
		saved.LoadFromFile(null);
		assertEquals(1, saved.hisUserList.size());
		assertEquals("u2", saved.hisUserList.get(0).name);
	}
}
