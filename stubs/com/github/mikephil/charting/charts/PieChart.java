/*
 * Stand-in for MPAndroidChart's PieChart (not served by any registry here): a plain view that keeps
 * what it is given, draws each entry as a slice in its data set's colour, and on a tap tells the
 * listener which entry lies under the finger, or that the tap fell off the slices. Labels, the
 * hole, the legend and animation are not drawn.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * Extends View directly, whereas the library's PieChart is a ViewGroup that inherits many more
 * chart methods.
 */
public class PieChart extends View {

  private PieData data;
  private OnChartValueSelectedListener listener;
  private boolean touchEnabled = true;
  private float rotationAngle = 270f;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF oval = new RectF();

  public PieChart(Context context) {
    super(context);
  }

  public PieChart(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setData(PieData data) {
    this.data = data;
    invalidate();
  }

  public PieData getData() {
    return data;
  }

  public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
    this.listener = listener;
  }

  public void setTouchEnabled(boolean enabled) {
    touchEnabled = enabled;
  }

  /** Where the first slice starts, in degrees clockwise from three o'clock. */
  public void setRotationAngle(float angle) {
    rotationAngle = angle;
  }

  public void setHoleRadius(float percent) {
  }

  public void setTransparentCircleRadius(float percent) {
  }

  /**
   * Ignored here, while the library draws the description text in a corner of the chart.
   */
  public void setDescription(String description) {
  }

  /**
   * Ignored here, unlike the library, which draws this text in the middle of the hole.
   */
  public void setCenterText(String text) {
  }

  /**
   * Ignored: the pie never turns under a drag, while the library's setting lets the user spin it.
   */
  public void setRotationEnabled(boolean enabled) {
  }

  public void setDrawXValues(boolean enabled) {
  }

  public void setDrawYValues(boolean enabled) {
  }

  public void setDrawLegend(boolean enabled) {
  }

  /** Shows the data at once. */
  public void animateY(int durationMillis) {
    invalidate();
  }

  private float total() {
    float sum = 0;
    for (Entry e : data.getDataSet().getEntries())
      sum += e.getVal();
    return sum;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (data == null)
      return;
    float radius = Math.min(getWidth(), getHeight()) / 2f;
    oval.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius,
        getHeight() / 2f + radius);
    PieDataSet set = data.getDataSet();
    float total = total();
    float start = rotationAngle;
    List<Entry> entries = set.getEntries();
    for (int i = 0; i < entries.size(); i++) {
      float sweep = entries.get(i).getVal() / total * 360f;
      paint.setColor(set.getColor(i));
      canvas.drawArc(oval, start + set.getSliceSpace() / 2, sweep - set.getSliceSpace(), true, paint);
      start += sweep;
    }
  }

  /** The entry whose slice holds the point, or null off the pie. */
  private Entry entryAt(float x, float y) {
    float dx = x - getWidth() / 2f;
    float dy = y - getHeight() / 2f;
    if (data == null || Math.hypot(dx, dy) > Math.min(getWidth(), getHeight()) / 2f)
      return null;
    double angle = (Math.toDegrees(Math.atan2(dy, dx)) - rotationAngle + 720) % 360;
    float total = total();
    float end = 0;
    for (Entry e : data.getDataSet().getEntries()) {
      end += e.getVal() / total * 360f;
      if (angle < end)
        return e;
    }
    return null;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!touchEnabled)
      return false;
    if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
      // The tapped slice is reported but never drawn as highlighted, unlike the library, which
      // marks the selected slice.
      Entry e = entryAt(event.getX(), event.getY());
      if (e != null)
        listener.onValueSelected(e, 0);
      else
        listener.onNothingSelected();
    }
    return true;
  }
}
