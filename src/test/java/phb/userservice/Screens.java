package phb.userservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/** Test helper for the service screens: waits for the web jobs, reads what a list shows. */
final class Screens {
	private Screens() {
	}

	/** Idles the main looper (worker threads post their answers there) until done holds. */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The text of view id in row i of a list or grid, as its adapter draws it. */
	static String cell(AdapterView<?> list, int i, int id) {
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
