/*
 * Tests the screen-time figures built from usage events: daily minutes, per-app minutes and opens,
 * pickups, sessions and the longest session. use() adds a foreground/background event pair. Day
 * arrays run oldest first, so with seven days index 6 is today and index 5 is yesterday. The tests
 * run in UTC from local midnight.
 */
package space.obsatix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.os.Process;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

public class UsageTest extends Launch {

   static final long MIN = 60_000;
   /**
    * day0 is six days before today's midnight, so day0 starts a seven-day range that ends with
    * today.
    */
   final long today = midnight(), day0 = today - 6 * 1440 * MIN;

   void use(String pkg, long from, long to) {
      UsageStatsManager um = app.getSystemService(UsageStatsManager.class);
      shadowOf(um).addEvent(pkg, from, UsageEvents.Event.MOVE_TO_FOREGROUND);
      shadowOf(um).addEvent(pkg, to, UsageEvents.Event.MOVE_TO_BACKGROUND);
   }

   /**
    * Sets this app's usage-stats app-op, which hasUsage checks.
    */
   void access(int mode) {
      shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(), app.getPackageName(), mode);
   }

   @Test public void usageIsComputedFromEvents() throws Exception {
      access(AppOpsManager.MODE_DEFAULT);
      assertFalse(b.hasUsage());
      access(AppOpsManager.MODE_ALLOWED);
      assertTrue(b.hasUsage());
      b.openUsage();
      assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started().getAction());
      install("com.a");
      install("com.b");
      // Fourteen hours before midnight is 10:00 yesterday, so every event lands on day index 5.
      long t = today - 14 * 60 * MIN;
      // Unlocking a minute before the first use counts as the single pickup at index 5.
      shadowOf(app.getSystemService(UsageStatsManager.class))
            .addEvent("android", t - MIN, UsageEvents.Event.KEYGUARD_HIDDEN);
      use("com.a", t, t + 10 * MIN);
      use("com.b", t + 20 * MIN, t + 25 * MIN);
      JSONArray days = new JSONArray(b.usageDays(7));
      // Yesterday totals com.a's 10 minutes plus com.b's 5, which is 15.
      assertEquals(15, days.getJSONObject(5).getInt("m"));
      assertEquals(today, days.getJSONObject(6).getLong("t"));
      JSONArray apps = new JSONArray(b.usageApps(t - 60 * MIN, t + 60 * MIN));
      assertEquals("com.a", apps.getJSONObject(0).getString("pkg"));
      assertEquals(10, apps.getJSONObject(0).getDouble("m"), 1e-9);
      // com.b has one open in the range, counted in "o".
      assertEquals(1, apps.getJSONObject(1).getInt("o"));
      JSONObject in = new JSONObject(b.insights(day0, 7));
      assertEquals(1, in.getJSONArray("pickups").getInt(5));
      // The 10-minute gap between com.a and com.b splits the use into two sessions.
      assertEquals(2, in.getInt("sessions"));
      assertEquals("com.a", in.getJSONObject("longest").getString("pkg"));
      assertEquals(10, in.getJSONObject("longest").getInt("m"));
   }

   @Test public void quickReturnsAreOneOpenAndOneSession() throws Exception {
      install("com.a");
      long t = today - 14 * 60 * MIN;
      use("com.a", t, t + MIN);
      // A return 2 s after leaving joins the earlier use. The 3 s gap before the third use does
      // not, so there are two opens. The merged span t to t + 2 min is the longest session, at 2
      // minutes.
      use("com.a", t + MIN + 2_000, t + 2 * MIN);
      use("com.a", t + 2 * MIN + 3_000, t + 3 * MIN);
      JSONObject a = new JSONArray(b.usageApps(t, t + 60 * MIN)).getJSONObject(0);
      assertEquals(2, a.getInt("o"));
      JSONObject in = new JSONObject(b.insights(day0, 7));
      assertEquals(2, in.getInt("sessions"));
      assertEquals(2, in.getJSONObject("longest").getInt("m"));
   }

   @Test public void spansAreSplitAtMidnight() throws Exception {
      install("com.a");
      long yesterday = today - 1440 * MIN;
      // The span runs from 23:30 the day before yesterday to 00:45 yesterday. It is split at
      // midnight, giving 30 minutes to index 4 and 45 to index 5.
      use("com.a", yesterday - 30 * MIN, yesterday + 45 * MIN);
      JSONArray days = new JSONArray(b.usageDays(7));
      assertEquals(30, days.getJSONObject(4).getInt("m"));
      assertEquals(45, days.getJSONObject(5).getInt("m"));
   }

   @Test public void dailyStatsFillOnlyTheDaysBeforeTheEvents() throws Exception {
      install("com.a");
      long yesterday = today - 1440 * MIN;
      for (long d : new long[] {yesterday - 1440 * MIN, yesterday})
         shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(
               UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName("com.a")
                     .setFirstTimeStamp(d).setLastTimeStamp(d + 1439 * MIN)
                     .setTotalTimeInForeground(60 * MIN).build());
      // Yesterday has events, so its 10 event minutes replace the 60 daily-stat minutes. The day
      // before has no events and keeps its 60.
      use("com.a", yesterday + 600 * MIN, yesterday + 610 * MIN);
      JSONArray days = new JSONArray(b.usageDays(7));
      assertEquals(60, days.getJSONObject(4).getInt("m"));
      assertEquals(10, days.getJSONObject(5).getInt("m"));
   }
}
