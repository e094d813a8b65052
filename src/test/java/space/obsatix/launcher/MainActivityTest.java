/*
 * Tests that MainActivity loads its page from the app's assets under a fixed https host. It also
 * checks the WebViewClient's answers for other hosts and for missing files. Start.fetch sends a
 * request through the activity's own client.
 */
package space.obsatix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MainActivityTest extends Launch {

   @Test public void startsAndServesThePageFromAssets() throws Exception {
      String url = shadowOf(web).getLastLoadedUrl();
      assertEquals("https://launcher.myza/index.html", url);
      WebResourceResponse r = Start.fetch(web, url);
      assertEquals("text/html", r.getMimeType());
      // The page served is the one that refers to the MyzaNative bridge name.
      assertTrue(new String(r.getData().readAllBytes(), StandardCharsets.UTF_8).contains("MyzaNative"));
      assertEquals("space.obsatix.launcher:color/ground", a.getResources().getResourceName(R.color.ground));
      assertEquals("space.obsatix.launcher:mipmap/ic_launcher", a.getResources().getResourceName(R.mipmap.ic_launcher));
   }

   @Test public void leavesOtherHostsAndMissingAssetsAlone() {
      // Requests for other hosts return null, and so does a missing asset.
      assertNull(Start.fetch(web, "https://example.com/index.html"));
      assertNull(Start.fetch(web, "https://launcher.myza/none.js"));
      // The bare host root is served as the HTML page.
      assertEquals("text/html", Start.fetch(web, "https://launcher.myza/").getMimeType());
      // true means navigation to an outside URL is kept out of the WebView.
      assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Start.request("https://example.com/")));
   }
}
