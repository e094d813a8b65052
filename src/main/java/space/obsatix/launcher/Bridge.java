/*
 * Connects the launcher's web page to Android: each @JavascriptInterface method answers a
 * JavaScript call with a JSON or data-URI string or a boolean, or else opens a system screen. All
 * work goes through the MainActivity held in `activity`, which attach can swap. Calls that start
 * activities are posted through ui(), which runs them on the UI thread and turns any exception
 * into a short toast. Usage figures come from one pass over UsageEvents in readEvents, which cuts
 * foreground time into spans via span(); usageDays, usageApps and insights reshape that Log and
 * fill gaps from aggregate UsageStats. Filter settings persist in the shared-preferences file
 * PREFS.
 */
package space.obsatix.launcher;

import android.app.AppOpsManager;
import android.app.role.RoleManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JavaScript interface exposed to the launcher's WebView. Calls that start
 *  activities or touch views are posted to the UI thread. */
public class Bridge {

    /**
     * Name of the shared-preferences file used by prefs(). It is package-visible, so other classes
     * in this package can open the same store.
     */
    static final String PREFS = "myza";

    /**
     * Not final, so attach can replace it. Lambdas read the field when they run, so work already
     * posted uses whichever activity is current at that moment.
     */
    private MainActivity activity;

    Bridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Rebinds the bridge without recreating it. Later calls, including runnables that are already
     * queued but not yet run, go to the new activity.
     */
    void attach(MainActivity act) { this.activity = act; }

