/*
 * Shows the main screen: three setting checkboxes saved through CallDatabase, a pie chart of call
 * minutes per country with a five-slot legend, total savings and buttons to other screens.
 * onCreateView binds views into fields once, and onResume calls refreshData. refreshData shows a
 * placeholder chart when the total is zero, or else fills the chart and legend from a per-country
 * cursor. Legend slot i, its PASTEL_COLORS entry and its chart entry's x index share one number,
 * which the selection callbacks use to bold the matching row. Database calls and navigation go
 * through the activity field, which is set only between onAttach and onDetach.
 */
package lt.ixvelia.main;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.charts.PieChart;

import java.util.ArrayList;

import lt.ixvelia.glober.CallLogActivity;
import lt.ixvelia.glober.DetailsActivity;
import lt.ixvelia.glober.InfoActivity;
import lt.ixvelia.glober.R;
import lt.ixvelia.b.CallDatabase;
import lt.ixvelia.b.Constants;
import lt.ixvelia.b.Utils;

/**
 * The fragment is its own listener for the details button, the three checkboxes and chart
 * selection, while the blacklist button gets a separate BlackListClickListener.
 */
public class MainFragment extends com.actionbarsherlock.app.SherlockFragment implements View.OnClickListener,
    CompoundButton.OnCheckedChangeListener, com.github.mikephil.charting.listener.OnChartValueSelectedListener {

  /**
   * Package-private so BlackListClickListener can start activities through it. It is set in
   * onAttach(Activity) and cleared in onDetach(), so it is null outside that span.
   */
  @SuppressWarnings("WeakerAccess")
  Activity activity;

  @SuppressWarnings("ConstantConditions")
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = activity;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    activity = null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The instance is retained across configuration changes, so its fields survive while onAttach
    // and onCreateView rebind the activity and views for the new host. setHasOptionsMenu makes the
    // host call onCreateOptionsMenu and onOptionsItemSelected below.
    setRetainInstance(true);
    setHasOptionsMenu(true);
  }

  private CheckBox rerouteCallsBox;
  private CheckBox roamingBox;
  private CheckBox notificationsBox;
  private PieChart chart;
  private PieChart emptyChart;
  private View chartHolder;
  private View emptyChartHolder;
  private View detailsHolder;
  private View savingsHolder;
  private TextView totalSavingsText;
  private View[] legendHolders;
  private TextView[] countryTexts;
  private TextView[] percentTexts;
  /**
   * Ids of the legend rows in main_fragment, in slot order, so slot i is the row coloured with
   * PASTEL_COLORS[i].
   */
  private int[]
      legendHolderIds =
      new int[]{R.id.legend_holder1, R.id.legend_holder2, R.id.legend_holder3, R.id.legend_holder4,
          R.id.legend_holder5};
  /**
   * This is five for the ids above, and it sizes every legend array, the loops over them and the
   * row count asked of the database.
   */
  private final int legendCount = legendHolderIds.length;

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View root = layoutInflater.inflate(R.layout.main_fragment, viewGroup, false);

    // bindCheckBoxes reads saved settings through activity, which onAttach has already set by this
    // point in the lifecycle.
    bindCheckBoxes(root);
    bindBlacklistButton(root);

    chart = (PieChart) root.findViewById(R.id.chart);
    emptyChart = (PieChart) root.findViewById(R.id.chart_empty);
    chartHolder = root.findViewById(R.id.chart_holder);
    emptyChartHolder = root.findViewById(R.id.chart_holder_empty);

    TextView emptyChartText = (TextView) root.findViewById(R.id.tv_chart_text_empty);
    // The string is HTML, and LinkMovementMethod makes any links in it respond to taps.
    emptyChartText.setText(Html.fromHtml(getString(R.string.main_text_empty)));
    emptyChartText.setMovementMethod(LinkMovementMethod.getInstance());

    detailsHolder = root.findViewById(R.id.details_holder);
    savingsHolder = root.findViewById(R.id.savings_holder);
    bindLegend(root);
    totalSavingsText = (TextView) root.findViewById(R.id.tv_total_savings);

    // The fragment itself handles this click and opens DetailsActivity.
    root.findViewById(R.id.details_button).setOnClickListener(this);

    applyTypeface(root);

    return root;
  }

  /**
   * Each legend holder must contain children tagged "country" and "percent", because
   * findViewWithTag returns null otherwise and that slot's text views would then be null.
   */
  private void bindLegend(View root) {
    legendHolders = new View[legendCount];
    countryTexts = new TextView[legendCount];
    percentTexts = new TextView[legendCount];
    for (int i = 0; i < legendCount; i++) {
      legendHolders[i] = root.findViewById(legendHolderIds[i]);
      countryTexts[i] = (TextView) legendHolders[i].findViewWithTag("country");
      percentTexts[i] = (TextView) legendHolders[i].findViewWithTag("percent");
    }
  }

  /**
   * Sets the regular condensed typeface on each listed view by id; the legend country and percent
   * views set here are later switched between regular and bold by the chart selection callbacks.
   */
  private void applyTypeface(View root) {
    //noinspection ConstantConditions
    ((TextView) root.findViewById(R.id.tv_chart_text_empty)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
    ((TextView) root.findViewById(R.id.tv_country)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
    ((TextView) root.findViewById(R.id.tv_country2)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
    ((TextView) root.findViewById(R.id.tv_country3)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
    ((TextView) root.findViewById(R.id.tv_country4)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
    ((TextView) root.findViewById(R.id.tv_country5)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
    ((TextView) root.findViewById(R.id.tv_main_icon1)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
    ((TextView) root.findViewById(R.id.tv_main_icon2)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
    ((TextView) root.findViewById(R.id.tv_main_icon3)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
    ((TextView) root.findViewById(R.id.tv_main_icon_title)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
    ((TextView) root.findViewById(R.id.tv_main_text_approx)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
    ((TextView) root.findViewById(R.id.tv_percent)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
    ((TextView) root.findViewById(R.id.tv_percent2)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
    ((TextView) root.findViewById(R.id.tv_percent3)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
    ((TextView) root.findViewById(R.id.tv_percent4)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
    ((TextView) root.findViewById(R.id.tv_percent5)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
    ((TextView) root.findViewById(R.id.tv_start_blacklist)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
    ((TextView) root.findViewById(R.id.tv_title_settings)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
    ((TextView) root.findViewById(R.id.tv_main_title)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
    ((TextView) root.findViewById(R.id.tv_total_savings)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
    ((TextView) root.findViewById(R.id.pref_reroute_calls)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
    ((TextView) root.findViewById(R.id.pref_reroute_roaming)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
    ((TextView) root.findViewById(R.id.pref_show_notifications)).setTypeface(
        Utils.getRobotoCondensedRegular(getActivity()));
  }

  /**
   * Shared setup for both charts: hole radius 0 draws a full pie, rotation is fixed at 270 degrees
   * with user rotation off, and labels, values, description and the built-in legend are hidden
   * because the fragment draws its own legend.
   */
  private void configureChart(PieChart chart, PieData data) {
    chart.setData(data);

    chart.setHoleRadius(0);
    chart.setTransparentCircleRadius(0);
    chart.setRotationAngle(270f);
    chart.setDescription("");
    chart.setCenterText("");
    chart.setRotationEnabled(false);
    chart.setDrawXValues(false);
    chart.setDrawYValues(false);
    chart.setDrawLegend(false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // activity is non-null here because onAttach runs before onActivityCreated.
    activity.setTitle(getString(R.string.activity_main));
  }

  @Override
  public void onResume() {
    super.onResume();
    // Rereads the database on every resume, including on return from an activity this screen
    // opened, so the chart and totals reflect current data.
    refreshData();
  }

  /**
   * Picks one of two layouts from the overall total minutes; with the retained instance, the views
   * used are those bound by the latest onCreateView.
   */
  private void refreshData() {
    long totalMinutes = CallDatabase.getInstance(activity).getTotalDurationMinutes();

    // With a zero total, only the placeholder pie is visible; the real chart, details and savings
    // are hidden.
    if (totalMinutes == 0) {
      emptyChartHolder.setVisibility(View.VISIBLE);
      chartHolder.setVisibility(View.GONE);
      detailsHolder.setVisibility(View.GONE);
      savingsHolder.setVisibility(View.GONE);

      ArrayList<Entry> yVals = new ArrayList<>();
      ArrayList<String> xVals = new ArrayList<>();
      // One entry of value 1 at x index 0 fills the whole placeholder pie with a single slice.
      xVals.add("EMPTY");
      yVals.add(new Entry(1f, 0));

      PieDataSet dataSet = new PieDataSet(yVals, "");
      dataSet.setColors(Constants.COLORS, activity);
      dataSet.setSliceSpace(0f);

      PieData data = new PieData(xVals, dataSet);
      // Touch is off so the placeholder cannot be selected; only the real chart registers this
      // fragment as its selection listener.
      emptyChart.setTouchEnabled(false);

      configureChart(emptyChart, data);
      emptyChart.animateY(1000);
    } else {
      chart.setOnChartValueSelectedListener(this);

      emptyChartHolder.setVisibility(View.GONE);
      chartHolder.setVisibility(View.VISIBLE);
      detailsHolder.setVisibility(View.VISIBLE);
      savingsHolder.setVisibility(View.VISIBLE);
      // This uses totalMinutes from the database, not the sum of the legend rows computed below.
      totalSavingsText.setText(Utils.formatMinutes(totalMinutes, true, true, 1000L));

      // Asks for one row per legend slot. Every row takes legend slot i, so more rows than
      // slots would index past the arrays.
      Cursor cursor = CallDatabase.getInstance(activity).getCountryCallStats(legendCount);
      chart.setVisibility(View.VISIBLE);

      ArrayList<Entry> yVals = new ArrayList<>();
      ArrayList<String> xVals = new ArrayList<>();

      // First pass sums all minutes, second pass fills the legend and chart entries.
      long totalTime = 0;
      while (cursor.moveToNext()) {
        totalTime += cursor.getLong(cursor.getColumnIndex("duration_minutes_sum"));
      }

      // Rewinds before the first row so the second loop's moveToNext starts at row 0 again.
      cursor.moveToPosition(-1);
      int i = 0;
      while (cursor.moveToNext()) {
        long time = cursor.getLong(cursor.getColumnIndex("duration_minutes_sum"));
        // For a zero-minute row, its slot is hidden and no chart entry or label is added, but i
        // still advances so later rows keep their own slots and colours.
        if (time == 0) {
          legendHolders[i].setVisibility(View.GONE);
        } else {
          legendHolders[i].setVisibility(View.VISIBLE);
          String countryName = cursor.getString(cursor.getColumnIndex("country_name"));
          countryTexts[i].setText(countryName);
          xVals.add(countryName);

          // The cast to double avoids integer division, so time 30 over totalTime 40 gives 75.0.
          // totalTime is positive here because this row's nonzero time is part of it.
          double percent = (double) time / totalTime * 100;

          // setBackground exists only from API 16; older versions use the deprecated
          // setBackgroundDrawable with the same drawable.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            percentTexts[i].setBackgroundDrawable(createLegendBackground(i));
          } else {
            percentTexts[i].setBackground(createLegendBackground(i));
          }
          percentTexts[i].setText(Utils.formatDecimal(percent) + "%");

          // i is the legend slot, not the position in yVals, so a skipped row leaves a gap. The
          // selection handler compares entry.getXIndex() against this slot number.
          yVals.add(new Entry(time, i));
        }
        i++;
      }

      // Hides the slots the cursor returned no row for; with two rows, slots 2 to 4 are hidden.
      while (i < legendCount) {
        legendHolders[i++].setVisibility(View.GONE);
      }

      PieDataSet dataSet = new PieDataSet(yVals, "");
      // Slices take PASTEL_COLORS in entry order, the same array the legend badges index by slot.
      dataSet.setColors(Constants.PASTEL_COLORS, activity);
      dataSet.setSliceSpace(0f);

      PieData data = new PieData(xVals, dataSet);

      configureChart(chart, data);

      // Closed once the chart data is built, since the entries hold the values copied from the
      // rows.
      cursor.close();

      chart.animateY(1000);
    }
  }

  /**
   * Builds a rounded badge for legend slot i, coloured from the colour resource PASTEL_COLORS[i],
   * so i must be below that array's length. The corner radius of 8 is in pixels.
   */
  private Drawable createLegendBackground(int i) {
    GradientDrawable gradientDrawable = new GradientDrawable();
    gradientDrawable.setColor(getResources().getColor(Constants.PASTEL_COLORS[i]));
    gradientDrawable.setCornerRadius(8F);
    return gradientDrawable;
  }

  @Override
  public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
    inflater.inflate(R.menu.main, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    // Menu ids not handled here go to the superclass, whose result is returned.
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.action_log:
        // Both menu items open their screen with the same slide transition used elsewhere in this
        // fragment.
        startActivity(new Intent(activity, CallLogActivity.class));
        activity.overridePendingTransition(R.anim.anim_right_start, R.anim.anim_left_start);
        break;

      case R.id.action_about:
        startActivity(new Intent(activity, InfoActivity.class));
        activity.overridePendingTransition(R.anim.anim_right_start, R.anim.anim_left_start);
        break;

      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  /**
   * Each initial check state is set before its listener is attached, so loading saved values does
   * not write them back through onCheckedChanged.
   */
  private void bindCheckBoxes(View root) {
    rerouteCallsBox = (CheckBox) root.findViewById(R.id.pref_reroute_calls);
    rerouteCallsBox.setChecked(CallDatabase.getInstance(activity).isRedirectCalls());
    // The first two labels are HTML strings, while the notifications label is plain text.
    rerouteCallsBox.setText(Html.fromHtml(activity.getString(R.string.reroute_call_text)));
    rerouteCallsBox.setOnCheckedChangeListener(this);

    roamingBox = (CheckBox) root.findViewById(R.id.pref_reroute_roaming);
    roamingBox.setChecked(CallDatabase.getInstance(activity).isPreferenceRoaming());
    roamingBox.setText(Html.fromHtml(activity.getString(R.string.roaming_text)));
    roamingBox.setOnCheckedChangeListener(this);

    notificationsBox = (CheckBox) root.findViewById(R.id.pref_show_notifications);
    notificationsBox.setChecked(CallDatabase.getInstance(activity).isShowNotifications());
    notificationsBox.setText(activity.getString(R.string.pref_show_notifications));
    notificationsBox.setOnCheckedChangeListener(this);
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Maps each checkbox id to its CallDatabase setter, so every toggle is saved at once; other
    // ids are ignored.
    switch (buttonView.getId()) {
      case R.id.pref_reroute_calls:
        CallDatabase.getInstance(activity).setRedirectCalls(isChecked);
        break;
      case R.id.pref_reroute_roaming:
        CallDatabase.getInstance(activity).setPreferenceRoaming(isChecked);
        break;
      case R.id.pref_show_notifications:
        CallDatabase.getInstance(activity).setShowNotifications(isChecked);
        break;
    }
  }

  private void bindBlacklistButton(View root) {
    TextView button = (TextView) root.findViewById(R.id.tv_start_blacklist);
    button.setText(Html.fromHtml(getString(R.string.main_setting_blacklist)));
    button.setOnClickListener(new BlackListClickListener(this));
  }

  @Override
  public void onClick(View v) {
    startActivity(new Intent(activity, DetailsActivity.class));
    activity.overridePendingTransition(R.anim.anim_right_start, R.anim.anim_left_start);
  }

  @Override
  public void onValueSelected(Entry entry, int dataSetIndex) {
    // Bolds the legend slot whose number equals the entry's x index and resets the rest; tapping
    // the entry added with slot 2 bolds row 2, because refreshData stores the slot rather than the
    // list position as the x index.
    for (int i = 0; i < legendCount; i++) {
      if (i == entry.getXIndex()) {
        countryTexts[i].setTypeface(Utils.getRobotoCondensedBold(activity));
        percentTexts[i].setTypeface(Utils.getRobotoCondensedBold(activity));
      } else {
        countryTexts[i].setTypeface(Utils.getRobotoCondensedRegular(activity));
        percentTexts[i].setTypeface(Utils.getRobotoCondensedRegular(activity));
      }
    }
  }

  @Override
  public void onNothingSelected() {
    // Deselection returns every legend slot to the regular typeface.
    for (int i = 0; i < legendCount; i++) {
      countryTexts[i].setTypeface(Utils.getRobotoCondensedRegular(activity));
      percentTexts[i].setTypeface(Utils.getRobotoCondensedRegular(activity));
    }
  }
}
