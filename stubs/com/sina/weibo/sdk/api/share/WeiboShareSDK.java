package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Weibo SDK's share API, which is not served and needs the Weibo app: every
 * request it is handed is kept in sentRequests, so a run can read what would have been sent.
 */
public class WeiboShareSDK {

    public interface IWeiboShareAPI {
        boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);
    }

    public static final List<SendMultiMessageToWeiboRequest> sentRequests =
            Collections.synchronizedList(new ArrayList<SendMultiMessageToWeiboRequest>());

    public static IWeiboShareAPI createWeiboAPI(Context context) {
        return new IWeiboShareAPI() {
            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
                return sentRequests.add(request);
            }
        };
    }
}
