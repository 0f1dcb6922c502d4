/*
 * Holds shared lookup arrays: the prefixes Utils.isForeignNumber treats as not foreign, twelve
 * month labels, and two five-entry palettes of color resource ids.
 */
package lt.ixvelia.b;

import lt.ixvelia.glober.R;

public class Constants {

  public static final String[] PREFIXES = {"+370", "00370", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#"};
  
  public static final String[] MONTH_NAMES = {"SAUSĮ", "VASARĮ", "KOVĄ", "BALANDĮ", "GEGUŽĘ", "BIRŽELĮ", "LIEPĄ", "RUGPJŪTĮ", "RUGSĖJĮ", "SPALĮ", "LAPKRITĮ", "GRUODĮ"};

  public static final int[] COLORS = {
    R.color.teo_1,
    R.color.teo_2,
    R.color.teo_3,
    R.color.teo_4,
    R.color.teo_5,
  };
  
  public static final int[] PASTEL_COLORS = {
    R.color.pastel_1,
    R.color.pastel_2,
    R.color.pastel_3,
    R.color.pastel_4,
    R.color.pastel_5,
  };
}
