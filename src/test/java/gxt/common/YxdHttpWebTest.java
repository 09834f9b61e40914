package gxt.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.web.WebStub;

/** The app's HTTP helpers reach the web stand-in by host name through the hosts file (stubs/hosts). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the HTTP helpers need no map application
public class YxdHttpWebTest {
	@BeforeClass
	public static void web() {
		WebStub.start();
	}

	@Test
	public void getAndPostReachTheStandInByHostName() throws Exception {
		assertEquals("127.0.0.1", YxdHttp.DomainNameToAddr("update.example"));
		assertNull("a name not in the hosts file does not resolve", YxdHttp.DomainNameToAddr("www.example.com"));

		// The server list, as Common.initServerConfig fetches it: async, answered on the main looper.
		String[] body = new String[1];
		boolean[] done = new boolean[1];
		YxdHttp.HttpGet(RuntimeEnvironment.getApplication(), "http://update.example/PZTUpdate/server.config.htm", (sender, data, cs, type) -> {
			body[0] = data == null ? null : new String(data, StandardCharsets.UTF_8);
			done[0] = true;
		});
		for (int i = 0; i < 500 && !done[0]; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		JSONObject svr = JSONObject.parseObject(body[0]).getJSONArray("wlapp").getJSONObject(0);
		assertEquals("127.0.0.1:7890", svr.getString("addr") + ":" + svr.getIntValue("port"));

		// The feedback form as ui_Feedback posts it (GB2312): stored, and answered with a success text.
		String title = "路况反馈" + System.nanoTime();
		List<NameValuePair> form = List.of(new BasicNameValuePair("Title", title), new BasicNameValuePair("Content", "京藏高速拥堵"),
				new BasicNameValuePair("Tel", "13800000000"));
		String reply = YxdHttp.httpPost("http://feedback.example/admin/feedback/AddFeedback.asp", form, "GB2312");
		assertTrue(reply, reply.startsWith("OK "));
		List<String> stored = Files.readAllLines(Paths.get("target/stub-web/feedback.txt"), StandardCharsets.UTF_8);
		assertTrue(stored.get(stored.size() - 1).contains(title));
	}
}
