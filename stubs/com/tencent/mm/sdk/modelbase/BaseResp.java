// WeChat SDK stand-in (see README): only the members this app calls.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String errStr;
    public String transaction;
}
