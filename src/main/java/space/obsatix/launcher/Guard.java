/*
 * Keeps a list of time windows, each naming an app package and a key, and polls every 500 ms on
 * the main looper while any window has not yet ended. set replaces the whole list from a JSON
 * array, and block appends one immediate window; either call starts the tick loop if it is not
 * running. Each tick reads the foreground package from recent usage events. When that package
 * matches a window open at that moment, it mutes other audio through Hush and brings MainActivity
 * forward with a "guard" extra, at most once every 3 seconds. allow marks one key whose limit
 * windows are skipped until Session reports that key's session over and its app has left the
 * front.
 */
package space.obsatix.launcher;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Blocks apps by detecting the foreground app and bringing the launcher
 *  back on top. All time is millis arithmetic on System.currentTimeMillis(). */
final class Guard {

   /**
    * One blocking interval: it matches when pkg is in front and from <= now < until.
    */
   private static final class Window {
      String pkg, key;
      long from, until; // from == 0 → immediate
      boolean limit;    // a finished limit: may be returned to while allowed
   }

   /**
    * Ticks run on this handler, so scanning happens on the main thread; the window list itself is
    * guarded by the class lock.
    */
   private static final Handler main = new Handler(Looper.getMainLooper());
   private static final ArrayList<Window> windows = new ArrayList<>();
   private static Context app;
   /**
    * True while a tick is pending; set and block check it so only one polling loop exists at a
    * time.
    */
   private static boolean running;
   /**
    * Time the guard last brought the launcher forward; block resets it to 0 so the first hit of a
    * new block fires at once.
    */
   private static long lastHit;
   private static String allowed; // the key whose own limit is open right now
   private static long allowedAt;

   private Guard() {}

   /** Full replace from the page. */
   static synchronized void set(Context ctx, String json) {
      app = ctx.getApplicationContext();
      windows.clear();
      // A malformed entry or a missing pkg, key or until throws and ends parsing there, keeping
      // the windows read before it; entries with an empty pkg are dropped.
      try {
         JSONArray a = new JSONArray(json);
         for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Window w = new Window();
            w.pkg = o.getString("pkg");
            w.key = o.getString("key");
            w.from = o.optLong("from", 0);
            w.until = o.getLong("until");
            w.limit = o.optBoolean("limit", false);
            if (!w.pkg.isEmpty()) windows.add(w);
         }
      } catch (Exception ignored) {}
      // An empty list starts nothing; a loop already running stops by itself at its next tick,
      // since no window remains unended.
      if (!running && !windows.isEmpty()) {
         running = true;
         main.post(Guard::tick);
      }
   }

   private static void tick() {
      long now = System.currentTimeMillis();
      Window hit = null;
      boolean any;
      // The window scan and the allowance update run under the class lock; launching the activity
      // happens outside it.
      synchronized (Guard.class) {
         any = false;
         // Windows that have not opened yet (from > now) also count, so the loop keeps polling
         // until they open.
         for (Window w : windows) if (w.until > now) any = true;
         // Keep scanning for as long as a window has not yet ended.
         if (any) {
            String fg = frontApp(app, now);
            // An allowance lapses once its session is no longer running and
            // its app is no longer in front (after a short grace period).
            if (allowed != null && now - allowedAt > 5000
                  && !Session.running(allowed) && !allowedPkg().equals(fg)) allowed = null;
            // The launcher's own package is never treated as a hit, so being on the home screen
            // never triggers a guard.
            if (fg != null && !fg.equals(app.getPackageName())) {
               for (Window w : windows) {
                  // A limit that was allowed stays open for its own key only;
                  // any other matching window still reminds.
                  if (w.limit && w.key.equals(allowed)) continue;
                  // The first matching window wins, and its key is what the page receives.
                  if (w.pkg.equals(fg) && w.from <= now && now < w.until) { hit = w; break; }
               }
            }
         } else {
            // Cleared under the lock, so a set or block call after this tick starts a new loop.
            running = false; // everything expired or disarmed — stop scanning
         }
      }
      // Nothing is rescheduled; the next set or block call restarts the loop.
      if (!any) return;
      // Example: after firing at time t, the next firing needs now - t > 3000, so with 500 ms
      // ticks it comes at t + 3500 at the earliest.
      if (hit != null && now - lastHit > 3000) {
         lastHit = now;
         Hush.now(app); // cut the offending app's audio while we cover it
         Intent i = new Intent(app, MainActivity.class)
               .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
               .putExtra("guard", hit.key);
         try { app.startActivity(i); } catch (Exception ignored) {}
      }
      // Rescheduled even when nothing matched, so a window whose from is still ahead is caught
      // when it opens.
      main.postDelayed(Guard::tick, 500);
   }

   /** Arm an immediate block for the key's app until the given time. */
   static synchronized void block(Context ctx, String key, long until) {
      // The package is looked up from a window already listed under this key; with none, nothing
      // is armed.
      String pkg = pkgOf(key);
      if (pkg.isEmpty()) return;
      app = ctx.getApplicationContext();
      Window w = new Window();
      w.pkg = pkg;
      w.key = key;
      w.from = 0;
      w.until = until;
      windows.add(w);
      lastHit = 0;
      if (!running) {
         running = true;
         main.post(Guard::tick);
      }
   }

   /** Lets the given key's limit be returned to without reminding. */
   static synchronized void allow(String key) {
      // Only one key is allowed at a time; a second call replaces the first and restarts its
      // 5-second grace.
      allowed = key;
      allowedAt = System.currentTimeMillis();
   }

   private static String allowedPkg() {
      return pkgOf(allowed);
   }

   /**
    * Returns the pkg of the first window with this key, or an empty string; a null key matches
    * nothing, because equals(null) is false.
    */
   static synchronized String pkgOf(String key) {
      for (Window w : windows) if (w.key.equals(key)) return w.pkg;
      return "";
   }

   /** Package of the most recent ACTIVITY_RESUMED in the last minute.
    *  Null when there is none or the usage scan itself fails. */
   static String frontApp(Context ctx, long now) {
      try {
         UsageStatsManager usm = ctx.getSystemService(UsageStatsManager.class);
         // Only the last minute of events is read, so an app resumed earlier with no resume event
         // since yields null.
         UsageEvents ev = usm.queryEvents(now - 60_000, now);
         UsageEvents.Event e = new UsageEvents.Event();
         String last = null;
         while (ev.hasNextEvent()) {
            ev.getNextEvent(e);
            // last is overwritten on each resume, so it ends on the final ACTIVITY_RESUMED the
            // query returns.
            if (e.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) last = e.getPackageName();
         }
         return last;
      } catch (Exception ignored) { return null; }
   }
}
