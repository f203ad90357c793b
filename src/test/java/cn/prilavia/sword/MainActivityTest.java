/*
 * Robolectric tests of MainActivity and its bridge, where WXAPIFactory answers each request by
 * starting the app's entry activity and a local HttpServer plays the picture and login hosts. Each
 * test launches the activity and calls bridge methods as the page would. It then delivers WeChat's
 * answer and checks the javascript: call the page receives, parsed as JSON, or the intents of the
 * update download. server and lastRequest hold per-test state, and stopServer clears both the
 * proxy properties and the server after each test.
 */
package cn.prilavia.sword;

import static cn.prilavia.sword.AppLauncher.bridge;
import static cn.prilavia.sword.AppLauncher.deliverWeChatAnswer;
import static cn.prilavia.sword.AppLauncher.downloads;
import static cn.prilavia.sword.AppLauncher.launch;
import static cn.prilavia.sword.AppLauncher.pageCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    HttpServer server;
    /**
     * This is written on the server's handler thread and read by the test; null means no request
     * has arrived since it was last cleared.
     */
    Uri lastRequest;

    /** A local server answering with status and body; it keeps the last request's URI. */
    int serve(int status, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which is returned below, so tests never collide
        // on a fixed port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            lastRequest = Uri.parse(exchange.getRequestURI().toString());
            // HttpServer treats -1 as no body, whereas 0 would mean chunked encoding of unknown
            // length, so an empty body gets -1 and any other body gets its exact length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    /** The login server behind WX_LOGIN_URL, reached through the JVM's proxy setting. */
    void serveLogin(int status, String body) throws Exception {
        // The proxy points at the loopback port that serve picked, so the login request lands here
        // and its path and query show up in lastRequest.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(serve(status, body.getBytes("utf-8"))));
    }

    @After
    public void stopServer() {
        // The proxy is cleared so that no later test sends HTTP traffic to a stopped server;
        // stop(0) closes at once.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Waits for the next page call, asserts that it targets fun, and parses its argument. It skips
     * "javascript:" (11 characters) and "(", then the last two characters; for onWXPayResponse (15
     * characters) the JSON starts at index 27.
     */
    static JSONObject page(MainActivity activity, String fun) throws Exception {
        String url = pageCall(activity);
        assertTrue(url, url.startsWith("javascript:" + fun + "("));
        return new JSONObject(url.substring(fun.length() + 12, url.length() - 2));
    }

    /**
     * A share must start an entry activity and end in onWXShareResponse with code 0 and the same
     * scene name the page sent.
     */
    static void assertShared(MainActivity activity, String where) throws Exception {
        assertTrue(deliverWeChatAnswer(activity));
        JSONObject answer = page(activity, "onWXShareResponse");
        assertEquals(0, answer.getInt("code"));
        assertEquals(where, answer.getString("where"));
    }

    /**
     * One full login: WXAPIFactory answers auth with a fresh code, the entry activity hands it to
     * the bridge, and the argument of onWXLoginResponse is returned.
     */
    static JSONObject login(MainActivity activity) throws Exception {
        bridge(activity).wxLogin();
        assertTrue(deliverWeChatAnswer(activity));
        return page(activity, "onWXLoginResponse");
    }

    /**
     * Idling the main looper lets the registered completion receiver run before the test checks
     * anything.
     */
    static void downloadComplete(MainActivity activity, long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startGivesThePageTheBridgeAndLoadsHome() {
        // Without update extras, no UpdateManager is made, so nothing is enqueued.
        MainActivity activity = launch(null, null);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertEquals(WXInstBridge.getInstance(), bridge(activity));
        assertEquals(activity.getString(R.string.home_url), shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(0, downloads(activity).getRequestCount());
    }

    @Test
    public void updateDownloadsIntoDownloadsAndInstallsThatFile() {
        // An unmounted card with full update extras must enqueue nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Intent intent = new Intent().putExtra("verName", "2.0").putExtra("pkgUrl", "http://dl.mobile.example/sword-2.0.apk");
        assertEquals(0, downloads(Robolectric.buildActivity(MainActivity.class, intent).setup().get()).getRequestCount());

        // Once the card is mounted, the first request's title and description carry the version.
        MainActivity activity = launch("2.0", "http://dl.mobile.example/app/sword-2.0.apk");
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads(activity).getRequest(0));
        assertEquals("Sword 2.0", request.getTitle().toString());
        assertEquals("Downloading version 2.0", request.getDescription().toString());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        request.setTotalSize(-1); // the first change, before the server gives the size
        // The change reaches the observer registered on CONTENT_URI, and with the size still
        // unknown the dialog must stay open.
        activity.getContentResolver().notifyChange(UpdateManager.CONTENT_URI, null);
        assertTrue(progress.isShowing());

        // A completion for an id other than the request's, here 5, must start nothing; id 0
        // belongs to this test's request and triggers the install.
        downloadComplete(activity, 5);
        assertNull(shadowOf(activity).getNextStartedActivity());
        downloadComplete(activity, 0);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets the exact file that was downloaded: the public Downloads folder plus
        // the last path segment of pkgUrl.
        assertEquals(request.getDestination(), install.getData());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/sword-2.0.apk",
                install.getData().getPath());
        // After the install, the dialog is closed and the observer is gone; a second activity with
        // the same extras also leaves no observer once onDestroy has run.
        assertFalse(progress.isShowing());
        assertTrue(shadowOf(activity.getContentResolver()).getContentObservers(UpdateManager.CONTENT_URI).isEmpty());
        MainActivity closed = Robolectric.buildActivity(MainActivity.class, intent).setup().destroy().get();
        assertTrue(shadowOf(closed.getContentResolver()).getContentObservers(UpdateManager.CONTENT_URI).isEmpty());
    }

    @Test
    public void shareTextReachesThePage() throws Exception {
        MainActivity activity = launch(null, null);
        // Empty text must start no WeChat answer at all.
        bridge(activity).wxShareText("{\"where\":\"Timeline\",\"text\":\"\"}");
        assertFalse(deliverWeChatAnswer(activity));

        bridge(activity).wxShareText("{\"where\":\"Timeline\",\"text\":\"hello\"}");
        assertShared(activity, "Timeline");
    }

    @Test
    public void shareNewsWithABigPictureReachesThePage() throws Exception {
        // Seeded noise over 200x200 pixels (120 000 bytes of RGB) barely compresses, so the PNG
        // the bridge fetches for the thumbnail is large.
        BufferedImage picture = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int i = 0; i < 200 * 200; i++) {
            picture.setRGB(i % 200, i / 200, random.nextInt());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        int port = serve(200, png.toByteArray());

        MainActivity activity = launch(null, null);
        bridge(activity).wxShareNews("{\"where\":\"Session\",\"url\":\"http://m.mobile.example/1\",\"title\":\"News\","
                + "\"desc\":\"A story\",\"picurl\":\"http://127.0.0.1:" + port + "/pic.png\"}");
        // The path proves the bridge downloaded the picture from picurl before sharing.
        assertEquals("/pic.png", lastRequest.getPath());
        assertShared(activity, "Session");
    }

    @Test
    public void payAnswerReachesThePage() throws Exception {
        MainActivity activity = launch(null, null);
        // order holds the rest of a pay request's JSON after the appid value.
        String order = "\",\"partnerid\":\"p1\",\"prepayid\":\"pp1\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n1\","
                + "\"timestamp\":\"1700000000\",\"sign\":\"s1\"}";
        // An appid other than the app's wx_appid must start no WeChat answer.
        bridge(activity).wxPay("{\"appid\":\"wxother" + order);
        assertFalse(deliverWeChatAnswer(activity));

        bridge(activity).wxPay("{\"appid\":\"" + activity.getString(R.string.wx_appid) + order);
        // WXAPIFactory answers every pay request with errCode -2, which the page must receive as
        // code 1 with the wx_pay_fail text.
        assertTrue(deliverWeChatAnswer(activity));
        JSONObject answer = page(activity, "onWXPayResponse");
        assertEquals(1, answer.getInt("code"));
        assertEquals(activity.getString(R.string.wx_pay_fail), answer.getString("msg"));
    }

    @Test
    public void goBackReturnsToTheFirstPage() {
        MainActivity activity = launch(null, null);
        // the WebView's history once the home page and a second one have loaded
        shadowOf(activity.webView).pushEntryToHistory(activity.getString(R.string.home_url));
        shadowOf(activity.webView).pushEntryToHistory("http://m.mobile.example/second");
        // After these two entries, goBack must land on the home page.
        bridge(activity).goBack();
        assertEquals(activity.getString(R.string.home_url), activity.webView.getUrl());
    }

    @Test
    public void loginSendsCkeyAndGivesTheServerJsonToThePage() throws Exception {
        // The server's JSON body must reach the page's onWXLoginResponse unchanged.
        serveLogin(200, "{\"code\":0,\"user\":\"u1\"}");
        MainActivity activity = launch(null, null);
        JSONObject answer = login(activity);
        assertEquals(0, answer.getInt("code"));
        assertEquals("u1", answer.getString("user"));

        // ckey must be the MD5 hex of appid, wx_appid, code, cid and platform joined in that
        // order, then the app key; for example values a, b, c, d, e with key k hash "abcdek".
        assertEquals("/weixin/wxMobileLogin.do", lastRequest.getPath());
        String signed = "";
        for (String name : new String[] {"appid", "wx_appid", "code", "cid", "platform"}) {
            signed += lastRequest.getQueryParameter(name);
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest((signed + activity.getString(R.string.appkey)).getBytes("utf-8"));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), lastRequest.getQueryParameter("ckey"));
    }

    @Test
    public void loginErrorsReachThePage() throws Exception {
        // A 500 with no body must reach the page as code 1 with the wx_request_error text.
        serveLogin(500, "");
        MainActivity activity = launch(null, null);
        JSONObject answer = login(activity);
        assertEquals(1, answer.getInt("code"));
        assertEquals(activity.getString(R.string.wx_request_error), answer.getString("msg"));

        // WeChat's answer when the user denies, then one for another state than the one sent
        bridge(activity).wxLogin();
        // The request intent is taken by hand and answered directly, so the bridge's own
        // transaction and state can be echoed back with a chosen result.
        Intent wx = shadowOf(activity).getNextStartedActivity();
        // A denial with errCode -4 and no code must reach the page as code 2 with the
        // wx_login_fail text.
        bridge(activity).onAuthResponse(wx.getStringExtra("wx_transaction"), -4, "denied", null, wx.getStringExtra("wx_state"));
        answer = page(activity, "onWXLoginResponse");
        assertEquals(2, answer.getInt("code"));
        assertEquals(activity.getString(R.string.wx_login_fail), answer.getString("msg"));

        // lastRequest is cleared so that any login request caused by the next answer would show
        // up.
        lastRequest = null;
        String before = shadowOf(activity.webView).getLastLoadedUrl();
        bridge(activity).wxLogin();
        wx = shadowOf(activity).getNextStartedActivity();
        // "another" differs from the state the bridge sent, so the bridge must drop this answer.
        bridge(activity).onAuthResponse(wx.getStringExtra("wx_transaction"), 0, null, "c1", "another");
        // Waiting 500 ms and then idling gives any background request or posted page call time to
        // appear, so the two checks below confirm that nothing happened.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, shadowOf(activity.webView).getLastLoadedUrl());
        assertNull(lastRequest);
    }
}
