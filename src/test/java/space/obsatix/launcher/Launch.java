/*
 * Test helper: starts MainActivity as the phone does, with the static state that the first
 * commit's classes keep across activities cleared first, and reaches Bridge as the page does.
 */
package space.obsatix.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public abstract class Launch {

   final Application app = RuntimeEnvironment.getApplication();
   ActivityController<MainActivity> ctl;
   MainActivity a;
   WebView web;
   Bridge b;

   static void set(Class<?> c, String name, Object v) throws Exception {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      if (v == null && f.get(null) instanceof List) ((List<?>) f.get(null)).clear();
      else f.set(null, v);
   }

   @Before public void launch() throws Exception {
      TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
      set(MainActivity.class, "web", null);
      set(MainActivity.class, "ready", false);
      set(MainActivity.class, "queue", null);
      set(Guard.class, "windows", null);
      set(Guard.class, "running", false);
      set(Guard.class, "lastHit", 0L);
      set(Guard.class, "allowed", null);
      Session.cancel(app);
      ctl = Robolectric.buildActivity(MainActivity.class).setup();
      a = ctl.get();
      web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
      b = (Bridge) shadowOf(web).getJavascriptInterface("MyzaNative");
      shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
      idle(0);
   }

   /** Today's local midnight; the tests run in UTC. */
   static long midnight() {
      Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
      c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
      return c.getTimeInMillis();
   }

   /** Lets the main looper run for ms of its clock. */
   static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

   /** The last script that Java ran in the page. */
   String page() {
      idle(0);
      return shadowOf(web).getLastEvaluatedJavascript();
   }

   Intent started() { return shadowOf(app).getNextStartedActivity(); }

   /** An installed app with one launcher activity, id "pkg/pkg.Main". */
   void install(String pkg) {
      ComponentName cn = new ComponentName(pkg, pkg + ".Main");
      shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
      IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
      f.addCategory(Intent.CATEGORY_LAUNCHER);
      f.addCategory(Intent.CATEGORY_DEFAULT);
      shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, f);
   }
}