    /**
     * Posts r to the UI thread and catches any Exception r throws, such as no app handling an
     * intent. The failure is shown as a short toast: the Russian message when the default locale's
     * language is "ru", the English one otherwise. Exceptions thrown before the post are not
     * covered.
     */
    private void ui(Runnable r) {
        activity.runOnUiThread(() -> {
            try { r.run(); } catch (Exception e) {
                Toast.makeText(activity, Locale.getDefault().getLanguage().equals("ru")
                        ? "Не получилось открыть" : "Couldn't open it", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opened on each call in private mode, so every read and write goes through the PREFS store of
     * the current activity.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Package part of an activity id ("pkg/.Act" → "pkg"). */
    static String pkg(String id) {
        // With no '/', the id comes back unchanged. For example, "com.a/.Main" gives "com.a", and
        // "intent:dial" stays "intent:dial".
        int s = id.indexOf('/');
        return s < 0 ? id : id.substring(0, s);
    }

    /**
     * Returns a JSON array of {label, id} for every launcher-category activity except this app's
     * own. The id is "package/activityClass", the same form that launch, icon and iconShape split
     * on '/'. A package with two launcher activities yields two entries. An entry whose put fails
     * is skipped.
     */
    @JavascriptInterface
    public String apps() {
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        JSONArray out = new JSONArray();
        for (ResolveInfo r : list) {
            ActivityInfo ai = r.activityInfo;
            if (ai.packageName.equals(activity.getPackageName())) continue;
            try {
                out.put(new JSONObject()
                        .put("label", r.loadLabel(pm).toString())
                        .put("id", ai.packageName + "/" + ai.name));
            } catch (JSONException ignored) {}
        }
        return out.toString();
    }

    /**
     * Package names that have at least one launcher activity, minus this app. The Set collapses
     * duplicates. It serves as the `ok` filter, so the usage statistics count only apps that
     * appear in the launcher.
     */
    private Set<String> launchable() {
        Set<String> s = new HashSet<>();
        for (ResolveInfo r : activity.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0))
            s.add(r.activityInfo.packageName);
        s.remove(activity.getPackageName());
        return s;
    }

    /**
     * Any failure, such as a package that has been uninstalled, falls back to the package name
     * itself, so JSON labels are never empty.
     */
    private String labelOf(String pkg) {
        try {
            PackageManager pm = activity.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) { return pkg; }
    }

    /** PNG data-URI of one activity's (or package's) icon, or "" on failure. */
    @JavascriptInterface
    public String icon(String id) {
        try {
            PackageManager pm = activity.getPackageManager();
            // The split limit of 2 keeps any further '/' in the class part. An id with no '/'
            // gives one element and takes the application icon instead.
            String[] p = id.split("/", 2);
            Drawable d = p.length == 2
                    ? pm.getActivityIcon(new ComponentName(p[0], p[1]))
                    : pm.getApplicationIcon(p[0]);
            // Fixed at a 120 px square. The drawable is stretched to fill the bounds, whatever its
            // own size.
            int size = 120;
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            d.setBounds(0, 0, size, size);
            d.draw(c);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any exception, including an unknown package or a missing class, gives the empty
            // string.
            return "";
        }
    }

    /** PNG data-URI of an adaptive icon's monochrome layer (API 33+) or, failing
     *  that, its foreground layer, cropped to its painted pixels and centred.
     *  Returns "" for non-adaptive icons or when nothing is drawn. */
    @JavascriptInterface
    public String iconShape(String id) {
        try {
            PackageManager pm = activity.getPackageManager();
            String[] p = id.split("/", 2);
            Drawable d = p.length == 2
                    ? pm.getActivityIcon(new ComponentName(p[0], p[1]))
                    : pm.getApplicationIcon(p[0]);
            if (!(d instanceof AdaptiveIconDrawable)) return "";
            AdaptiveIconDrawable ad = (AdaptiveIconDrawable) d;
            // getMonochrome exists only from API 33 and can return null when the app supplies no
            // monochrome layer. In both cases the code falls back to the foreground.
            Drawable layer = Build.VERSION.SDK_INT >= 33 ? ad.getMonochrome() : null;
            if (layer == null) layer = ad.getForeground();
            if (layer == null) return "";

            // The layer is drawn across 288 px (192 plus 48 on each side), so the 192 px canvas
            // shows its middle two thirds. This matches the 72dp visible zone of a 108dp adaptive
            // layer.
            int size = 192, pad = size / 4;
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            layer.setBounds(-pad, -pad, size + pad, size + pad);
            layer.draw(new Canvas(bmp));
            // Rescales to 120 px, the same size that icon() returns. A null result means the
            // visible area was fully transparent.
            Bitmap shaped = fitShape(bmp, 120);
            if (shaped == null) return "";

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            shaped.compress(Bitmap.CompressFormat.PNG, 100, out);
            return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /** Crop a drawn layer to its painted (non-transparent) pixels, scale that
     *  to fill an out×out bitmap, and centre it. Returns null when nothing was
     *  drawn. */
    private static Bitmap fitShape(Bitmap src, int out) {
        // l and t start at the far edge and r and b at -1, so the first qualifying pixel sets all
        // four bounds. If no pixel qualifies, r stays -1.
        int w = src.getWidth(), h = src.getHeight(), l = w, t = h, r = -1, b = -1;
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // The unsigned shift takes the top byte, which is alpha in 0..255. Pixels with alpha
            // 24 or less do not widen the box.
            if ((px[y * w + x] >>> 24) > 24) {   // ignore faint edge fringe
                if (x < l) l = x;
                if (x > r) r = x;
                if (y < t) t = y;
                if (y > b) b = y;
            }
        }
        if (r < 0) return null;
        // Scale by the longer side so the shape keeps its aspect ratio.
        int side = Math.max(r - l + 1, b - t + 1);
        // The centre is in pixel-edge coordinates. For l=10 and r=69, cx=(10+70)/2=40, the exact
        // middle of columns 10 to 69. For a 60×30 box, side=60 and s=2, so the shape fills 120×60
        // centred vertically.
        float cx = (l + r + 1) / 2f, cy = (t + b + 1) / 2f;
        float s = out / (float) side;

        Bitmap dst = Bitmap.createBitmap(out, out, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(dst);
        // Canvas transforms apply to the drawing in reverse order. The source is first shifted so
        // the box centre sits at the origin, then scaled by s, then moved to the middle of dst.
        c.translate(out / 2f, out / 2f);
        c.scale(s, s);
        c.translate(-cx, -cy);
        // Filtering and anti-aliasing smooth the upscaled or downscaled pixels.
        c.drawBitmap(src, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return dst;
    }

    /** Packages of installed apps that can open web links. */
    @JavascriptInterface
    public String browsers() {
        // Returns a JSON array of package-name strings. `seen` drops repeats when one package has
        // several matching activities. MATCH_ALL also includes handlers that are not the default.
        // insights uses this list to classify apps as "web".
        JSONArray out = new JSONArray();
        Set<String> seen = new HashSet<>();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        for (ResolveInfo r : activity.getPackageManager()
                .queryIntentActivities(i, PackageManager.MATCH_ALL))
            if (seen.add(r.activityInfo.packageName)) out.put(r.activityInfo.packageName);
        return out.toString();
    }

    @JavascriptInterface
    public void launch(String id) {
        ui(() -> {
            Intent i;
            // Two pseudo-ids map to system actions instead of components: "intent:dial" opens the
            // dialer and "intent:camera" opens the still-image camera.
            if ("intent:dial".equals(id)) {
                i = new Intent(Intent.ACTION_DIAL);
            } else if ("intent:camera".equals(id)) {
                i = new Intent(android.provider.MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            } else {
                // Any other id must contain '/'. Without it, p[1] throws inside the runnable, and
                // ui() turns that into the toast.
                String[] p = id.split("/", 2);
                i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(new ComponentName(p[0], p[1]));
            }
            // NEW_TASK is needed when starting from outside an activity context.
            // RESET_TASK_IF_NEEDED brings an app's existing task forward at its root entry, as a
            // home screen does.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            activity.startActivity(i);
        });
    }

    @JavascriptInterface
    public void appInfo(String id) {
        // Pseudo-ids have no package to show, so the call does nothing.
        if (id.startsWith("intent:")) return;
        ui(() -> activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + pkg(id)))));
    }

    @JavascriptInterface
    public void uninstall(String id) {
        // Same guard as appInfo: pseudo-ids cannot be uninstalled, so the call does nothing.
        if (id.startsWith("intent:")) return;
        ui(() -> activity.startActivity(new Intent(Intent.ACTION_DELETE,
                Uri.parse("package:" + pkg(id)))));
    }

    /** True only when this app holds the HOME role. */
    @JavascriptInterface
    public boolean isDefault() {
        // RoleManager is looked up on each call. A null service reads as "not default".
        RoleManager rm = activity.getSystemService(RoleManager.class);
        return rm != null && rm.isRoleHeld(RoleManager.ROLE_HOME);
    }

    @JavascriptInterface
    public void makeDefault() {
        ui(() -> {
            // The role-request dialog is used only when the HOME role exists and is not yet held.
            // Otherwise, whether already default or with the role unavailable, the home-settings
            // screen opens so the user can still choose.
            RoleManager rm = activity.getSystemService(RoleManager.class);
            if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME)
                    && !rm.isRoleHeld(RoleManager.ROLE_HOME))
                activity.startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_HOME), 7);
            else
                activity.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
        });
    }

    /** Open the first available settings screen where the user can pick
     *  another home app. */
    @JavascriptInterface
    public void exitLauncher() {
        // Posted directly rather than through ui(), so a failing action moves on to the next one
        // instead of toasting. The return stops at the first screen that starts. If all three
        // fail, nothing is shown.
        activity.runOnUiThread(() -> {
            for (String action : new String[]{Settings.ACTION_HOME_SETTINGS,
                    Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, Settings.ACTION_SETTINGS}) {
                try { activity.startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return; }
                catch (Exception ignored) {}
            }
        });
    }

    @JavascriptInterface
    public void setLight(boolean light) {
        // Forwarded on the calling WebView bridge thread as it stands. Unlike the ui()-wrapped
        // calls, it is not posted to the UI thread here.
        activity.setLight(light);
    }

    @JavascriptInterface
    public void setBars(String hex, boolean light) {
        activity.setBars(hex, light);
    }

    @JavascriptInterface
    public void reload() {
        activity.reload();
    }

    @JavascriptInterface
    public void haptic() {
        // Views may only be touched on the UI thread, so the long-press haptic is posted there
        // through the window's decor view.
        activity.runOnUiThread(() ->
                activity.getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS));
    }

