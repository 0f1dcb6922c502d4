/*
 * Exercises BlackListActivity on a fresh database. Adding starts the system phone picker, and pick
 * answers that request with a fake phone row so the activity's result handling runs as after a
 * real choice. The test then follows the list and the database through a refused local number, an
 * accepted foreign one, a duplicate and a removal.
 */
package lt.ixvelia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import lt.ixvelia.b.CallDatabase;
import lt.ixvelia.glober.AppTestSupport;
import lt.ixvelia.glober.BlackListActivity;
import lt.ixvelia.glober.R;

@RunWith(RobolectricTestRunner.class)
public class BlacklistScreenTest {

  private BlackListActivity activity;

  @Before
  public void setUp() throws Exception {
    AppTestSupport.resetDatabase();
    activity = Robolectric.buildActivity(BlackListActivity.class).setup().get();
  }

  /** The contact picker answers with the phone row of the given number. */
  private void pick(String name, String number) {
    // Takes the pending startActivityForResult, so it must follow a click that starts the picker;
    // otherwise there is no request and the next line throws.
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, request.intent.getAction());
    assertEquals(Phone.CONTENT_URI, request.intent.getData());
    RoboCursor row = new RoboCursor();
    row.setColumnNames(Arrays.asList(Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER));
    row.setResults(new Object[][]{{5L, name, number}});
    // The cursor is registered for Phone.CONTENT_URI while the result's data is that URI with id
    // 5. The activity's query for the picked row is expected to receive this row.
    shadowOf(activity.getContentResolver()).setCursor(Phone.CONTENT_URI, row);
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
        new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "5")));
  }

  @Test
  public void addsForeignNumbersOnceAndRemovesThem() {
    ListView list = (ListView) activity.findViewById(android.R.id.list);
    CallDatabase db = CallDatabase.getInstance(activity);

    activity.findViewById(R.id.add_button).performClick();
    // A number without an international prefix is refused with the error_only_foreign toast, and
    // nothing is listed.
    pick("Jonas", "861234567");
    assertEquals(activity.getString(R.string.error_only_foreign), ShadowToast.getTextOfLatestToast());
    assertEquals(0, list.getAdapter().getCount());

    // The action-bar add item opens the same picker as the button.
    assertTrue(shadowOf(activity).clickMenuItem(R.id.action_add));
    // The spaced "+49 30 123456" is stored without spaces, as "+4930123456".
    pick("Hans", "+49 30 123456");
    assertTrue(db.isBlacklisted("+4930123456"));
    assertEquals(1, list.getAdapter().getCount());

    activity.findViewById(R.id.add_button).performClick();
    // Picking the same number again is refused as already added, so the count stays at 1.
    pick("Hans", "+49 30 123456");
    assertEquals(activity.getString(R.string.error_already_added), ShadowToast.getTextOfLatestToast());
    assertEquals(1, list.getAdapter().getCount());

    android.view.View row = list.getAdapter().getView(0, null, list);
    assertEquals("Hans", ((TextView) row.findViewById(R.id.name)).getText().toString());
    assertEquals("+4930123456", ((TextView) row.findViewById(R.id.number)).getText().toString());
    // The row's remove button deletes the entry from both the database and the list.
    row.findViewById(R.id.remove_button).performClick();
    assertFalse(db.isBlacklisted("+4930123456"));
    assertEquals(0, list.getAdapter().getCount());
  }
}
