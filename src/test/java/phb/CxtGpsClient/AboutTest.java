package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ValraTix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import GalviZa.YxdAppUpdate;
import stub.web.WebStub;

/** ui_About as the home page's btn009 opens it; each row of YxdAboutList acts. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@Test
	public void aboutShowsItsRowsAndEachRowActs() throws Exception {
		WebStub.start();
		Application app = RuntimeEnvironment.getApplication();
		ui_About about = Robolectric.buildActivity(ui_About.class, new Intent(app, ui_About.class)).setup().get();
		ListView list = (ListView) about.findViewById(R.id.lstView);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.append(Ui.texts(list.getAdapter().getView(i, null, list)));
		assertEquals("当前版本|1.0|欢迎页|检查更新|用户协议和会员条款|在线反馈|分享|", rows.toString());

		// four quick taps on the version show the server information
		for (int i = 0; i < 4; i++)
			list.performItemClick(null, 0, 0);
		Dialog info = Ui.dialog();
		assertTrue(Ui.texts(info), Ui.texts(info).startsWith("服务器信息|登录服务器:"));
		info.dismiss();

		list.performItemClick(null, 1, 1);
		Intent welcome = Ui.next();
		assertEquals(ui_Logon.class.getName(), welcome.getComponent().getClassName());
		assertEquals(1, welcome.getIntExtra("flags", 0));

		// 检查更新 reads the version file of the update host, then ends at the expiry notice
		list.performItemClick(null, 2, 2);
		Dialog notice = Ui.dialog();
		assertTrue(Ui.texts(notice), Ui.texts(notice).contains("本软件已经过期"));
		assertEquals("ValraTix_1.2", YxdAppUpdate.apkName);
		assertEquals("新增违章查询\n新增里程查询\n修复已知问题", YxdAppUpdate.UpdateNote);
		notice.dismiss();

		list.performItemClick(null, 3, 3);
		Intent agreement = Ui.next();
		assertEquals(0, agreement.getIntExtra("flags", -1));
		ui_UserProtocol view = Robolectric.buildActivity(ui_UserProtocol.class, agreement).setup().get();
		assertEquals(View.GONE, view.findViewById(R.id.accept_btn).getVisibility()); // read only

		list.performItemClick(null, 4, 4);
		assertEquals(ui_Feedback.class.getName(), Ui.next().getComponent().getClassName());

		list.performItemClick(null, 5, 5);
		Intent share = Ui.next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("安卓版车行通上线了，找车配货求货，方便快捷。下载地址：http://download.example/download/ValraTix_1.2.apk",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
