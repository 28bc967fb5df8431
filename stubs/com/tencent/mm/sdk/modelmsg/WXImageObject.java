package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's image object, which is not served: the image bytes the app sets.
 */
public class WXImageObject {
    public byte[] imageData;
}