    @JavascriptInterface
    public void toast(String text) {
        // Goes through ui() so the toast is built on the UI thread.
        ui(() -> Toast.makeText(activity, text, Toast.LENGTH_SHORT).show());
    }

    /** Battery level in percent, charging state and, while charging, the
     *  estimated time to full in ms (-1 otherwise). */
    @JavascriptInterface
    public String battery() {
        // Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        Intent b = activity.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // If no intent is returned, the defaults read as level 0 of 100 with status 0, which
        // counts as not charging.
        int lvl = b == null ? 0 : b.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int max = b == null ? 100 : b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int st  = b == null ? 0 : b.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        // FULL counts as charging because the device is still on power.
        boolean charging = st == BatteryManager.BATTERY_STATUS_CHARGING
                || st == BatteryManager.BATTERY_STATUS_FULL;
        // The system only estimates the remaining time while charging.
        long left = -1;
        BatteryManager bm = activity.getSystemService(BatteryManager.class);
        // computeChargeTimeRemaining can itself return -1 when the system has no estimate, so
        // "left" may be -1 even while charging.
        if (bm != null && charging) left = bm.computeChargeTimeRemaining();
        // Level is scaled to percent: level 45 of scale 50 gives 90. Math.max keeps a scale of 0
        // from dividing by zero. The output looks like
        // {"level":90,"charging":true,"left":3600000}.
        return "{\"level\":" + Math.round(lvl * 100f / Math.max(1, max))
                + ",\"charging\":" + charging + ",\"left\":" + left + "}";
    }

