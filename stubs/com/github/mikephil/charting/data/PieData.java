/*
 * Stand-in for MPAndroidChart's PieData (not served by any registry here): the one data set of a
 * pie. The slice labels are taken and dropped, since the stand-in chart draws no labels.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class PieData {

  private final PieDataSet dataSet;

  public PieData(List<String> xVals, PieDataSet dataSet) {
    this.dataSet = dataSet;
  }

  public PieDataSet getDataSet() {
    return dataSet;
  }
}
