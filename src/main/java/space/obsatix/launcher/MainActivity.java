/*
 * Hosts the launcher page in one WebView held in static fields, so it outlives activity recreation
 * and is moved into each new activity. The page is served from app assets under the launcher.myza
 * host and reaches native code through a Bridge. Native code answers through js, which posts
 * script to the main thread and queues it until onPageFinished sets ready. System events (resume,
 * focus, home press, back, battery, package changes, permission and activity results) and intents
 * from Guard and Session become calls to optional window functions such as __guard and __timeUp.
 * live points at the current instance for other classes.
 */
package space.obsatix.launcher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.MutableContextWrapper;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends Activity {

   /**
    * Static so it survives the activity; touched only on the main thread, since js and the
    * callbacks run there.
    */
   private static WebView web;
   private static MutableContextWrapper webContext; // wraps the CURRENT activity, so nothing retains a dead one
   private static Bridge bridge;
   /**
    * Scripts sent before the page finished loading; onPageFinished replays them in order, then
    * clears the list.
    */
   private static final ArrayList<String> queue = new ArrayList<>();
   /**
    * Cleared by reload, so scripts sent during a reload are queued instead of run on the outgoing
    * page.
    */
   private static boolean ready;
   private static final Handler main = new Handler(Looper.getMainLooper());
   static MainActivity live;

   private BroadcastReceiver battery;
   private BroadcastReceiver packages;
   /**
    * Bar sizes in dp, kept so sendInsets can resend them once the page loads.
    */
   private int insetTop, insetBottom;

   @Override
   protected void onCreate(Bundle b) {
      super.onCreate(b);
      live = this;
      Window w = getWindow();
      // Content draws behind the transparent system bars; the page learns their sizes through
      // __insets and pads itself.
      w.setDecorFitsSystemWindows(false);
      w.setStatusBarColor(0);
      w.setNavigationBarColor(0);
      w.setNavigationBarContrastEnforced(false);

      // The WebView is kept across activity recreation. Only a brand-new
      // WebView needs to load the page.
      boolean fresh = web == null;
      if (fresh) {
         webContext = new MutableContextWrapper(this);
         web = new WebView(webContext);
         web.setBackgroundColor(0);
         web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
         web.setVerticalScrollBarEnabled(false);
         WebSettings s = web.getSettings();
         s.setJavaScriptEnabled(true);
         s.setDomStorageEnabled(true);
         s.setAllowFileAccess(false);
         s.setOffscreenPreRaster(true);
         web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);

         bridge = new Bridge(this);
         // The page reaches the native methods as window.MyzaNative.
         web.addJavascriptInterface(bridge, "MyzaNative");
         web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
               Uri u = r.getUrl();
               if (!"launcher.myza".equals(u.getHost())) return null;
               // Example: a path of "/" or none maps to index.html, and /js/app.js maps to asset
               // js/app.js; only .html is typed text/html. A missing asset returns null, which
               // leaves the request to the WebView's normal loading.
               String path = u.getPath() == null || u.getPath().equals("/") ? "index.html" : u.getPath().substring(1);
               try {
                  return new WebResourceResponse(path.endsWith(".html") ? "text/html" : "application/octet-stream",
                        "utf-8", v.getContext().getAssets().open(path));
               } catch (IOException e) { return null; }
            }
            // Navigation off the launcher origin is not loaded in the WebView.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
               // Returning true cancels the navigation; only the host is compared, so any path on
               // launcher.myza stays in the WebView.
               return !"launcher.myza".equals(r.getUrl().getHost());
            }
            @Override public void onPageFinished(WebView v, String url) {
               // This also fires after reload, so insets and anything queued during the reload
               // reach the new page. The client outlives the activity that made it, so the insets
               // are the current activity's.
               ready = true;
               if (live != null) live.sendInsets();
               for (String q : queue) web.evaluateJavascript(q, null);
               queue.clear();
            }
         });
      } else {
         // Re-home the long-lived WebView on the new activity and drop it
         // from any previous activity's view tree.
         webContext.setBaseContext(this);
         bridge.attach(this);
         ViewGroup p = (ViewGroup) web.getParent();
         // A view can have only one parent, and setContentView below would fail while the WebView
         // still sits in the old activity's tree.
         if (p != null) p.removeView(web);
      }

      // Push the status/cutout and navigation bar margins to the page
      // whenever the window insets are applied.
      web.setOnApplyWindowInsetsListener((v, ins) -> {
         // Example: a 72-pixel status bar at density 3.0 is sent as 24 dp.
         float d = getResources().getDisplayMetrics().density;
         Insets top = ins.getInsetsIgnoringVisibility(
               WindowInsets.Type.statusBars() | WindowInsets.Type.displayCutout());
         Insets bot = ins.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars());
         insetTop = Math.round(top.top / d);
         insetBottom = Math.round(bot.bottom / d);
         sendInsets();
         // The insets are returned unconsumed.
         return ins;
      });
      setContentView(web);

      if (fresh) web.loadUrl("https://launcher.myza/index.html");
      else js("window.__resume&&__resume()"); // recreation, not a cold start

      // Predictive back gesture (API 33+); older releases use onBackPressed.
      if (Build.VERSION.SDK_INT >= 33)
         getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
               OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> js("window.__back&&__back()"));

      // Battery level/charging without the page having to ask.
      battery = new BroadcastReceiver() {
         @Override public void onReceive(Context c, Intent i) { js("window.__battery&&__battery()"); }
      };
      // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once and
      // the page gets an initial __battery call.
      registerListener(battery, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

      // Any app can be installed, removed or changed while we run.
      IntentFilter pf = new IntentFilter();
      pf.addAction(Intent.ACTION_PACKAGE_ADDED);
      pf.addAction(Intent.ACTION_PACKAGE_REMOVED);
      pf.addAction(Intent.ACTION_PACKAGE_CHANGED);
      // Package broadcasts carry a package: data URI, so the filter matches them only with this
      // scheme set.
      pf.addDataScheme("package");
      packages = new BroadcastReceiver() {
         @Override public void onReceive(Context c, Intent i) { js("window.__appsChanged&&__appsChanged()"); }
      };
      registerListener(packages, pf);

      // On a cold start from a time-up or guard intent, the intent arrives here and not in
      // onNewIntent.
      handleIntent(getIntent());
   }

   private void registerListener(BroadcastReceiver r, IntentFilter f) {
      // From API 33 the exported flag can be passed; these system broadcasts still reach a
      // not-exported receiver.
      if (Build.VERSION.SDK_INT >= 33) registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
      else registerReceiver(r, f);
   }

   private void sendInsets() {
      // Called from both the insets listener and onPageFinished, so the values arrive whichever
      // happens last; before load the call is queued.
      js("window.__insets&&__insets(" + insetTop + "," + insetBottom + ")");
   }

   /** Reload the page. */
   void reload() {
      // ready is cleared on the main thread before the reload, so later js calls queue until the
      // reloaded page finishes.
      main.post(() -> { ready = false; web.reload(); });
   }

   /** Run JavaScript in the page from any thread, queueing until the page has loaded. */
   static void js(String code) {
      main.post(() -> {
         if (ready && web != null) web.evaluateJavascript(code, null);
         else queue.add(code);
      });
   }

   /** Hide the status bar via the insets controller; a swipe shows it transiently. */
   private void hideStatusBar() {
      WindowInsetsController c = getWindow().getInsetsController();
      if (c == null) return;
      c.hide(WindowInsets.Type.statusBars());
      c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
   }

   /**
    * The colour runs on the UI thread and setLight posts its own task. A malformed hex skips only
    * the colours, and the icon tone is still applied.
    */
   void setBars(String hex, boolean light) {
      runOnUiThread(() -> {
         int c;
         try { c = Color.parseColor(hex); } catch (Exception e) { return; } // malformed → keep the old one
         Window w = getWindow();
         // The navigation bar and its divider take the ground colour.
         w.setNavigationBarColor(c);
         w.setNavigationBarDividerColor(c);
         // A window background in the same colour, so no other colour shows around the page.
         w.setBackgroundDrawable(new ColorDrawable(c));
      });
      setLight(light);
   }

   /** Apply only the light/dark icon tone of the system bars. */
   void setLight(boolean light) {
      runOnUiThread(() -> {
         WindowInsetsController c = getWindow().getInsetsController();
         // The second argument masks exactly the two light flags: true sets both, giving dark
         // icons for a light ground, and false clears both.
         if (c != null) c.setSystemBarsAppearance(light
               ? (WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                     | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
               : 0,
               WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                     | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
      });
   }

   @Override protected void onResume() {
      super.onResume();
      hideStatusBar();
      js("window.__resume&&__resume()");
   }

   @Override protected void onPause() {
      super.onPause();
      // Pairs with Hush.now in Guard and Session, so focus is held only while the launcher is in
      // front.
      Hush.release(this); // stop blocking other audio while off duty
   }

   // Regaining window focus also covers cases where onResume is not called.
   @Override public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      if (!hasFocus) return;
      hideStatusBar();
      js("window.__woke&&__woke()");
   }

   @Override protected void onNewIntent(Intent i) {
      super.onNewIntent(i);
      setIntent(i);
      // A plain HOME press on an activity that already exists comes here, not
      // to onCreate. Time-up and guard intents are not treated as home presses.
      if (i.getStringExtra("timeUp") == null && i.getStringExtra("guard") == null
            && Intent.ACTION_MAIN.equals(i.getAction()))
         js("window.__home&&__home()");
      // Also handles time-up and guard intents delivered to the running instance.
      handleIntent(i);
   }

   /** A session ended, or the guard caught a blocked app: tell the page. */
   private void handleIntent(Intent i) {
      String g = i.getStringExtra("guard");
      if (g != null) {
         // Extras are removed once used, so the intent kept by setIntent is not replayed when
         // onCreate runs again on recreation.
         i.removeExtra("guard");
         // JSONObject.quote makes the key a quoted, escaped string literal, so a quote in the key
         // cannot break the script.
         js("window.__guard&&__guard(" + JSONObject.quote(g) + ")");
      }
      String key = i.getStringExtra("timeUp");
      if (key == null) return;
      i.removeExtra("timeUp");
      // 0 when the extra is absent.
      long until = i.getLongExtra("until", 0);
      // The second argument is false here, where the launcher was brought up by the intent;
      // Session sends true on the paths where it was not.
      js("window.__timeUp&&__timeUp(" + JSONObject.quote(key) + ",false," + until + ")");
   }

   @Override public void onBackPressed() {
      js("window.__back&&__back()");
   }

   @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
      // Any permission result triggers this call, whichever permission it was and whether it was
      // granted.
      js("window.__calendarChanged&&__calendarChanged()");
   }

   @Override protected void onActivityResult(int req, int res, Intent data) {
      js("window.__resume&&__resume()");
   }

   @Override protected void onDestroy() {
      unregisterReceiver(battery);
      unregisterReceiver(packages);
      // A newer instance may already have set live in its onCreate, so it is cleared only while it
      // still points here.
      if (live == this) live = null;
      // Detach the surviving WebView from this activity's content view and
      // move its base context to the application so it never pins us.
      if (web != null && web.getParent() == findViewById(android.R.id.content))
         ((ViewGroup) web.getParent()).removeView(web);
      // Checked against this, so a wrapper already moved to a newer activity keeps that activity.
      if (webContext != null && webContext.getBaseContext() == this)
         webContext.setBaseContext(getApplicationContext());
      super.onDestroy();
   }
}