    @JavascriptInterface
    public boolean hasCalendar() {
        return activity.checkSelfPermission(android.Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface
    public void askCalendar() {
        // Returns before the user answers. The outcome can be read later through hasCalendar.
        ui(() -> activity.requestPermissions(
                new String[]{android.Manifest.permission.READ_CALENDAR}, 3));
    }

    /**
     * Returns local midnight daysAgo days back. midnight(0) is the start of today, midnight(6) is
     * six days earlier, and midnight(-1) is the start of tomorrow. Because the shift is a
     * calendar-day add, each step lands on a local midnight even across a daylight-saving change.
     */
    private static long midnight(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        return c.getTimeInMillis();
    }

    /** Today's calendar instances. All-day events are reported as spanning
     *  today's local midnight to tomorrow's. */
    @JavascriptInterface
    public String events() {
        JSONArray out = new JSONArray();
        // Without calendar permission, the result is an empty array rather than an error.
        if (!hasCalendar()) return out.toString();
        // s to e is today's local window, from midnight to the next midnight.
        long s = midnight(0), e = midnight(-1);
        // All-day ranges are stored at UTC midnight: match the UTC day whose
        // calendar date is the local date.
        Calendar l = Calendar.getInstance(), u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the time fields, so todayUtc is exactly 00:00 UTC of the local date. For
        // example, on local 5 March at UTC+3, todayUtc is 5 March 00:00 UTC, not 4 March 21:00
        // UTC.
        u.clear();
        u.set(l.get(Calendar.YEAR), l.get(Calendar.MONTH), l.get(Calendar.DAY_OF_MONTH));
        long todayUtc = u.getTimeInMillis();
        // The begin and end of the window are appended to the Instances URI as path segments. The
        // provider then expands recurring events into their occurrences inside that window.
        Uri.Builder ub = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(ub, s);
        ContentUris.appendId(ub, e);
        String[] proj = {
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.DISPLAY_COLOR
        };
        try (Cursor c = activity.getContentResolver().query(ub.build(), proj,
                null, null, CalendarContract.Instances.BEGIN + " ASC")) {
            // The query can return a null cursor, and the loop treats that as no rows.
            while (c != null && c.moveToNext()) {
                boolean all = c.getInt(3) == 1;
                if (all) {
                    // An all-day instance is kept only if its [begin, end) range covers todayUtc.
                    // Yesterday's all-day event, which ends exactly at todayUtc, is dropped even
                    // though the local-window query may return it.
                    if (c.getLong(1) > todayUtc || todayUtc >= c.getLong(2)) continue;
                }
                // Timed events keep their real begin and end, which may reach outside today. The
                // colour keeps only the low 24 bits: 0xFF33AA55 becomes "#33AA55".
                out.put(new JSONObject()
                        .put("t", c.getString(0) == null ? ""
                                : c.getString(0))
                        .put("b", all ? s : c.getLong(1))
                        .put("e", all ? e : c.getLong(2))
                        .put("c", String.format("#%06X", c.getInt(4) & 0xFFFFFF))
                        .put("all", all));
            }
        } catch (Exception ignored) {}
        return out.toString();
    }

    @JavascriptInterface
    public void openCalendar(double at) {
        ui(() -> {
            // The "time/<epoch ms>" path under the calendar content URI opens the calendar app at
            // that moment. The double from JavaScript is truncated to whole milliseconds.
            Uri u = CalendarContract.CONTENT_URI.buildUpon().appendPath("time")
                    .appendPath(String.valueOf((long) at)).build();
            activity.startActivity(new Intent(Intent.ACTION_VIEW, u)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        });
    }

    @JavascriptInterface
    public boolean canOverlay() {
        return Settings.canDrawOverlays(activity);
    }

    @JavascriptInterface
    public void openOverlay() {
        // The package: URI opens the overlay permission page for this app directly, rather than
        // the full list of apps.
        ui(() -> activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()))));
    }

    @JavascriptInterface
    public void setGuard(String json) {
        // Passes the raw JSON string and the current activity unchanged.
        Guard.set(activity, json);
    }

    @JavascriptInterface
    public void session(String key, String message, double minutes,
                        String mode, boolean bar, String color, double restMinutes) {
        // Guard.allow runs on the bridge thread before Session.start is posted to the UI thread.
        // Durations in minutes become milliseconds: 1.5 gives 90000.
        Guard.allow(key);
        activity.runOnUiThread(() -> Session.start(activity, key, message,
                Math.round(minutes * 60_000), mode, bar, color, Math.round(restMinutes * 60_000)));
    }

    @JavascriptInterface
    public double sessionLeft(String key) {
        return Session.left(key);
    }

