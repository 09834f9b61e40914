package gxt.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's host names resolve to the stand-ins through the hosts file (stubs/hosts), and only those. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the HTTP helpers need no map application
public class YxdHttpWebTest {
	@Test
	public void hostNamesResolveThroughTheHostsFile() throws Exception {
		assertEquals("127.0.0.1", YxdHttp.DomainNameToAddr("update.example"));
		assertNull("a name not in the hosts file does not resolve", YxdHttp.DomainNameToAddr("www.example.com"));
	}
}
