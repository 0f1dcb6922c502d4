/*
 * Posts a high-priority notice when the device is roaming and the roaming preference is on, and
 * handles the notice's Done button. onReceive first checks for the Done action and cancels the
 * notice. Otherwise it checks roaming and a CallDatabase flag, so the notice is posted only while
 * that flag is unset, and then sets the flag. buildPendingIntent maps each RoamingAction either to
 * launching MainActivity or to a broadcast back to this receiver.
 */
package lt.ixvelia.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import lt.ixvelia.b.CallDatabase;
import lt.ixvelia.glober.MainActivity;
import lt.ixvelia.glober.R;

public class RoamingListener extends BroadcastReceiver
{
    /**
     * Chooses what a tap on the notification or one of its buttons does.
     */
    enum RoamingAction
    {
        Settings,
        Done
    }

    /**
     * The Done button sends this back to the receiver, which dismisses the notice.
     */
    private static final String ACTION_DONE = "lt.ixvelia.glober.ROAMING_DONE";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The Done broadcast is handled before the roaming check, so pressing Done never posts the
        // notice again.
        if (ACTION_DONE.equals(intent.getAction()))
        {
            ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1001100);
            return;
        }

        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        if(telephonyManager.isNetworkRoaming() && !CallDatabase.getInstance(context).isRoamingNotificationShown() && CallDatabase.getInstance(context).isPreferenceRoaming())
        {
            showRoamingNotification(context);

            // Set after posting so later broadcasts while still roaming do not repeat the notice.
            CallDatabase.getInstance(context).setRoamingNotificationShown(true);
        }
    }

    private void showRoamingNotification(Context context)
    {
        // Tapping the body and the first button both open MainActivity, the second button sends
        // Done, and auto-cancel removes the notice on a body tap.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(buildPendingIntent(context, RoamingAction.Settings))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(context.getString(R.string.roaming_notification_title))
                .setSmallIcon(R.drawable.ic_launcher)
                .addAction(R.drawable.ic_action_edit, context.getString(R.string.notification_button1), buildPendingIntent(context, RoamingAction.Settings))
                .addAction(R.drawable.ic_action_accept, context.getString(R.string.notification_button2), buildPendingIntent(context, RoamingAction.Done))
                .setContentText(context.getString(R.string.roaming_notification_compat_body));

        // The expanded view shows the long body text, and the collapsed view shows the shorter
        // compat text set above.
        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle(builder);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 1001100 matches the cancel in onReceive.
        notificationManager.notify(1001100, textStyle.bigText(context.getString(R.string.roaming_notification_body)).build());
    }

    private PendingIntent buildPendingIntent(Context context, RoamingAction action)
    {
        Intent intent;

        switch(action)
        {
            case Settings:
                intent = new Intent(context, MainActivity.class);
                break;

            // Every action other than Settings, which here is only Done, becomes a broadcast to
            // this receiver carrying ACTION_DONE.
            default:
                intent = new Intent(context, RoamingListener.class).setAction(ACTION_DONE);
                return PendingIntent.getBroadcast(context, 0, intent, 0);
        }

        // Both actions use request code 0; Settings opens an activity and Done sends a broadcast,
        // so they remain distinct PendingIntents.
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

}
