/*
 * Checks CallLogActivity's list of recorded calls and both ways of closing it. Calls are inserted
 * straight into the database while the activity is stopped, and the refresh flag is set. The
 * restart then shows whether the screen reloads on resume when told to.
 */
package lt.ixvelia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;

import lt.ixvelia.b.CallDatabase;
import lt.ixvelia.glober.AppTestSupport;
import lt.ixvelia.glober.CallLogActivity;
import lt.ixvelia.glober.R;

@RunWith(RobolectricTestRunner.class)
public class CallLogScreenTest {

  private CallDatabase db;

  @Before
  public void setUp() throws Exception {
    db = AppTestSupport.resetDatabase();
  }

  /**
   * Reads the text of a child TextView; a wrong id gives NullPointerException or
   * ClassCastException.
   */
  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void listsCallsNewestFirstAndFollowsNewOnes() {
    ActivityController<CallLogActivity> controller = Robolectric.buildActivity(CallLogActivity.class).setup();
    CallLogActivity activity = controller.get();
    ListView list = (ListView) activity.findViewById(android.R.id.list);
    // With no calls the list is empty and the empty view shows.
    assertEquals(0, list.getAdapter().getCount());
    assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());

    // recorded while the screen is away, as PhoneStateReceiver records a call
    controller.pause().stop();
    // The arguments are name, number, duration in seconds, minutes, time in milliseconds and the
    // country id from the database's own lookup.
    db.insertCall("Jonas", "+4930123456", 125, 3, 1000000000000L, db.getCountryForNumber("+4930123456"));
    db.insertCall("Ona", "+33123456789", 3725, 62, 1100000000000L, db.getCountryForNumber("+33123456789"));
    // Without this flag the resumed screen has no cue that the data changed.
    db.setRefreshNeeded(true);
    controller.restart().start().resume();

    assertEquals(2, list.getAdapter().getCount());
    View newest = list.getAdapter().getView(0, null, list);
    // Ona's call is later (1100000000000 against 1000000000000 ms), so it is row 0, and its
    // country is shown in parentheses.
    assertEquals("Ona", text(newest, R.id.name));
    assertEquals("(Prancūzija)", text(newest, R.id.country));
    // The expected date uses the default time zone and locale, so it matches the screen wherever
    // the test runs.
    assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1100000000000L)), text(newest, R.id.date));
    // 3725 seconds are 1 h, 2 min and 5 s, shown as "01:02:05." after the duration label.
    assertEquals(activity.getString(R.string.duration) + "01:02:05.", text(newest, R.id.duration));
    assertEquals("(Vokietija)", text(list.getAdapter().getView(1, null, list), R.id.country));
  }

  @Test
  public void upAndBackCloseTheScreen() {
    CallLogActivity activity = Robolectric.buildActivity(CallLogActivity.class).setup().get();
    // Both the up arrow and back finish the screen; each is checked on its own new instance.
    assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
    assertTrue(activity.isFinishing());

    activity = Robolectric.buildActivity(CallLogActivity.class).setup().get();
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
