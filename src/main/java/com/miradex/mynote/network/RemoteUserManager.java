/*
 * Talks to the remote user service. oauth, login and register each queue a POST whose JSON goes in
 * the "param" form field, then block on a RequestFuture until a response or a timeout. Two
 * optional ErrorListener callbacks report login and registration failures. The
 * RemoteContentManager hooks build a get_user retrieval URL, update the first user passed in, and
 * map User fields to and from JSON through parse and format. feedback first fetches a token
 * asynchronously through CurrentUser, then posts the text without blocking.
 */
package com.miradex.mynote.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.miradex.mynote.database.CurrentUser;
import com.miradex.mynote.database.User;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteUserManager extends RemoteContentManager<User> {

    private final static String TAG = "RemoteUserManager";

    /**
     * Called by login with the server's errno whenever no token comes back.
     */
    private ErrorListener getTokenError;

    /**
     * Called by register only on timeout, always with -1.
     */
    private ErrorListener registerError;

    public RemoteUserManager(Context context) {
        super(context);
    }

    /**
     * Returns the "uid" from the response, or null on a missing key, a parse error, an interrupt,
     * a failed request or a 10 second timeout.
     */
    public String oauth(final String openid, final String src) {

        RequestFuture<String> future = RequestFuture.newFuture();
        final String url = NetworkConstants.User.URL;
        Request<String> req = new StringRequest(Request.Method.POST, url, future, future) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("op", "oauth");
                    jObj.put("passwd", openid);
                    jObj.put("source", src);
                    jObj.put("openid", openid);
                } catch (JSONException e) {
                    MobclickAgent.reportError(context, e);
                    e.printStackTrace();
                }
                map.put("param", jObj.toString());
                Log.d(TAG, "User oauth url: " + url);
                return map;
            }
        };
        // The request is queued through the shared singleton; the future.get below blocks the
        // calling thread until Volley delivers a response or an error.
        singleton.addToRequestQueue(req);
        String result = null;
        try {
            String response = future.get(10, TimeUnit.SECONDS);
            JSONObject jResponse = new JSONObject(response);
            if (jResponse.has("uid")) {
                result = jResponse.getString("uid");
            }
        } catch (InterruptedException | ExecutionException | JSONException e) {
            e.printStackTrace();
            MobclickAgent.reportError(context, e);
        } catch (TimeoutException e) {
            Log.e(TAG, "Oauth user timeout");
            MobclickAgent.reportError(context, e);
        }
        return result;
    }

    /**
     * Needs both a remote id and a password, otherwise returns null without a request. It returns
     * the raw response string only when errno is 0 or absent and a "token" key exists:
     * {"errno":0,"token":"t"} is returned, {"errno":3} calls getTokenError with 3, and {} calls it
     * with 0.
     */
    public String login(final User user) {
        String response = null;
        JSONObject jObject;
        if (user.getRemoteId() != null && user.getPassword() != null) {
            try {
                jObject = new JSONObject();
                jObject.put("uid", user.getRemoteId());
                jObject.put("passwd", user.getPassword());
                jObject.put("op", "get_token");
                RequestFuture<String> future = RequestFuture.newFuture();
                final String url = NetworkConstants.User.URL;
                final JSONObject jObj = jObject;
                Request<String> req = new StringRequest(Request.Method.POST, url, future, future) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> map = new HashMap<>();
                        map.put("param", jObj.toString());
                        return map;
                    }
                };
                // Unlike the other calls, the queued request is also attached to the future
                // through setRequest, so cancelling the future cancels the request.
                future.setRequest(singleton.getRequestQueue().add(req));
                response = future.get(NetworkConstants.TIME_OUT_THRESHOLD, TimeUnit.SECONDS);

                jObject = new JSONObject(response);
                int errno = 0;
                if (jObject.has("errno")) {
                    errno = jObject.getInt("errno");
                }
                if (errno == 0 && jObject.has("token")) {
                    return response;
                }
                else {
                    if (getTokenError != null) {
                        getTokenError.onError(errno);
                    }
                }

            } catch (JSONException | InterruptedException | ExecutionException e) {
                e.printStackTrace();
                MobclickAgent.reportError(context, e);
            } catch (TimeoutException e) {
                MobclickAgent.reportError(context, e);
                Log.e(TAG, "User login timeout");
            }
        }
        return null;
    }

    /**
     * A null user or a missing id or password returns false with no request. Otherwise the result
     * starts true and becomes false only on a positive errno, an exception, or the 5 second
     * timeout.
     */
    public boolean register(final User user) {
        boolean result = false;
        if (user != null && user.getRemoteId() != null && user.getPassword() != null) {
            result = true;
            RequestFuture<String> future = RequestFuture.newFuture();
            final String url = NetworkConstants.User.URL;
            Request<String> req = new StringRequest(Request.Method.POST, url, future, future) {
                @Override
                public Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    JSONObject jParam = null;
                    try {
                        jParam = new JSONObject();
                        jParam.put("op", "insert");
                        jParam.put("uid", user.getRemoteId());
                        jParam.put("passwd", user.getPassword());
                        map.put("param", jParam.toString());
                    } catch (JSONException e) {
                        MobclickAgent.reportError(context, e);
                        e.printStackTrace();
                    }
                    return map;
                }
            };
            singleton.addToRequestQueue(req);
            try {
                String response = future.get(5, TimeUnit.SECONDS);
                JSONObject jResponse = new JSONObject(response);
                if (jResponse.has("errno")) {
                    int errno = jResponse.getInt("errno");
                    // Only a positive errno marks failure; it is logged, for example as "Err No.:
                    // 2; Err Info: taken".
                    if (errno > 0) {
                        StringBuilder builder = new StringBuilder("Err No.: ").append(errno);
                        if (jResponse.has("errinfo")) {
                            builder.append("; Err Info: ").append(jResponse.getString("errinfo"));
                        }
                        Log.e(TAG, builder.toString());
                        result = false;
                    }
                }

            } catch (InterruptedException | ExecutionException | JSONException e) {
                MobclickAgent.reportError(context, e);
                e.printStackTrace();
                result = false;
            } catch (TimeoutException e) {
                // A timeout is the only case that calls registerError; other failures just return
                // false.
                Log.e(TAG, "User register timeout");
                if (registerError != null) {
                    registerError.onError(-1);
                }
                MobclickAgent.reportError(context, e);
                result = false;
            }
        }
        return result;
    }

    public void setGetTokenError(ErrorListener getTokenError) {
        this.getTokenError = getTokenError;
    }

    public void setRegisterError(ErrorListener registerError) {
        this.registerError = registerError;
    }

    @Override
    protected Request getCreateRequest(String token, RequestFuture<String> future, User... content) {
        return null;
    }

    @Override
    protected boolean processCreateResponse(String response) {
        return false;
    }

    /**
     * Copies the values into a JSONArray in the order given.
     */
    private JSONArray list2JsonArray(String... values) {
        JSONArray arr = new JSONArray();
        for (String s : values) {
            arr.put(s);
        }
        return arr;
    }


    /**
     * No token is sent; the "uids" array is left out when no ids are given, and only the JSON
     * param is URL-encoded.
     */
    @Override
    protected Request getRetrieveRequest(String token, Response.Listener<String> responseListener,
                                         Response.ErrorListener errorListener, String... remoteIds) {
        final String URL = NetworkConstants.User.URL;
        Request req = null;
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("op", "get_user");
            if (remoteIds.length > 0) {
                jParam.put("uids", list2JsonArray(remoteIds));
            }

            String url = URL.concat("?").concat("param").concat("=")
                    .concat(URLEncoder.encode(jParam.toString(), "UTF-8"));
            Log.d(TAG, " Retrieve URL: " + url);
            req = new StringRequest(Request.Method.GET, url , responseListener, errorListener);
        } catch (UnsupportedEncodingException | JSONException e) {
            MobclickAgent.reportError(context, e);
            e.printStackTrace();
        }
        return req;
    }

    @Override
    protected Response.Listener getRetrieveResponseListener() {
        return null;
    }

    @Override
    protected Response.ErrorListener getRetrieveErrorListener() {
        return null;
    }

    @Override
    protected Request getDeleteRequest(String token, RequestFuture<String> future, User... content) {
        return null;
    }

    @Override
    protected boolean processDeleteResponse(String response) {
        return false;
    }

    @Override
    protected boolean processUpdateResponse(String response) {
        return true;
    }

    /**
     * Only content[0] is sent, with "op" added to its formatted object; with an empty array the
     * form body is empty.
     */
    @Override
    protected Request getUpdateRequest(String token, RequestFuture<String> future, User... content) {
        final String url = NetworkConstants.User.URL;
        return new StringRequest(Request.Method.POST, url, future, future) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                try {
                    if (content.length > 0) {
                        JSONObject jUser = format(content[0]);
                        jUser.put("op", "update");
                        map.put("param", jUser.toString());
                    }
                } catch (JSONException e) {
                    MobclickAgent.reportError(context, e);
                    e.printStackTrace();
                }
                return map;
            }
        };
    }


    @Override
    public User parse(JSONObject jObject) throws JSONException {
        User user;
        if (jObject.has("uid")) {
            user = User.from(context, jObject.getString("uid"));
            if (user == null) {
                user = new User(context);
                user.setRemoteId(jObject.getString("uid"));
            }
        } else {
            user = new User(context);
        }
        if (jObject.has("nick")) {
            user.setNickName(jObject.getString("nick"));
        }
        if (jObject.has("portrait_url")) {
            user.setPortraitUri(jObject.getString("portrait_url"));
        }
        if (jObject.has(("create_time"))) {
            user.setCreateDate(jObject.getString("create_time"));
        }
        if (jObject.has("wxid")) {
            user.setWxId(jObject.getString("wxid"));
        }
        return user;
    }

    @Override
    public JSONObject format(User content) throws JSONException {
        JSONObject object = new JSONObject();
        if (content.getRemoteId() != null) {
            object.put("uid", content.getRemoteId());
        }
        if (content.getNickName() != null) {
            object.put("nick", content.getNickName());
        }
        if (content.getPassword() != null) {
            object.put("passwd", content.getPassword());
        }
        if (content.getPortraitUri() != null) {
            object.put("portrait_url", content.getPortraitUri());
        }
        return object;
    }

    @Override
    protected User[] getArray(int size) {
        return new User[size];
    }

    /**
     * Null or empty text does nothing. Otherwise the token is fetched through
     * CurrentUser.getToken, and the callback then queues the POST to the feedback endpoint with op
     * "feed", type 1 and the text, without waiting for a response.
     */
    public void feedback(final String info) {
        if (!TextUtils.isEmpty(info)) {
            CurrentUser.PostGetToken postGetToken = new CurrentUser.PostGetToken() {
                @Override
                public void execute(final String token) {
                    StringRequest req = new StringRequest(Request.Method.POST, NetworkConstants.URL_AUTHORITY + "/pn/" +
                            "feedback?token=" + token, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Shows a short toast on the application context once the server
                            // answers with success.
                            Toast.makeText(RemoteUserManager.this.context.getApplicationContext(), "反馈已发送", Toast.LENGTH_SHORT).show();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed send is logged and reported, and the user sees no message.
                            Log.e(TAG, error.toString());
                            MobclickAgent.reportError(context, error);
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> map = new HashMap<>();
                            try {
                                // The context JSON from getContextJSON is the base, and the feed
                                // fields are added to it.
                                JSONObject obj = getContextJSON(context);
                                obj.put("op", "feed");
                                obj.put("type", 1);
                                obj.put("info", info);
                                map.put("param", obj.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                MobclickAgent.reportError(context, e);
                            }
                            return map;
                        }
                    };
                    singleton.addToRequestQueue(req);
                }
            };
            CurrentUser.getToken(context, postGetToken);
        }
    }
}
