/*
 * Static helpers the screen tests import to start activities, tap views and answer server
 * requests. start and act run the lifecycle or a tap while holding the main looper's MessageQueue
 * monitor, and server() then answers the request that was begun, so a test controls exactly when
 * each reply arrives. Taps go through find, which walks the view tree depth-first for a visible
 * clickable TextView with exactly the label, or a list row whose text starts with it. text
 * flattens visible TextViews into newline-separated lines so tests can assert on dialog contents
 * with contains.
 */
package phb.CxtGpsClient;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.ValraTix.R;

import GalviZa.RequestRunner;
import phb.data.PtLbmp;
import phb.data.PtUser;

/**
 * Test helper for the screens: the login behind the expiry check (ChatLogin, as
 * ui_Logon.Init and PtUser.Login do it), and the user's taps (a list row at a given x, a dialog's button or list
 * entry, found by their text).
 */
final class Screens {
	private Screens() {
	}

	/** The data singletons as ui_Logon.Init makes them, then PtUser.Login run behind the check. */
	static void login(String name, String password) throws Exception {
		ChatLogin.login(RuntimeEnvironment.getApplication(), name, password);
	}

	/**
	 * Starts the screen as the caller's Intent does. The lifecycle idles the main looper, so the
	 * queue is held meanwhile: a server job started by onCreate then waits for server() instead of
	 * ending at the expiry check unseen.
	 */
	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// A null intent becomes an explicit one for the screen class, which is how ShareCarsTest
		// starts ui_ShareCars.
		if (intent == null)
			intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		// Java monitors are reentrant, so setup() can still idle the looper on this thread while
		// the lock is held; only other threads block on the queue.
		synchronized (getMainLooper().getQueue()) {
			return Robolectric.buildActivity(screen, intent).setup().get();
		}
	}

	/** The server job the screen just started, answered by the stand-in. */
	static void server() throws Exception {
		RequestRunner.runExpired();
	}

	static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * A user's action, then the main looper idled for what it posted. The queue is held
	 * meanwhile (see start), so a server job the action starts waits for server().
	 */
	private static void act(Runnable r) {
		synchronized (getMainLooper().getQueue()) {
			r.run();
			idle();
		}
	}

	/**
	 * Runs the main looper, 100 ms of its clock a step, until the condition holds (web answers,
	 * the map's delayed lookups), 10 s at most.
	 */
	static void waitFor(BooleanSupplier ok) throws InterruptedException {
		// Two clocks are involved: the deadline and the 20 ms sleeps are wall time, giving
		// background threads (web replies) time to finish, while each step advances the looper's
		// clock 100 ms so delayed posts fire. With at least 20 ms per step there are at most 500
		// steps, about 50 s of looper time.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			if (ok.getAsBoolean())
				return;
		}
		// One last check after the deadline, failing with "timed out" if the condition still does
		// not hold.
		assertTrue("timed out", ok.getAsBoolean());
	}

	/** Taps row pos of the list at x pixels from its left edge (the screens dispatch on x). */
	static void tapRow(ListView list, int pos, int x) {
		// A null convertView makes the adapter build a fresh row that is not attached to the list.
		View row = list.getAdapter().getView(pos, null, list);
		// Only ACTION_DOWN is sent, at (x, 10), so the row's touch handling records the x that the
		// screens choose their action by before the item click.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		act(() -> list.performItemClick(row, pos, pos));
	}

	/** Long-presses row pos of the list. */
	static void pressRow(ListView list, int pos) {
		View row = list.getAdapter().getView(pos, null, list);
		// Calls the long-click listener directly; a list without one throws a
		// NullPointerException.
		act(() -> list.getOnItemLongClickListener().onItemLongClick(list, row, pos, pos));
	}

	/** The row of the car with this plate in the screen's data. */
	static int row(PtLbmp cars, String plate) {
		for (int i = 0; i < cars.getCount(); i++)
			if (cars.getItem(i) != null && plate.equals(cars.getItem(i).name))
				return i;
		// -1 when no car has the plate.
		return -1;
	}

	/** Opens the drop-down menu of the title bar's button and picks the entry. */
	static void menu(Activity screen, String entry) {
		act(() -> screen.findViewById(R.id.btnDown).performClick());
		// The popup opened by btnDown is taken as the latest one the shadow application recorded.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		click(p.getContentView(), entry);
	}

	static int screenWidth() {
		return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
	}

	/** A private field of a screen (its page objects). */
	static Object field(Object o, String name) throws ReflectiveOperationException {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The text of all text views under root, in order. */
	static String text(View root) {
		StringBuilder s = new StringBuilder();
		// Invisible and gone views are skipped together with their children; a visible group
		// holding a visible "A" and an invisible "B" gives "A\n".
		if (root instanceof TextView && root.getVisibility() == View.VISIBLE)
			s.append(((TextView) root).getText()).append('\n');
		if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				s.append(text(((ViewGroup) root).getChildAt(i)));
		return s.toString();
	}

	static String text(Dialog d) {
		return text(d.getWindow().getDecorView());
	}

	/** Clicks the visible view whose text is label, or the list entry that shows it. */
	static void click(View root, String label) {
		// The label is the assertion message, so a missing entry names itself in the failure.
		act(() -> assertTrue(label, find(root, label)));
	}

	static void click(Dialog d, String label) {
		click(d.getWindow().getDecorView(), label);
	}

	private static boolean find(View v, String label) {
		if (v.getVisibility() != View.VISIBLE)
			return false;
		// Returns performClick's result; a matching TextView that is not clickable is passed over
		// and the search goes on in its siblings.
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString()) && v.isClickable())
			return v.performClick();
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			ListAdapter a = list.getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++) {
				View row = a.getView(i, null, list);
				// Prefix match, because text() ends every line with '\n' and rows can show more
				// than the label.
				if (text(row).startsWith(label))
					return list.performItemClick(row, i, i);
			}
		}
		// Depth-first in child order: the first match wins, so a label shown twice clicks the
		// earlier view.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (find(((ViewGroup) v).getChildAt(i), label))
					return true;
		return false;
	}

	static <T extends View> T view(Dialog d, int id) {
		// T is inferred from the caller's assignment; assertNotNull fails fast when the id is not
		// in the dialog.
		T v = d.getWindow().getDecorView().findViewById(id);
		assertNotNull(v);
		return v;
	}
}
