/*
 * Static helpers with no state of their own: month time bounds for the monthly database queries,
 * display formatting of durations, minutes and decimals, the foreign-number test, typeface loading
 * from assets, and device and platform checks.
 */
package lt.ixvelia.b;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

  /**
   * From API 11 plain execute queues tasks serially, so the thread pool executor is used there to
   * run them in parallel.
   */
  public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    else
      asyncTask.execute(params);
  }

  /**
   * Both month helpers change cal in place: this one to day 1 at 00:00:01.
   */
  public static long getMonthStart(Calendar cal) {
    cal.set(Calendar.DAY_OF_MONTH, 1);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 1);
    return cal.getTimeInMillis();
  }

  public static long getMonthEnd(Calendar cal) {
    // getActualMaximum gives the real month length, so a 30-day month ends on day 30.
    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
    cal.set(Calendar.HOUR_OF_DAY, 23);
    cal.set(Calendar.MINUTE, 59);
    cal.set(Calendar.SECOND, 59);
    return cal.getTimeInMillis();
  }

  /**
   * duration is in seconds; formatting in UTC shows elapsed time with no zone offset: 125 gives
   * "2:05", 3725 gives "01:02:05".
   */
  public static String formatDuration(long duration) {
    SimpleDateFormat dtf;
    if (duration < 3600)
      dtf = new SimpleDateFormat("m:ss");
    else
      dtf = new SimpleDateFormat("HH:mm:ss");

    dtf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return dtf.format(new Date(duration * 1000));
  }

  /**
   * Foreign unless, after removing whitespace, the number starts with an entry of
   * Constants.PREFIXES: "+44 20" and "0044" are foreign, "8 612" and "00370" are not, and an empty
   * string is foreign.
   */
  public static boolean isForeignNumber(String number) {
    String trimmedNumber = number.replaceAll("\\s+", "");

    boolean foreignNumber = true;

    for (String prefix : Constants.PREFIXES) {
      if (trimmedNumber.startsWith(prefix))
        foreignNumber = false;
    }

    return foreignNumber;
  }

  public static String formatDecimal(double decimal) {

    DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.GERMANY);
    symbols.setDecimalSeparator(',');
    symbols.setGroupingSeparator(' ');

    // One optional fraction digit after a comma: 3.14 gives "3,1", 5.0 gives "5".
    DecimalFormat formatter = new DecimalFormat("#0.#", symbols);
    return formatter.format(decimal);
  }

  /**
   * Under 60 gives "45 min", exactly 60 gives "1 val", 135 gives "2 val 15 min"; with shortform
   * and maxshort 2, 135 gives "2 val". dot appends "." after each unit.
   */
  public static String formatMinutes(long minutes, boolean dot, boolean shortform, long maxshort) {

    String ending = "";

    if (dot)
      ending = ".";

    String result;

    if (minutes < 60) {
      result = minutes + " min" + ending;
    } else if (minutes == 60) {
      result = "1 val" + ending;
    } else {
      long hours = minutes / 60;
      long min = minutes - hours * 60;

      if (shortform) {
        if (hours >= maxshort)
          result = String.format("%d val%s", hours, ending);
        else
          result = String.format("%d val%s %d min%s", hours, ending, min, ending);
      } else {
        result = String.format("%d val%s %d min%s", hours, ending, min, ending);
      }
    }

    return result;
  }

  public static Typeface getRobotoCondensedRegular(Context context) {
    return Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
  }

  public static Typeface getRobotoCondensedBold(Context context) {
    return Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Bold.ttf");
  }

  public static boolean isHuawei() {
    return android.os.Build.MANUFACTURER.toUpperCase().equals("HUAWEI");
  }

  public static boolean isHtc() {
    return android.os.Build.MANUFACTURER.toUpperCase().contains("HTC");
  }

  public static boolean isHoneycombOrLater() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
      return true;
    else
      return false;
  }

}
