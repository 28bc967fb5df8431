/*
 * A stand-in for the app's notes server, which cannot be had. It serves the requests that the
 * app's network code builds (see shared/SERVER.md), stores what the app sends in memory and
 * answers from what it stored. It is used by the tests and by the README's start command, which
 * start it in the same JVM as the app, bound to 127.0.0.1.
 */
package notesserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotesServer {

    /** The account whose articles every user sees: the uid that ArticleListFragment's query names. */
    public static final String PUSH_UID = "5684cb37e11d";

    private static final long TOKEN_SECONDS = 3600;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // errno values; 0 means success
    private static final int BAD_PARAM = 1;
    private static final int UNKNOWN_OP = 2;
    private static final int UID_TAKEN = 3;
    private static final int LOGIN_FAILED = 4;
    private static final int NOT_FOUND = 5;

    private static class User {
        String uid, passwd, nick, portraitUrl, created;
    }

    private static class Token {
        User user;
        long expiresAt;
    }

    private static class Image {
        String id, type, url, tiny, source, created;
        User owner;
        byte[] bytes;
        int width, height;
    }

    private static class Card {
        String id, description, created;
        User owner;
        int type;
        List<String> imageIds = new ArrayList<>();
    }

    private static class Article {
        String id, title, coverCardId, url, created;
        User owner;
        int readNum;
        List<String> cardIds = new ArrayList<>();
    }

    /** One part of a multipart/form-data body; filename is null for plain fields. */
    private static class Part {
        String name, filename, contentType;
        byte[] content;
    }

    /** Ends a request early: HTTP 401 for a bad token, else HTTP 200 with errno and errinfo. */
    private static class Fail extends RuntimeException {
        final int status, errno;

        Fail(int status, int errno, String info) {
            super(info);
            this.status = status;
            this.errno = errno;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();

    // All data lives here and is only touched while holding this object's lock.
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> oauthUsers = new HashMap<>(); // source + "/" + openid
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Image> images = new LinkedHashMap<>();
    private final Map<String, Card> cards = new LinkedHashMap<>();
    private final Map<String, Article> articles = new LinkedHashMap<>();
    private final Set<String> droppedPush = new HashSet<>();
    private final List<JSONObject> feedback = new ArrayList<>();

    private NotesServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "notes-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static NotesServer start(int port) throws IOException {
        NotesServer server = new NotesServer(port);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String hostHeader = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (hostHeader != null ? hostHeader : "127.0.0.1:" + getPort());

            if (method.equals("GET") && path.startsWith("/pn/file/")) {
                serveFile(ex, path.substring("/pn/file/".length()));
                return;
            }
            if (method.equals("GET") && path.startsWith("/page/")) {
                servePage(ex, path.substring("/page/".length()), base);
                return;
            }
            if (!List.of("/pn/user", "/pn/card", "/pn/article", "/pn/image", "/pn/feedback").contains(path)) {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!method.equals("GET") && !method.equals("POST")) {
                send(ex, 405, "text/plain; charset=utf-8", "method not allowed".getBytes(StandardCharsets.UTF_8));
                return;
            }

            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            List<Part> parts = new ArrayList<>();
            Map<String, String> fields;
            if (method.equals("GET")) {
                fields = query;
            } else if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
                parts = parseMultipart(body, contentType);
                fields = new HashMap<>();
                for (Part part : parts) {
                    if (part.filename == null) {
                        fields.put(part.name, new String(part.content, StandardCharsets.UTF_8));
                    }
                }
            } else {
                fields = parseForm(new String(body, StandardCharsets.UTF_8));
            }

            JSONObject answer;
            synchronized (this) {
                if (!fields.containsKey("param")) {
                    throw new Fail(200, BAD_PARAM, "field param is missing");
                }
                JSONObject param = new JSONObject(fields.get("param"));
                switch (path) {
                    case "/pn/user" -> answer = user(method, param);
                    case "/pn/card" -> answer = card(method, param, query, base);
                    case "/pn/article" -> answer = article(method, param, query, base);
                    case "/pn/image" -> answer = image(method, param, parts, query, base);
                    default -> answer = feedback(method, param, query);
                }
            }
            answer.put("errno", 0);
            sendJson(ex, 200, answer);
        } catch (Fail f) {
            sendError(ex, f.status, f.errno, f.getMessage());
        } catch (JSONException e) {
            sendError(ex, 200, BAD_PARAM, "bad param: " + e.getMessage());
        } catch (RuntimeException e) {
            sendError(ex, 500, 500, "server error: " + e);
        } finally {
            ex.close();
        }
    }

    private JSONObject user(String method, JSONObject p) throws JSONException {
        String op = p.optString("op");
        if (!method.equals("POST")) {
            throw unknownOp(method + " " + op);
        }
        switch (op) {
            case "insert": {
                String uid = p.optString("uid");
                String passwd = p.optString("passwd");
                if (uid.isEmpty() || passwd.isEmpty()) {
                    throw new Fail(200, BAD_PARAM, "uid and passwd are required");
                }
                if (users.containsKey(uid)) {
                    throw new Fail(200, UID_TAKEN, "uid " + uid + " is taken");
                }
                newUser(uid, passwd);
                return new JSONObject();
            }
            case "get_token": {
                User u = users.get(p.optString("uid"));
                if (u == null || !u.passwd.equals(p.optString("passwd"))) {
                    throw new Fail(200, LOGIN_FAILED, "wrong uid or passwd");
                }
                long now = System.currentTimeMillis();
                tokens.values().removeIf(t -> t.expiresAt < now);
                Token token = new Token();
                token.user = u;
                token.expiresAt = now + TOKEN_SECONDS * 1000;
                String value = randomHex(16);
                tokens.put(value, token);
                return new JSONObject().put("token", value).put("expire", TOKEN_SECONDS).put("uid", u.uid);
            }
            case "oauth": {
                String key = p.getString("source") + "/" + p.getString("openid");
                User u = oauthUsers.get(key);
                if (u == null) {
                    String uid;
                    do {
                        uid = randomHex(6);
                    } while (users.containsKey(uid));
                    u = newUser(uid, p.getString("passwd"));
                    oauthUsers.put(key, u);
                }
                return new JSONObject().put("uid", u.uid);
            }
            case "update": {
                // The client sends no token here, so the account's password authenticates it.
                User u = users.get(p.optString("uid"));
                if (u == null || !u.passwd.equals(p.optString("passwd"))) {
                    throw new Fail(200, LOGIN_FAILED, "wrong uid or passwd");
                }
                if (p.has("nick")) {
                    u.nick = p.getString("nick");
                }
                if (p.has("portrait_url")) {
                    u.portraitUrl = p.getString("portrait_url");
                }
                return new JSONObject().put("user_info", userJson(u));
            }
            default:
                throw unknownOp(op);
        }
    }

    private JSONObject card(String method, JSONObject p, Map<String, String> query, String base)
            throws JSONException {
        User me = caller(query);
        JSONArray out = new JSONArray();
        String op = p.optString("op");
        if (method.equals("GET")) {
            if (!op.isEmpty()) {
                throw unknownOp(op);
            }
            List<String> ids = ids(p, "cardids");
            if (ids == null) {
                for (Card c : cards.values()) {
                    if (c.owner == me && c.type == 1) {
                        out.put(cardJson(c, base));
                    }
                }
            } else {
                for (String id : ids) {
                    if (cards.containsKey(id)) {
                        out.put(cardJson(cards.get(id), base));
                    }
                }
            }
            return new JSONObject().put("cards", out);
        }
        switch (op) {
            case "insert", "update" -> {
                // Insert and update both store the record under the client's id, so a repeated
                // insert updates it. Another user's record is left alone and not returned.
                JSONArray in = p.getJSONArray("cards");
                for (int i = 0; i < in.length(); i++) {
                    JSONObject j = in.getJSONObject(i);
                    String id = j.getString("cardid");
                    Card c = cards.get(id);
                    if (c == null) {
                        c = new Card();
                        c.id = id;
                        c.owner = me;
                        c.created = now();
                        cards.put(id, c);
                    } else if (c.owner != me) {
                        continue;
                    }
                    if (j.has("description")) {
                        c.description = j.getString("description");
                    }
                    if (j.has("type")) {
                        c.type = j.getInt("type");
                    }
                    List<String> imageIds = ids(j, "imageids");
                    if (imageIds != null) {
                        c.imageIds = imageIds;
                    }
                    out.put(cardJson(c, base));
                }
            }
            case "delete" -> {
                // An id the server does not hold counts as removed, so a repeated delete settles.
                for (String id : requiredIds(p, "cardids")) {
                    Card c = cards.get(id);
                    if (c == null || c.owner == me) {
                        cards.remove(id);
                        out.put(new JSONObject().put("cardid", id));
                    }
                }
            }
            default -> throw unknownOp(op);
        }
        return new JSONObject().put("cards", out);
    }

    private JSONObject article(String method, JSONObject p, Map<String, String> query, String base)
            throws JSONException {
        JSONArray out = new JSONArray();
        String op = p.optString("op");
        if (method.equals("GET") && op.equals("find_push")) {
            // No token needed: every user's list shows the push account's articles.
            for (Article a : articles.values()) {
                if (a.owner.uid.equals(PUSH_UID) && !droppedPush.contains(a.id)) {
                    out.put(articleJson(a, base));
                }
            }
            return new JSONObject().put("articles", out);
        }
        User me = caller(query);
        if (method.equals("GET")) {
            if (!op.isEmpty()) {
                throw unknownOp(op);
            }
            List<String> ids = ids(p, "articleids");
            if (ids == null) {
                for (Article a : articles.values()) {
                    if (a.owner == me) {
                        out.put(articleJson(a, base));
                    }
                }
            } else {
                for (String id : ids) {
                    if (articles.containsKey(id)) {
                        out.put(articleJson(articles.get(id), base));
                    }
                }
            }
            return new JSONObject().put("articles", out);
        }
        switch (op) {
            case "insert", "update" -> {
                JSONArray in = p.getJSONArray("articles");
                for (int i = 0; i < in.length(); i++) {
                    JSONObject j = in.getJSONObject(i);
                    String id = j.getString("articleid");
                    Article a = articles.get(id);
                    if (a == null) {
                        a = new Article();
                        a.id = id;
                        a.owner = me;
                        a.created = now();
                        articles.put(id, a);
                    } else if (a.owner != me) {
                        continue;
                    }
                    if (j.has("title")) {
                        a.title = j.getString("title");
                    }
                    if (j.has("cover_card_id")) {
                        a.coverCardId = j.getString("cover_card_id");
                    }
                    List<String> cardIds = ids(j, "cardids");
                    if (cardIds != null) {
                        a.cardIds = cardIds;
                    }
                    out.put(articleJson(a, base));
                }
            }
            case "delete" -> {
                for (String id : requiredIds(p, "articleids")) {
                    Article a = articles.get(id);
                    if (a == null || a.owner == me) {
                        articles.remove(id);
                        out.put(new JSONObject().put("articleid", id));
                    }
                }
            }
            case "delete_push" -> {
                for (String id : requiredIds(p, "articleids")) {
                    droppedPush.add(id);
                    out.put(new JSONObject().put("articleid", id));
                }
            }
            case "gen_page" -> {
                Article a = articles.get(p.getString("articleid"));
                if (a == null) {
                    throw new Fail(200, NOT_FOUND, "no article " + p.getString("articleid"));
                }
                a.url = base + "/page/" + a.id;
                return new JSONObject().put("url", a.url);
            }
            default -> throw unknownOp(op);
        }
        return new JSONObject().put("articles", out);
    }

    private JSONObject image(String method, JSONObject p, List<Part> parts, Map<String, String> query,
            String base) throws JSONException {
        User me = caller(query);
        JSONArray out = new JSONArray();
        String op = p.optString("op");
        boolean multipart = !parts.isEmpty();
        if (method.equals("GET")) {
            if (!op.isEmpty()) {
                throw unknownOp(op);
            }
            List<String> ids = ids(p, "imageids");
            if (ids == null) {
                for (Image i : images.values()) {
                    if (i.owner == me) {
                        out.put(imageJson(i, base));
                    }
                }
            } else {
                for (String id : ids) {
                    if (images.containsKey(id)) {
                        out.put(imageJson(images.get(id), base));
                    }
                }
            }
        } else if (multipart && op.equals("insert")) {
            // One file part per image, named by its imageid; param holds {width, height, type}.
            for (Part part : parts) {
                if (part.filename == null) {
                    continue;
                }
                Image i = ownImage(part.name, me);
                if (i == null) {
                    continue;
                }
                JSONObject info = p.optJSONObject(part.name);
                if (info != null) {
                    i.width = info.optInt("width", i.width);
                    i.height = info.optInt("height", i.height);
                }
                i.type = info != null && info.has("type") ? info.getString("type") : part.contentType;
                i.bytes = part.content;
                out.put(imageJson(i, base));
            }
        } else if (!multipart && op.equals("update")) {
            JSONArray in = p.getJSONArray("images");
            for (int n = 0; n < in.length(); n++) {
                JSONObject j = in.getJSONObject(n);
                Image i = ownImage(j.getString("imageid"), me);
                if (i == null) {
                    continue;
                }
                if (j.has("source")) {
                    i.source = j.getString("source");
                }
                if (j.has("url")) {
                    i.url = j.getString("url");
                }
                if (j.has("tiny")) {
                    i.tiny = j.getString("tiny");
                }
                i.width = j.optInt("width", i.width);
                i.height = j.optInt("height", i.height);
                out.put(imageJson(i, base));
            }
        } else {
            throw unknownOp(op);
        }
        return new JSONObject().put("images", out);
    }

    /** The caller's image with this id, made if new; null when another user owns it. */
    private Image ownImage(String id, User me) {
        Image i = images.get(id);
        if (i == null) {
            i = new Image();
            i.id = id;
            i.owner = me;
            i.created = now();
            images.put(id, i);
        }
        return i.owner == me ? i : null;
    }

    private JSONObject feedback(String method, JSONObject p, Map<String, String> query) throws JSONException {
        User me = caller(query);
        String op = p.optString("op");
        if (!method.equals("POST") || !op.equals("feed")) {
            throw unknownOp(method + " " + op);
        }
        feedback.add(new JSONObject().put("uid", me.uid).put("type", p.optInt("type"))
                .put("info", p.optString("info")).put("create_time", now()));
        return new JSONObject();
    }

    private void serveFile(HttpExchange ex, String id) throws IOException {
        Image i;
        synchronized (this) {
            i = images.get(id);
        }
        if (i == null || i.bytes == null) {
            send(ex, 404, "text/plain; charset=utf-8", "no such image".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, mimeType(i), i.bytes);
        }
    }

    /** The page that gen_page made for an article; every view counts as a read. */
    private void servePage(HttpExchange ex, String id, String base) throws IOException {
        StringBuilder html = new StringBuilder();
        synchronized (this) {
            Article a = articles.get(id);
            if (a == null || a.url == null) {
                send(ex, 404, "text/plain; charset=utf-8", "no such page".getBytes(StandardCharsets.UTF_8));
                return;
            }
            a.readNum++;
            String title = escape(a.title == null ? "" : a.title);
            html.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(title)
                    .append("</title></head>\n<body>\n<h1>").append(title).append("</h1>\n");
            for (String cardId : a.cardIds) {
                Card c = cards.get(cardId);
                if (c == null) {
                    continue;
                }
                html.append("<div>\n");
                if (c.description != null) {
                    html.append("<p>").append(escape(c.description)).append("</p>\n");
                }
                for (String imageId : c.imageIds) {
                    Image i = images.get(imageId);
                    String url = i == null ? null : imageUrl(i, base, false);
                    if (url != null) {
                        html.append("<img src=\"").append(escape(url)).append("\">\n");
                    }
                }
                html.append("</div>\n");
            }
            html.append("</body></html>\n");
        }
        send(ex, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    private User newUser(String uid, String passwd) {
        User u = new User();
        u.uid = uid;
        u.passwd = passwd;
        u.nick = uid;
        u.created = now();
        users.put(uid, u);
        return u;
    }

    /** The user of the request's token; HTTP 401 when the token is unknown or expired. */
    private User caller(Map<String, String> query) {
        Token t = tokens.get(query.get("token"));
        if (t == null || t.expiresAt < System.currentTimeMillis()) {
            throw new Fail(401, 401, "unknown or expired token");
        }
        return t.user;
    }

    /** The id list under key, null when absent; anything but a JSON array is refused. */
    private static List<String> ids(JSONObject p, String key) throws JSONException {
        if (!p.has(key)) {
            return null;
        }
        JSONArray arr = p.optJSONArray(key);
        if (arr == null) {
            throw new Fail(200, BAD_PARAM, key + " must be a JSON array");
        }
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            ids.add(arr.getString(i));
        }
        return ids;
    }

    private static List<String> requiredIds(JSONObject p, String key) throws JSONException {
        List<String> ids = ids(p, key);
        if (ids == null) {
            throw new Fail(200, BAD_PARAM, key + " is missing");
        }
        return ids;
    }

    private static Fail unknownOp(String op) {
        return new Fail(200, UNKNOWN_OP, "unknown op: " + op);
    }

    private static JSONObject userJson(User u) throws JSONException {
        return new JSONObject().put("uid", u.uid).put("nick", u.nick)
                .put("portrait_url", u.portraitUrl).put("create_time", u.created);
    }

    /** Stored bytes are served from this server; otherwise the address the app gave. */
    private static String imageUrl(Image i, String base, boolean tiny) {
        if (i.bytes != null) {
            return base + "/pn/file/" + i.id;
        }
        return tiny && i.tiny != null ? i.tiny : i.url;
    }

    private static JSONObject imageJson(Image i, String base) throws JSONException {
        return new JSONObject().put("imageid", i.id).put("url", imageUrl(i, base, false))
                .put("tiny", imageUrl(i, base, true)).put("width", i.width).put("height", i.height)
                .put("source", i.source).put("create_time", i.created).put("user_info", userJson(i.owner));
    }

    private JSONObject cardJson(Card c, String base) throws JSONException {
        JSONArray imgs = new JSONArray();
        for (String id : c.imageIds) {
            if (images.containsKey(id)) {
                imgs.put(imageJson(images.get(id), base));
            }
        }
        return new JSONObject().put("cardid", c.id).put("description", c.description).put("type", c.type)
                .put("create_time", c.created).put("images", imgs).put("user_info", userJson(c.owner));
    }

    private JSONObject articleJson(Article a, String base) throws JSONException {
        JSONArray cardList = new JSONArray();
        for (String id : a.cardIds) {
            if (cards.containsKey(id)) {
                cardList.put(cardJson(cards.get(id), base));
            }
        }
        JSONObject j = new JSONObject().put("articleid", a.id).put("title", a.title).put("url", a.url)
                .put("read_num", a.readNum).put("create_time", a.created).put("cards", cardList)
                .put("user_info", userJson(a.owner));
        if (a.coverCardId != null && cards.containsKey(a.coverCardId)) {
            j.put("cover_card", cardJson(cards.get(a.coverCardId), base));
        }
        return j;
    }

    /**
     * The bytes' own format first (the app sends JPEG whatever the original file's extension),
     * then the stored type (an extension or a MIME type), else JPEG.
     */
    private static String mimeType(Image i) {
        byte[] b = i.bytes;
        String head = new String(b, 0, Math.min(b.length, 12), StandardCharsets.ISO_8859_1);
        if (head.startsWith("\u0089PNG")) {
            return "image/png";
        }
        if (head.startsWith("GIF8")) {
            return "image/gif";
        }
        if (head.startsWith("RIFF") && head.endsWith("WEBP")) {
            return "image/webp";
        }
        if (head.startsWith("\u00ff\u00d8")) {
            return "image/jpeg";
        }
        String type = i.type == null ? "" : i.type.toLowerCase();
        if (type.startsWith("image/")) {
            return type;
        }
        if (List.of("png", "gif", "webp", "bmp").contains(type)) {
            return "image/" + type;
        }
        return "image/jpeg";
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Splits a multipart/form-data body at the boundary named in the Content-Type header. */
    private static List<Part> parseMultipart(byte[] body, String contentType) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            throw new Fail(200, BAD_PARAM, "multipart body without boundary");
        }
        String boundary = contentType.substring(at + "boundary=".length()).split(";")[0].trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        // With a CRLF in front, every delimiter (the first one too) reads "\r\n--boundary".
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        List<Part> parts = new ArrayList<>();
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int lineStart = pos + delimiter.length;
            if (lineStart + 1 < data.length && data[lineStart] == '-' && data[lineStart + 1] == '-') {
                break; // closing delimiter
            }
            int headersStart = indexOf(data, "\r\n".getBytes(StandardCharsets.ISO_8859_1), lineStart);
            int headersEnd = headersStart < 0 ? -1 : indexOf(data, blankLine, headersStart);
            if (headersEnd < 0) {
                break;
            }
            int next = indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            Part part = new Part();
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = headerParam(line, "name");
                    part.filename = headerParam(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring("content-type:".length()).trim();
                }
            }
            part.content = Arrays.copyOfRange(data, headersEnd + 4, next);
            if (part.name != null) {
                parts.add(part);
            }
            pos = next;
        }
        return parts;
    }

    /** The quoted value of {@code ; key="..."} in a header line, or null. */
    private static String headerParam(String line, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile(";\\s*" + key + "=\"([^\"]*)\"", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(line);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
            for (int k = 0; k < needle.length; k++) {
                if (data[i + k] != needle[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String now() {
        return LocalDateTime.now().format(DATE);
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendError(HttpExchange ex, int status, int errno, String info) throws IOException {
        try {
            sendJson(ex, status, new JSONObject().put("errno", errno).put("errinfo", info));
        } catch (JSONException e) {
            send(ex, status, "text/plain; charset=utf-8", String.valueOf(info).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
