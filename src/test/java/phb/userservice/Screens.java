/*
 * Helpers shared by the service-screen tests: until polls a condition while advancing the main
 * looper in 20 ms steps, for at most 500 steps (about ten seconds), optionally drawing a screen
 * each step, and cell reads a text from a row view built by a list's adapter.
 */
package phb.userservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper for the service screens: waits for the web jobs, reads what a list shows. */
final class Screens {
	private Screens() {
	}

	/**
	 * Runs the main looper (worker threads post their answers there; its clock moves on with the
	 * wall clock, for animations and delayed jobs) until done holds.
	 */
	static void until(BooleanSupplier done) throws InterruptedException {
		until(null, done);
	}

	/** As until(done), drawing screen (when given) as the display would, so that its animations run. */
	static void until(Activity screen, BooleanSupplier done) throws InterruptedException {
		// One offscreen 480x800 canvas is reused for every draw.
		Canvas c = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		// Each step sleeps 20 ms of real time for worker threads and advances the looper by the
		// same 20 ms for delayed jobs.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (screen != null)
				screen.getWindow().getDecorView().draw(c);
		}
		// The condition is checked again after the loop, so running out of steps fails with "timed
		// out" instead of passing.
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The text of view id in row i of a list or grid, as its adapter draws it. */
	static String cell(AdapterView<?> list, int i, int id) {
		// The adapter builds a fresh view with no view to reuse, so the text is what it would draw
		// even for rows off screen.
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
