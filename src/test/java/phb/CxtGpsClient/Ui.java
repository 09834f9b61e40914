/*
 * Shared helpers for the Robolectric account and chat tests. freshUser resets the logon and user
 * singletons, and until polls a supplier while advancing both real time and the main looper's
 * clock. next, dialog, texts and click build on until and on depth-first walks of a view tree:
 * they wait for a started activity or a showing dialog, then read or press what is visible. Any
 * subtree that is not VISIBLE is skipped, so hidden views are never matched or read.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import phb.data.PtUser;

/** Test helper for the account screens: waits on the app, reads and clicks what a user sees. */
final class Ui {
	private Ui() {
	}

	/**
	 * The user object as at a start: nobody logged in and no name, so that a refused login is not
	 * retried by PtUser's re-login. PtUser.User is kept: a dropped PtUser's finalize clears the session key.
	 */
	static void freshUser() {
		ui_Logon.Init(RuntimeEnvironment.getApplication());
		PtUser.User.Clear();
		PtUser.User.setUserName("");
	}

	/** Lets the app run (worker threads, the main looper and its clock) until s gives a value. */
	static <T> T until(Supplier<T> s) throws InterruptedException {
		// Polls every 20 ms of real time for at most 15 s, and each round also advances the
		// looper's clock by 50 ms, so delayed posts fire faster than wall time passes.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			T v = s.get();
			// FALSE counts as not yet, so a Boolean condition can be passed. Any other non-null
			// value, even 0 or an empty string, ends the wait.
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
		}
		fail("the app did not get there");
		// Never reached, since fail throws, but the method must return on every path.
		return null;
	}

	/** The class of the next activity the app starts (waits for it). */
	static Intent next() throws InterruptedException {
		// getNextStartedActivity removes the intent it returns, so each call consumes one started
		// activity.
		return until(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** The dialog showing now (waits for one). */
	static Dialog dialog() throws InterruptedException {
		return until(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// A latest dialog that was dismissed keeps the wait going until a new one shows.
			return d != null && d.isShowing() ? d : null;
		});
	}

	/** The visible texts of a view tree, joined by '|'. */
	static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		StringBuilder b = new StringBuilder();
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			b.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	static String texts(Dialog d) {
		return texts(d.getWindow().getDecorView());
	}

	/**
	 * Clicks the visible view showing text in the tree. The main looper is not idled: a request
	 * the click starts stays for RequestRunner.runExpired.
	 */
	static void click(View root, String text) {
		View v = find(root, text);
		assertNotNull(text, v);
		v.performClick();
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		// contentEquals compares characters, so a spanned text still matches. The first visible
		// match in depth-first order wins.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}
}
