/*
 * Connects a WebView page to the wxapi SDK for login, sharing and payment, and reports results to
 * the page by running named JavaScript callbacks. The page calls the @JavascriptInterface methods,
 * which build SDK requests tagged with a fresh id from newTransaction. Responses come back through
 * onAuthResponse, onSendMsgResponse and onPayResponse; the share and login handlers act only when
 * the id matches curTransaction, so starting a new request makes the earlier response be ignored.
 * Login also checks a random state value, then trades the returned code with the login server on a
 * background thread. getInstance returns the bridge last created by initWXInstBridge.
 */
package cn.prilavia.sword;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cat.net.HTTPClient;
import cat.util.MiscUtil;
import cat.util.Random;
import cat.util.crypto.MD5;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WXInstBridge {

    /**
     * onAuthResponse appends appid, wx_appid, code, cid, platform and ckey to this endpoint as
     * query parameters.
     */
    public static final String WX_LOGIN_URL = "http://login.mobile.example/weixin/wxMobileLogin.do";

    /**
     * Null until initWXInstBridge runs; each later call replaces it.
     */
    static WXInstBridge instance = null;

    static WXInstBridge initWXInstBridge(Context context, WebView webView, String appid, String appkey, String wx_appid){
        WXInstBridge inst = new WXInstBridge(context, webView, appid, appkey, wx_appid);
        instance = inst;
        return inst;
    }

    public static WXInstBridge getInstance(){
        return instance;
    }

    /**
     * Id of the request awaiting a response; the handlers reset it to empty once they accept a
     * response.
     */
    private String curTransaction = "";
    /**
     * Random state sent with the login request; onAuthResponse proceeds only if the response
     * carries the same value.
     */
    private String curState = "";
    /**
     * The "where" value of the pending share, returned to the page in onSendMsgResponse.
     */
    private String curShareWhere = "";

    private Context context;
    private WebView webView;
    private String appid, appkey, wx_appid;
    private IWXAPI wxapi;

    WXInstBridge(Context context, WebView webView, String appid, String appkey, String wx_appid){
        this.context = context;
        this.webView = webView;
        this.appid = appid;
        this.appkey = appkey;
        this.wx_appid = wx_appid;
        // Creates the SDK handle and registers wx_appid, which must happen before any sendReq
        // call.
        wxapi = WXAPIFactory.createWXAPI(context, wx_appid, true);
        wxapi.registerApp(wx_appid);
    }

    public Context getContext(){
        return this.context;
    }

    /**
     * Posts to the WebView's thread because the login worker thread also calls this method. The
     * JSON is pasted in as raw script: fun "onWXPayResponse" with {"code":0} runs
     * onWXPayResponse({"code":0});.
     */
    public void callJsFunction(final String fun, final String json){
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:"+fun +"("+ json +");");
            }
        });
    }

    /**
     * If encoding throws, the input is returned unchanged; utf-8 is a standard charset, so that
     * branch is not expected to run.
     */
    public String urlEncode(String value) {
        try {
            value = URLEncoder.encode(value, "utf-8");
        }
        catch (Exception e) {
        }
        return value;
    }

    public void onSendMsgResponse(String transaction, int errCode, String errMsg){
        // Clears both fields before reporting, so a repeated callback for the same id reports
        // nothing. On error, errCode -2 with errMsg "x" yields "more" set to "-2:x".
        if (curTransaction.equals(transaction)) {
            curTransaction = "";
            String shareType = curShareWhere;
            curShareWhere = "";

            Map<String, Object> ret = new HashMap<String, Object>();
            ret.put("where", shareType);
            if(errCode==0){
                ret.put("code", 0);
            }
            else {
                ret.put("code", 1);
                ret.put("msg", context.getString(R.string.wx_share_fail));
                ret.put("more", errCode+":"+errMsg);
            }

            callJsFunction("onWXShareResponse", new JSONObject(ret).toString());
        }
    }

    /**
     * errCode 0 with a matching state starts the server exchange. A nonzero errCode reports code
     * 2. A state mismatch reports nothing.
     */
    public void onAuthResponse(String transaction, int errCode, String errMsg, final String code, String state){
        if (curTransaction.equals(transaction)) {
            curTransaction = "";
            if (errCode==0) {
                if(curState.equals(state)) {
                    curState = "";
                    new Thread(){
                        @Override
                        public void run() {
                            // A random 16-character cid is sent and also mixed into ckey, so every
                            // request's key is different.
                            String cid = Random.nextString(16);
                            String platform = "android";

                            HTTPClient client = new HTTPClient();
                            try {
                                String url = MiscUtil.addURLQueryParam(WX_LOGIN_URL, "appid", appid);
                                url = MiscUtil.addURLQueryParam(url, "wx_appid", urlEncode(wx_appid));
                                url = MiscUtil.addURLQueryParam(url, "code", urlEncode(code));
                                url = MiscUtil.addURLQueryParam(url, "cid", urlEncode(cid));
                                url = MiscUtil.addURLQueryParam(url, "platform", platform);
                                // ckey= MD5(appid+wx_appid+code+cid+platform+appkey)
                                String ckey = MD5.getMD5HexDigest((appid + wx_appid + code + cid + platform + appkey).getBytes("utf-8"));
                                url = MiscUtil.addURLQueryParam(url, "ckey", ckey);
                                client.setRequest(url);
                                client.connect();
                                int repCode = client.getResponseCode();
                                String repMsg = client.getResponseMessage();
                                // A non-200 status jumps to the catch block, so the page receives
                                // code 1 with the status message in "more".
                                if (repCode != HttpURLConnection.HTTP_OK) {
                                    throw new RuntimeException(repMsg);
                                }
                                // The server's response body is passed to the page unchanged as
                                // the callback argument.
                                String json = new String(client.getContent(), "utf-8");
                                callJsFunction("onWXLoginResponse", json);
                            }
                            catch (Exception e){
                                Map<String, Object> ret = new HashMap<String, Object>();
                                ret.put("code", 1);
                                ret.put("msg", context.getString(R.string.wx_request_error));
                                ret.put("more", e.getMessage());
                                callJsFunction("onWXLoginResponse", new JSONObject(ret).toString());
                            }
                            finally {
                                // Closes the client on both the success and the failure path.
                                client.close();
                            }
                        }
                    }.start();
                }
            }
            else {
                Map<String, Object> ret = new HashMap<String, Object>();
                ret.put("code", 2);
                ret.put("msg", context.getString(R.string.wx_login_fail));
                ret.put("more", errCode+":"+errMsg);
                callJsFunction("onWXLoginResponse", new JSONObject(ret).toString());
            }
        }
    }

    public void onPayResponse(String transaction, int errCode, String errMsg){
        // Clears curTransaction without comparing ids, so every pay response is reported to the
        // page.
        curTransaction = "";
        Map<String, Object> ret = new HashMap<String, Object>();
        if(errCode==0){
            ret.put("code", 0);
        }
        else {
            ret.put("code", 1);
            ret.put("msg", context.getString(R.string.wx_pay_fail));
            ret.put("more", errCode+":"+errMsg);
        }

        callJsFunction("onWXPayResponse", new JSONObject(ret).toString());
    }

    @JavascriptInterface
    public void wxLogin(){
        // A new state is made for each attempt; newTransaction then replaces the pending id, so a
        // response to an earlier login fails the id check.
        curState = Random.nextString(32);
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = curState;
        req.transaction = newTransaction();
        wxapi.sendReq(req);
    }

    @JavascriptInterface
    public void wxShareText(final String jsonStr){
        // Expects {"where":...,"text":...}; a missing key or malformed JSON returns quietly
        // without calling back to the page.
        if(jsonStr!=null && jsonStr.length()!=0) {
            String where, text;

            try {
                JSONObject json = new JSONObject(jsonStr);
                where = json.getString("where");
                text = json.getString("text");
            }
            catch (Exception e){
                return;
            }

            if(text!=null && text.length()!=0) {
                WXTextObject textObj = new WXTextObject();
                textObj.text = text;

                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = textObj;
                msg.description = text;

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = newTransaction();
                req.message = msg;
                // A "where" of Timeline, in any letter case, selects the timeline scene; any other
                // value sends to a session.
                req.scene = "Timeline".equalsIgnoreCase(where)?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;

                wxapi.sendReq(req);
                // Stored so that onSendMsgResponse can tell the page which target the result
                // belongs to.
                curShareWhere = where;
            }
        }
    }

    @JavascriptInterface
    public void wxShareNews(final String jsonStr){
        if(jsonStr!=null && jsonStr.length()!=0) {
            String where, url, title, desc, picurl;

            try {
                JSONObject json = new JSONObject(jsonStr);
                where = json.getString("where");
                url = json.getString("url");
                title = json.getString("title");
                desc = json.getString("desc");
                picurl = json.getString("picurl");
            }
            catch (Exception e){
                return;
            }

            if(url!=null && url.length()!=0) {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;

                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                msg.description = desc;

                // The thumbnail is fetched in place with a 10000 ms connect timeout; any failure
                // or a non-200 status leaves thumb null.
                Bitmap thumb = null;
                if(picurl!=null && picurl.length()>0) {
                    try {
                        URL pic = new URL(picurl);
                        HttpURLConnection conn = (HttpURLConnection) pic.openConnection();
                        try {
                            conn.setConnectTimeout(10000);
                            conn.setRequestMethod("GET");
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                InputStream inputStream = conn.getInputStream();
                                thumb = BitmapFactory.decodeStream(inputStream);
                                inputStream.close();
                            }
                        }
                        finally {
                            conn.disconnect();
                        }
                    }
                    catch (Exception e) {
                    }
                }
                if(thumb==null){
                    // Falls back to the launcher icon, so the thumbnail is never null after this
                    // point.
                    thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                }
                byte[] imgbytes = bmpToByteArray(thumb, false);
                // Worked example: a 98304-byte PNG gives rate 4 and len 2, so a 200×200 image is
                // reduced to 100×100, a quarter of the pixels.
                if(imgbytes.length>24*1024){
                    // 缩略图大小上限设为24k
                    // 缩放大小为原来的 1/sqrt{len/maxlen}
                    final int maxlen = 24*1024;
                    double rate = imgbytes.length*1.0/maxlen;
                    double len = Math.sqrt(rate);
                    Bitmap thumb2 = ThumbnailUtils.extractThumbnail(thumb, (int)(thumb.getWidth()/len), (int)(thumb.getHeight()/len));
                    // The original is freed once the scaled copy exists; bmpToByteArray then frees
                    // thumb2 after compressing it.
                    thumb.recycle();
                    msg.thumbData = bmpToByteArray(thumb2, true);
                }
                else{
                    msg.thumbData = imgbytes;
                    thumb.recycle();
                }

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = newTransaction();
                req.message = msg;
                req.scene = "Timeline".equalsIgnoreCase(where)?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;

                wxapi.sendReq(req);
                curShareWhere = where;
            }
        }
    }

    @JavascriptInterface
    public void wxPay(final String jsonStr){
        if(jsonStr!=null && jsonStr.length()!=0) {
            // These locals shadow the fields; appid here is the value sent by the page.
            String appid, partnerid, prepayid, package_, noncestr, timestamp, sign;

            try {
                JSONObject json = new JSONObject(jsonStr);
                appid = json.getString("appid");
                partnerid = json.getString("partnerid");
                prepayid = json.getString("prepayid");
                package_ = json.getString("package");
                noncestr = json.getString("noncestr");
                timestamp = json.getString("timestamp");
                sign = json.getString("sign");
            }
            catch (Exception e){
                return;
            }

            // A request is sent only if the page's appid equals wx_appid and partnerid, prepayid
            // and sign are non-empty; otherwise it is dropped without a callback.
            if(wx_appid.equals(appid) && partnerid.length()!=0
                    && prepayid.length()!=0 && sign.length()!=0) {

                PayReq req = new PayReq();
                req.transaction = newTransaction();
                req.appId = wx_appid;
                req.partnerId = partnerid;
                req.prepayId = prepayid;
                req.nonceStr = noncestr;
                req.timeStamp = timestamp;
                req.packageValue = package_;
                req.sign = sign;

                wxapi.sendReq(req);
            }
        }
    }

    @JavascriptInterface
    public void goBack(){
        // Goes back only when the WebView has history; otherwise the call does nothing.
        if(webView.canGoBack()){
            webView.goBack();
        }
    }

    protected String newTransaction(){
        // Ten random characters followed by the current time in milliseconds; the id is also kept
        // as the pending id the response handlers compare against.
        curTransaction = Random.nextString(10) + System.currentTimeMillis();
        return curTransaction;
    }

    /**
     * Compresses to PNG, a lossless format that ignores the quality value of 100. needRecycle
     * frees bmp after compression; callers pass false when they still need the bitmap.
     */
    private static byte[] bmpToByteArray(final Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray(); 
        try {
            output.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    } 

}
