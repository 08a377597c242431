package polis.app.callrecorder.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.notification.RecordingNotifier;
import polis.app.callrecorder.store.CallRecord;
import polis.app.callrecorder.store.RecordsDatabase;

/** A saved number shows its contact's name and photo in the list and the notification. */
@RunWith(RobolectricTestRunner.class)
public class ContactNameTest {

    /** The phone's contacts: 5551234 is Alice (contact 7), with a 7x5 photo. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().equals("/phone_lookup/5551234"))
                cursor.addRow(new Object[] { 7L, "Alice" });
            else if (uri.getPath().equals("/contacts/7/photo")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
                cursor.addRow(new Object[] { png.toByteArray() });
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static int photoWidth(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.contactPhoto)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void savedNumberShowsNameAndPhotoOtherNumberShowsNumber() {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        long now = System.currentTimeMillis();
        RecordsDatabase db = new RecordsDatabase(app);
        db.insertRecord(new CallRecord("", "5551234", "In", now, 0, app.getFilesDir() + "/a.wav", 0));
        db.insertRecord(new CallRecord("", "5559876", "Out", now - 60000, 0, app.getFilesDir() + "/b.wav", 0));
        db.close();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recordList);
        View saved = list.findViewHolderForAdapterPosition(0).itemView;
        View other = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Alice", ((TextView) saved.findViewById(R.id.contact_name)).getText().toString());
        assertEquals(7, photoWidth(saved));
        assertEquals("5559876", ((TextView) other.findViewById(R.id.contact_name)).getText().toString());
        assertEquals(48, photoWidth(other));

        // The main screen has started the notifier afresh, so this recording gets a single notification.
        RecordingNotifier.getInstance().notifyRecording(new CallRecord("", "5551234", "In", now, 65000, app.getFilesDir() + "/c.wav", 0));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Alice", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(7, notification.getLargeIcon().getBitmap().getWidth());
    }
}
