package polis.app.callrecorder.store;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.content.ContextCompat;

import java.io.InputStream;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;

/**
 * Looks a phone number up in the phone's contacts. A number that is empty, not in the contacts or
 * not readable gives the name "unknown" and no photo.
 */
public class ContactLookup {

	private Context context;

	public ContactLookup(Context context) {
		this.context = context;
	}

	/**
	 * Returns the first matching contact, with its id in column 0 and its name in column 1, or null.
	 */
	private Cursor findContact(String number) {
		if (number == null || number.isEmpty())
			return null;
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		try {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				return cursor;
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			// Without the contacts permission the query throws a SecurityException.
			AppLog.error("ContactLookup", e.toString());
		}
		return null;
	}

	public String getContactName(String number) {
		String name = "unknown";
		Cursor cursor = findContact(number);
		if (cursor != null) {
			name = cursor.getString(1);
			cursor.close();
		}
		return name;
	}

	public Bitmap getContactImage(String number) {
		Bitmap image = null;
		Cursor cursor = findContact(number);
		if (cursor != null) {
			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
			cursor.close();
			try {
				InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
						context.getContentResolver(), contactUri);
				if (input != null) {
					image = BitmapFactory.decodeStream(input);
					input.close();
				}
			} catch (Exception e) {
				AppLog.error("ContactLookup", e.toString());
			}
		}
		return image;
	}

	/**
	 * The contact's photo, or the app icon when the contact has none.
	 */
	public Drawable getContactPhoto(String number) {
		Bitmap image = getContactImage(number);
		if (image == null)
			return ContextCompat.getDrawable(context, R.drawable.ic_launcher);
		return new BitmapDrawable(context.getResources(), image);
	}
}