    @JavascriptInterface
    public boolean hasUsage() {
        // Usage access is an app-op rather than a runtime permission, so it is read through
        // AppOpsManager. Only MODE_ALLOWED counts, so MODE_DEFAULT reads as false.
        AppOpsManager ao = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        return ao.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), activity.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    @JavascriptInterface
    public void openUsage() {
        ui(() -> activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)));
    }

    /** An app brought back within this many ms of leaving it is not counted
     *  as a new open, and such spans are merged into one session. */
    private static final long REOPEN = 3_000;

    /** One contiguous foreground span of a package. */
    private static final class Seg { final String p; long s, e;
        /**
         * p is the package, and s and e are the start and end in epoch ms. e is mutable so that
         * insights can extend a merged session in place.
         */
        Seg(String p, long s, long e) { this.p = p; this.s = s; this.e = e; } }

    /** Result of one scan of usage events: foreground minutes and opens per
     *  package, plus pickup and screen-on times. */
    private static final class Log {
        /**
         * Fractional minutes per package, summed over every span that span() accepts.
         */
        final Map<String, Double>  minutes = new HashMap<>();
        /**
         * Number of opens per package, counted only in readEvents. Quick returns within REOPEN are
         * excluded.
         */
        final Map<String, Integer> opens   = new HashMap<>();
        /** Keyguard-dismissed times. */
        final ArrayList<Long> pickups = new ArrayList<>();
        /** Screen-on times, used in place of pickups when none were logged. */
        final ArrayList<Long> wakes   = new ArrayList<>();

        /** Earliest event timestamp seen; {@code Long.MAX_VALUE} = no events. */
        long first = Long.MAX_VALUE;
        /** Foreground minutes per day, counted from day0. */
        double[] perDay;

        /** The foreground spans themselves, kept only when the caller asks. */
        ArrayList<Seg> segs;
    }

    /**
     * Same scan, but without keeping the individual spans.
     */
    private Log readEvents(long from, long to, long day0, int days, Set<String> ok) {
        return readEvents(from, to, day0, days, ok, false);
    }

    /**
     * Walks the usage events in order. cur is the app in the foreground and since is when it came
     * up. A span is closed when another app comes forward, when cur goes to the background, or
     * when the screen turns off or locks. Only events inside from..to are read, so an app already
     * open before `from` contributes nothing until its next event.
     */
    private Log readEvents(long from, long to, long day0, int days, Set<String> ok, boolean segs) {
        UsageStatsManager um = activity.getSystemService(UsageStatsManager.class);
        Log log = new Log();
        if (segs) log.segs = new ArrayList<>();
        // Math.max keeps a negative day count from throwing; it gives an empty array instead.
        log.perDay = new double[Math.max(0, days)];
        UsageEvents ev = um.queryEvents(from, to);
        UsageEvents.Event e = new UsageEvents.Event();
        String cur = null; long since = 0;
        // When each app last left the foreground, to tell quick returns from new opens.
        Map<String, Long> left = new HashMap<>();
        while (ev.hasNextEvent()) {
            ev.getNextEvent(e);
            long t = e.getTimeStamp();
            // The earliest timestamp of any event type is recorded, not only foreground events.
            log.first = Math.min(log.first, t);
            int type = e.getEventType();
            String p = e.getPackageName();
            if (type == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                // A foreground event for a different app ends cur's span at t and records when cur
                // left.
                if (cur != null && !cur.equals(p)) { span(log, cur, since, t, day0, ok); left.put(cur, t); }
                // A repeated foreground event for cur itself, such as another activity of the same
                // app, keeps `since` and does not count as an open.
                if (!p.equals(cur)) {
                    Long away = left.get(p);
                    // Count an open unless the app was left less than REOPEN ago.
                    if (ok.contains(p) && (away == null || t - away >= REOPEN))
                        log.opens.merge(p, 1, Integer::sum);
                    since = t;
                }
                cur = p;
            } else if (type == UsageEvents.Event.MOVE_TO_BACKGROUND && p.equals(cur)) {
                span(log, cur, since, t, day0, ok); left.put(cur, t); cur = null;
            } else if (type == UsageEvents.Event.KEYGUARD_HIDDEN) {
                log.pickups.add(t);
            } else if (type == UsageEvents.Event.SCREEN_INTERACTIVE) {
                log.wakes.add(t);
            } else if (type == UsageEvents.Event.SCREEN_NON_INTERACTIVE
                    || type == UsageEvents.Event.KEYGUARD_SHOWN) {
                // Screen off or locked: close the running span.
                if (cur != null) { span(log, cur, since, t, day0, ok); left.put(cur, t); }
                cur = null;
            }
        }
        // An app still in the foreground at the end of the scan has its span closed at `to`.
        if (cur != null) span(log, cur, since, to, day0, ok);
        return log;
    }

    private static void span(Log log, String p, long s, long e, long day0, Set<String> ok) {
        // Packages outside ok, and spans of zero or negative length, are dropped entirely.
        if (!ok.contains(p) || e <= s) return;
        // Total minutes include the whole span, even the parts that fall outside the perDay days.
        log.minutes.merge(p, (e - s) / 60_000.0, Double::sum);
        if (log.segs != null) log.segs.add(new Seg(p, s, e));
        // Split the span at day boundaries (24 h steps from day0).
        for (long t = s; t < e;) {
            // Example with day0 at Monday 00:00: a span from 23:30 to Tuesday 00:45 gives 30
            // minutes to d=0, then t becomes Tuesday 00:00 and d=1 gets 45 minutes. Days outside
            // the array are skipped, but the loop still advances.
            int d = (int) Math.floorDiv(t - day0, 86_400_000L);
            long dayEnd = day0 + (d + 1) * 86_400_000L;
            long until = Math.min(e, dayEnd);
            if (d >= 0 && d < log.perDay.length) log.perDay[d] += (until - t) / 60_000.0;
            t = until;
        }
    }

    /** Foreground minutes for each of the last n days, starting at local midnight. */
    @JavascriptInterface
    public String usageDays(int n) {
        // day0 is midnight(n-1), so n=7 covers the six previous days plus today up to now.
        Set<String> ok = launchable();
        long day0 = midnight(n - 1);
        long now = System.currentTimeMillis();
        Log log = readEvents(day0, now, day0, n, ok);

        // Days before the day of the first event seen (all days if none) are filled from
        // the daily usage stats instead.
        int firstDay = log.first == Long.MAX_VALUE ? n
                : (int) Math.max(0, Math.floorDiv(log.first - day0, 86_400_000L));

        if (firstDay > 0) {
            UsageStatsManager um = activity.getSystemService(UsageStatsManager.class);
            List<UsageStats> daily = um.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    day0, day0 + firstDay * 86_400_000L);
            if (daily != null) for (UsageStats s : daily) {
                if (!ok.contains(s.getPackageName())) continue;
                // Shift by half a day so a bucket starting near midnight lands on its own day.
                int d = (int) Math.floorDiv(s.getFirstTimeStamp() + 43_200_000L - day0, 86_400_000L);
                if (d >= 0 && d < firstDay) log.perDay[d] += s.getTotalTimeInForeground() / 60_000.0;
            }
        }

        JSONArray out = new JSONArray();
        try {
            // Each entry is {t: local midnight of day i, m: minutes rounded to whole}, oldest day
            // first.
            for (int i = 0; i < n; i++)
                out.put(new JSONObject()
                        .put("t", midnight(n - 1 - i))
                        .put("m", Math.round(log.perDay[i])));
        } catch (JSONException ignored) {}
        return out.toString();
    }

    /** Apps ranked by foreground minutes over one window, with open counts. */
    @JavascriptInterface
    public String usageApps(double from, double to) {
        Set<String> ok = launchable();
        // Epoch-ms doubles from JavaScript are truncated. With days=0, span() fills only totals
        // and opens, so day0 has no effect.
        long s = (long) from, e = (long) to;
        Log log = readEvents(s, e, s, 0, ok);
        // When events are missing or start more than a day after `from`, add
        // aggregate stats for the uncovered part.
        if (log.first == Long.MAX_VALUE || log.first > s + 86_400_000L) {
            UsageStatsManager um = activity.getSystemService(UsageStatsManager.class);
            Map<String, UsageStats> agg = um.queryAndAggregateUsageStats(s,
                    log.first == Long.MAX_VALUE ? e : log.first);
            if (agg != null) for (UsageStats st : agg.values())
                if (ok.contains(st.getPackageName()))
                    log.minutes.merge(st.getPackageName(), st.getTotalTimeInForeground() / 60_000.0, Double::sum);
        }

        JSONArray out = new JSONArray();
        // Sorted by minutes, highest first. Each entry is {pkg, label, m fractional, o}, with o
        // set to 0 for apps that appear only in the aggregate stats.
        log.minutes.entrySet().stream()
                .sorted((a, b) -> Double.compare(b.getValue(), a.getValue()))
                .forEach(x -> { try {
                    out.put(new JSONObject().put("pkg", x.getKey())
                            .put("label", labelOf(x.getKey()))
                            .put("m", x.getValue())
                            .put("o", log.opens.getOrDefault(x.getKey(), 0)));
                } catch (JSONException ignored) {} });
        return out.toString();
    }

    /** Packages counted as messengers by kindOf(). */
    private static final Set<String> MESSENGERS = new HashSet<>(Arrays.asList(
            "org.telegram.messenger", "org.telegram.messenger.web", "org.thunderdog.challegram",
            "com.whatsapp", "com.whatsapp.w4b", "com.facebook.orca", "com.viber.voip",
            "com.zing.zalo", "com.discord", "com.Slack", "com.google.android.apps.messaging",
            "com.samsung.android.messaging", "com.skype.raider", "jp.naver.line.android",
            "com.kakao.talk", "org.thoughtcrime.securesms", "com.tencent.mm", "com.imo.android.imoim"));

    /** Kind of app: messenger and browser lists first, then the app's declared
     *  category; anything else is "other". */
    private String kindOf(String pkg, Set<String> browsers) {
        // The fixed messenger set comes first, then the browsers passed in, then the category the
        // app declares in its manifest.
        if (MESSENGERS.contains(pkg)) return "msg";
        if (browsers.contains(pkg)) return "web";
        try {
            // A missing package or CATEGORY_UNDEFINED falls through to "other", as does any
            // category not listed here.
            switch (activity.getPackageManager().getApplicationInfo(pkg, 0).category) {
                case ApplicationInfo.CATEGORY_SOCIAL: return "social";
                case ApplicationInfo.CATEGORY_NEWS: return "news";
                case ApplicationInfo.CATEGORY_MAPS: return "maps";
                case ApplicationInfo.CATEGORY_GAME: return "game";
                case ApplicationInfo.CATEGORY_VIDEO: return "video";
                case ApplicationInfo.CATEGORY_AUDIO: return "audio";
                case ApplicationInfo.CATEGORY_IMAGE: return "image";
                case ApplicationInfo.CATEGORY_PRODUCTIVITY: return "work";
            }
        } catch (Exception ignored) {}
        return "other";
    }

    /** Usage patterns over n days from fromDay, from one event read: pickups,
     *  first/last use per day, minutes per hour and per kind, sessions and
     *  the longest session. */
    @JavascriptInterface
    public String insights(double fromDay, int n) {
        // fromDay is the epoch ms at which day 0 starts. All day indexes below count in 24 h steps
        // from it.
        long day0 = (long) fromDay;
        long now = System.currentTimeMillis();
        // Example: with n=7 and day0 six days ago at midnight, the end is now rather than
        // tomorrow's midnight.
        long to = Math.min(now, n * 86_400_000L + day0);  // a running today is clamped at now
        JSONObject out = new JSONObject();
        // A non-positive n, or a window starting in the future, gives "{}".
        if (n <= 0 || to <= day0) return out.toString();
        Set<String> ok = launchable();
        Log log = readEvents(day0, to, day0, n, ok, true);

        // Pickups per day; screen-on events stand in when no pickups were logged.
        int[] picks = new int[n];
        // If no KEYGUARD_HIDDEN events exist at all, for example with no lock screen, screen-on
        // events are counted instead. "hasLock" in the output says which source was used.
        List<Long> pk = log.pickups.isEmpty() ? log.wakes : log.pickups;
        for (long t : pk) {
            int d = (int) Math.floorDiv(t - day0, 86_400_000L);
            if (d >= 0 && d < n) picks[d]++;
        }

        double[] hours = new double[24];
        double night = 0;
        long[] first = new long[n], last = new long[n];
        // The sentinels mark days with no use, which are later written as -1.
        Arrays.fill(first, Long.MAX_VALUE);
        Arrays.fill(last, Long.MIN_VALUE);
        Set<String> browsers = new HashSet<>();
        try {
            // Reuses the JSON from browsers(), so the "web" kind matches the installed link
            // handlers.
            JSONArray b = new JSONArray(browsers());
            for (int i = 0; i < b.length(); i++) browsers.add(b.getString(i));
        } catch (JSONException ignored) {}
        Map<String, Double> kinds = new HashMap<>();
        // Caches kindOf per package, so each package manager lookup happens once.
        Map<String, String> kindCache = new HashMap<>();

        ArrayList<Seg> list = new ArrayList<>();

        // Spans arrive in event order, and each one is merged only into the last session. For
        // example, A 10:00–10:05 followed by A from 10:05:02 becomes one session, but any other
        // app in between starts a new one.
        for (Seg g : log.segs) {
            // Spans of the same app separated by less than REOPEN are one session.
            Seg seg = list.isEmpty() ? null : list.get(list.size() - 1);
            if (seg != null && seg.p.equals(g.p) && g.s - seg.e < REOPEN)
                seg.e = Math.max(seg.e, g.e);
            else list.add(new Seg(g.p, g.s, g.e));

            // Minutes per kind come from the raw spans, so merging does not change them.
            kinds.merge(kindCache.computeIfAbsent(g.p, x -> kindOf(x, browsers)),
                    (g.e - g.s) / 60_000.0, Double::sum);

            // Minutes per local hour, split at hour boundaries; 23:00–05:00 also counts as night.
            Calendar c = Calendar.getInstance();
            for (long t = g.s; t < g.e;) {
                c.setTimeInMillis(t);
                int h = c.get(Calendar.HOUR_OF_DAY);
                // Truncating t to the start of its hour and adding one hour gives the next hour
                // boundary. Example: 22:40–23:20 gives 20 minutes to hour 22 and 20 to hour 23,
                // and the latter also counts as night.
                c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
                long until = Math.min(g.e, c.getTimeInMillis() + 3_600_000L);
                double m = (until - t) / 60_000.0;
                hours[h] += m;
                if (h >= 23 || h < 5) night += m;
                t = until;
            }

            // First/last use are attributed to days starting at 4 am.
            int ds = (int) Math.floorDiv(g.s - day0 - 14_400_000L, 86_400_000L);
            int de = (int) Math.floorDiv(g.e - day0 - 14_400_000L, 86_400_000L);
            if (ds >= 0 && ds < n) first[ds] = Math.min(first[ds], g.s);
            if (de >= 0 && de < n) last[de] = Math.max(last[de], g.e);
        }

        Seg longest = null;
        double total = 0;
        Map<String, double[]> perApp = new HashMap<>();   // {minutes, count}
        // Session counts, totals and the longest session come from the merged list, not the raw
        // spans.
        for (Seg g : list) {
            double m = (g.e - g.s) / 60_000.0;
            total += m;
            if (longest == null || g.e - g.s > longest.e - longest.s) longest = g;
            // v[0] holds minutes and v[1] holds the session count. "sessAvg" is v[0]/v[1] per app,
            // rounded to one decimal.
            double[] v = perApp.computeIfAbsent(g.p, x -> new double[2]);
            v[0] += m; v[1]++;
        }

        try {
            // first/last are minutes from the day's start, -1 for no session.
            JSONArray jp = new JSONArray(), jf = new JSONArray(), jl = new JSONArray(), jh = new JSONArray();
            for (int d = 0; d < n; d++) {
                long dayStart = day0 + d * 86_400_000L;
                jp.put(picks[d]);
                // Integer division gives whole minutes from the day's start, which can exceed 1440
                // for late-night use.
                jf.put(first[d] == Long.MAX_VALUE ? -1 : (first[d] - dayStart) / 60_000);
                jl.put(last[d] == Long.MIN_VALUE ? -1 : (last[d] - dayStart) / 60_000);
            }
            // Rounded to one decimal; the same rule applies to the kinds below.
            for (double h : hours) jh.put(Math.round(h * 10) / 10.0);
            JSONObject jk = new JSONObject();
            for (Map.Entry<String, Double> k : kinds.entrySet())
                jk.put(k.getKey(), Math.round(k.getValue() * 10) / 10.0);
            JSONObject ja = new JSONObject();
            for (Map.Entry<String, double[]> x : perApp.entrySet())
                ja.put(x.getKey(), Math.round(x.getValue()[0] / x.getValue()[1] * 10) / 10.0);

            // "sessions" and "sessMin" count the merged sessions. "night" is the minutes between
            // 23:00 and 05:00, rounded.
            out.put("pickups", jp).put("first", jf).put("last", jl).put("hours", jh)
               .put("night", Math.round(night)).put("kinds", jk)
               .put("sessions", list.size()).put("sessMin", Math.round(total)).put("sessAvg", ja)
               .put("days", n).put("hasLock", !log.pickups.isEmpty());
            // "longest" is present only when at least one session exists. Its "t" is the session's
            // start in epoch ms.
            if (longest != null) out.put("longest", new JSONObject()
                    .put("pkg", longest.p).put("label", labelOf(longest.p))
                    .put("m", Math.round((longest.e - longest.s) / 60_000.0))
                    .put("t", longest.s));
        } catch (JSONException ignored) {}
        return out.toString();
    }

    @JavascriptInterface
    public boolean notifSupported() {
        try {
            // Checks whether NotifService is declared in this package's manifest.
            // NameNotFoundException means it is not.
            activity.getPackageManager().getServiceInfo(
                    new ComponentName(activity, NotifService.class), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @JavascriptInterface
    public boolean hasNotif() {
        // The secure setting holds the enabled listener components as flattened names. The check
        // is a substring match on this app's listener name, and a null setting reads as false.
        String on = Settings.Secure.getString(activity.getContentResolver(), "enabled_notification_listeners");
        return on != null && on.contains(new ComponentName(activity, NotifService.class).flattenToString());
    }

    @JavascriptInterface
    public void openNotif() {
        // Opens the system list of notification listeners, where the user can enable this app's
        // listener.
        ui(() -> activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
    }

    @JavascriptInterface
    public void setFilter(boolean on, String pkgsJson) {
        // Stores the flag and the raw JSON string without parsing it.
        prefs().edit().putBoolean("filterOn", on).putString("filterPkgs", pkgsJson).apply();
    }

    @JavascriptInterface
    public String filtered() { return prefs().getString("filtered", "[]"); }

    /**
     * Writes "[]" instead of removing the key, so reads after clearing match the default.
     */
    @JavascriptInterface
    public void clearFiltered() { prefs().edit().putString("filtered", "[]").apply(); }
}
