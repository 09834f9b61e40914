/*
 * Checks the nearby-place screens against a stubbed location and stubbed search results. The
 * repair screen searches at once for the keywords passed in the intent. The parking and lodging
 * screen waits until one of its category buttons is pressed. The helpers read the result list, a
 * text view by id, and the marker count of the first map overlay, so the map and the list can be
 * compared row for row.
 */
package phb.userservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static phb.userservice.Screens.cell;
import static phb.userservice.Screens.until;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ValraTix.R;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.PoiOverlay;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 配件维修 (grid page_004) and 停车住宿 (page_005): places near the user's position, on the map and as a list. */
@RunWith(RobolectricTestRunner.class)
public class ui_PoiSearchTest {
	private ui_PoiSearch a;

	private ListView list() {
		return (ListView) a.findViewById(R.id.listview);
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The count assumes the results are the first overlay on the map view; any overlay added
	 * before them would be counted instead.
	 */
	private int markers() {
		return ((PoiOverlay) ((MapView) a.findViewById(R.id.bmapsView)).getOverlays().get(0)).size();
	}

	@Test
	public void repairShopsAroundTheUserWithDistanceAndCall() throws Exception {
		// stubs/location.properties puts the user at Tiananmen, Beijing.
		a = Robolectric.buildActivity(ui_PoiSearch.class, new Intent().putExtra("title", "配件与维修").putExtra("poikey", "汽车维修,汽车配件"))
				.setup().get();
		assertEquals("配件与维修", text(R.id.tvName));
		// The list layer becomes visible only when results arrive, so it serves as the loaded
		// signal.
		until(() -> a.findViewById(R.id.layList).getVisibility() == View.VISIBLE);
		// Within 10 km, nearest first (上地汽修园 is farther).
		assertEquals(5, list().getAdapter().getCount());
		assertEquals(5, markers());
		assertEquals("东单汽车维修中心", cell(list(), 0, R.id.title));
		assertEquals("北京市东城区东单北大街21号\n联系电话: 010-65120001", cell(list(), 0, R.id.value));
		assertEquals("西直门快修店", cell(list(), 3, R.id.title));
		assertEquals(View.GONE, list().getAdapter().getView(3, null, list()).findViewById(R.id.rightimage).getVisibility());
		// Distances under a kilometre are given in metres and longer ones in kilometres with one
		// decimal, as in 734米 against 5.x千米.
		assertEquals("734米", cell(list(), 1, R.id.time));
		assertTrue(cell(list(), 4, R.id.time).matches("5\\.\\d千米"));

		// getView builds a fresh row view, and the click on its icon still starts a call to that
		// row's number.
		list().getAdapter().getView(0, null, list()).findViewById(R.id.rightimage).performClick();
		assertEquals("tel:010-65120001", shadowOf(a).getNextStartedActivity().getDataString());

		// Tapping a row hides the list and opens the map bubble for that place; the bubble counts
		// from 1, so position 1 shows as "2.".
		list().performItemClick(null, 1, 1);
		assertEquals(View.GONE, a.findViewById(R.id.layList).getVisibility());
		assertEquals("2. 前门汽车配件商店", text(R.id.map_bubbleTitle));
		// btnRight brings the list back, so that Back has something to close.
		a.findViewById(R.id.btnRight).performClick();
		a.onBackPressed(); // Back closes the list first
		assertEquals(View.GONE, a.findViewById(R.id.layList).getVisibility());
		assertFalse(a.isFinishing());
	}

	@Test
	public void parkingAndLodgingSearchesOnlyByItsButtons() throws Exception {
		a = Robolectric.buildActivity(ui_PoiParkingAccommodations.class, new Intent().putExtra("title", "停车住宿")).setup().get();
		Button restaurants = (Button) a.findViewById(R.id.button_b);
		assertEquals("饭馆", restaurants.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the fix is in; no search of its own
		// A position fix exists even though no search has run yet.
		assertNotNull(a.getPoint());
		assertEquals(View.GONE, a.findViewById(R.id.layList).getVisibility());

		// The search runs only after this button is pressed.
		restaurants.performClick();
		until(() -> a.findViewById(R.id.layList).getVisibility() == View.VISIBLE);
		assertEquals(2, list().getAdapter().getCount());
		assertEquals("东四饭馆", cell(list(), 0, R.id.title));
	}
}
