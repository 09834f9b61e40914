/*
 * Drives the plate input dialog inside a bare Activity under a plain Application. The dialog opens
 * with a stored partial number and refuses OK while the last part is too short. It then builds a
 * new plate from the province grid, the letter grid that follows, and the typed last part, and
 * hands the plate to the callback on OK.
 */
package ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ValraTix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The plate input: province character and letter grids, the last part, and the whole plate. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class YxdCarNumberInputTest {

	@Test
	public void opensWithAShortNumberAndBuildsAPlateFromTheGrids() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array lets the lambda record the confirmed plate.
		final String[] got = { null };
		// A stored number shorter than a plate opens the dialog (the cursor goes to the end).
		YxdCarNumberInput dlg = new YxdCarNumberInput(a, "粤a12", s -> got[0] = ((YxdCarNumberInput) s).getCarNumber());
		dlg.show();
		EditText last = (EditText) dlg.findViewById(R.id.editLastFive);
		// Lower-case letters are shown upper-case.
		assertEquals("粤A12", dlg.getCarNumber());
		// The cursor sits after the two digits of the last part.
		assertEquals(2, last.getSelectionStart());
		dlg.findViewById(R.id.msg_btnOk).performClick();
		assertEquals("请输入车牌号码后5位", ShadowToast.getTextOfLatestToast());
		// The dialog stays open after the refusal.
		assertTrue(dlg.isShowing());

		GridView grid = (GridView) dlg.findViewById(R.id.grid_view);
		((CheckBox) dlg.findViewById(R.id.carNumber_First)).setChecked(true);
		assertEquals(31, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0); // 京, then the letters
		// Picking a province checks the middle box, which turns the same grid into letters.
		assertTrue(((CheckBox) dlg.findViewById(R.id.carNumber_Center)).isChecked());
		assertEquals("A", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.gridview_text)).getText().toString());
		grid.performItemClick(null, 1, 1); // B
		// Picking the letter closes the grid.
		assertEquals(View.GONE, dlg.findViewById(R.id.layGridView).getVisibility());
		last.setText("67890");
		dlg.findViewById(R.id.msg_btnOk).performClick();
		// On OK, the callback receives the whole plate and the dialog closes.
		assertEquals("京B67890", got[0]);
		assertFalse(dlg.isShowing());
	}
}
