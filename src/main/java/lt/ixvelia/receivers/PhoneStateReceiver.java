/*
 * Finishes the work OutgoingCallReceiver starts, driven by phone state broadcasts. Each broadcast
 * stores the context and registers a CallStateListener. When the call goes idle, onCallLogChanged
 * takes one of two paths. On the Huawei path it redials through the access number. Otherwise it
 * stops listening, cancels the status notification and, if the newest call log entry went to the
 * access number, records the call's billable time and rewrites that entry to show the real number
 * and contact name. The two receivers share state only through CallDatabase: the current number,
 * the Huawei flag and the notification status.
 */
package lt.ixvelia.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;

import lt.ixvelia.b.CallDatabase;
import lt.ixvelia.b.Utils;

/*
 * This class is responsible for restoring changes done by OutgoingCallReceiver on call log
 */

public class PhoneStateReceiver extends BroadcastReceiver
{
	/**
	 * Set in onReceive before the listener is registered; the listener's callbacks and every
	 * helper rely on these fields.
	 */
	private Context context;
	private TelephonyManager telephonyManager;
	private CallStateListener callStateListener;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.e("RELAY", "On Receive state");
		this.context = context;

		String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);

		// Huawei path: when the call goes off hook with the flag set, the direct call is hung up
		// here, and the redial follows once the line is idle.
		if (state != null && state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) && CallDatabase.getInstance(context).isRedirectMethodHuawei())
		{
			Log.e("RELAY", "EXTRA OFF HOOK");
			Log.v("RELAY", "HUAWEI: ending call and calling relay");
			endCall();
		}

		// A new listener is created for each broadcast, and only this one is unregistered later in
		// onCallLogChanged.
		callStateListener = new CallStateListener();
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private void endCall()
	{
		try
		{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Fetches the non-public ITelephony object from TelephonyManager by reflection and
			// invokes its endCall; any failure is only logged, and the call stays up.
			Class c = Class.forName(tm.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			Object telephonyService = m.invoke(tm);

			c = Class.forName(telephonyService.getClass().getName());
			m = c.getDeclaredMethod("endCall");
			m.invoke(telephonyService);

		}
		catch (Exception e)
		{
			Log.e("RELAY", "", e);
		}
	}

	private void dialThroughAccessNumber(String number)
	{
		// A comma pause separates the access number from the target, and a leading plus becomes
		// "00", so "+44201234" dials as the access number then ",0044201234".
		String phoneNumberUri = "tel:+37000000000," + number;

		if(number.startsWith("+"))
		{
			phoneNumberUri = "tel:+37000000000," + number.replace("+", "00");
		}

		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse(phoneNumberUri));
		// Needed because the activity is started from a receiver's context rather than from an
		// activity.
		callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(callIntent);

		Log.v("RELAY", "callrelay");

	}

	private void onCallLogChanged()
	{
		Log.e("RELAY", "CONTENT OBSERVED changed");

		if (CallDatabase.getInstance(context).isRedirectMethodHuawei())
		{
			// the call went out without the access number prefix, so dial it again through the access number

			String phoneNumber = CallDatabase.getInstance(context).getCurrentNumber();
			// Clearing the flag before redialling means the idle event after the redialled call
			// takes the call-log path below instead of redialling again.
			CallDatabase.getInstance(context).setRedirectMethodHuawei(false);
			dialThroughAccessNumber(phoneNumber);
			return;
		}

		// Unregisters the listener so later state changes do not reach this instance.
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);

		if (CallDatabase.getInstance(context).getNotificationStatus())
		{
			cancelNotification();
			CallDatabase.getInstance(context).setNotificationStatus(false);
		}

		// With redirection off the call log is left untouched, although the notification has
		// already been cleared above.
		if (!CallDatabase.getInstance(context).isRedirectCalls())
			return;

		// Sorted by DATE ascending, so moveToLast lands on the newest entry.
		Cursor allCalls = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE);
		String phoneNumber = null;

		if (allCalls.getCount() != 0)
		{
			allCalls.moveToLast();

			int phoneNumberIndex = allCalls.getColumnIndex(CallLog.Calls.NUMBER);

			String lastCallNumber = allCalls.getString(phoneNumberIndex).replaceAll("\\s+", "");
			phoneNumber = CallDatabase.getInstance(context).getCurrentNumber();

			// The entry is rewritten only if the newest call went to the access number and a
			// target number is pending. Clearing the number afterwards stops a later idle event
			// from recording the same call twice.
			if (lastCallNumber.startsWith("+37000000000") && !phoneNumber.isEmpty())
			{
				Log.v("RELAY", "updating call log");

				// storeCallInfo runs first because both steps read the current number, which is
				// cleared only after both finish.
				storeCallInfo(allCalls);
				replaceCallLogEntry(allCalls, Utils.isHuawei());

				CallDatabase.getInstance(context).setCurrentNumber("");
			}
		}

		allCalls.close();
	}

	private void storeCallInfo(Cursor allCalls)
	{
		String phoneNumber = CallDatabase.getInstance(context).getCurrentNumber();
		// A result of -1 means no country matched the number, so nothing is recorded.
		int countryId = CallDatabase.getInstance(context).getCountryForNumber(phoneNumber);

		if (countryId != -1)
		{
			String phoneName = lookupContactName(phoneNumber);

			long duration = allCalls.getLong(allCalls.getColumnIndex(CallLog.Calls.DURATION));
			long paidTime = 0;

			// the first 15 seconds are not counted
			if (duration > 15)
				paidTime = duration - 15;

			// Example: a 100 s call gives paidTime 85, and 85/60.0 = 1.42 rounds up to 2 minutes;
			// a call of 15 s or less gives 0 and 0.
			long paidMinutes = (long) Math.ceil(paidTime / 60.0);
			long date = allCalls.getLong(allCalls.getColumnIndex(CallLog.Calls.DATE));

			CallDatabase.getInstance(context).insertCall(phoneName, phoneNumber, paidTime, paidMinutes, date, countryId);
			// Signals that stored call data changed and views depending on it need reloading.
			CallDatabase.getInstance(context).setRefreshNeeded(true);
		}
		else
		{
			Log.e("RELAY", "cant retrieve number info, not storing anything");
		}
	}

	private void replaceCallLogEntry(Cursor allCalls, boolean huawei)
	{
		// Repositions to the newest row, since the caller's cursor position is not relied on.
		allCalls.moveToLast();

		long lastCallId = allCalls.getLong(allCalls.getColumnIndex(CallLog.Calls._ID));
		Log.e("RELAY", "lastCallId: " + lastCallId);

		// HTC updates the row in place, setting the number and the device-specific "cname" column.
		// Other devices delete the row and insert a copy that carries the real number.
		if (Utils.isHtc())
		{
			context.getContentResolver().update(CallLog.Calls.CONTENT_URI, buildCnameValues(allCalls), CallLog.Calls._ID + " = ?", new String[]
			{
				String.valueOf(lastCallId)
			});
		}
		else
		{
			context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " = ?", new String[]
			{
				String.valueOf(lastCallId)
			});
			context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, buildCallLogValues(allCalls));

			if (huawei)
			{
				// Huawei: the second-newest row is the direct call hung up before the redial, so
				// it is deleted as well; the cursor still holds the rows from before the first
				// delete.
				allCalls.moveToPosition(allCalls.getCount() - 2);
				long id = allCalls.getLong(allCalls.getColumnIndex(CallLog.Calls._ID));
				context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " = ?", new String[]
				{
					String.valueOf(id)
				});
			}
		}

		// Notifies observers of the call log URI so lists showing it reload.
		context.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
	}

	private ContentValues buildCnameValues(Cursor allCalls)
	{
		String phoneNumber = CallDatabase.getInstance(context).getCurrentNumber();
		// Only the number and cached name column are set; every other field of the row keeps its
		// value.
		String phoneName = lookupContactName(phoneNumber);

		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, phoneNumber);
		values.put("cname", phoneName);

		return values;
	}

	private ContentValues buildCallLogValues(Cursor allCalls)
	{
		String phoneNumber = CallDatabase.getInstance(context).getCurrentNumber();
		String phoneName = lookupContactName(phoneNumber);
		Log.v("RELAY", "nameDisplay: " + phoneName);

		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, phoneNumber);
		values.put(CallLog.Calls.CACHED_NAME, phoneName);
		// Date, duration and number type and label are copied from the access-number row, while
		// the type is forced to outgoing and the entry is marked new.
		values.put(CallLog.Calls.DATE, allCalls.getLong(allCalls.getColumnIndex(CallLog.Calls.DATE)));
		values.put(CallLog.Calls.DURATION, allCalls.getLong(allCalls.getColumnIndex(CallLog.Calls.DURATION)));
		values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		values.put(CallLog.Calls.NEW, 1);
		values.put(CallLog.Calls.CACHED_NUMBER_TYPE, allCalls.getInt(allCalls.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE)));
		values.put(CallLog.Calls.CACHED_NUMBER_LABEL, allCalls.getString(allCalls.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL)));

		return values;
	}

	private String lookupContactName(String phoneNumber)
	{
		// PhoneLookup matches the number against contacts; the first match's display name is
		// returned, or the number itself when there is no match or the query returns null.
		Uri phoneLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		Cursor phoneLookupCursor = context.getContentResolver().query(phoneLookupUri, new String[]
		{
			ContactsContract.Data.DISPLAY_NAME
		}, null, null, null);

		if (phoneLookupCursor != null && phoneLookupCursor.moveToFirst())
		{
			phoneNumber = phoneLookupCursor.getString(phoneLookupCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
		}
		if (phoneLookupCursor != null)
			phoneLookupCursor.close();

		return phoneNumber;
	}

	private void cancelNotification()
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Same id OutgoingCallReceiver posts the status notification under.
		notificationManager.cancel(110011);
	}

	private class CallStateListener extends PhoneStateListener
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{

			// Only the idle state is handled; ringing and off-hook changes are ignored.
			switch (state)
			{
			case TelephonyManager.CALL_STATE_IDLE:
			{
				Log.d("DEBUG", "IDLE");
				onCallLogChanged();
			}
			}
		}
	};
}
