/*
 * Tests the notification filter. When the listener is enabled, the filter cancels notifications
 * from the chosen apps and logs them. A NotifService is built directly, and post() feeds it
 * notifications. The log is kept in shared preferences under "filtered" as a JSON array capped at
 * NotifService.KEEP entries, and the oldest entries are dropped first.
 */
package space.obsatix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NotifTest extends Launch {

   /**
    * A service built for each test. It is not bound by the system, so notifications reach it only
    * through post().
    */
   NotifService service = Robolectric.buildService(NotifService.class).create().get();

   /**
    * Adds the notification to the active list before announcing it, so the service can cancel it
    * there. The post time is 1000 + id.
    */
   StatusBarNotification post(String pkg, int id, boolean ongoing) {
      Notification n = new Notification.Builder(app, "c").setContentTitle("Hi " + id)
            .setContentText("there").setOngoing(ongoing).build();
      StatusBarNotification s = new StatusBarNotification(pkg, pkg, id, null, 0, 0, n,
            Process.myUserHandle(), null, 1000 + id);
      shadowOf(service).addActiveNotification(s);
      service.onNotificationPosted(s);
      return s;
   }

   @Test public void filterCancelsAndLogsChosenApps() throws Exception {
      assertTrue(b.notifSupported());
      // Naming the service in this secure setting is what hasNotif reads as enabled.
      Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
            "space.obsatix.launcher/space.obsatix.launcher.NotifService");
      assertTrue(b.hasNotif());
      b.openNotif();
      assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started().getAction());
      b.setFilter(true, "[\"com.a\"]");
      post("com.a", 1, false);
      post("com.a", 2, true);
      post("com.b", 3, false);
      // Only com.a's ordinary notification is cancelled. Its ongoing one and com.b's both stay,
      // leaving two.
      assertEquals(2, service.getActiveNotifications().length);
      JSONArray log = new JSONArray(b.filtered());
      assertEquals(1, log.length());
      assertEquals("Hi 1", log.getJSONObject(0).getString("t"));
      // The log entry's "at" is the notification's post time, 1000 + 1.
      assertEquals(1001, log.getJSONObject(0).getLong("at"));
      assertEquals("window.__notifsChanged&&__notifsChanged()", page());
      b.clearFiltered();
      assertEquals("[]", b.filtered());
   }

   @Test public void logKeepsTheNewest200() throws Exception {
      JSONArray old = new JSONArray();
      // Fills the log to the cap with "at" values 0 through KEEP - 1.
      for (int i = 0; i < NotifService.KEEP; i++) old.put(new org.json.JSONObject().put("at", i));
      app.getSharedPreferences(Bridge.PREFS, 0).edit().putString("filtered", old.toString()).apply();
      b.setFilter(true, "[\"com.a\"]");
      post("com.a", 7, false);
      JSONArray log = new JSONArray(b.filtered());
      assertEquals(200, log.length());
      // KEEP is 200. Adding one entry drops the oldest, at 0, so the log now starts at 1 and ends
      // with the new 1007.
      assertEquals(1, log.getJSONObject(0).getLong("at"));
      assertEquals(1007, log.getJSONObject(199).getLong("at"));
   }
}
