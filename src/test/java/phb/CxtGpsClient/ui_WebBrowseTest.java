/*
 * Opens the web browser screen once for each of the two pages that the main screen's tiles give,
 * and checks the title and the loading state before the page finishes. It then plays the WebView's
 * part: it fetches the HTML over HTTP from the web stub, pushes a history entry and calls
 * onPageFinished. From that HTML it picks the phone link and an item link by regex and feeds them
 * to the screen's WebViewClient. This checks the dial question, the in-place load, and the back,
 * forward and refresh buttons.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.ValraTix.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.web.WebStub;

/**
 * ui_WebBrowse with the extras ui_Main's 交易支付 and 保险安全 tiles give, on the pages the web
 * stand-in serves. Robolectric's WebView loads nothing itself: the test reads the page from the
 * stand-in and reports loads finished, as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class ui_WebBrowseTest {
	@BeforeClass
	public static void web() {
		WebStub.start();
	}

	private static String fetch(String url) throws Exception {
		// Reads the whole body as UTF-8; try-with-resources closes the stream even when the read
		// fails.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String link(String html, String pattern) {
		// The pattern is raw regex text placed inside the href capture, so callers escape regex
		// characters themselves, as the item link does with its question mark. The first href that
		// starts with it is returned, up to the closing quote.
		Matcher m = Pattern.compile("href=\"(" + pattern + "[^\"]*)\"").matcher(html);
		assertTrue(pattern, m.find());
		return m.group(1);
	}

	@Test
	public void pagesOpenNavigateAndOfferToDial() throws Exception {
		String[][] pages = { { "http://www.trade.example/mobile", "安宝担保交易平台", "400-800-0001" },
				{ "http://insurance.example/mobile", "保险安全", "400-800-0002" } };
		ui_WebBrowse b = null;
		WebView web = null;
		String html = null;
		for (String[] p : pages) {
			Intent in = new Intent(RuntimeEnvironment.getApplication(), ui_WebBrowse.class);
			in.putExtra("url", p[0]);
			in.putExtra("title", p[1]);
			b = Robolectric.buildActivity(ui_WebBrowse.class, in).setup().get();
			web = (WebView) b.findViewById(R.id.webView);
			assertEquals(p[0], shadowOf(web).getLastLoadedUrl());
			assertEquals(p[1], ((TextView) b.findViewById(R.id.tvName)).getText().toString());
			assertEquals(View.VISIBLE, b.progressBar.getVisibility());
			assertFalse(b.btn_refresh.isEnabled());

			html = fetch(p[0]);
			finished(web, p[0]);
			assertEquals(View.GONE, b.progressBar.getVisibility());
			assertTrue(b.btn_refresh.isEnabled());
			assertFalse(b.btn_back.isEnabled());

			// the page's phone link asks before dialling
			assertTrue(client(web).shouldOverrideUrlLoading(web, link(html, "tel:")));
			// Returning true means the screen handles the tel: link itself instead of loading it,
			// by showing a question whose first item is the number.
			Dialog ask = ShadowDialog.getLatestDialog();
			assertEquals("拨打电话", ((TextView) ask.findViewById(R.id.tvTitle)).getText().toString());
			ListView numbers = (ListView) ask.findViewById(R.id.lstView);
			assertEquals(p[2], numbers.getAdapter().getItem(0).toString());
			// Tapping the number starts ACTION_CALL with a tel: URI.
			numbers.performItemClick(null, 0, 0);
			Intent dial = shadowOf(b).getNextStartedActivity();
			assertEquals(Intent.ACTION_CALL, dial.getAction());
			assertEquals("tel:" + p[2], dial.getDataString());
		}

		// an item link opens in place; then back, forward and refresh
		String item = new URL(new URL(pages[1][0]), link(html, "/mobile\\?id=")).toString();
		// The item href is relative, so it is resolved against the second page's URL; html, web
		// and b still hold that page from the last loop round.
		assertTrue(client(web).shouldOverrideUrlLoading(web, item));
		assertEquals(item, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, b.progressBar.getVisibility());
		assertTrue(fetch(item).contains("货物运输险"));
		finished(web, item);
		// Back is enabled only once a second history entry exists. The shadow counts the button
		// clicks, and refresh disables itself and shows the progress bar again until the next
		// finish.
		assertTrue(b.btn_back.isEnabled());
		b.btn_back.performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		b.btn_forward.performClick();
		assertEquals(1, shadowOf(web).getGoForwardInvocations());
		b.btn_refresh.performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		assertFalse(b.btn_refresh.isEnabled());
		assertEquals(View.VISIBLE, b.progressBar.getVisibility());
	}

	private static WebViewClient client(WebView web) {
		return shadowOf(web).getWebViewClient();
	}

	/** What the WebView does when a page has loaded: a history entry, then onPageFinished. */
	private static void finished(WebView web, String url) {
		ShadowWebView s = shadowOf(web);
		// The entry is pushed before onPageFinished, so when the screen updates its buttons the
		// history already includes the page.
		s.pushEntryToHistory(url);
		s.getWebViewClient().onPageFinished(web, url);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
