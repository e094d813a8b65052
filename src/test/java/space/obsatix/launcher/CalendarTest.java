/*
 * Tests that today's calendar events reach the page only after the read-calendar permission is
 * granted. A fake Instances provider is registered under the calendar authority, and it returns
 * three fixed rows. The test then checks which rows Bridge.events keeps, the JSON fields it writes
 * and the time link that openCalendar opens. Before any grant, events is "[]". Granting the
 * permission makes the page refresh.
 */
package space.obsatix.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CalendarTest extends Launch {

   /**
    * Static because Robolectric builds the provider itself, so the provider has no link back to
    * the test instance. The test must set it before the first query.
    */
   static long today;

   /** The calendar provider's instances for the day: one timed, all-day today and yesterday. */
   public static class Instances extends ContentProvider {
      @Override public boolean onCreate() { return true; }
      @Override public Cursor query(Uri u, String[] proj, String s, String[] a, String o) {
         MatrixCursor c = new MatrixCursor(proj);
         // The values follow the projection's column order, as the assertions below read them:
         // title, begin, end, all-day flag, colour. This all-day row ends exactly at today's
         // midnight.
         c.addRow(new Object[]{"Yesterday off", today - 86_400_000L, today, 1, 0xFF0000FF});
         c.addRow(new Object[]{"Holiday", today, today + 86_400_000L, 1, 0xFFAA0000});
         c.addRow(new Object[]{"Meet", today + 36_000_000L, today + 39_600_000L, 0, 0xFF33AA55});
         return c;
      }
      @Override public String getType(Uri u) { return null; }
      @Override public Uri insert(Uri u, ContentValues v) { return null; }
      @Override public int delete(Uri u, String s, String[] a) { return 0; }
      @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
   }

   @Test public void showsTodaysEventsWithPermission() throws Exception {
      today = midnight();
      Robolectric.setupContentProvider(Instances.class, CalendarContract.AUTHORITY);
      // With no permission granted, events returns an empty JSON array and does not read the
      // provider.
      assertEquals("[]", b.events());
      b.askCalendar();
      shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
      // Request code 3 with a result of 0, which is PERMISSION_GRANTED, finishes the askCalendar
      // request.
      a.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_CALENDAR}, new int[]{0});
      assertEquals("window.__calendarChanged&&__calendarChanged()", page());
      JSONArray ev = new JSONArray(b.events());
      // Yesterday's all-day row is dropped because it ends at today's midnight. The all-day
      // holiday comes before the 10:00 meeting.
      assertEquals(2, ev.length());
      JSONObject all = ev.getJSONObject(0), meet = ev.getJSONObject(1);
      assertEquals("Holiday", all.getString("t"));
      assertEquals(today, all.getLong("b"));
      assertEquals(true, all.getBoolean("all"));
      // The ARGB colour 0xFF33AA55 becomes "#33AA55", with the alpha byte left out.
      assertEquals("#33AA55", meet.getString("c"));
      assertEquals(today + 36_000_000L, meet.getLong("b"));
      b.openCalendar(today + 36_000_000L);
      // The calendar opens at a time URI with the event's begin time in milliseconds.
      assertEquals("content://com.android.calendar/time/" + (today + 36_000_000L), started().getDataString());
   }
}
