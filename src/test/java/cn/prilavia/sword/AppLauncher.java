/*
 * Runs MainActivity under Robolectric and traces one WeChat round trip. The test calls a bridge
 * method as the page would, then launches the entry activity named in the intent the WeChat API
 * started, and runs the main looper until the bridge answers the page with a javascript: URL. The
 * start test reads verName, pkgUrl, call and arg from system properties and prints each stage.
 */
package cn.prilavia.sword;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the app in its host, Robolectric (see README); its name keeps it out of the normal test run. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    static MainActivity launch(String verName, String pkgUrl) {
        // The card is set as mounted so the update path can run; the update test shows that an
        // unmounted card enqueues no download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("verName", verName).putExtra("pkgUrl", pkgUrl);
        // setup() drives create, start and resume, so the home page is loaded and any download is
        // enqueued before this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The page's object under "WXInstBridge". */
    static WXInstBridge bridge(MainActivity activity) {
        // Robolectric's shadow keeps objects added with addJavascriptInterface by name, so this
        // returns exactly what the page sees.
        return (WXInstBridge) shadowOf(activity.webView).getJavascriptInterface("WXInstBridge");
    }

    /** Android's part when WeChat answers: starts the activity WeChat named. Returns false when none was started. */
    static boolean deliverWeChatAnswer(Activity activity) throws Exception {
        // getNextStartedActivity removes the oldest started intent, so each call uses up one
        // answer; null means nothing was started, for example after a share with empty text.
        Intent answer = shadowOf(activity).getNextStartedActivity();
        if (answer == null) {
            return false;
        }
        // Building the named entry activity runs its onCreate, which reads the answer extras and
        // calls into the bridge.
        Robolectric.buildActivity(Class.forName(answer.getComponent().getClassName()).asSubclass(Activity.class), answer).setup();
        return true;
    }

    static ShadowDownloadManager downloads(Context context) {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Runs the main looper until the page gets a javascript: call (or 10 s pass) and gives that URL. */
    static String pageCall(MainActivity activity) throws Exception {
        // Polls every 20 ms for up to 10 s because the answer can be posted to the main looper
        // later, for example after the login request; idle() runs whatever has been posted so far.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(activity.webView).getLastLoadedUrl();
            if (url.startsWith("javascript:")) {
                return url;
            }
        }
        // Gives null when no javascript: URL was loaded within 10 s.
        return null;
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch(System.getProperty("verName"), System.getProperty("pkgUrl"));
        System.out.println("page loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("bridge given to the page as: " + (bridge(activity) == WXInstBridge.getInstance() ? "WXInstBridge" : "-"));
        // A request exists only when both properties were given.
        if (downloads(activity).getRequestCount() > 0) {
            ShadowDownloadManager.ShadowRequest download = shadowOf(downloads(activity).getRequest(0));
            System.out.println("download enqueued: " + download.getTitle() + " -> " + download.getDestination());
        }
        // call names a public WXInstBridge method that takes no argument, or one String when arg
        // is set, for example -Dcall=wxShareText -Darg={...}. Any other shape throws
        // NoSuchMethodException.
        String call = System.getProperty("call"), arg = System.getProperty("arg");
        if (call != null) {
            if (arg == null) {
                WXInstBridge.class.getMethod(call).invoke(bridge(activity));
            } else {
                WXInstBridge.class.getMethod(call, String.class).invoke(bridge(activity), arg);
            }
            // If the call started a WeChat answer, this prints the page call it led to (null after
            // 10 s); otherwise it prints the unchanged last URL.
            System.out.println("page now at: " + (deliverWeChatAnswer(activity) ? pageCall(activity)
                    : shadowOf(activity.webView).getLastLoadedUrl()));
        }
    }
}
