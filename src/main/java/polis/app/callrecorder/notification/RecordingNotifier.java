/*
 * Shows the app's status bar notifications through one shared instance, which must be given a
 * Context through init before any other call. A persistent notification reports whether recording
 * is enabled and opens the main screen. notifyRecording posts one notification per finished call,
 * and once more than one call is waiting it turns them into an inbox-style summary. Both kinds
 * post under the same id, so each replaces the other, and building the persistent one empties the
 * waiting list.
 */
package polis.app.callrecorder.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.passcode.PasscodeActivity;
import polis.app.callrecorder.store.AppSettings;
import polis.app.callrecorder.store.CallRecord;
import polis.app.callrecorder.store.ContactLookup;

public class RecordingNotifier
{
    Context context;
    NotificationManagerCompat notificationManager;
    /**
     * Calls shown in the current recording notification; it grows with each notifyRecording and is
     * emptied only by buildNotification.
     */
    ArrayList<CallRecord> pendingRecordings = new ArrayList<>();
    AppSettings settings;

    /**
     * Static id shared by every notify and cancel here, so a new notification replaces whatever
     * was shown before.
     */
    private static int notificationId = 0;

    private static RecordingNotifier instance;

    private RecordingNotifier()
    {
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, each taken modulo the next larger unit.
     * For example 3725000 ms gives "01:02:05", and 65000 ms has no hours and gives "01:05". Whole
     * days are subtracted from the hours, so 25 hours shows as 01.
     */
    private String formatDuration(long duration)
    {
        String formatted = "";

        long hours = TimeUnit.MILLISECONDS.toHours(duration) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(duration));
        long mins = TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration));
        long secs = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));

        if (hours == 0)
            formatted = String.format(Locale.getDefault(), "%02d:%02d", mins, secs);
        else
            formatted = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, mins, secs);

        return formatted;
    }

    public static RecordingNotifier getInstance()
    {
        if (instance == null)
        {
            instance = new RecordingNotifier();
        }

        return instance;
    }

    /**
     * Resets the waiting list and removes the current notification. Only when persistent is true
     * does it then post an ongoing notification whose title and icon follow the service status;
     * with false the call just clears.
     */
    private void buildNotification(boolean persistent)
    {
        pendingRecordings.clear();
        cancelNotification();

        if (persistent)
        {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setOngoing(true);
            if (settings.isServiceStatus())
            {
                builder.setContentTitle(context.getString(R.string.enabled)).setSmallIcon(R.drawable.ic_notify_on);
            }
            else
            {
                builder.setContentTitle(context.getString(R.string.disabled)).setSmallIcon(R.drawable.ic_notify_off);
                builder.setContentText(context.getString(R.string.stop_recording_details));
            }

            Intent resultIntent = new Intent(context, MainActivity.class);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);

            notificationManager.notify(notificationId, builder.build());
        }
    }

    private int getSmallIcon()
    {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notify_on : R.drawable.ic_launcher;
    }

    /**
     * Must run first, since every other method reads the context, notificationManager or settings
     * set here.
     */
    public void init(Context ctx)
    {
        context = ctx;
        notificationManager = NotificationManagerCompat.from(ctx);
        settings = AppSettings.getInstance();

        settings.init(ctx);
    }

    /**
     * Does nothing unless notifications are enabled. The special number "hidden" is shown with the
     * hidden label, and an "unknown" contact lookup is replaced by the number itself, before the
     * call joins the waiting list and the notification is reposted.
     */
    public void notifyRecording(CallRecord recording)
    {
        if (settings.isNotificationStatus())
        {
            settings.incrementNotificationCounter();

            cancelNotification();

            ContactLookup contactLookup = new ContactLookup(context);
            String contact = contactLookup.getContactName(recording.getPhoneNumber());

            if (recording.getPhoneNumber().equals("hidden"))
                contact = context.getString(R.string.hidden);
            else if (contact.equals("unknown"))
                contact = recording.getPhoneNumber();

            recording.setContactName(contact);

            pendingRecordings.add(recording);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(getSmallIcon()).setDeleteIntent(createCancelIntent());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder.setGroup("group_recordings_notification");

            // Two or more waiting calls make a group summary that lists each contact name; for
            // example three calls give the title "3 " followed by the new_recordings text. A
            // single call shows its name, its formatted duration and the contact's picture
            // instead.
            if (pendingRecordings.size() > 1)
            {
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                for (CallRecord newRecording : pendingRecordings)
                {
                    inboxStyle.addLine(newRecording.getContactName());
                }

                inboxStyle.setBigContentTitle(pendingRecordings.size() + " " + context.getString(R.string.new_recordings));

                builder.setContentTitle(pendingRecordings.size() + " " + context.getString(R.string.new_recordings)).setContentText(recording.getPhoneNumber()).setGroupSummary(true).setStyle(inboxStyle);
            }
            else
                builder.setContentTitle(recording.getContactName()).setContentText(formatDuration(recording.getDuration())).setLargeIcon(contactLookup.getContactImage(recording.getPhoneNumber()));

            Intent resultIntent = new Intent(context, PasscodeActivity.class);

            // Tapping opens the passcode screen rather than the recordings directly.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            notificationManager.notify(notificationId, builder.build());
        }
    }

    public void showNotification(boolean show)
    {
        buildNotification(show);
    }

    /**
     * Rebuilds the status notification using the saved persistent setting, but only when
     * notifications are enabled; this also empties the waiting list.
     */
    public void refresh()
    {
        if (settings.isNotificationStatus())
            buildNotification(settings.isPersistentNotification());
    }

    public void cancelNotification()
    {
        notificationManager.cancel(notificationId);
    }

    /**
     * Sent when the user dismisses a recording notification; FLAG_CANCEL_CURRENT keeps only the
     * newest intent with request code 0 valid.
     */
    protected PendingIntent createCancelIntent()
    {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class); //our intent with a custom action
        intent.setAction("notification_cancelled");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
