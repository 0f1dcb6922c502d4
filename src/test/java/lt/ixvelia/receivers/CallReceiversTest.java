/*
 * Sends the broadcasts the phone sends around a call and checks what the app's receivers do with
 * them. That covers how an outgoing number is rewritten through the access number and which
 * forwarding notification shows. It also covers how an ended call is stored and the system call
 * log corrected, the end-and-redial path, and the one-time roaming notice. Settings, the
 * manufacturer string and the roaming state change between steps, so the order of steps inside
 * each test matters.
 */
package lt.ixvelia.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import lt.ixvelia.b.CallDatabase;
import lt.ixvelia.glober.AppTestSupport;
import lt.ixvelia.glober.MainActivity;
import lt.ixvelia.glober.R;

@RunWith(RobolectricTestRunner.class)
public class CallReceiversTest {

  private static final String GERMAN = "+4930123456";

  private Application app;
  private CallDatabase db;
  private ShadowTelephonyManager telephony;
  private ShadowNotificationManager notifications;
  private ShadowContentResolver resolver;
  /**
   * Build.MANUFACTURER is a static field that some tests overwrite. Its starting value is kept
   * here and put back in tearDown so later tests see it unchanged.
   */
  private final String manufacturer = Build.MANUFACTURER;

  @Before
  public void setUp() throws Exception {
    db = AppTestSupport.resetDatabase();
    app = RuntimeEnvironment.getApplication();
    telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    resolver = shadowOf(app.getContentResolver());
  }

  @After
  public void tearDown() {
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
  }

