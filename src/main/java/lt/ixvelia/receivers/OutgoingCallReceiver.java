/*
 * Rewrites outgoing calls to foreign numbers so they are dialled through a fixed access number,
 * with the real number appended after a pause, and posts a notification showing the forwarding
 * state. onReceive reads the dialled number and checks roaming, the redirect switch and the
 * blacklist in CallDatabase to pick a state. It shows that state through showNotification, then
 * stores the number and flags that PhoneStateReceiver reads after the call to fix the call log or
 * redial. On Huawei devices the number is left unchanged here, and only a flag is set so the call
 * can be ended and redialled later.
 */
package lt.ixvelia.receivers;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import lt.ixvelia.b.CallDatabase;
import lt.ixvelia.b.Utils;
import lt.ixvelia.glober.R;

/*
 * Routes outgoing calls to foreign numbers through the access number and shows the forwarding state.
 */

public class OutgoingCallReceiver extends BroadcastReceiver
{
	/**
	 * The four forwarding states; each one selects the ticker text and small icon in
	 * showNotification.
	 */
	enum OutgoingState
	{
		ON,
		OFF,
		BLOCKED,
		ROAMING,
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.v("RELAY", "ONRECEIVE");
		// getResultData returns the number as left by earlier receivers of the ordered broadcast,
		// and the intent extra is the fallback when none set it.
		String number = getResultData();

		if (number == null)
		{
			number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		}

		Log.e("RELAY", "number: " + number);
		// Stripping whitespace turns "+44 20 1234" into "+44201234" before the foreign check, the
		// blacklist lookup and storage, so later comparisons see one form.
		number = number.replaceAll("\\s+", "");

		if(Utils.isForeignNumber(number))
		{
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Redirection is considered only off roaming, or while roaming when the roaming
            // preference allows it; otherwise the call goes out unchanged and no notification is
            // posted.
            if(!telephonyManager.isNetworkRoaming() || CallDatabase.getInstance(context).isPreferenceRoaming())
            {
                if(!CallDatabase.getInstance(context).isRedirectCalls())
                {
                    showNotification(context, OutgoingState.OFF);
                }
                else if (CallDatabase.getInstance(context).isBlacklisted(number))
                {
                    showNotification(context, OutgoingState.BLOCKED);
                }
                else
                {
                    if(telephonyManager.isNetworkRoaming())
                        showNotification(context, OutgoingState.ROAMING);
                    else
                        showNotification(context, OutgoingState.ON);

                    // PhoneStateReceiver reads these once the call goes idle, using the current
                    // number to replace the access-number entry in the call log.
                    CallDatabase.getInstance(context).setHuaweiBugCheck(true);
                    CallDatabase.getInstance(context).setCurrentNumber(number);

                    if (Utils.isHuawei())
                    {
                        // On Huawei the dialled number is not rewritten; PhoneStateReceiver sees
                        // this flag, hangs up when the call goes off hook, and redials through the
                        // access number.
                        CallDatabase.getInstance(context).setRedirectMethodHuawei(true);
                    }
                    else
                    {
                        // A leading plus becomes the international "00", so "+44201234" is dialled
                        // as "0044201234".
                        if(number.startsWith("+"))
                            number = number.replace("+", "00");

                        if (Utils.isHtc() && !Utils.isHoneycombOrLater())
                        {
                            // On HTC before Honeycomb, clearing the result data cancels the
                            // original call, and a new ACTION_CALL with 'p' pauses is started;
                            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver context has no
                            // task.
                            setResultData(null);
                            Intent in = new Intent(Intent.ACTION_CALL);
                            in.setData(Uri.parse("tel:+37000000000p" + number + "#p"));
                            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(in);
                        }
                        else
                        {
                            // The separator is a dial pause; HTC uses 'p' instead of ','. The
                            // result is the access number, separator, target, '#' and separator,
                            // for example access number then ",0044201234#,".
                            String separator = ",";

                            if (Utils.isHtc())
                                separator = "p";

                            // Replacing the result data changes the number the system actually
                            // dials.
                            setResultData("+37000000000" + separator + number + "#" + separator);
                        }
                    }
                }
            }
		}
	}

    @SuppressLint("NewApi")
	private void showNotification(Context context, OutgoingState current)
	{
		// With notifications turned off nothing is posted, and the notification status flag is
		// left as it was.
		if(CallDatabase.getInstance(context).isShowNotifications())
		{
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setAutoCancel(true).setWhen(System.currentTimeMillis()).setContentTitle("Abroad Dialer").setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0)).setContentText("Skambučiai į užsienį");

            // Only the ticker and icon vary per state; title, text and tap behaviour are shared.
            switch (current)
            {
                case ON:
                    builder.setTicker(context.getString(R.string.notification_forwarding_on));
                    builder.setSmallIcon(R.drawable.ic_stat_notify_active);
                    break;

                case OFF:
                    builder.setTicker(context.getString(R.string.notification_forwarding_off));
                    builder.setSmallIcon(R.drawable.ic_stat_notify_inactive);
                    break;

                case BLOCKED:
                    builder.setTicker(context.getString(R.string.notification_forwarding_blocked));
                    builder.setSmallIcon(R.drawable.ic_stat_notify_inactive);
                    break;

                case ROAMING:
                    builder.setTicker(context.getString(R.string.notification_roaming));
                    builder.setSmallIcon(R.drawable.ic_stat_notify_roaming);
                    break;
            }

			Notification notification = null;

			// Jelly Bean and later use build(); earlier releases use the older getNotification().
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				notification = builder.build();
			}
			else
			{
				notification = builder.getNotification();
			}

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Id 110011 is the one PhoneStateReceiver cancels, and reposting with the same id
			// replaces the previous state's notification.
			notificationManager.notify(110011, notification);

			// Tells PhoneStateReceiver there is a status notification to cancel when the call
			// ends.
			CallDatabase.getInstance(context).setNotificationStatus(true);
		}
	}
}
