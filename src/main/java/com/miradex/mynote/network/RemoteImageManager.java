/*
 * Synchronizes Image records with the remote image service through the RemoteContentManager hooks.
 * createSync does not use a Volley request: it persists the images, keeps those with NEW status,
 * and sends each one's bytes as a multipart file part with a JSON "param" field, then passes the
 * joined response to processCreateResponse. Retrieval builds a GET URL from the token and a
 * URL-encoded JSON param, and its listener stores the creators and then the images from the
 * "images" array. Updates POST the formatted images. deleteSync sends nothing and passes images
 * marked TO_BE_DELETED to DatabaseUtil with the UPLOAD action. format and parse map Image fields
 * to and from the server's JSON keys.
 */
package com.miradex.mynote.network;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.miradex.mynote.database.ContentContract;
import com.miradex.mynote.database.ContentObject;
import com.miradex.mynote.database.CurrentUser;
import com.miradex.mynote.database.DatabaseUtil;
import com.miradex.mynote.database.Image;
import com.miradex.mynote.database.User;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteImageManager extends RemoteContentManager<Image> {
    private final static String TAG = "RemoteImageManager";
    public RemoteImageManager(Context context) {
        super(context);
    }

    @Override
    protected Request getCreateRequest(String token, RequestFuture future, Image... content) {
        return null;
    }

    @Override
    protected boolean processCreateResponse(String response) {
        // The inherited processResponse reads the "images" key with the UPLOAD action; a malformed
        // response is reported and makes the result false instead of propagating.
        boolean result = true;
        try {
             processResponse(response, "images", ContentContract.RecordAction.UPLOAD);
        } catch (JSONException ex) {
            MobclickAgent.reportError(context, ex);
            ex.printStackTrace();
            result = false;
        }
        return result;
    }

    @Override
    protected Request getRetrieveRequest(String token, final Response.Listener<String> responseListener, Response.ErrorListener errorListner, String... remoteIds) {
        Request request = null;
        final String URL = NetworkConstants.Image.URL;
        try {
            // getContextJSON supplies the base parameter object; if it returns null, no request is
            // built and null is returned.
            JSONObject jParam = getContextJSON(context);
            if (jParam != null) {
                List<String> ids = Arrays.asList(remoteIds);
                // With no ids the "imageids" key is left out, so the server receives only the
                // context fields.
                if (ids.size() > 0) {
                    jParam.put("imageids", new JSONArray(ids));
                }
                // Only the JSON param is URL-encoded, not the token; for example token abc and
                // param {"imageids":["x"]} give
                // URL?token=abc&param=%7B%22imageids%22%3A%5B%22x%22%5D%7D.
                String url = URL.concat("?").concat("token").concat("=").concat(token).concat("&")
                        .concat("param").concat("=").concat(URLEncoder.encode(jParam.toString(), "UTF-8"));
                request = new StringRequest(Request.Method.GET, url, responseListener, errorListner);
            }

        } catch (JSONException | UnsupportedEncodingException e) {
            // Either failure is reported and the method returns null.
            e.printStackTrace();
            MobclickAgent.reportError(context, e);
        }
        return request;
    }

    @Override
    protected Response.ErrorListener getRetrieveErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Retrieval errors are only logged, so nothing in the local database changes.
                Log.e(TAG, error.toString());
            }
        };
    }

    @Override
    protected Response.Listener getRetrieveResponseListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d(TAG, "Image Retrieve" + response);
                    // Parses the "images" array of the response body through the inherited parser,
                    // which calls parse for each element.
                    List<Image> imgList = RemoteImageManager.this.parseContentFromResponse(response, "images");
                    // Keyed by remote id, so a creator shared by several images is written once;
                    // creators without a remote id are left out of the user list, but their images
                    // are still processed.
                    Map<String, User> uMap = new HashMap<>();
                    if (imgList != null) {
                        for (Image i : imgList) {
                            User u = i.getCreator();
                            if (u != null) {
                                if (u.getRemoteId() != null) {
                                    uMap.put(u.getRemoteId(), u);
                                }
                            }
                        }
                        List<User> uList = new ArrayList<>();
                        uList.addAll(uMap.values());
                        // Users are written before the images that reference them.
                        DatabaseUtil.process(uList, ContentContract.RecordAction.DOWNLOAD);
                        DatabaseUtil.process(imgList, ContentContract.RecordAction.DOWNLOAD);
                    }
                } catch (JSONException e) {
                    // A JSONException is reported and swallowed here, so Volley's error listener
                    // is never called for it.
                    MobclickAgent.reportError(RemoteImageManager.this.context, e);
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    protected boolean processUpdateResponse(String response) {
        boolean result = true;
        try {
            // Same handling as processCreateResponse, except that the failure is only printed and
            // not reported.
            processResponse(response, "images", ContentContract.RecordAction.UPLOAD);
        } catch (JSONException ex) {
            ex.printStackTrace();
            result = false;
        }
        return result;
    }

    @Override
    protected Request getUpdateRequest(String token, RequestFuture<String> future, final Image... content) {
        final String url = NetworkConstants.Image.URL;
        // The token goes in the query string and the payload goes in the POST form body; the
        // future acts as both success and error listener, so the caller can block on it.
        return new StringRequest(Request.Method.POST, url + "?token=" + token, future, future) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                try {
                    JSONObject obj = getContextJSON(context);
                    if (obj != null) {
                        obj.put("op", "update");
                        // Uses the inherited array overload of format, not the single-Image format
                        // below.
                        obj.put("images", format(content));
                        map.put("param", obj.toString());
                        Log.d(TAG, "Update Param: " + obj.toString());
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
    protected Request getDeleteRequest(String token, RequestFuture future, Image... content) {
        return null;
    }

    @Override
    protected boolean processDeleteResponse(String response) {
        return false;
    }

    @Override
    public boolean createSync(Image... content) {
        // The result starts true, so a missing token, empty input or no NEW images all return
        // success without any upload.
        boolean result = true;
        String token = CurrentUser.getTokenSync(context);
        if (token != null && content.length > 0) {
            for (Image i : content) {
                // Every image is persisted before filtering and again after the upload attempt,
                // whether or not the upload succeeded.
                i.persist();
            }
            // Keeps only NEW images whose creator has a nonzero local id.
            Image[] images = getContentByStatus(content, ContentContract.RecordStatus.NEW);
            if (images.length > 0) {
                Log.d(TAG, "Start to create " + images.length + " " + getContentType() + "(s)");
                try {
                    MultipartUtility mu = new MultipartUtility(NetworkConstants.Image.URL + "?token=" + token, "UTF-8");
                    JSONObject jParam = getContextJSON(context);
                    if (jParam != null) {
                        jParam.put("op", "insert");
                        for (Image i : images) {
                            // compress returns null for an unsupported scheme or an unreadable
                            // local bitmap; such an image is reported and skipped, but the request
                            // is still sent for the rest.
                            InputStream in = compress(i.getUriLocal());
                            if (in != null) {
                                JSONObject jImg = new JSONObject();
                                jImg.put("height", i.getHeight());
                                jImg.put("width", i.getWidth());
                                jImg.put("type", getType(i.getUriLocal()));
                                // The same remote id names the JSON metadata entry, the file
                                // part's field and its filename.
                                jParam.put(i.getRemoteId(), jImg);
                                mu.addFilePart(i.getRemoteId(), i.getRemoteId(), in);
                            } else {
                                MobclickAgent.reportError(context, "Incorrect image uri: " + i.getUriLocal());
                            }
                        }
                        // When jParam is null there are no file parts and no param field, yet
                        // finish is still called.
                        mu.addFormField("param", jParam.toString());
                    }
                    // finish returns the response as a list of lines, which are joined without
                    // separators before parsing.
                    List<String> response = mu.finish();
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String s : response) {
                        stringBuilder.append(s);
                    }
                    result = processCreateResponse(stringBuilder.toString());
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    MobclickAgent.reportError(context, e);
                    result = false;
                }

                for (Image i : content) {
                    i.persist();
                }
            }
        }
        return result;
    }

    @Override
    public boolean deleteSync(Image... content) {
        // Only images marked TO_BE_DELETED with a nonzero creator id are processed; a
        // RecordStatusException is printed and the loop goes on, and the method always returns
        // true.
        Image[] images = getContentByStatus(content, ContentContract.RecordStatus.TO_BE_DELETED);
        for (Image i : images) {
            try {
                DatabaseUtil.process(i, ContentContract.RecordAction.UPLOAD);
            } catch (ContentObject.RecordStatusException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private String getType(String uri) {
        String type = null;
        if (uri.startsWith("content")) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            type = mimeTypeMap.getExtensionFromMimeType(context.getContentResolver().getType(Uri.parse(uri)));
        } else if (uri.startsWith("file")) {
            int index = uri.lastIndexOf(".");
            if (index > 0) {
                return uri.substring(index + 1);
            }
        } else if (uri.startsWith("http") || uri.startsWith("ftp")) {
            try {
                URLConnection connection = new URL(uri).openConnection();
                if (connection != null) {
                    type = connection.getHeaderField("Content-Type");
                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                    type = mimeTypeMap.getExtensionFromMimeType(type);
                    if (connection instanceof HttpURLConnection) {
                        ((HttpURLConnection) connection).disconnect();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                MobclickAgent.reportError(context, e);
            }
        }
        return type;
    }

    /**
     * Remote http or ftp URIs are streamed unchanged, while file and content URIs are decoded
     * through ImageUtil.getLocalBitmap with 600 and 600 and wrapped in a byte stream. Other
     * schemes, or null bytes, give null.
     */
    private InputStream compress(String uri) throws IOException {
        InputStream is = null;
        if (uri.startsWith("http") || uri.startsWith("ftp")) {
            URL url = new URL(uri);
            is = url.openStream();
        } else if (uri.startsWith("file") || uri.startsWith("content")) {
            byte[] bytes = ImageUtil.getLocalBitmap(context, Uri.parse(uri), 600, 600);
            if (bytes != null) {
                is = new ByteArrayInputStream(bytes);
            }
        }
        return is;
    }

    @Override
    public JSONObject format(Image image) throws JSONException {
        JSONObject jImage = new JSONObject();
        if (image.getRemoteId() != null) {
            jImage.put("imageid", image.getRemoteId());
        }
        if (image.getSource() != null) {
            jImage.put("source", image.getSource());
        }
        if (image.getUrlLarge() != null) {
            jImage.put("url", image.getUrlLarge());
        }
        if (image.getUrlSmall() != null) {
            jImage.put("tiny", image.getUrlSmall());
        }
        if (image.getWidth() != 0) {
            jImage.put("width", image.getWidth());
        }
        if (image.getHeight() != 0) {
            jImage.put("height", image.getHeight());
        }
        return jImage;
    }

    @Override
    public Image parse(JSONObject jObject) throws JSONException {
        Image image;
        if (jObject.has("imageid")) {
            image = Image.from(context, jObject.getString("imageid"));
            if (image == null) {
                image = new Image(context);
                image.setRemoteId(jObject.getString("imageid"));
            }
        } else {
            image = new Image(context);
        }
        if (jObject.has("url")) {
            image.setUrlLarge(jObject.getString("url"));
        }
        if (jObject.has("tiny")) {
            image.setUrlSmall(jObject.getString("tiny"));
        }
        if (jObject.has("create_time")) {
            image.setCreateDate(jObject.getString("create_time"));
        }
        if (jObject.has("source")) {
            image.setSource(jObject.getString("source"));
        }
        if (jObject.has("height")) {
            image.setHeight(jObject.getInt("height"));
        }
        if (jObject.has("width")) {
            image.setWidth(jObject.getInt("width"));
        }
        if (jObject.has("user_info")) {
            // The nested "user_info" object is parsed by a new RemoteUserManager, which reuses a
            // local User with the same uid.
            JSONObject jUser = jObject.getJSONObject("user_info");
            User user = new RemoteUserManager(context).parse(jUser);
            image.setCreator(user);
        }
        return image;
    }

    @Override
    protected Image[] getArray(int size) {
        return new Image[size];
    }

    @Override
    protected Image[] getContentByStatus(Image[] input, int status) {
        List<Image> remoteImage = new LinkedList<>();
        for (Image image : input) {
            // Calls getCreator().getId() on every image, so each input image must have a creator;
            // both the nonzero creator id and the exact status must match.
            if (image.getCreator().getId() != 0 && image.getRecordStatus() == status) {
                remoteImage.add(image);
            }
        }
        Image[] imageArray = new Image[remoteImage.size()];
        return remoteImage.toArray(imageArray);
    }
}
