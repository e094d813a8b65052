/*
 * Runs one timed session at a time: start cancels any previous one, records the key and end time,
 * posts an end runnable after dur on the main looper, and may add a shrinking overlay bar. At the
 * end it reads the foreground app once. The onEnd mode then either shows a reminder toast, or arms
 * a Guard block for rest millis when it is "block". In that case it either brings MainActivity
 * forward with a timeUp intent or, if the user is in another app, tells the page through js.
 * cancel drops the pending runnable and bar without the end action, and running and left let Guard
 * and the page query the active key.
 */
package space.obsatix.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import org.json.JSONObject;

/** The native half of "do something for N minutes, then stop".
 *  When it ends, the launcher is brought over whatever is running, unless
 *  the user has already moved to another app, optionally with an overlay
 *  bar depleting over the session. */
final class Session {

   private static final Handler main = new Handler(Looper.getMainLooper());
   /**
    * The pending end runnable; null when idle, after it fired, or after cancel.
    */
   private static Runnable end;
   private static View bar;
   private static String active;
   private static long endAt; // epoch millis of the active session's end

   private Session() {}

   static void start(Context ctx, String key, String msg, long dur, String onEnd, boolean show, String col, long rest) {
      Context app = ctx.getApplicationContext();
      // Clears any earlier session's runnable and bar first, so only one end action can fire.
      cancel(app);
      active = key;
      endAt = System.currentTimeMillis() + dur;

      end = () -> {
         // State is cleared first, so running(key) is already false when Guard next checks an
         // allowance for this key.
         end = null;
         active = null;
         removeBar(app);
         // One read of the foreground decides everything that follows: when
         // the user has already moved to another app we do not take focus.
         long now = System.currentTimeMillis();
         String fg = Guard.frontApp(app, now);
         // Being in the launcher or in the session's own app counts as not away, and so does a
         // null foreground.
         boolean away = fg != null && !fg.equals(app.getPackageName()) && !fg.equals(Guard.pkgOf(key));
         if ("remind".equals(onEnd)) {
            // A reminder is only shown while the user is not in another app.
            if (!away) Toast.makeText(app, msg, Toast.LENGTH_LONG).show();
            return;
         }
         // Example: rest 600000 ending at now = T gives until = T + 600000; with rest 0, until
         // equals now and no block is armed.
         long until = now + rest;
         // Only the "block" mode arms a window; other modes just report until to the page.
         if ("block".equals(onEnd) && rest > 0) Guard.block(app, key, until);
         if (away) {
            // They left already: tell the page, without pulling focus across.
            MainActivity.js("window.__timeUp&&__timeUp(" + JSONObject.quote(key) + ",true," + until + ")");
         } else {
            // Cut other apps' audio before bringing the launcher up.
            Hush.now(app);
            Intent i = new Intent(app, MainActivity.class)
                  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                  .putExtra("timeUp", key)
                  .putExtra("until", until);
            try { app.startActivity(i); } catch (Exception e) {
               // If the activity cannot start, the toast and the page call still report the end.
               Toast.makeText(app, msg, Toast.LENGTH_LONG).show();
               MainActivity.js("window.__timeUp&&__timeUp(" + JSONObject.quote(key) + ",true," + until + ")");
            }
         }
      };
      main.postDelayed(end, dur);

      // Without overlay permission no bar is drawn, and the session runs the same.
      if (show && Settings.canDrawOverlays(app)) addBar(app, dur, col);
   }

   /**
    * active is null when idle, so every key returns false then.
    */
   static boolean running(String key) { return key.equals(active); }

   static long left(String key) {
      // Example: with endAt 5000 ms ahead this gives 5000; past the end, or for another key, it
      // gives 0.
      return key.equals(active) ? Math.max(0, endAt - System.currentTimeMillis()) : 0;
   }

   /** End the running session early, without its end action. */
   static void cancel(Context ctx) {
      active = null;
      if (end != null) {
         main.removeCallbacks(end);
         end = null;
      }
      removeBar(ctx.getApplicationContext());
   }

   /** A coloured bar along the top that shrinks to nothing over the session. */
   private static void addBar(Context app, long dur, String col) {
      WindowManager wm = app.getSystemService(WindowManager.class);
      View v = new View(app);
      int color;
      // A null or malformed colour throws inside the try and falls back to the fixed default.
      try { color = Color.parseColor(col.trim()); } catch (Exception e) { color = Color.parseColor("#7fb446"); }
      v.setBackgroundColor(color);
      v.setAlpha(0.55f);
      // 3 dp tall, e.g. 9 px at density 3.0.
      int h = Math.round(3 * app.getResources().getDisplayMetrics().density);

      WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, h,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                  | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                  | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                  | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
      lp.gravity = Gravity.TOP | Gravity.START;

      // Allow the bar to extend into the cutout area on the short edges.
      lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      try { wm.addView(v, lp); } catch (Exception e) { return; } // overlay refused → silent no-op
      bar = v;

      v.setPivotX(0); // deplete leftwards
      // The scale animation runs for the full duration, so the bar's width tracks the time left
      // and reaches zero as the end runnable fires.
      v.animate().scaleX(0).setDuration(dur).setInterpolator(new LinearInterpolator()).start();
   }

   private static void removeBar(Context app) {
      if (bar == null) return;
      // Errors are ignored and bar is cleared either way, so a failed removal is not retried.
      try { app.getSystemService(WindowManager.class).removeView(bar); } catch (Exception ignored) {}
      bar = null;
   }
}