  /** Dials the number as the phone does and answers the dial string the call goes out with. */
  private String dial(String number) {
    // The ordered broadcast starts with the dialled number as its result data, which the app's
    // receivers may rewrite. The final receiver runs last and records what is left, the string the
    // call would be placed with. Idling the main looper delivers the broadcast before the result
    // is read.
    final String[] result = new String[1];
    app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
        null, new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            result[0] = getResultData();
          }
        }, null, Activity.RESULT_OK, number, null);
    shadowOf(Looper.getMainLooper()).idle();
    return result[0];
  }

  private CharSequence forwardingTicker() {
    // The forwarding notification has id 110011; null means none is showing.
    Notification shown = notifications.getNotification(110011);
    return shown == null ? null : shown.tickerText;
  }

  private void phoneState(String state) {
    // Sends the phone-state broadcast with the given state extra and delivers it at once.
    app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state", state));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The system call log with the given dialled numbers, the last one the newest. */
  private void systemCallLog(String... numbers) {
    // Rows get _ids 10, 11, … and dates one millisecond apart, each lasting 100 s with number type
    // 2 and an empty label. The cursor is returned for queries on the call log URI.
    RoboCursor log = new RoboCursor();
    log.setColumnNames(Arrays.asList(CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DURATION,
        CallLog.Calls.DATE, CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.CACHED_NUMBER_LABEL));
    Object[][] rows = new Object[numbers.length][];
    for (int i = 0; i < numbers.length; i++)
      rows[i] = new Object[]{10L + i, numbers[i], 100L, 1700000000000L + i, 2, ""};
    log.setResults(rows);
    resolver.setCursor(CallLog.Calls.CONTENT_URI, log);
  }

  private void contact(String number, String name) {
    // Registers a one-row result for this number's PhoneLookup filter URI, so looking up its name
    // yields the given name.
    RoboCursor found = new RoboCursor();
    found.setColumnNames(Arrays.asList(ContactsContract.Data.DISPLAY_NAME));
    found.setResults(new Object[][]{{name}});
    resolver.setCursor(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), found);
  }

  @Test
  public void foreignCallGoesThroughTheAccessNumber() {
    // "+49 30 123456" is stripped to GERMAN, its "+" becomes "00", and it is placed after the
    // access number between a comma and "#,". The stripped number is kept as the current call's
    // number.
    assertEquals("+37000000000,004930123456#,", dial("+49 30 123456"));
    assertEquals(GERMAN, db.getCurrentNumber());
    assertEquals(app.getString(R.string.notification_forwarding_on), forwardingTicker());
  }

  @Test
  public void outgoingCallBranches() {
    // A number without an international prefix passes through unchanged, with no notification.
    assertEquals("861234567", dial("861234567"));
    assertNull(forwardingTicker());

    // While roaming, a foreign call is left alone unless the roaming preference is on. With the
    // preference on, the call is rerouted and the roaming notice shows.
    telephony.setIsNetworkRoaming(true);
    assertEquals(GERMAN, dial(GERMAN));
    assertNull(forwardingTicker());
    db.setPreferenceRoaming(true);
    assertEquals("+37000000000,004930123456#,", dial(GERMAN));
    assertEquals(app.getString(R.string.notification_roaming), forwardingTicker());
    telephony.setIsNetworkRoaming(false);

    // A blacklisted number is dialled as is, with the blocked notice.
    db.insertBlacklistEntry("Hans", GERMAN);
    assertEquals(GERMAN, dial(GERMAN));
    assertEquals(app.getString(R.string.notification_forwarding_blocked), forwardingTicker());

    // With redirecting off, foreign numbers are left untouched and the off notice shows.
    db.setRedirectCalls(false);
    assertEquals("+33123456789", dial("+33123456789"));
    assertEquals(app.getString(R.string.notification_forwarding_off), forwardingTicker());

    db.setRedirectCalls(true);
    // With notifications off nothing is posted, and cancelAll clears the earlier notice so that
    // the null check means something. Under the manufacturer string set next, the separators
    // become "p" instead of commas.
    db.setShowNotifications(false);
    ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HTC");
    assertEquals("+37000000000p0033123456789#p", dial("+33123456789"));
    assertNull(forwardingTicker());
  }

  @Test
  public void endedCallIsRecordedAndTheSystemLogShowsTheRealNumber() {
    // The call went out through the access number, so the system log row holds the rewritten
    // string. The phone going idle makes the app record the call.
    dial(GERMAN);
    systemCallLog("+37000000000,004930123456#,");
    contact(GERMAN, "Hans");

    phoneState(TelephonyManager.EXTRA_STATE_IDLE);

    // When the call ends, the forwarding notification is gone and the current number is cleared to
    // "".
    assertNull(forwardingTicker());
    Cursor calls = db.getCallLog();
    assertTrue(calls.moveToFirst());
    assertEquals("Hans", calls.getString(calls.getColumnIndex("fullname")));
    // The log's 100 s becomes a stored duration of 85 and a total of 2 minutes.
    assertEquals(85, calls.getLong(calls.getColumnIndex("duration")));
    assertEquals("Vokietija", calls.getString(calls.getColumnIndex("country")));
    assertEquals(1, calls.getCount());
    calls.close();
    assertEquals(2, db.getTotalDurationMinutes());
    // The system row is deleted by its _id 10, and a new row is inserted with GERMAN and the
    // contact's name.
    assertEquals(Arrays.asList("10"), Arrays.asList(resolver.getDeleteStatements().get(0).getSelectionArgs()));
    ContentValues replaced = resolver.getInsertStatements().get(0).getContentValues();
    assertEquals(GERMAN, replaced.getAsString(CallLog.Calls.NUMBER));
    assertEquals("Hans", replaced.getAsString(CallLog.Calls.CACHED_NAME));
    assertEquals("", db.getCurrentNumber());
  }

  @Test
  public void callToNoKnownCountryIsNotRecorded() {
    // With no country for +999 the call is left out of the database, but the system log row is
    // still rewritten with the real number.
    dial("+999123456");
    systemCallLog("+37000000000,00999123456#,");

    phoneState(TelephonyManager.EXTRA_STATE_IDLE);

    assertEquals(0, db.getTotalDurationMinutes());
    assertEquals("+999123456", resolver.getInsertStatements().get(0).getContentValues().getAsString(CallLog.Calls.NUMBER));
  }

  @Test
  public void htcUpdatesTheSystemRowInPlace() {
    // Under this manufacturer string, the system row is updated in place instead of deleted and
    // re-inserted, and the number is also written to a "cname" column.
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HTC");
    dial(GERMAN);
    systemCallLog("+37000000000p004930123456#p");

    phoneState(TelephonyManager.EXTRA_STATE_IDLE);

    assertTrue(resolver.getDeleteStatements().isEmpty());
    ContentValues updated = resolver.getUpdateStatements().get(0).getContentValues();
    assertEquals(GERMAN, updated.getAsString(CallLog.Calls.NUMBER));
    assertEquals(GERMAN, updated.getAsString("cname"));
    assertEquals(2, db.getTotalDurationMinutes());
  }

  @Test
  public void huaweiEndsTheCallAndRedialsThroughTheAccessNumber() {
    // Under this manufacturer string, dialling does not rewrite the number; it only sets a flag
    // marking the call for ending and redialling.
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
    assertEquals(GERMAN, dial(GERMAN));
    assertTrue(db.isRedirectMethodHuawei());

    // The call goes off-hook and then idle. The app then starts an ACTION_CALL to the access
    // number, followed by the number after a comma and without "#", and clears the flag.
    telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
    telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
    shadowOf(Looper.getMainLooper()).idle();

    Intent redial = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CALL, redial.getAction());
    assertEquals(Uri.parse("tel:+37000000000,004930123456"), redial.getData());
    assertFalse(db.isRedirectMethodHuawei());

    // the redialled call ends: recorded as any other, and both system rows are replaced
    systemCallLog(GERMAN, "+37000000000,004930123456");
    telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, db.getTotalDurationMinutes());
    assertEquals(2, resolver.getDeleteStatements().size());
  }

  @Test
  public void roamingNoticeShowsOnce() {
    // Roaming with the preference on, a service-state change posts notice 1001100. It has a title,
    // big text, two action buttons and a tap intent that opens MainActivity.
    telephony.setIsNetworkRoaming(true);
    db.setPreferenceRoaming(true);
    app.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE"));
    shadowOf(Looper.getMainLooper()).idle();

    Notification notice = notifications.getNotification(1001100);
    assertEquals(app.getString(R.string.roaming_notification_title),
        notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(app.getString(R.string.roaming_notification_body),
        notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    assertEquals(2, notice.actions.length);
    assertEquals(app.getString(R.string.notification_button1), notice.actions[0].title.toString());
    assertEquals(app.getString(R.string.notification_button2), notice.actions[1].title.toString());
    assertEquals(MainActivity.class.getName(),
        shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

    ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    // After the notice is cancelled, a second service-state change posts nothing, even though
    // roaming and the preference are unchanged.
    app.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE"));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(notifications.getNotification(1001100));
  }
}
