/*
 * Tests what the Bridge and system events do to the window and the page. That covers bar colour
 * and tone, back and home presses, resume, insets, reload, toasts and battery state. Window
 * changes are applied through the looper, so each one is followed by idle(0). Events reach the
 * page as calls to window hooks, read back with page().
 */
package space.obsatix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.os.BatteryManager;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LookTest extends Launch {

   /**
    * Masks out everything except the light-status-bar bit, so the result is non-zero only while
    * dark icons are asked for.
    */
   int appearance() {
      return a.getWindow().getInsetsController().getSystemBarsAppearance()
            & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
   }

   @Test public void barsPressesAndInsetsReachWindowAndPage() {
      // "#112233" is applied as the opaque colour 0xFF112233. true asks for light bars.
      b.setBars("#112233", true);
      idle(0);
      assertEquals(0xFF112233, a.getWindow().getNavigationBarColor());
      assertTrue(appearance() != 0);
      b.setLight(false);
      idle(0);
      assertEquals(0, appearance());
      a.onBackPressed();
      assertEquals("window.__back&&__back()", page());
      // A new MAIN intent while the activity is running counts as a home press.
      ctl.newIntent(new Intent(Intent.ACTION_MAIN));
      assertEquals("window.__home&&__home()", page());
      ctl.pause().resume();
      assertEquals("window.__resume&&__resume()", page());
      // The page gets the status-bar top inset and the navigation-bar bottom inset, 24 and 48
      // here.
      web.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsetsIgnoringVisibility(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
            .setInsetsIgnoringVisibility(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build());
      assertEquals("window.__insets&&__insets(24,48)", page());
      b.reload();
      idle(0);
      assertEquals(1, shadowOf(web).getReloadInvocations());
      b.toast("Saved");
      assertEquals("Saved", ShadowToast.getTextOfLatestToast());
   }

   /**
    * After the activity is recreated, a reload followed by the page finishing sends the new
    * activity's insets. Only the status bar is set here, so the bottom inset is 0.
    */
   @Test public void aReloadAfterRecreationSendsTheNewActivitysInsets() {
      ctl.recreate();
      web.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsetsIgnoringVisibility(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0)).build());
      b.reload();
      idle(0);
      shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
      assertEquals("window.__insets&&__insets(24,0)", page());
   }

   /**
    * A colour that cannot be parsed leaves the earlier colour on the bars. The light flag is still
    * applied.
    */
   @Test public void malformedColourKeepsTheBarsButAppliesTheTone() {
      b.setBars("#112233", false);
      b.setBars("teal-ish", true);
      idle(0);
      assertEquals(0xFF112233, a.getWindow().getNavigationBarColor());
      assertTrue(appearance() != 0);
   }

   @Test public void batteryComesFromTheBatteryIntent() {
      shadowOf(a.getSystemService(BatteryManager.class)).setChargeTimeRemaining(3_600_000);
      // Level 45 on a scale of 50 is reported as 90 percent. The charge time left, 3,600,000 ms,
      // is passed through unchanged.
      app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
      assertEquals("window.__battery&&__battery()", page());
      assertEquals("{\"level\":90,\"charging\":true,\"left\":3600000}", b.battery());
   }
}
