/*
 * Tests the timed sessions and the guard that brings the launcher back over blocked apps. Sessions
 * run on the main looper's clock, which idle moves forward. The foreground app comes from usage
 * events added with inFront. Guard windows are JSON arrays passed to setGuard. When a block
 * session ends, the launcher is started with an "until" extra. When the guard catches a blocked
 * app in front, the launcher is started with a "guard" extra naming the window key. Passing that
 * intent back through newIntent calls the matching page hook.
 */
package space.obsatix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FocusTest extends Launch {

   /**
    * Read once, when the test instance is built, so every window in a test shares the same until
    * time.
    */
   long now = System.currentTimeMillis();

   /**
    * A resume event one second in the past makes pkg the app in front on the next check.
    */
   void inFront(String pkg) {
      shadowOf(app.getSystemService(UsageStatsManager.class))
            .addEvent(pkg, System.currentTimeMillis() - 1000, UsageEvents.Event.ACTIVITY_RESUMED);
   }

   /**
    * Each window closes one hour after now. from is an absolute time in milliseconds, and limit
    * marks a window that a running session of the same key can allow.
    */
   String window(String pkg, String key, long from, boolean limit) {
      return "{\"pkg\":\"" + pkg + "\",\"key\":\"" + key + "\",\"from\":" + from
            + ",\"until\":" + (now + 3_600_000L) + ",\"limit\":" + limit + "}";
   }

   @Test public void remindSessionRunsDownAndToasts() {
      // A length of 1 gives a session that ends within 60 seconds of looper time, as the
      // assertions below check.
      b.session("k", "Stand up", 1, "remind", false, "", 0);
      idle(0);
      double left = b.sessionLeft("k");
      assertTrue(left > 0 && left <= 60_000);
      idle(60_000);
      assertEquals(0, b.sessionLeft("k"), 0);
      assertEquals("Stand up", ShadowToast.getTextOfLatestToast());
   }

   @Test public void blockSessionArmsTheGuardAndBringsTheLauncherUp() {
      // This window opens only 30 minutes from now, so the guard hit at the end of the test comes
      // from the session arming key k, not from the window's own start.
      b.setGuard("[" + window("com.a", "k", now + 1_800_000L, true) + "]");
      // The last argument, 10, gives an until at least 600,000 ms, or ten minutes, past now.
      b.session("k", "Rest", 1, "block", false, "", 10);
      idle(60_000);
      Intent i = started();
      assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
      long until = i.getLongExtra("until", 0);
      assertTrue(until >= now + 600_000);
      ctl.newIntent(i);
      // With no other app in front, the flag is false and the launcher is started. Compare the
      // test below, where another app is in front.
      assertEquals("window.__timeUp&&__timeUp(\"k\",false," + until + ")", page());
      inFront("com.a");
      idle(500);
      assertEquals("k", started().getStringExtra("guard"));
   }

   @Test public void sessionEndingAwayTellsOnlyThePage() {
      inFront("com.other");
      b.session("k", "Rest", 1, "block", false, "", 0);
      idle(60_000);
      assertTrue(page().startsWith("window.__timeUp&&__timeUp(\"k\",true,"));
      assertNull(started());
   }

   @Test public void guardBringsTheLauncherBackOverABlockedApp() {
      inFront("com.a");
      b.setGuard("[" + window("com.a", "g", 0, false) + "]");
      idle(0);
      Intent i = started();
      assertEquals("g", i.getStringExtra("guard"));
      ctl.newIntent(i);
      assertEquals("window.__guard&&__guard(\"g\")", page());
   }

   /**
    * A real sleep lets the three-second gap pass. Two seconds of looper idling alone did not
    * repeat the hit, so the gap is not counted on the looper clock.
    */
   @Test public void guardRepeatsOnlyAfterThreeSeconds() throws Exception {
      inFront("com.a");
      b.setGuard("[" + window("com.a", "g", 0, false) + "]");
      idle(2_000);
      assertEquals("g", started().getStringExtra("guard"));
      assertNull(started());
      Thread.sleep(3_100);
      idle(500);
      assertEquals("g", started().getStringExtra("guard"));
   }

   /**
    * While session g runs, its own limit window lets com.a stay open. A second window with key h
    * on the same package still fires.
    */
   @Test public void allowedLimitStaysOpenForItsOwnKeyOnly() {
      inFront("com.a");
      b.session("g", "Read", 10, "remind", false, "", 0);
      b.setGuard("[" + window("com.a", "g", 0, true) + "]");
      idle(0);
      assertNull(started());
      b.setGuard("[" + window("com.a", "g", 0, true) + "," + window("com.a", "h", 0, true) + "]");
      idle(500);
      assertEquals("h", started().getStringExtra("guard"));
   }

   /**
    * Text that is not JSON sets no windows. A later broken entry leaves window g, read before it,
    * in force.
    */
   @Test public void malformedGuardJsonKeepsTheWindowsReadBeforeIt() {
      inFront("com.a");
      b.setGuard("not json");
      idle(0);
      assertNull(started());
      b.setGuard("[" + window("com.a", "g", 0, false) + ",{\"pkg\":\"com.b\"}]");
      idle(0);
      assertEquals("g", started().getStringExtra("guard"));
   }
}
