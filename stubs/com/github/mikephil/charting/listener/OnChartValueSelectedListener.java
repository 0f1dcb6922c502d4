/*
 * Stand-in for MPAndroidChart's selection listener (not served by any registry here).
 */
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;

public interface OnChartValueSelectedListener {

  void onValueSelected(Entry e, int dataSetIndex);

  void onNothingSelected();
}
