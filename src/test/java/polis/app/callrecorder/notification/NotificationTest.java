package polis.app.callrecorder.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import polis.app.callrecorder.store.CallRecord;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private static Notification notify(RecordingNotifier notifier, String number) {
        notifier.notifyRecording(new CallRecord("", number, "In", System.currentTimeMillis(), 65000, "/sdcard/" + number + ".wav", 0));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void dismissingGroupedNotificationMakesNextOneSingle() throws Exception {
        RecordingNotifier notifier = RecordingNotifier.getInstance();
        notifier.init(RuntimeEnvironment.getApplication());
        notifier.pendingRecordings.clear();

        assertEquals("5550001", title(notify(notifier, "5550001")));
        Notification grouped = notify(notifier, "5550002");
        assertEquals("2 new recordings", title(grouped));

        grouped.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification next = notify(notifier, "5550003");
        assertEquals("5550003", title(next));
        assertEquals("01:05", next.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
