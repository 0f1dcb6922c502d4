/*
 * Checks DetailsActivity's period tabs and country pages, using calls dated on the 15th of this
 * month and of earlier months. Tab titles go through the details_indicator format and Html, so the
 * expected strings are built the same way. Page 0's list is found through the pager fragment tag,
 * and its rows are checked for country, duration, bar level and flag image.
 */
package lt.ixvelia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Calendar;

import lt.ixvelia.b.CallDatabase;
import lt.ixvelia.b.Constants;
import lt.ixvelia.glober.AppTestSupport;
import lt.ixvelia.glober.DetailsActivity;
import lt.ixvelia.glober.R;

@RunWith(RobolectricTestRunner.class)
public class DetailsScreenTest {

  private CallDatabase db;

  @Before
  public void setUp() throws Exception {
    db = AppTestSupport.resetDatabase();
  }

  /** A call in the month monthsBack before this one, on its 15th. */
  private void call(String number, long minutes, int monthsBack) {
    Calendar date = Calendar.getInstance();
    date.add(Calendar.MONTH, -monthsBack);
    date.set(Calendar.DAY_OF_MONTH, 15);
    db.insertCall("Vardas", number, minutes * 60, minutes, date.getTimeInMillis(),
        db.getCountryForNumber(number));
  }

  /**
   * Html.fromHtml drops the markup in the format string, leaving the plain text the tab shows.
   */
  private String title(DetailsActivity activity, String period, String total) {
    return Html.fromHtml(String.format(activity.getString(R.string.details_indicator), period, total)).toString();
  }

  /**
   * MONTH_NAMES is indexed by Calendar.MONTH, which counts from 0 for January.
   */
  private static String monthName(int monthsBack) {
    Calendar date = Calendar.getInstance();
    date.add(Calendar.MONTH, -monthsBack);
    return Constants.MONTH_NAMES[date.get(Calendar.MONTH)];
  }

  @Test
  public void tabsCarryTotalsAndPagesListCountriesWithBars() throws Exception {
    call("+4930123456", 120, 0);
    call("+33123456789", 30, 0);
    call("+33123456789", 10, 1);
    call("+18765551234", 7, 2);
    DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class).setup().get();

    ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(0);
    // There are four tabs. The first holds the all-time total, 120+30+10+7 = 167 min ("2 val 47
    // min"). The second holds this month, 120+30 = 150 min ("2 val 30 min"). The last two hold one
    // and two months back, with 10 and 7 min.
    assertEquals(4, tabs.getChildCount());
    String[] titles = {
        title(activity, activity.getString(R.string.details_indicator1), "2 val 47 min"),
        title(activity, activity.getString(R.string.details_indicator2), "2 val 30 min"),
        title(activity, monthName(1), "10 min"),
        title(activity, monthName(2), "7 min")};
    for (int i = 0; i < 4; i++)
      assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());

    ListView list = (ListView) activity.getSupportFragmentManager()
        .findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView().findViewById(android.R.id.list);
    ListAdapter adapter = list.getAdapter();
    // Page 0 covers all time, so it lists three countries, largest first.
    assertEquals(3, adapter.getCount());
    View top = adapter.getView(0, null, list);
    View second = adapter.getView(1, null, list);
    assertEquals("Vokietija", ((TextView) top.findViewById(R.id.country)).getText().toString());
    assertEquals("2 val. 0 min.", ((TextView) top.findViewById(R.id.savings_and_duration)).getText().toString());
    // Bar levels run up to 10000 for the top country. The second country has 30+10 = 40 min
    // against 120, which gives 40/120 × 10000 = 3333.
    assertEquals(10000, top.getBackground().getLevel());
    assertEquals("Prancūzija", ((TextView) second.findViewById(R.id.country)).getText().toString());
    assertEquals(3333, second.getBackground().getLevel());

    // Picasso decodes on its own threads and delivers through the main looper
    ImageView flag = (ImageView) top.findViewById(R.id.flag);
    // Allows up to 100 rounds of a 20 ms real sleep plus 250 ms of looper time, about 2 s of wall
    // time, before the next assert reports a missing bitmap.
    for (int i = 0; i < 100 && !(flag.getDrawable() instanceof BitmapDrawable); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }
    assertTrue(flag.getDrawable() instanceof BitmapDrawable);
    // The loaded bitmap must have been created from R.drawable.unknown.
    assertEquals(R.drawable.unknown,
        shadowOf(((BitmapDrawable) flag.getDrawable()).getBitmap()).getCreatedFromResId());
  }
}
