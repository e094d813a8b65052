/*
 * A notification listener that, while the filterOn preference is true, cancels non-ongoing
 * notifications from packages listed in the filterPkgs JSON array. It appends each one's package,
 * title, text and post time to the "filtered" log in the myza prefs. It filters the tray once on
 * connect and every new post after that. When an activity instance is live, it nudges the page
 * with __notifsChanged.
 */
package space.obsatix.launcher;

import android.app.Notification;
import android.content.SharedPreferences;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** When filtering is on, cancels notifications from chosen apps on arrival
 *  and records their title/text in prefs, keeping the newest KEEP entries. */
public class NotifService extends NotificationListenerService {

   /**
    * Log cap; the oldest entries drop off the front.
    */
   static final int KEEP = 200;

   @Override public void onListenerConnected() {
      // Filter what was already in the tray before we connected.
      try {
         for (StatusBarNotification sbn : getActiveNotifications()) filter(sbn);
      } catch (Exception ignored) {}
   }

   @Override public void onNotificationPosted(StatusBarNotification sbn) {
      filter(sbn);
   }

   private void filter(StatusBarNotification sbn) {
      SharedPreferences p = getSharedPreferences(Bridge.PREFS, MODE_PRIVATE);
      if (!p.getBoolean("filterOn", false)) return;
      // Ongoing notifications are never filtered.
      if (sbn.isOngoing()) return;
      String who = p.getString("filterPkgs", "[]");
      // JSON array needle → cheap substring check, no parse on every post.
      if (!who.contains("\"" + sbn.getPackageName() + "\"")) return;
      Notification n = sbn.getNotification();
      // Cancelled before reading extras, which is fine because the Notification object is already
      // in hand.
      cancelNotification(sbn.getKey());
      // Group summaries are cancelled but not recorded.
      if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;
      CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TITLE);
      CharSequence x = n.extras.getCharSequence(Notification.EXTRA_TEXT);
      try {
         JSONArray log = new JSONArray(p.getString("filtered", "[]"));
         log.put(new JSONObject().put("pkg", sbn.getPackageName())
               .put("t", t == null ? "" : t.toString())
               .put("x", x == null ? "" : x.toString())
               .put("at", sbn.getPostTime()));
         // Keep only the newest KEEP entries.
         JSONArray keep = new JSONArray();
         // Example: with 201 entries after the put, copying starts at index 1 and drops the
         // oldest; with 5 it starts at 0 and keeps all.
         for (int i = Math.max(0, log.length() - KEEP); i < log.length(); i++) keep.put(log.get(i));
         // Each post rereads the stored log before appending, and apply writes it asynchronously.
         p.edit().putString("filtered", keep.toString()).apply();
      } catch (JSONException ignored) {}
      if (MainActivity.live != null) MainActivity.js("window.__notifsChanged&&__notifsChanged()");
   }
}
