package polis.app.callrecorder.storage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class CleanStorageScheduler {

    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private Context context;

    public CleanStorageScheduler(Context context){
        this.context = context;
    }

    /**
     * Schedule a daily clean storage alarm at 12:47
     */
    public void schedule()
    {
        // Set the alarm here.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // If 12:47 has already passed today, the first trigger time is in the past, so the alarm
        // fires soon after scheduling.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 47);

        // With setInexactRepeating(), you have to use one of the AlarmManager interval
        // constants--in this case, AlarmManager.INTERVAL_DAY.
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, CleanStorageReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT matches the same PendingIntent each time, so
        // calling schedule() again replaces the alarm rather than adding one.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Cancel the daily clean storage alarm that schedule() set
     */
    public void cancel()
    {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, CleanStorageReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }
}
