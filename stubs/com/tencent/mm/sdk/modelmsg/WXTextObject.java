// WeChat SDK stand-in (see README): only the members this app calls.
package com.tencent.mm.sdk.modelmsg;

/**
 * Empty text is accepted in this stub, unlike the SDK, whose check refuses it.
 */
public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;
}
