// WeChat SDK stand-in (see README): only the members this app calls.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
