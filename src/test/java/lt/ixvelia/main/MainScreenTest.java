/*
 * Checks MainFragment inside MainActivity on a fresh database with the first-run flag off, so
 * launch goes straight past the intro. Calls are inserted with the current time and the pie chart
 * and legend are read back. Taps are then sent to the chart and settings toggled through the check
 * boxes. Menu items and buttons are checked by the activity class each one starts.
 */
package lt.ixvelia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static lt.ixvelia.glober.AppTestSupport.font;

import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import lt.ixvelia.b.CallDatabase;
import lt.ixvelia.b.Utils;
import lt.ixvelia.glober.AppTestSupport;
import lt.ixvelia.glober.BlackListActivity;
import lt.ixvelia.glober.CallLogActivity;
import lt.ixvelia.glober.DetailsActivity;
import lt.ixvelia.glober.InfoActivity;
import lt.ixvelia.glober.MainActivity;
import lt.ixvelia.glober.R;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

  private CallDatabase db;

  @Before
  public void setUp() throws Exception {
    db = AppTestSupport.resetDatabase();
    // With the flag left on, launch would show the intro pager instead of the main screen.
    db.setFirstTime(false);
  }

  private MainActivity launch() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * Each call lasts minutes × 60 seconds and counts the same number of minutes.
   */
  private void call(String number, long minutes) {
    db.insertCall("Vardas", number, minutes * 60, minutes, System.currentTimeMillis(),
        db.getCountryForNumber(number));
  }

  /**
   * A down and an up at the same point and time, which the chart reads as a tap.
   */
  private static void tap(View view, float x, float y) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
  }

  @Test
  public void noMinutesShowTheEmptyChart() {
    MainActivity activity = launch();

    // With no calls, only the empty-chart holder is visible, and its text is main_text_empty after
    // Html parsing.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.chart_holder_empty).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.chart_holder).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.savings_holder).getVisibility());
    assertEquals(Html.fromHtml(activity.getString(R.string.main_text_empty)).toString(),
        ((TextView) activity.findViewById(R.id.tv_chart_text_empty)).getText().toString());
  }

  @Test
  public void chartAndLegendShowTheTopCountries() {
    call("+4930123456", 60);   // Vokietija
    call("+4930123457", 30);   // Vokietija
    call("+33123456789", 45);  // Prancūzija
    call("+18765551234", 10);  // Jamaika
    call("+390612345678", 5); // Italija
    call("+34912345678", 0);   // Ispanija, nothing paid
    MainActivity activity = launch();

    assertEquals(View.VISIBLE, activity.findViewById(R.id.chart_holder).getVisibility());
    // 60+30+45+10+5+0 = 150 minutes in total, formatted by the same Utils.formatMinutes call the
    // screen is expected to make.
    assertEquals(Utils.formatMinutes(150, true, true, 1000L),
        ((TextView) activity.findViewById(R.id.tv_total_savings)).getText().toString());
    PieChart chart = (PieChart) activity.findViewById(R.id.chart);
    List<Entry> entries = chart.getData().getDataSet().getEntries();
    // The two +49 calls merge into one entry of 90, and the 0-minute call makes no entry, which
    // leaves four.
    assertEquals(4, entries.size());
    assertEquals(90f, entries.get(0).getVal(), 0);

    int[] holders = {R.id.legend_holder1, R.id.legend_holder2, R.id.legend_holder3,
        R.id.legend_holder4, R.id.legend_holder5};
    String[] countries = {"Vokietija", "Prancūzija", "Jamaika", "Italija"};
    // Each share is of 150: 90 gives 60%, 45 gives 30%, 10 gives 6,7% and 5 gives 3,3%. The
    // decimal comma and one decimal place appear only where the share is not whole.
    String[] percents = {"60%", "30%", "6,7%", "3,3%"};
    for (int i = 0; i < 4; i++) {
      View holder = activity.findViewById(holders[i]);
      assertEquals(View.VISIBLE, holder.getVisibility());
      assertEquals(countries[i], ((TextView) holder.findViewWithTag("country")).getText().toString());
      assertEquals(percents[i], ((TextView) holder.findViewWithTag("percent")).getText().toString());
    }
    // There are five legend holders, and the one left without a country is hidden.
    assertEquals(View.GONE, activity.findViewById(holders[4]).getVisibility());

    // the first slice fills the right half of the pie, from the top clockwise
    TextView first = (TextView) activity.findViewById(R.id.tv_country);
    TextView second = (TextView) activity.findViewById(R.id.tv_country2);
    // The point lies a quarter of the chart height right of the centre, inside the right half
    // where the first 60% slice runs from the top clockwise. Selecting that slice sets the first
    // legend line in bold and leaves the second regular.
    tap(chart, chart.getWidth() / 2f + chart.getHeight() / 4f, chart.getHeight() / 2f);
    assertEquals("fonts/RobotoCondensed-Bold.ttf", font(first));
    assertEquals("fonts/RobotoCondensed-Regular.ttf", font(second));
    // A tap at the corner is off the pie and puts the first line back to regular.
    tap(chart, 0, 0);
    assertEquals("fonts/RobotoCondensed-Regular.ttf", font(first));
  }

  @Test
  public void checkBoxesShowAndStoreTheSettings() {
    // Roaming on and notifications off are stored before launch, so the boxes must reflect the
    // database rather than defaults. Call redirecting is left as it starts, which is checked.
    db.setPreferenceRoaming(true);
    db.setShowNotifications(false);
    MainActivity activity = launch();
    CheckBox calls = (CheckBox) activity.findViewById(R.id.pref_reroute_calls);
    CheckBox roaming = (CheckBox) activity.findViewById(R.id.pref_reroute_roaming);
    CheckBox notifications = (CheckBox) activity.findViewById(R.id.pref_show_notifications);

    assertTrue(calls.isChecked());
    assertTrue(roaming.isChecked());
    assertFalse(notifications.isChecked());

    // Each click flips its box and writes the new value straight to the database.
    calls.performClick();
    roaming.performClick();
    notifications.performClick();
    assertFalse(db.isRedirectCalls());
    assertFalse(db.isPreferenceRoaming());
    assertTrue(db.isShowNotifications());
  }

  /**
   * Returns the class name of the next started activity and removes it from the queue, so each
   * check reads the latest click.
   */
  private static String next(MainActivity activity) {
    return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
  }

  @Test
  public void menuAndButtonsOpenTheirScreens() {
    MainActivity activity = launch();

    assertTrue(shadowOf(activity).clickMenuItem(R.id.action_log));
    assertEquals(CallLogActivity.class.getName(), next(activity));
    assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
    assertEquals(InfoActivity.class.getName(), next(activity));
    activity.findViewById(R.id.tv_start_blacklist).performClick();
    assertEquals(BlackListActivity.class.getName(), next(activity));
    activity.findViewById(R.id.details_button).performClick();
    assertEquals(DetailsActivity.class.getName(), next(activity));
  }
}
