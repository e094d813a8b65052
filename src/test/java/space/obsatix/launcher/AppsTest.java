/*
 * Tests how the launcher lists installed apps, opens them and opens system screens, all through
 * the page's Bridge. Each test drives the Bridge and then reads the next intent the app started.
 * App ids take two forms: "package/activity" for installed apps and "intent:" names for built-in
 * actions. An "intent:" id carries no package, so app info and uninstall start nothing for it. The
 * home role is simulated with the RoleManager shadow. Whether the launcher holds that role decides
 * if makeDefault asks for the role or opens the home settings.
 */
package space.obsatix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.role.RoleManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;

public class AppsTest extends Launch {

   @Test public void listsOpensAndFollowsApps() {
      install("com.a");
      String apps = b.apps();
      // The slash appears escaped as "\/" because the list is JSON text, and org.json escapes
      // forward slashes.
      assertTrue(apps, apps.contains("\"id\":\"com.a\\/com.a.Main\""));
      // The launcher leaves its own package out of the list it hands to the page.
      assertFalse(apps, apps.contains("space.obsatix.launcher"));
      assertTrue(b.icon("com.a/com.a.Main").startsWith("data:image/png;base64,"));
      b.launch("com.a/com.a.Main");
      assertEquals("com.a.Main", started().getComponent().getClassName());
      b.launch("intent:dial");
      assertEquals(Intent.ACTION_DIAL, started().getAction());
      b.launch("intent:camera");
      assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, started().getAction());
      // Installing any package makes the page refresh its list. The new package needs no launcher
      // activity for this.
      a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.b")));
      assertEquals("window.__appsChanged&&__appsChanged()", page());
   }

   @Test public void opensAppInfoAndUninstall() {
      b.appInfo("com.a/com.a.Main");
      Intent i = started();
      assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
      assertEquals("package:com.a", i.getDataString());
      b.uninstall("com.a/com.a.Main");
      i = started();
      assertEquals(Intent.ACTION_DELETE, i.getAction());
      assertEquals("package:com.a", i.getDataString());
      // Neither call starts anything for an "intent:" id, which has no package to point at, so the
      // queue stays empty.
      b.appInfo("intent:dial");
      b.uninstall("intent:camera");
      assertNull(started());
   }

   @Test public void defaultHomeFollowsTheRole() {
      RoleManager rm = a.getSystemService(RoleManager.class);
      shadowOf(rm).addAvailableRole(RoleManager.ROLE_HOME);
      assertFalse(b.isDefault());
      b.makeDefault();
      // While the role is available but not held, makeDefault asks for it with request code 7.
      assertEquals(7, shadowOf(a).getNextStartedActivityForResult().requestCode);
      // Clears the recorded starts so that the next started() call sees only the home-settings
      // screens.
      shadowOf(app).clearNextStartedActivities();
      shadowOf(rm).addHeldRole(RoleManager.ROLE_HOME);
      assertTrue(b.isDefault());
      // Once the role is held, asking again opens the home settings instead of requesting the
      // role.
      b.makeDefault();
      assertEquals(Settings.ACTION_HOME_SETTINGS, started().getAction());
      b.exitLauncher();
      assertEquals(Settings.ACTION_HOME_SETTINGS, started().getAction());
   }
}
