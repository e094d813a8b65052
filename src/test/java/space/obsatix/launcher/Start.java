/*
 * The host's part for the README's start command: starts MainActivity under Robolectric as the
 * phone's home screen would, serves the page through the activity's own WebViewClient and prints
 * what came back. Left out of the normal test run.
 */
package space.obsatix.launcher;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Start {

   /** The WebView's main-frame GET of one URL. */
   static WebResourceRequest request(String url) {
      return new WebResourceRequest() {
         @Override public Uri getUrl() { return Uri.parse(url); }
         @Override public boolean isForMainFrame() { return true; }
         @Override public boolean isRedirect() { return false; }
         @Override public boolean hasGesture() { return false; }
         @Override public String getMethod() { return "GET"; }
         @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
      };
   }

   /** The WebView's fetch of one URL, through the client MainActivity set. */
   static WebResourceResponse fetch(WebView web, String url) {
      WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
      return client.shouldInterceptRequest(web, request(url));
   }

   @Test public void start() throws Exception {
      MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
      WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
      ShadowWebView sw = Shadows.shadowOf(web);
      String url = sw.getLastLoadedUrl();
      WebResourceResponse r = fetch(web, url);
      String page = r == null ? null : new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
      System.out.println("loaded: " + url);
      if (page == null) System.out.println("page: missing");
      else {
         Matcher m = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(page);
         System.out.println("page: " + page.length() + " chars, title: " + (m.find() ? m.group(1) : ""));
      }
      sw.getWebViewClient().onPageFinished(web, url);
      Bridge b = (Bridge) sw.getJavascriptInterface("MyzaNative");
      System.out.println("apps(): " + b.apps());
      System.out.println("battery(): " + b.battery());
   }
}
