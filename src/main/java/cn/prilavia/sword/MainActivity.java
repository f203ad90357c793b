/*
 * Shows the home page in a JavaScript-enabled WebView and gives the page a WXInstBridge under the
 * name WXInstBridge. When the launch intent carries both verName and pkgUrl, it creates an
 * UpdateManager and starts the update if checkSDCard passes. onDestroy then unregisters that
 * manager's download observer, if it has one.
 */
package cn.prilavia.sword;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

    WebView webView;
    UpdateManager updateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links load inside this WebView instead of being handed to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        WXInstBridge bridge = WXInstBridge.initWXInstBridge(this, webView, getString(R.string.appid),
                getString(R.string.appkey), getString(R.string.wx_appid));
        // Objects injected this way appear only from the next page load, so this must come before
        // loadUrl.
        webView.addJavascriptInterface(bridge, "WXInstBridge");
        webView.loadUrl(getString(R.string.home_url));

        Intent intent = getIntent();
        String verName = intent.getStringExtra("verName");
        String pkgUrl = intent.getStringExtra("pkgUrl");
        if (verName != null && pkgUrl != null) {
            updateManager = new UpdateManager(this, verName, pkgUrl);
            if (updateManager.checkSDCard()) {
                updateManager.startUpdateApp();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (updateManager != null && updateManager.downloadObserver != null) {
            getContentResolver().unregisterContentObserver(updateManager.downloadObserver);
        }
        super.onDestroy();
    }
}
