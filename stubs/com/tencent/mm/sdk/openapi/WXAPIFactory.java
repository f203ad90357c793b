// WeChat SDK stand-in (see README): only the members this app calls.
// It plays WeChat: sendReq answers by starting the app's wxapi.WXEntryActivity (WXPayEntryActivity
// for pay) with the answer in the intent: auth granted with a fresh code, share sent, pay cancelled.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.UUID;

public class WXAPIFactory {

    /**
     * appId and checkSignature are ignored here, whereas the SDK binds the API to that app id.
     */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                String pkg = context.getPackageName();
                boolean pay = req instanceof PayReq;
                Intent answer = new Intent().setClassName(pkg, pkg + (pay ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("wx_transaction", req.transaction)
                        .putExtra("wx_errCode", pay ? -2 : 0).putExtra("wx_errStr", pay ? "user cancelled" : null);
                if (req instanceof SendAuth.Req) {
                    answer.putExtra("wx_state", ((SendAuth.Req) req).state)
                            .putExtra("wx_code", UUID.randomUUID().toString().replace("-", ""));
                }
                context.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (!intent.hasExtra("wx_transaction")) {
                    return false;
                }
                BaseResp resp = new BaseResp() {};
                if (intent.hasExtra("wx_code")) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra("wx_code");
                    auth.state = intent.getStringExtra("wx_state");
                    resp = auth;
                }
                resp.transaction = intent.getStringExtra("wx_transaction");
                resp.errCode = intent.getIntExtra("wx_errCode", 0);
                resp.errStr = intent.getStringExtra("wx_errStr");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
