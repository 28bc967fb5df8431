package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's media message, which is not served: the fields the app sets.
 */
public class WXMediaMessage {
    public WXImageObject mediaObject;
    public byte[] thumbData;
    public String description;
}
