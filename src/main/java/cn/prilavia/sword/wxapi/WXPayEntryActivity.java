/*
 * Keeps WXEntryActivity's onCreate but sends every answer, whatever its type, to the bridge's
 * onPayResponse.
 */
package cn.prilavia.sword.wxapi;

import cn.prilavia.sword.WXInstBridge;

import com.tencent.mm.sdk.modelbase.BaseResp;

/** Where WeChat delivers its answer to pay. */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        WXInstBridge.getInstance().onPayResponse(resp.transaction, resp.errCode, resp.errStr);
    }
}
