/*
 * Receives WeChat's answers. onCreate passes the starting intent to the WeChat API, which calls
 * onResp, and then the activity finishes because it shows nothing. An auth answer goes to the
 * bridge's onAuthResponse with its code and state. Any other answer is treated as a share result,
 * and requests from WeChat are ignored.
 */
package cn.prilavia.sword.wxapi;

import android.app.Activity;
import android.os.Bundle;

import cn.prilavia.sword.R;
import cn.prilavia.sword.WXInstBridge;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/** Where WeChat delivers its answers to login and share. */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, getString(R.string.wx_appid), true).handleIntent(getIntent(), this);
        // handleIntent has already delivered the answer through onResp, so finishing here loses
        // nothing.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            WXInstBridge.getInstance().onAuthResponse(resp.transaction, resp.errCode, resp.errStr, auth.code, auth.state);
        }
        else {
            WXInstBridge.getInstance().onSendMsgResponse(resp.transaction, resp.errCode, resp.errStr);
        }
    }
}
