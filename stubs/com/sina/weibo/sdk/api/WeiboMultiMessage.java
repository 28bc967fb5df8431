package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK's message, which is not served: the parts the app sets.
 */
public class WeiboMultiMessage {
    public ImageObject mediaObject;
    public TextObject textObject;
}
