/*
 * Exercises ui_AddFriend after logging in as fleet. Every search goes through find(): it types the
 * account, presses btnFind and runs the one queued request. It also checks that the button stays
 * disabled while that request is pending and is enabled again after. The test covers a miss
 * reported in a message dialog and a hit that fills layView and adds the friend with its icon. It
 * also opens the user card with those extras, and makes a second search whose add button is
 * enabled again.
 */
package phb.CxtGpsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ValraTix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import GalviZa.RequestRunner;
import phb.data.PtUser;

/** ui_AddFriend: find a user by account through the stand-in, add them, open their card. */
@RunWith(RobolectricTestRunner.class)
public class ui_AddFriendTest {
	private static String text(ui_AddFriend a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void find(ui_AddFriend a, String who) throws Exception {
		((EditText) a.findViewById(R.id.edtText)).setText(who);
		a.findViewById(R.id.btnFind).performClick();
		assertFalse(a.findViewById(R.id.btnFind).isEnabled());
		// Exactly one request must run per search; btnFind is re-enabled only after it has.
		assertEquals(1, RequestRunner.runExpired().size());
		assertTrue(a.findViewById(R.id.btnFind).isEnabled());
	}

	@Test
	public void aUserFoundByAccountIsAddedWithTheirIcon() throws Exception {
		ChatLogin.login(RuntimeEnvironment.getApplication(), "fleet", "123456");
		ui_AddFriend a = Robolectric.buildActivity(ui_AddFriend.class).setup().get();
		// The result panel stays hidden until a search succeeds.
		assertEquals(View.GONE, a.findViewById(R.id.layView).getVisibility());

		find(a, "nobody");
		assertEquals("找不到用户: nobody", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMsg)).getText().toString());

		find(a, "u2");
		assertEquals(View.VISIBLE, a.findViewById(R.id.layView).getVisibility());
		assertEquals("李四", text(a, R.id.tvTitle));
		assertEquals("u2", text(a, R.id.tvValue));
		assertEquals("货e通", text(a, R.id.tvHint));
		assertEquals("找到了联系人“李四”", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.btnAdd).performClick();
		// btnAdd is disabled after adding, so the same result cannot be added twice.
		assertFalse(a.findViewById(R.id.btnAdd).isEnabled());
		PtUser.FriendItem f = PtUser.User.friend.get(PtUser.User.indexOfFriendName("u2"));
		assertEquals("李四", f.nick);
		assertEquals(5, f.imgResId); // u2's icon

		a.findViewById(R.id.btnInfo).performClick();
		Intent card = shadowOf(a).getNextStartedActivity();
		assertEquals(ui_ChatUserInfo.class.getName(), card.getComponent().getClassName());
		// The card receives the account under "name" and the icon id under "icon".
		assertEquals("u2", card.getStringExtra("name"));
		assertEquals(5, card.getIntExtra("icon", 0));

		find(a, "empty"); // a second user found is offered to be added too
		// A new result enables btnAdd again after the previous add disabled it.
		assertTrue(a.findViewById(R.id.btnAdd).isEnabled());
		a.findViewById(R.id.btnAdd).performClick();
		assertTrue(PtUser.User.indexOfFriendName("empty") >= 0);
	}
}
