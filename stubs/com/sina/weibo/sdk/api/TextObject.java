package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK's text object, which is not served.
 */
public class TextObject {
    public String text;
}
