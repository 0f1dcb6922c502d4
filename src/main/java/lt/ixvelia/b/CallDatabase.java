/*
 * Stores call records, a number blacklist and country and prefix lookup tables in one SQLite
 * database, and keeps app settings in the private SharedPreferences file "TEO". One instance,
 * built from the application context, opens the database lazily. Its first open runs onCreate,
 * which builds the tables and seeds countries and prefixes from string-array resources of SQL
 * statements. Numbers are mapped to a country id by getCountryForNumber, stored with insertCall,
 * and read back as per-country sums or minute totals, optionally bounded to one month through
 * Utils. Cursors returned here belong to the caller, who must close them.
 */
package lt.ixvelia.b;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lt.ixvelia.glober.R;

public class CallDatabase extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "teoglober.db";
  /**
   * Any change to this value sends existing installs through onUpgrade, which drops every table,
   * so stored calls and blacklist entries are lost.
   */
  private static final int DATABASE_VERSION = 10;
  private static CallDatabase INSTANCE = null;

  private static final String TABLE_BLACKLIST = "teo_blacklist";
  private static final String TABLE_CALLLOG = "teo_calllog";
  private static final String TABLE_COUNTRIES = "teo_countries";
  private static final String TABLE_PREFIXES = "teo_prefixes";

  private static final String KEY_ID = "_id";
  private static final String KEY_FULLNAME = "fullname";
  private static final String KEY_PHONENUMBER = "phonenumber";
  private static final String KEY_DURATION = "duration";
  private static final String KEY_DURATION_MINUTES = "duration_minutes";
  private static final String KEY_DATE = "date";
  private static final String KEY_COUNTRY = "country";

  private static final String KEY_PREFIX = "prefix";
  private static final String KEY_FLAG = "flag";
  /**
   * From here down the keys name SharedPreferences entries, not table columns.
   */
  private static final String KEY_CURRENT_NUMBER = "teo_currentnumber";
  private static final String KEY_NOTIFICATION_STATUS = "teo_notificationstatus";
  private static final String KEY_REFRESH_NEEDED = "teo_refreshneeded";
  private static final String KEY_REDIRECT_CALLS = "teo_redirectcalls";
  private static final String KEY_PREFERENCE_ROAMING = "teo_preferenceroaming";
  private static final String KEY_SHOW_NOTIFICATIONS = "teo_shownotifications";
  private static final String KEY_FIRST_TIME = "teo_firsttime";

  private static final String KEY_HUAWEI_BUG_CHECK = "teo_huawei_bug_check";
  private static final String KEY_ROAMING_NOTIFICATION_SHOWN = "teo_roaming_notification_shown";
  private static final String KEY_REDIRECT_METHOD_HUAWEI = "teo_redirect_method_huawei";

  /**
   * Application context from getInstance, used for the seed resources in onCreate and for the
   * preferences file in every setting accessor.
   */
  private Context ctx = null;

  private CallDatabase(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    ctx = context;
  }

  /**
   * Synchronized so two threads racing on the first call cannot build two helpers. Keeping the
   * application context rather than the caller's stops the long-lived singleton from holding an
   * activity; later calls ignore their argument.
   */
  public synchronized static CallDatabase getInstance(Context context) {
    if (INSTANCE == null)
      INSTANCE = new CallDatabase(context.getApplicationContext());
    return INSTANCE;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    String createBlacklist = "CREATE TABLE IF NOT EXISTS " + TABLE_BLACKLIST + " ("
        + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + KEY_FULLNAME + " TEXT DEFAULT '', "
        + KEY_PHONENUMBER + " TEXT DEFAULT '')";

    // country holds a teo_countries _id as an integer, resolved to a name and flag by correlated
    // subqueries in the reads below.
    String createCallLog = "CREATE TABLE IF NOT EXISTS " + TABLE_CALLLOG + " ("
        + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + KEY_FULLNAME + " TEXT DEFAULT '', "
        + KEY_PHONENUMBER + " TEXT DEFAULT '', "
        + KEY_DURATION + " INTEGER DEFAULT 0,"
        + KEY_DATE + " INTEGER DEFAULT 0,"
        + KEY_COUNTRY + " INTEGER DEFAULT 0,"
        + KEY_DURATION_MINUTES + " INTEGER DEFAULT 0)";

    String createCountries = "CREATE TABLE IF NOT EXISTS " + TABLE_COUNTRIES + " ("
        + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + KEY_COUNTRY + " TEXT DEFAULT '', "
        + KEY_FLAG + " TEXT DEFAULT 'unknown')";

    String createPrefixes = "CREATE TABLE IF NOT EXISTS " + TABLE_PREFIXES + " ("
        + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + KEY_PREFIX + " TEXT DEFAULT '', "
        + KEY_COUNTRY + " INTEGER DEFAULT 0, "
        + "ismobile INTEGER DEFAULT 0)";

    db.execSQL(createBlacklist);
    db.execSQL(createCallLog);
    db.execSQL(createCountries);
    db.execSQL(createPrefixes);

    Resources r = ctx.getResources();
    String[] countries = r.getStringArray(R.array.countries_sql);
    String[] prefixes = r.getStringArray(R.array.prefixes_sql);

    // All seed statements share one transaction: if any throws, endTransaction runs without
    // setTransactionSuccessful, rolls every seed row back, and the exception leaves onCreate.
    db.beginTransaction();
    try {
      for (String query : countries)
        db.execSQL(query);
      for (String query : prefixes)
        db.execSQL(query);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Upgrading from any older version discards all four tables, user data included, and rebuilds
    // them with fresh seed data.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_BLACKLIST);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLLOG);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUNTRIES);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_PREFIXES);
    onCreate(db);
  }

  /**
   * Forces the database open, running onCreate or onUpgrade if due, plus a trivial query, so that
   * cost is paid here and not in the first real read.
   */
  public void warmUp() {
    SQLiteDatabase db = getReadableDatabase();
    db.rawQuery("SELECT 1 FROM " + TABLE_COUNTRIES, null).close();
  }

  /**
   * One row per country id in the call log with its name, flag and summed duration and
   * duration_minutes, largest minute total first. A limit of 0 or below returns every group; 3
   * appends LIMIT 3. Calls whose id has no teo_countries row, such as -1, form a group with null
   * name and flag.
   */
  public Cursor getCountryCallStats(int limit) {
    SQLiteDatabase db = getReadableDatabase();
    // In a grouped query _id comes from one row of each group; it is selected so the cursor
    // carries the _id column that Android cursor adapters need.
    String sql = "SELECT " + KEY_ID + ", " + KEY_COUNTRY + ", "
        + "(SELECT " + KEY_COUNTRY + " FROM " + TABLE_COUNTRIES + " WHERE " + KEY_ID + " = "
        + TABLE_CALLLOG + "." + KEY_COUNTRY + ")"
        + " as country_name," +
        " (SELECT flag FROM teo_countries WHERE _id = teo_calllog.country) as flag," +
        " SUM(duration) as duration_sum ," +
        " SUM(duration_minutes) as duration_minutes_sum " +
        " FROM " + TABLE_CALLLOG + " GROUP BY " + KEY_COUNTRY + " ORDER BY duration_minutes_sum DESC";

    if (limit > 0)
      sql += " LIMIT " + limit;

    Cursor c = db.rawQuery(sql, null);

    return c;
  }

  /**
   * Same grouping limited to one month with strict bounds, so a call stamped exactly on a bound is
   * left out. Both Utils helpers change mMonth in place, leaving the caller's Calendar on the
   * month's last day at 23:59:59.
   */
  public Cursor getCountryCallStats(Calendar mMonth) {

    long monthStart = Utils.getMonthStart(mMonth);
    long monthEnd = Utils.getMonthEnd(mMonth);

    SQLiteDatabase db = getReadableDatabase();
    String sql = "SELECT " + KEY_ID + ", " + KEY_COUNTRY + ", "
        + "(SELECT " + KEY_COUNTRY + " FROM " + TABLE_COUNTRIES + " WHERE " + KEY_ID + " = "
        + TABLE_CALLLOG + "." + KEY_COUNTRY + ")"
        + " as country_name," +
        " (SELECT flag FROM teo_countries WHERE _id = teo_calllog.country) as flag," +
        " SUM(duration) as duration_sum ," +
        " SUM(duration_minutes) as duration_minutes_sum " +
        " FROM " + TABLE_CALLLOG + " WHERE " + KEY_DATE + "> ? AND " + KEY_DATE
        + " < ? GROUP BY " + KEY_COUNTRY + " ORDER BY duration_minutes_sum DESC";

    String[] selectionArgs = {String.valueOf(monthStart), String.valueOf(monthEnd)};

    Cursor c = db.rawQuery(sql, selectionArgs);

    return c;
  }

  /**
   * Appends one call row. date must be epoch milliseconds for the monthly queries, whose bounds
   * come from Calendar.getTimeInMillis; country is a teo_countries id such as getCountryForNumber
   * returns.
   */
  public void insertCall(String fullname, String phonenumber, long duration, long durationMinutes, long date, int country) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put(KEY_FULLNAME, fullname);
    values.put(KEY_PHONENUMBER, phonenumber);
    values.put(KEY_DURATION, duration);
    values.put(KEY_DURATION_MINUTES, durationMinutes);
    values.put(KEY_DATE, date);
    values.put(KEY_COUNTRY, country);
    db.insert(TABLE_CALLLOG, KEY_ID, values);

  }

  /**
   * Lists every call newest first. In this cursor the country column holds the name from
   * teo_countries, not the stored id, and is null when the id has no match.
   */
  public Cursor getCallLog() {

    SQLiteDatabase db = getReadableDatabase();

    String sql = "SELECT " + KEY_ID + ", " + KEY_FULLNAME + ", " + KEY_PHONENUMBER + ", " + KEY_DURATION + ", "
        + KEY_DATE + ", " + "(SELECT " + KEY_COUNTRY + " FROM " + TABLE_COUNTRIES + " WHERE " + KEY_ID + " = "
        + TABLE_CALLLOG + "." + KEY_COUNTRY + ")" + " as country" + " FROM " + TABLE_CALLLOG + " ORDER BY "
        + KEY_DATE + " DESC";

    Cursor c = db.rawQuery(sql, null);
    return c;

  }

  /**
   * Returns the teo_countries id for the longest known dialing prefix of an international number,
   * or -1 when it starts with neither + nor 00 or no prefix matches. A null number throws on
   * startsWith.
   */
  public int getCountryForNumber(String number) {
    int id = -1;
    if (!number.startsWith("+") && !number.startsWith("00"))
      return id;

    // Rewriting + as 00 lets both international forms match prefixes stored in the 00 form;
    // replace swaps every + in the string, not only the first.
    if (number.startsWith("+"))
      number = number.replace("+", "00");

    SQLiteDatabase db = getReadableDatabase();

    // Match every leading part of the number and keep the longest known prefix
    StringBuilder query = new StringBuilder();
    query.append("SELECT " + KEY_ID + ", " + KEY_PREFIX + ", " + KEY_COUNTRY + " FROM " + TABLE_PREFIXES + " WHERE "
        + KEY_PREFIX + " IN (");
    List<String> args = new ArrayList<String>();
    boolean firstPass = true;
    // Each pass binds the current string, then drops its last character, so "+3706" yields
    // "003706", "00370", "0037", "003", "00", "0": one placeholder per character.
    while (!number.isEmpty()) {
      if (!firstPass)
        query.append(", ");
      query.append("?");
      args.add(number);
      number = number.substring(0, number.length() - 1);
      firstPass = false;
    }
    // Sorting the matches by length keeps the most specific prefix when a shorter one also
    // matches.
    query.append(") ORDER BY LENGTH(" + KEY_PREFIX + ") DESC LIMIT 1");

    Cursor c = db.rawQuery(query.toString(), args.toArray(new String[0]));

    if (c != null && c.getCount() != 0 && c.moveToFirst()) {
      id = c.getInt(c.getColumnIndex(KEY_COUNTRY));
    } else {
      Log.e("TEO", "NUMBER MATCHED NO PREFIX");
    }
    if (c != null)
      c.close();
    return id;
  }

  /**
   * An aggregate without GROUP BY returns exactly one row, so the count check passes even when the
   * call log is empty.
   */
  public long getTotalDurationMinutes() {
    Cursor c;
    long duration = 0;

    SQLiteDatabase db = getReadableDatabase();
    c = db.rawQuery("SELECT " + KEY_ID + ", SUM(" + KEY_DURATION_MINUTES + ") as total_duration FROM " + TABLE_CALLLOG,
        null);

    c.moveToFirst();
    if (c != null) {

      if (c.getCount() > 0) {
        c.moveToFirst();
        duration = c.getLong(c.getColumnIndex("total_duration"));
      }
    }
    c.close();
    return duration;
  }

  /**
   * Same total with strict month bounds; mMonth is left on the month's last day at 23:59:59.
   */
  public long getTotalDurationMinutes(Calendar mMonth) {
    Cursor c;
    long duration = 0;

    long monthStart = Utils.getMonthStart(mMonth);
    long monthEnd = Utils.getMonthEnd(mMonth);

    SQLiteDatabase db = getReadableDatabase();
    c = db.rawQuery("SELECT " + KEY_ID + ", SUM(" + KEY_DURATION_MINUTES + ") as total_duration FROM "
        + TABLE_CALLLOG + " WHERE " + KEY_DATE + "> ? AND " + KEY_DATE + " < ?", new String[]{String.valueOf(monthStart), String.valueOf(monthEnd)});


    if (c != null) {

      if (c.getCount() > 0) {
        c.moveToFirst();
        duration = c.getLong(c.getColumnIndex("total_duration"));
      }
    }
    c.close();
    return duration;

  }

  /**
   * All whitespace is stripped before storing, so "+370 612 34567" is saved as "+37061234567".
   * With no unique constraint, repeated calls add duplicate rows.
   */
  public void insertBlacklistEntry(String fullname, String phonenumber) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put(KEY_FULLNAME, fullname);
    values.put(KEY_PHONENUMBER, (phonenumber.replaceAll("\\s+", "")));
    db.insert(TABLE_BLACKLIST, KEY_ID, values);
  }

  /**
   * Deletes every row whose name and number both match exactly. The number is not stripped here,
   * so only the stored whitespace-free form matches.
   */
  public void deleteBlacklistEntry(String fullname, String phonenumber) {
    SQLiteDatabase db = getWritableDatabase();
    db.delete(TABLE_BLACKLIST, KEY_FULLNAME + " = ? AND " + KEY_PHONENUMBER + " = ?", new String[]{fullname, phonenumber});
  }

  /**
   * True when any stored number equals the argument exactly; stored numbers carry no whitespace,
   * so a spaced argument never matches.
   */
  public boolean isBlacklisted(String phonenumber) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor c = db.query(TABLE_BLACKLIST, new String[]{KEY_ID, KEY_FULLNAME, KEY_PHONENUMBER}, KEY_PHONENUMBER
        + " = ?", new String[]{phonenumber}, null, null, KEY_FULLNAME, null);

    int count = c.getCount();

    c.close();

    return count > 0;

  }

  public Cursor getBlacklist() {
    SQLiteDatabase db = getReadableDatabase();
    Cursor c = db.query(TABLE_BLACKLIST, new String[]{KEY_ID, KEY_FULLNAME, KEY_PHONENUMBER}, null, null, null, null,
        KEY_FULLNAME, null);
    return c;
  }

  /**
   * Each accessor reads or writes one key in the private file "TEO". Absent keys give defaults:
   * redirect calls, show notifications and first time default to true, the other flags to false,
   * the current number to an empty string.
   */
  public String getCurrentNumber() {
    SharedPreferences prefs = ctx.getSharedPreferences("TEO", Context.MODE_PRIVATE);
    String number = prefs.getString(KEY_CURRENT_NUMBER, "");
    return number;
  }

  /**
   * commit writes synchronously, blocking the calling thread until the value is stored.
   */
  public void setCurrentNumber(String number) {
    SharedPreferences prefs = ctx.getSharedPreferences("TEO", Context.MODE_PRIVATE);
    prefs.edit().putString(KEY_CURRENT_NUMBER, number).commit();
  }

  public boolean getNotificationStatus() {
    SharedPreferences prefs = ctx.getSharedPreferences("TEO", Context.MODE_PRIVATE);
    boolean enabled = prefs.getBoolean(KEY_NOTIFICATION_STATUS, false);
    return enabled;
  }

  public void setNotificationStatus(boolean status) {
    SharedPreferences prefs = ctx.getSharedPreferences("TEO", Context.MODE_PRIVATE);
    prefs.edit().putBoolean(KEY_NOTIFICATION_STATUS, status).commit();
  }

  public boolean isRefreshNeeded() {
    SharedPreferences prefs = ctx.getSharedPreferences("TEO", Context.MODE_PRIVATE);
    boolean enabled = prefs.getBoolean(KEY_REFRESH_NEEDED, false);
    return enabled;
  }

  public void setRefreshNeeded(boolean status) {
    SharedPreferences prefs = ctx.getSharedPreferences("TEO", Context.MODE_PRIVATE);
    prefs.edit().putBoolean(KEY_REFRESH_NEEDED, status).commit();
  }

  public boolean isRedirectCalls() {
    SharedPreferences prefs = ctx.getSharedPreferences("TEO", Context.MODE_PRIVATE);
    boolean enabled = prefs.getBoolean(KEY_REDIRECT_CALLS, true);
    return enabled;
  }

  public void setRedirectCalls(boolean value) {
    SharedPreferences prefs = ctx.getSharedPreferences("TEO", Context.MODE_PRIVATE);
    prefs.edit().putBoolean(KEY_REDIRECT_CALLS, value).commit();
  }

  public boolean isPreferenceRoaming() {
    SharedPreferences prefs = ctx.getSharedPreferences("TEO", Context.MODE_PRIVATE);
    boolean enabled = prefs.getBoolean(KEY_PREFERENCE_ROAMING, false);
    return enabled;
  }

  public void setPreferenceRoaming(boolean value) {
    SharedPreferences prefs = ctx.getSharedPreferences("TEO", Context.MODE_PRIVATE);
    prefs.edit().putBoolean(KEY_PREFERENCE_ROAMING, value).commit();
  }

  public boolean isShowNotifications() {
    SharedPreferences prefs = ctx.getSharedPreferences("TEO", Context.MODE_PRIVATE);
    boolean enabled = prefs.getBoolean(KEY_SHOW_NOTIFICATIONS, true);
    return enabled;
  }

  public void setShowNotifications(boolean value) {
    SharedPreferences prefs = ctx.getSharedPreferences("TEO", Context.MODE_PRIVATE);
    prefs.edit().putBoolean(KEY_SHOW_NOTIFICATIONS, value).commit();
  }

  public boolean isFirstTime() {
    SharedPreferences prefs = ctx.getSharedPreferences("TEO", Context.MODE_PRIVATE);
    boolean enabled = prefs.getBoolean(KEY_FIRST_TIME, true);
    return enabled;
  }

  public void setFirstTime(boolean value) {
    SharedPreferences prefs = ctx.getSharedPreferences("TEO", Context.MODE_PRIVATE);
    prefs.edit().putBoolean(KEY_FIRST_TIME, value).commit();
  }

  public boolean isRoamingNotificationShown() {
    SharedPreferences prefs = ctx.getSharedPreferences("TEO", Context.MODE_PRIVATE);
    boolean enabled = prefs.getBoolean(KEY_ROAMING_NOTIFICATION_SHOWN, false);
    return enabled;
  }

  public void setRoamingNotificationShown(boolean value) {
    SharedPreferences prefs = ctx.getSharedPreferences("TEO", Context.MODE_PRIVATE);
    prefs.edit().putBoolean(KEY_ROAMING_NOTIFICATION_SHOWN, value).commit();
  }

  public void setHuaweiBugCheck(boolean value) {
    SharedPreferences prefs = ctx.getSharedPreferences("TEO", Context.MODE_PRIVATE);
    prefs.edit().putBoolean(KEY_HUAWEI_BUG_CHECK, value).commit();
  }

  public boolean isRedirectMethodHuawei() {
    SharedPreferences prefs = ctx.getSharedPreferences("TEO", Context.MODE_PRIVATE);
    boolean enabled = prefs.getBoolean(KEY_REDIRECT_METHOD_HUAWEI, false);
    return enabled;
  }

  public void setRedirectMethodHuawei(boolean value) {
    SharedPreferences prefs = ctx.getSharedPreferences("TEO", Context.MODE_PRIVATE);
    prefs.edit().putBoolean(KEY_REDIRECT_METHOD_HUAWEI, value).commit();
  }

}
