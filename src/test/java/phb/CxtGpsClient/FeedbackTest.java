/*
 * Drives ui_Feedback from start to end. ui_Logon.Init sets up the app's data and WebStub serves
 * the feedback host. A first submit with a title the screen rejects must only raise a validation
 * toast. A full form is then submitted, the screen closes itself, and the last line WebStub wrote
 * to target/stub-web/feedback.txt must carry the title and the content as JSON fields.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ValraTix.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.web.WebStub;

/** ui_Feedback checks its fields and posts them to the feedback host (web stand-in). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	@Test
	public void feedbackIsCheckedThenPostedAndStored() throws Exception {
		// WebStub has to be running before the second submit, or the post would have no host to
		// reach.
		WebStub.start();
		Application app = RuntimeEnvironment.getApplication();
		ui_Logon.Init(app);
		ui_Feedback a = Robolectric.buildActivity(ui_Feedback.class, new Intent(app, ui_Feedback.class)).setup().get();
		View root = a.getWindow().getDecorView();
		((EditText) a.findViewById(R.id.edtTitle)).setText("定位");
		Ui.click(root, "提交");
		assertEquals("请输入有效的反馈信息主题", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.edtTitle)).setText("定位不准");
		((EditText) a.findViewById(R.id.edtPhone)).setText("1381234567");
		((EditText) a.findViewById(R.id.edtMsg)).setText("车辆位置偏了两公里");
		Ui.click(root, "提交");
		// The post completes off the test thread, so the test waits until the screen calls finish,
		// which comes after the reply.
		Ui.until(a::isFinishing);
		assertEquals("您的反馈信息提交成功，感谢", ShadowToast.getTextOfLatestToast());
		List<String> stored = Files.readAllLines(Paths.get("target/stub-web/feedback.txt"), StandardCharsets.UTF_8);
		// Only the newest line is read, so lines left in the file by earlier runs do not matter;
		// an empty file would throw here.
		String last = stored.get(stored.size() - 1);
		// Substring checks leave the order and the number of the JSON fields free.
		assertTrue(last, last.contains("\"Title\":\"定位不准\"") && last.contains("\"Content\":\"车辆位置偏了两公里\""));
	}
}
