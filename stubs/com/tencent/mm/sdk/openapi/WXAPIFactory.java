package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the WeChat SDK's send API, which is not served and needs the WeChat app: every
 * request it is handed is kept in sentRequests, so a run can read what would have been sent.
 */
public class WXAPIFactory {

    public interface IWXAPI {
        boolean sendReq(SendMessageToWX.Req req);
    }

    public static final List<SendMessageToWX.Req> sentRequests =
            Collections.synchronizedList(new ArrayList<SendMessageToWX.Req>());

    public static IWXAPI createWXAPI(Context context) {
        return new IWXAPI() {
            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                return sentRequests.add(req);
            }
        };
    }
}
