/*
 * Synchronizes articles with the server through Volley. Every request carries one "param" value:
 * the context JSON plus an "op" of insert, update, delete, gen_page, find_push or delete_push.
 * Create and update first sync the articles' cards through a card manager and then defer to the
 * superclass, while delete removes the articles first and their cards afterwards. Downloaded
 * articles are stored with their creators and images through DatabaseUtil, in the order users,
 * images, articles. Blocking methods wait on a RequestFuture, retrieval and push deletion use
 * listeners, and failures are logged and reported to the analytics agent instead of being thrown.
 */
package com.miradex.mynote.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.miradex.mynote.database.Article;
import com.miradex.mynote.database.Card;
import com.miradex.mynote.database.ContentContract;
import com.miradex.mynote.database.ContentObject;
import com.miradex.mynote.database.CurrentUser;
import com.miradex.mynote.database.DatabaseHelper;
import com.miradex.mynote.database.DatabaseUtil;
import com.miradex.mynote.database.Image;
import com.miradex.mynote.database.User;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteArticleManager extends RemoteContentManager<Article> {
    private static final String TAG = "RemoteArticleManager";

    public RemoteArticleManager(Context context) {
        super(context);
        // Passing the application context means the shared helper is not tied to the lifetime of
        // whatever context the caller passed in, such as an activity.
        dbHelper = DatabaseHelper.getInstance(context.getApplicationContext());
    }

    /**
     * Flattens the cards of all given articles into one array, each article's cover card, when
     * set, ahead of its own cards. For example, article A with a cover and cards a1 and a2,
     * followed by article B with no cover and card b1, gives [coverA, a1, a2, b1]. Nothing is
     * de-duplicated, and getCards() must not return null.
     */
    private Card[] getCardArray(Article... content) {
        List<Card> cardList = new LinkedList<>();
        for (Article article : content) {
            if (article.getCoverCard() != null) {
                cardList.add(article.getCoverCard());
            }
            for (Card card : article.getCards()) {
                cardList.add(card);
            }
        }
        Card[] cardArray = new Card[cardList.size()];
        return cardList.toArray(cardArray);
    }

    @Override
    protected Request getCreateRequest(String token, RequestFuture<String> future, final Article... content) {
        // The token travels in the query string, while the body is built by getParams only when
        // Volley sends the request. If getContextJSON returns null, the body is empty and no
        // "param" is posted at all.
        return new StringRequest(Request.Method.POST, NetworkConstants.Article.URL.concat("?token=").concat(token), future, future) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                try {
                    JSONObject jParam = getContextJSON(context);
                    if (jParam != null) {
                        jParam.put("op", "insert");
                        // The article array is captured as a final parameter so this anonymous
                        // request can serialize it lazily, at send time rather than at
                        // construction.
                        jParam.put("articles", format(content));
                        map.put("param", jParam.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MobclickAgent.reportError(context, e);
                }
                return map;
            }
        };
    }

    @Override
    protected boolean processCreateResponse(String response) {
        boolean success;
        try {
            // The three process*Response methods behave the same way: success means only that
            // processResponse finished without a JSONException; a parse failure is reported and
            // turned into false.
            processResponse(response, "articles", ContentContract.RecordAction.UPLOAD);
            success = true;
        } catch (JSONException e) {
            e.printStackTrace();
            MobclickAgent.reportError(context, e);
            success = false;
        }
        return success;
    }

    @Override
    public boolean createSync(Article... content) {
        // Cards are synced before the article because format() emits only cards that already have
        // a remote id. An unsynced card would be left out of the "cardids" sent with the article.
        // The card sync result is ignored.
        Card[] cardArray = getCardArray(content);
        new RemoteCardManager(context).SyncCUD(cardArray);
        return super.createSync(content);
    }

    @Override
    protected Request getRetrieveRequest(String token, Response.Listener<String> responseListener, Response.ErrorListener errorListner, String... remoteIds) {
        StringRequest req = null;
        try {
            JSONObject contextJson = getContextJSON(context);
            if (contextJson != null) {
                // With no ids given, the "articleids" key is left out and the request still goes
                // out with only the context fields.
                List<String> ids = Arrays.asList(remoteIds);
                if (ids.size() > 0) {
                    contextJson.put("articleids", new JSONArray(ids));
                }
                // A GET has no body, so the param JSON is URL-encoded into the query string next
                // to the token. If encoding or JSON building fails, req stays null and null is
                // returned.
                String url = NetworkConstants.Article.URL.concat("?token=").concat(token).concat("&").concat("param").concat("=").concat(URLEncoder.encode(contextJson.toString(), "UTF-8"));
                Log.i(TAG, " Retrieve param: " + contextJson.toString());
                req = new StringRequest(Request.Method.GET,
                        url,
                        responseListener,
                        errorListner);
            }
        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
            MobclickAgent.reportError(context, e);
        }
        return req;
    }

    @Override
    protected Response.Listener getRetrieveResponseListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, " Retrieve Response: " + response);
                // Successful retrieval responses are parsed and stored on Volley's delivery thread
                // through processRetrieveArticle.
                processRetrieveArticle(response);
            }
        };

    }

    /**
     * Parses the "articles" array and saves it together with its referenced users and images.
     * Creators and images are keyed by remote id, so duplicates collapse and the last one seen
     * wins. For example, two articles by user U that both use image R1 store one user and one
     * image. Images are gathered only from articles whose creator has a remote id, yet every
     * parsed article is still saved.
     */
    private void processRetrieveArticle(String response) {
        try {
            List<Article> articles = parseContentFromResponse(response, "articles");
            if(articles != null) {
                Map<String, Image> map = new HashMap<>();
                Map<String, User> umap = new HashMap<>();

                for(Article a : articles) {
                    User u = a.getCreator();
                    if(u != null && u.getRemoteId() != null) {
                        umap.put(u.getRemoteId(), u);

                        if (a.getCoverCard() != null) {
                            Image i = a.getCoverCard().getImage();
                            // Images are kept only when shouldUpdateAsDataFromServer allows it,
                            // which leaves the other images' stored records untouched by this
                            // download.
                            if (i != null && i.getRemoteId() != null && shouldUpdateAsDataFromServer(i)) {
                                map.put(i.getRemoteId(), i);
                            }
                        }
                        for(Card c : a.getCards()) {
                            Image i = c.getImage();
                            if(i != null && i.getRemoteId() != null && shouldUpdateAsDataFromServer(i)) {
                                map.put(i.getRemoteId(), i);
                            }
                        }
                    }
                }

                List<Image> images = new ArrayList<>();
                List<User> users = new ArrayList<>();
                images.addAll(map.values());
                users.addAll(umap.values());

                // Users and images are written before the articles that refer to them.
                DatabaseUtil.process(users, ContentContract.RecordAction.DOWNLOAD);
                DatabaseUtil.process(images, ContentContract.RecordAction.DOWNLOAD);
                DatabaseUtil.process(articles, ContentContract.RecordAction.DOWNLOAD);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            MobclickAgent.reportError(context, e);
        }
    }

    @Override
    protected Response.ErrorListener getRetrieveErrorListener() {
        return new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                MobclickAgent.reportError(context, error);
            }
        };
    }

    @Override
    protected boolean processUpdateResponse(String response) {
        boolean success;
        try {
            processResponse(response, "articles", ContentContract.RecordAction.UPLOAD);
            success = true;
        } catch (JSONException e) {
            e.printStackTrace();
            MobclickAgent.reportError(context, e);
            success = false;
        }
        return success;
    }

    @Override
    protected Request getUpdateRequest(String token, RequestFuture<String> future, final Article... content) {
        return new StringRequest(Request.Method.POST, NetworkConstants.Article.URL.concat("?token=").concat(token), future, future) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                try {
                    JSONObject jParam = getContextJSON(context);
                    if (jParam != null) {
                        jParam.put("articles", format(content));
                        // Unlike create, the "articles" key is put before "op"; both end up in the
                        // same JSON object either way.
                        jParam.put("op", "update");
                        map.put("param", jParam.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MobclickAgent.reportError(context, e);
                }
                return map;
            }
        };
    }

    @Override
    public boolean updateSync(Article... content) {
        Card[] cardArray = getCardArray(content);
        new RemoteCardManager(context).SyncCUD(cardArray);
        return super.updateSync(content);
    }

    @Override
    protected boolean processDeleteResponse(String response) {
        Log.d(TAG, " Delete Response: " + response);
        boolean success;
        try {
            processResponse(response, "articles", ContentContract.RecordAction.UPLOAD);
            success = true;
        } catch (JSONException e) {
            e.printStackTrace();
            MobclickAgent.reportError(context, e);
            success = false;
        }
        return success;
    }

    @Override
    protected Request getDeleteRequest(String token, RequestFuture<String> future, final Article... content) {
        // Deletion is a POST with op "delete" that carries only the articles' remote ids, not
        // their formatted bodies.
        return new StringRequest(Request.Method.POST, NetworkConstants.Article.URL.concat("?token=").concat(token), future, future) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                JSONArray articleIds = new JSONArray();
                for (Article article : content) {
                    articleIds.put(article.getRemoteId());
                }
                try {
                    JSONObject jParam = getContextJSON(context);
                    if (jParam != null) {
                        jParam.put("articleids", articleIds);
                        jParam.put("op", "delete");
                        map.put("param", jParam.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MobclickAgent.reportError(context, e);
                }
                return map;
            }
        };
    }

    @Override
    public boolean deleteSync(Article... content) {
        Card[] cardArray = getCardArray(content);
        // The articles are deleted first and their cards afterwards. The result reflects only the
        // article deletion, and the card outcome is discarded.
        boolean result = super.deleteSync(content);
        new RemoteCardManager(context).deleteSync(cardArray);
        return result;
    }

    @Override
    public Article parse(JSONObject object) throws JSONException {
        Article article;
        RemoteCardManager cardLoader = new RemoteCardManager(context);
        if (object.has("articleid")) {
            article = Article.from(context, object.getString("articleid"));
            if (article == null) {
                article = new Article(context);
                article.setRemoteId(object.getString("articleid"));
            }
        } else {
            article = new Article(context);
        }
        if (object.has("create_time")) {
            article.setCreateDate(object.getString("create_time"));
        }
        if (object.has("title")) {
            article.setTitle(object.getString("title"));
        }
        if (object.has("url")) {
            article.setUrl(object.getString("url"));
        }
        if(object.has("read_num")){
            article.setReadNum(object.getInt("read_num"));
        }
        if (object.has("cards")) {
            JSONArray arr = object.getJSONArray("cards");
            List<Card> cards = cardLoader.parse(arr);
            // Clearing first makes the server's card list authoritative, so local cards that the
            // server no longer lists drop out of this article.
            article.getCards().clear();
            for (Card card : cards) {
                if (card.getImage() == null) {
                    card.setCardType(ContentContract.CardType.IN_ARTICLE_TEXT);
                } else {
                    card.setCardType(ContentContract.CardType.IN_ARTICLE);
                }
                article.getCards().add(card);
            }
        }
        if (object.has("cover_card")) {
            JSONObject jCard = object.getJSONObject("cover_card");
            Card card = cardLoader.parse(jCard);
            article.setCoverCard(card);
        }
        if (object.has("user_info")) {
            JSONObject jUser = object.getJSONObject("user_info");
            User user = new RemoteUserManager(context).parse(jUser);
            article.setCreator(user);
        }
        return article;
    }

    @Override
    public JSONObject format(Article content) throws JSONException {
        JSONObject obj = new JSONObject();
        if (content.getTitle() != null) {
            obj.put("title", content.getTitle());
        }
        if (content.getRemoteId() != null) {
            obj.put("articleid", content.getRemoteId());
        }
        if (content.getCoverCard() != null && content.getCoverCard().getId() > 0) {
            Card card = Card.from(context, content.getCoverCard().getId());
            if (card.getRemoteId() != null) {
                obj.put("cover_card_id", card.getRemoteId());
            }
        }
        if (content.getCards() != null && content.getCards().size() > 0) {
            JSONArray arr = new JSONArray();
            for (Card card : content.getCards()) {
                if (card.getId() > 0) {
                    Card c = Card.from(context, card.getId());
                    if (c.getRemoteId() != null) {
                        arr.put(c.getRemoteId());
                    }
                }
            }
            obj.put("cardids", arr);
        }
        return obj;
    }

    @Override
    protected Article[] getArray(int size) {
        return new Article[size];
    }

    @Override
    protected Article[] getContentByStatus(Article[] input, int status) {
        List<Article> remoteArticle = new LinkedList<>();
        for (Article article : input) {
            if (article.getCreator().getId() != 0 && article.getRecordStatus() == status) {
                remoteArticle.add(article);
            }
        }
        Article[] articleArray = new Article[remoteArticle.size()];
        return remoteArticle.toArray(articleArray);
    }

    /**
     * Asks the server to generate a page for a cloud-stored article and returns its URL. Nothing
     * is sent without a token or an IN_CLOUD status, and null comes back in that case. The call
     * blocks for up to five seconds, so it must run off the thread Volley delivers responses on,
     * or the future cannot complete.
     */
    public String generatePage(final Article article) {
        String token = CurrentUser.getTokenSync(context);
        String pageUrl = null;
        if (token != null && article.getRecordStatus() == ContentContract.RecordStatus.IN_CLOUD) {
            RequestFuture<String> future = RequestFuture.newFuture();
            //Construct JSON Request
            Request<String> req = new StringRequest(Request.Method.POST,
                    NetworkConstants.Article.URL
                            .concat("?token=")
                            .concat(token),
                    future, future) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    try {
                        JSONObject jParams = getContextJSON(context);
                        if (jParams != null) {
                            jParams.put("op", "gen_page");
                            jParams.put("articleid", article.getRemoteId());
                            map.put("param", jParams.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MobclickAgent.reportError(context, e);
                    }
                    return map;
                }
            };

            singleton.addToRequestQueue(req);
            try {
                String response = future.get(5L, TimeUnit.SECONDS);
                Log.d(TAG, "Generate Page Response: " + response);
                JSONObject jResponse = new JSONObject(response);
                // A reply carrying "url" is saved on the article and returned. A reply without it
                // returns null, and so does a timeout.
                if (jResponse.has("url")) {
                    pageUrl = jResponse.getString("url");
                    article.setUrl(pageUrl);
                    DatabaseUtil.process(article, ContentContract.RecordAction.DOWNLOAD);
                    return pageUrl;
                }
                return null;
            } catch (InterruptedException | ExecutionException | JSONException e) {
                e.printStackTrace();
                MobclickAgent.reportError(context, e);
            } catch (TimeoutException e) {
                e.printStackTrace();
                MobclickAgent.reportError(context, e);
                Log.d(TAG, "Generate Page Timeout");
                return null;
            } catch (ContentObject.RecordStatusException e) {
                e.printStackTrace();
            }
            // Interrupted, failed or unparsable requests fall through to this line, which returns
            // whatever URL the article already held.
            pageUrl = article.getUrl();
        }
        return pageUrl;
    }

    public void sendArticle2WeixinSync(Article article) {

    }

    /**
     * Fetches pushed articles with op "find_push" and stores them through the same path as a
     * normal retrieval. Unlike the other requests, no token is added to the URL. The two-argument
     * StringRequest constructor issues a GET, and the call blocks for up to TIME_OUT_THRESHOLD
     * seconds.
     */
    public void retrievePushArticleSync() {
        try {
            JSONObject obj = getContextJSON(context);
            if (obj != null) {
                obj.put("op", "find_push");

                String url = NetworkConstants.Article.URL
                        .concat("?")
                        .concat("param")
                        .concat("=")
                        .concat(URLEncoder.encode(obj.toString(), "UTF-8"));

                RequestFuture<String> future = RequestFuture.newFuture();
                singleton.addToRequestQueue(new StringRequest(url, future, future));
                String response = future.get(NetworkConstants.TIME_OUT_THRESHOLD, TimeUnit.SECONDS);
                Log.d(TAG, "Get push: " + response);
                processRetrieveArticle(response);
            }
        } catch (JSONException | UnsupportedEncodingException | ExecutionException | TimeoutException | InterruptedException e) {
            e.printStackTrace();
            MobclickAgent.reportError(context, e);
        }
    }

    /**
     * An asynchronous counterpart to the blocking delete path: the response is handed to
     * processDeleteResponse and its boolean result is dropped.
     */
    protected Response.Listener<String> getDeleteResponseListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                processDeleteResponse(response);
            }
        };
    }

    protected Response.ErrorListener getDeleteResponseErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors here are logged at debug level and reported, with nothing else done about
                // them.
                Log.d(TAG, error.toString());
                MobclickAgent.reportError(context, error);
            }
        };
    }

    /**
     * Builds an "op":"delete_push" request for the given articles' remote ids, leaving out
     * articles that have none. When no ids remain, an empty array is still sent. JSON errors are
     * only printed, not reported.
     */
    protected StringRequest getDeletePushArticleRequest(String token,
                                                        Response.Listener<String> listener,
                                                        Response.ErrorListener errorListener,
                                                        final Article... articles) {
        return new StringRequest(Request.Method.POST,
                NetworkConstants.Article.URL.concat("?token=").concat(token),
                listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();

                try {
                    JSONObject jObj = getContextJSON(context);
                    if (jObj != null) {
                        jObj.put("op", "delete_push");
                        List<String> idList = new LinkedList<>();
                        for (Article a : articles) {
                            if (a.getRemoteId() != null) {
                                idList.add(a.getRemoteId());
                            }
                        }
                        jObj.put("articleids", new JSONArray(idList));
                        map.put("param", jObj.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return map;
            }
        };
    }


}
