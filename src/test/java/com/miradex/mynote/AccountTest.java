/*
 * Robolectric tests of the account flows against the local notes server that AppTestCase starts.
 * They cover login and register on LoginActivity, a wrong password, a taken name, a server that
 * drops the connection, and UserActivity's sync, feedback, logout and cache clearing. Each test
 * builds screens, types into fields and clicks, then runs the main looper with idleUntil while
 * network work runs on real threads. Data that the app must find is put on the server directly
 * over HTTP by call(). Server state is read back through reflection on its private fields.
 */
package com.miradex.mynote;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.miradex.mynote.database.CurrentUser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestCase {

    @Test
    public void loginFromHomeMenuStoresUserSyncsAndShowsCards() throws Exception {
        String account = newAccount();
        String token = serverAccount(account);
        String image = account + "-img";
        // The image record points at the server's /pn/file path for that image id, with a 4 by 3
        // size.
        call("/pn/image", token, new JSONObject().put("op", "update").put("images", new JSONArray().put(new JSONObject()
                .put("imageid", image).put("url", System.getProperty("mynote.server") + "/pn/file/" + image)
                .put("width", 4).put("height", 3))));
        // The card lists the image id, so a sync has to bring down both records.
        call("/pn/card", token, new JSONObject().put("op", "insert").put("cards", new JSONArray().put(new JSONObject()
                .put("cardid", account + "-card").put("description", "海边的日落").put("type", 1)
                .put("imageids", new JSONArray().put(image)))));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.user_info);
        Intent started = shadowOf(home).getNextStartedActivity();
        // Login is built from the intent HomeActivity started, so the screen under test is the one
        // the menu opened.
        LoginActivity login = submit(started, account, "secret", R.id.login_button);
        // Waiting for the screen to finish means the server accepted the login and the app ended
        // the screen.
        idleUntil(login::isFinishing);
        assertEquals(RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(account, CurrentUser.getInstance(home).getRemoteId());

        // Robolectric does not pass a result back by itself. receiveResult hands RESULT_OK to
        // HomeActivity, which then loads the server's cards.
        shadowOf(home).receiveResult(started, RESULT_OK, null);
        AdapterView<?> cards = (AdapterView<?>) home.findViewById(R.id.card_table);
        idleUntil(() -> cards.getAdapter().getCount() == 2); // with the app's guide card, which is older
        // Row 0 must be the synced card, because the guide card is older and the list is expected
        // newest first.
        View row = cards.getAdapter().getView(0, null, cards);
        assertEquals("海边的日落", ((TextView) row.findViewById(R.id.text_in_card_table)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsServerErrorAndStays() throws Exception {
        String account = newAccount();
        serverAccount(account);
        // A null intent opens the login screen on its own, with no caller waiting for a result.
        LoginActivity login = submit(null, account, "wrong", R.id.login_button);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast text includes the error number the server returned for the rejected password.
        assertEquals("登录失败，错误号：4", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // An id of 0 means no user was stored.
        assertEquals(0, CurrentUser.getInstance(login).getId());
    }

    @Test
    public void registerLogsInNewAccountAndRefusesTakenOne() throws Exception {
        String account = newAccount();
        LoginActivity login = submit(null, account, "secret", R.id.register_button);
        idleUntil(login::isFinishing);
        assertEquals(RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(account, CurrentUser.getInstance(login).getRemoteId());
        // Registering also fetched a token, so the new account is logged in.
        assertTrue(CurrentUser.getTokenSync(login) != null);

        // A second registration of the same name on a fresh screen must be refused by the server.
        LoginActivity again = submit(null, account, "other", R.id.register_button);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("注册失败", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
    }

    @Test
    public void registerFailsWhileTheServerIsOutOfReach() throws Exception {
        // The server keeps its HttpServer in the private field "http", reached here by reflection.
        java.lang.reflect.Field field = server.getClass().getDeclaredField("http");
        field.setAccessible(true);
        HttpServer http = (HttpServer) field.get(server);
        http.createContext("/pn/user", HttpExchange::close); // the connection drops with no answer
        try {
            LoginActivity login = submit(null, newAccount(), "secret", R.id.register_button);
            // The test waits for either outcome, so a wrongful finish fails on the assertions
            // instead of timing out.
            idleUntil(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
            assertEquals("注册失败", ShadowToast.getTextOfLatestToast());
            assertFalse(login.isFinishing());
            assertEquals(0, CurrentUser.getInstance(login).getId());
        } finally {
            // Removing the context restores normal /pn/user handling for later tests that share
            // this server.
            http.removeContext("/pn/user");
        }
    }

    /** A stored user after a restart: the first getToken answers on a pool thread. */
    @Test
    public void userScreenShowsNicknameAndSyncsWithSpinningIcon() throws Exception {
        // After the restart the user is stored but has no token, so the sync must fetch one first.
        String account = registerThenRestart();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.user_info);
        // UserActivity is built from the intent HomeActivity fired for the menu item.
        UserActivity user = Robolectric.buildActivity(UserActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
        assertEquals(account, ((TextView) user.findViewById(R.id.nickname_value)).getText().toString());

        user.findViewById(R.id.sync_button).performClick();
        View icon = user.findViewById(R.id.sync_icon);
        // The wait ends when sync has either finished or lowered the rotation's repeat count to 1.
        idleUntil(() -> ShadowToast.showedToast("同步完成")
                || icon.getAnimation() != null && icon.getAnimation().getRepeatCount() == 1);
        // Robolectric runs an endless animation for one round only: once postSync has lowered the
        // repeat count, draw the frames a screen would until the rotation ends.
        Animation rotation = icon.getAnimation();
        long time = SystemClock.uptimeMillis();
        // This runs at most 100 frames, 100 ms apart, which is 10 s of animation time.
        // getTransformation returns false once the rotation has ended.
        for (int frame = 0; rotation != null && frame < 100 && rotation.getTransformation(time, new Transformation()); frame++) {
            time += 100;
        }
        // A final idle runs whatever the animation's end posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("同步开始"));
        assertTrue(ShadowToast.showedToast("同步完成"));
        assertEquals(View.GONE, user.findViewById(R.id.sync_loading).getVisibility());
        // Once sync ends, the window must take touches again and the loading view must be hidden.
        assertEquals(0, user.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void feedbackReachesServer() throws Exception {
        String account = registerThenRestart();
        // Without an intent, UserActivity reads the stored user from the restarted app.
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        user.findViewById(R.id.feedback).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext_feedback)).setText("希望能导出文章");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowToast.showedToast("反馈已发送"));

        java.lang.reflect.Field stored = server.getClass().getDeclaredField("feedback");
        stored.setAccessible(true);
        JSONObject last;
        // Reading under the server object's monitor keeps out any code that also synchronizes on
        // it while the list is read.
        synchronized (server) {
            List<?> feedback = (List<?>) stored.get(server);
            // Tests run one after another, so the newest entry is this test's feedback.
            last = (JSONObject) feedback.get(feedback.size() - 1);
        }
        assertEquals(account, last.getString("uid"));
        assertEquals("希望能导出文章", last.getString("info"));
    }

    @Test
    public void logoutReturnsToLoggedOutAndCacheIsCleared() throws Exception {
        registerThenRestart();
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        View wxEntry = user.findViewById(R.id.wx_gzh_setting);
        // The entry is hidden for this user, but performClick still runs its handler.
        assertEquals(View.GONE, wxEntry.getVisibility());
        wxEntry.performClick();
        Intent wx = shadowOf(user).getNextStartedActivity();
        assertEquals(WxGzhSettingActivity.class.getName(), wx.getComponent().getClassName());
        // Building the settings screen checks that it starts without failing.
        Robolectric.buildActivity(WxGzhSettingActivity.class, wx).setup();

        user.findViewById(R.id.user_logout).performClick();
        assertEquals("未登录", ((TextView) user.findViewById(R.id.nickname_value)).getText().toString());
        assertEquals(0, CurrentUser.getInstance(user).getId());
        // This click must send the logged-out user to the login screen, not run a sync.
        user.findViewById(R.id.sync_button).performClick(); // no token: log in first
        // The sync button's handling may take some looper time, so the test waits until an
        // activity has been started.
        idleUntil(() -> shadowOf(user).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
        user.findViewById(R.id.user_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());

        File cached = new File(user.getCacheDir(), "page.html");
        // createNewFile must succeed, so the file did not exist beforehand and clearing it is a
        // real test.
        assertTrue(cached.createNewFile());
        user.findViewById(R.id.clear_cache).performClick();
        assertFalse(cached.exists());
        assertEquals("已清除", ShadowToast.getTextOfLatestToast());
    }

    /** Registers on the login screen, then restarts the app: the user stays stored, the token is gone. */
    private String registerThenRestart() throws Exception {
        String account = newAccount();
        // Registering through the screen leaves both a stored user and a token.
        LoginActivity login = submit(null, account, "secret", R.id.register_button);
        idleUntil(login::isFinishing);
        // freshInstall drops the static user, token and queue, but the database file keeps the
        // user.
        freshInstall();
        return account;
    }

    private static LoginActivity submit(Intent intent, String account, String password, int button) {
        // setup() runs create, start and resume, so the fields exist before text is typed.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(button).performClick();
        return login;
    }

    /** An account made straight on the server (password "secret"); returns a token of it. */
    private static String serverAccount(String account) throws Exception {
        call("/pn/user", null, new JSONObject().put("op", "insert").put("uid", account).put("passwd", "secret"));
        return call("/pn/user", null, new JSONObject().put("op", "get_token").put("uid", account)
                .put("passwd", "secret")).getString("token");
    }

    private static JSONObject call(String path, String token, JSONObject param) throws Exception {
        // When a token is given it travels as a query parameter, and the JSON goes in the body.
        URL url = new URL(System.getProperty("mynote.server") + path + (token == null ? "" : "?token=" + token));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        // setDoOutput makes this a POST. The body is one form field, "param", holding the
        // URL-encoded JSON.
        connection.getOutputStream().write(("param=" + URLEncoder.encode(param.toString(), "UTF-8"))
                .getBytes(StandardCharsets.UTF_8));
        // Reading the response sends the request. The answer is parsed as UTF-8 JSON.
        JSONObject answer = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // Requiring errno 0 makes any server-side setup step the server rejects fail the test at
        // once.
        assertEquals(0, answer.getInt("errno"));
        return answer;
    }
}
