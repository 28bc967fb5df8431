package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for Umeng's update service, which is not served: it checks for nothing and does nothing.
 */
public class UmengUpdateAgent {

    public static void silentUpdate(Context context) {
    }
}
