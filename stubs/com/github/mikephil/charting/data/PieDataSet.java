/*
 * Stand-in for MPAndroidChart's PieDataSet (not served by any registry here): the entries of one
 * pie and the colours of its slices.
 */
package com.github.mikephil.charting.data;

import android.content.Context;

import java.util.List;

public class PieDataSet {

  private final List<Entry> entries;
  private int[] colors = {0xFF888888};
  private float sliceSpace;

  /**
   * The label is dropped, unlike the library, which keeps it for the legend.
   */
  public PieDataSet(List<Entry> entries, String label) {
    this.entries = entries;
  }

  public List<Entry> getEntries() {
    return entries;
  }

  /** Resolves colour resource ids into colours. */
  public void setColors(int[] colorIds, Context context) {
    colors = new int[colorIds.length];
    for (int i = 0; i < colorIds.length; i++)
      colors[i] = context.getResources().getColor(colorIds[i]);
  }

  /** The colour of slice i; the colours repeat when there are more slices than colours. */
  public int getColor(int i) {
    return colors[i % colors.length];
  }

  public void setSliceSpace(float degrees) {
    sliceSpace = degrees;
  }

  public float getSliceSpace() {
    return sliceSpace;
  }
}
