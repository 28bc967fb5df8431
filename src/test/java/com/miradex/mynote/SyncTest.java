/*
 * These tests exercise syncing with the notes server. Records are made locally, SyncWorker.sync
 * runs until its postSync fires, and the database is then queried for record status and image
 * URLs. A second install is simulated by closing and deleting the database before freshInstall;
 * logging in and syncing again must then bring the records back. Other tests cover sync started by
 * a connectivity broadcast, the push user's articles reaching another account, a login result
 * arriving while two background logins contend, and a failed login.
 */
package com.miradex.mynote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.RequestFuture;

import com.miradex.mynote.database.Article;
import com.miradex.mynote.database.Card;
import com.miradex.mynote.database.ContentContract;
import com.miradex.mynote.database.CurrentUser;
import com.miradex.mynote.database.DatabaseHelper;
import com.miradex.mynote.database.DatabaseUtil;
import com.miradex.mynote.database.User;
import com.miradex.mynote.network.SyncWorker;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import notesserver.NotesServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SyncTest extends AppTestCase {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new article of two photo cards, the first one's copy as cover, saved as EditArticleActivity saves it. */
    private static Article newArticle(String title) throws Exception {
        Article article = new Article(app());
        article.setTitle(title);
        // The cards are type 0 and are read back through Card.from, so the article holds the saved
        // records.
        article.getCards().add(Card.from(app(), photoCard(title + "1", 640, 480, 0).getId()));
        article.getCards().add(Card.from(app(), photoCard(title + "2", 640, 480, 0).getId()));
        // The cover is a new card copied from the first card, and it is saved before the article
        // that refers to it.
        article.setCoverCard(Card.newInstance(app(), article.getCards().get(0)));
        DatabaseUtil.process(article.getCoverCard(), ContentContract.RecordAction.INSERT_OR_UPDATE);
        DatabaseUtil.process(article, ContentContract.RecordAction.INSERT_OR_UPDATE);
        return article;
    }

    /** SyncWorker.sync(), waiting for its postSync. */
    private static void sync() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // postSync is overridden only to raise the flag. idleUntil keeps running until it has been
        // called.
        new SyncWorker(app()) {
            @Override
            protected void postSync() {
                done.set(true);
            }
        }.sync();
        idleUntil(done::get);
    }

    /**
     * The query must return one row whose first column is a number. The helper reads only that
     * value.
     */
    private static long count(String sql) {
        try (Cursor c = DatabaseHelper.getInstance(app()).getReadableDatabase().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private static String login(String account, String password) throws Exception {
        User user = new User(app());
        user.setRemoteId(account);
        user.setPassword(password);
        // inBackground runs the login off the main thread. The tests treat null as a failed login
        // and anything else as success.
        return inBackground(() -> CurrentUser.login(app(), user));
    }

    /** Another install on this device: freshInstall alone keeps the database, as a restart does. */
    private void secondInstall() throws Exception {
        // The helper's open connection is closed before the file is deleted, so the next use opens
        // a new, empty database.
        DatabaseHelper.getInstance(app()).close();
        app().deleteDatabase(ContentContract.DATABASE_NAME);
        freshInstall();
    }

    private static ListView articleList(HomeActivity home) {
        return (ListView) home.findViewById(R.id.article_list);
    }

    @Test
    public void syncUploadsEverythingAndASecondInstallGetsItBack() throws Exception {
        String account = registerAndLogin();
        Card card = photoCard("single", 640, 480, ContentContract.CardType.INDIVIDUAL);
        Article article = newArticle("游记");

        sync();
        // Adding the three subqueries gives one total. It must be 0: no image, card or article may
        // be left with a status other than 1.
        assertEquals("records not IN_CLOUD", 0, count("select (select count(*) from Image where recordStatus <> 1)"
                + " + (select count(*) from Card where recordStatus <> 1)"
                + " + (select count(*) from Article where recordStatus <> 1)"));
        String imageUrl = Card.from(app(), card.getId()).getImage().getUrlLarge();
        assertTrue(imageUrl, imageUrl.startsWith(System.getProperty("mynote.server") + "/pn/file/"));
        try (Cursor c = DatabaseHelper.getInstance(app()).getReadableDatabase()
                .rawQuery("select url_large from Image where uri_local is not null", null)) {
            // There are three images with a local file: the single card's and the article's two
            // photos. The cover copy adds no image of its own.
            assertEquals(3, c.getCount());
            while (c.moveToNext()) {
                try (InputStream in = new URL(c.getString(0)).openStream()) {
                    byte[] jpeg = in.readAllBytes();
                    // A JPEG starts with the bytes 0xFF 0xD8, so this checks that a real image
                    // came back.
                    assertTrue(jpeg.length > 1000 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
                }
            }
        }

        secondInstall();
        // secret is the password that registerAndLogin's account is logged in with again here.
        assertNotNull(login(account, "secret"));
        sync();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Articles pushed by another test of this run may be listed too.
        idleUntil(() -> articleList(home).getChildCount() > 0);

        // Local ids differ in the new database, so records are looked up by remote id.
        Article back = Article.from(app(), article.getRemoteId());
        assertEquals("游记", back.getTitle());
        assertEquals(ContentContract.RecordStatus.IN_CLOUD, back.getRecordStatus());
        assertEquals(2, back.getCards().size());
        assertEquals("卡片 游记2", back.getCards().get(1).getDescription());
        assertEquals(article.getCoverCard().getRemoteId(), back.getCoverCard().getRemoteId());
        assertTrue(back.getCoverCard().getImage().getUrlLarge().startsWith(System.getProperty("mynote.server")));
        Card cardBack = Card.from(app(), card.getRemoteId());
        assertEquals(ContentContract.CardType.INDIVIDUAL, cardBack.getCardType());
        assertEquals(imageUrl, cardBack.getImage().getUrlLarge());
        // The second install has only the URL, so no local file is recorded.
        assertNull(cardBack.getImage().getUriLocal());
        assertEquals(640, cardBack.getImage().getWidth());
        boolean listed = false;
        // The wanted article may be any row, since other articles can be listed too.
        for (int i = 0; i < articleList(home).getChildCount(); i++) {
            listed |= "游记".equals(((TextView) articleList(home).getChildAt(i)
                    .findViewById(R.id.title_in_article_list)).getText().toString());
        }
        assertTrue(listed);
    }

    @Test
    public void networkChangeSyncsTheLoggedInUser() throws Exception {
        registerAndLogin();
        Card card = photoCard("online", 640, 480, ContentContract.CardType.INDIVIDUAL);
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The broadcast reaches HomeActivity's receiver, which logs in and syncs.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> Card.from(app(), card.getId()).getRecordStatus() == ContentContract.RecordStatus.IN_CLOUD);
        assertNotNull(Card.from(app(), card.getId()).getImage().getUrlLarge());
    }

    @Test
    public void pushedArticleReachesAnotherUsersList() throws Exception {
        User push = new User(app());
        push.setRemoteId(NotesServer.PUSH_UID);
        push.setPassword("push");
        // Registration fails if the push account already exists from an earlier run, so the test
        // then logs in with it.
        if (!inBackground(() -> CurrentUser.register(app(), push))) {
            assertNotNull(login(NotesServer.PUSH_UID, "push"));
        }
        // A nanoTime suffix makes each run's article title unique.
        Article pushed = newArticle("推送" + System.nanoTime());
        sync();
        assertEquals(ContentContract.RecordStatus.IN_CLOUD, Article.from(app(), pushed.getId()).getRecordStatus());

        secondInstall();
        // A new account, different from the push user, receives the pushed article.
        registerAndLogin();
        sync();
        Article got = Article.from(app(), pushed.getRemoteId());
        assertNotNull(got);
        assertEquals(NotesServer.PUSH_UID, got.getCreator().getRemoteId());
        assertEquals(2, got.getCards().size());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The new account has no articles of its own, so its only row is the pushed article.
        idleUntil(() -> articleList(home).getChildCount() == 1);
        assertEquals(got.getId(), articleList(home).getAdapter().getItemId(0));
    }

    /**
     * Logging in from the home screen while two network changes log the stored user in again: the
     * second of those waits for the first, whose token the login's result then syncs with at once.
     * The main thread must not wait for the second, whose answer only the main thread delivers.
     */
    @Test
    public void loginResultWhileAnotherLoginWaitsSyncsWithoutBlockingTheHomeScreen() throws Exception {
        String account = registerAndLogin();
        secondInstall();
        // The card is made after the second install, so only the sync after the home screen's
        // login can upload it.
        Card card = photoCard("waiting", 640, 480, ContentContract.CardType.INDIVIDUAL);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.user_info);
        // The login screen's Intent is kept so the test can later deliver that screen's result to
        // the home screen.
        Intent loginScreen = shadowOf(home).getNextStartedActivity();
        assertNotNull(login(account, "secret"));

        Thread first = new Thread(() -> CurrentUser.login(app(), CurrentUser.getInstance(app())));
        first.start();
        // The first login counts as waiting once a RequestFuture frame is on its stack.
        waitWhile(() -> !waitsForTheServer(first));
        Thread second = new Thread(() -> CurrentUser.login(app(), CurrentUser.getInstance(app())));
        second.start();
        // The second login counts as waiting once it is BLOCKED with its top frame in CurrentUser,
        // behind the first.
        waitWhile(() -> second.getState() != Thread.State.BLOCKED
                || !CurrentUser.class.getName().equals(second.getStackTrace()[0].getClassName()));
        // Not idleUntil: its last idle could deliver the second login's answer too.
        while (first.isAlive()) {
            // The first login's answer is delivered by the main looper, which is run in 5 ms steps
            // until that thread ends.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
        // Once freed, the second login either finishes or waits for its own server answer, which
        // only the main looper delivers.
        waitWhile(() -> second.isAlive() && !waitsForTheServer(second));

        // The time limit: a home screen still waiting then has the other login and its own interrupted.
        Thread main = Thread.currentThread();
        Thread limit = new Thread(() -> {
            try {
                Thread.sleep(10000);
                second.interrupt();
                main.interrupt();
            } catch (InterruptedException e) {
                // the result was taken in time
            }
        });
        limit.start();
        long start = System.currentTimeMillis();
        // receiveResult runs the home screen's result handling on this thread. It must return
        // without waiting for the second login.
        shadowOf(home).receiveResult(loginScreen, Activity.RESULT_OK, null);
        // Interrupting the limit thread while it sleeps ends it, so neither interrupt is sent.
        limit.interrupt();
        assertTrue("the home screen waited for the other login", System.currentTimeMillis() - start < 10000);
        // The card reaching the cloud shows the login result was synced with.
        idleUntil(() -> Card.from(app(), card.getId()).getRecordStatus() == ContentContract.RecordStatus.IN_CLOUD);
    }

    /** Waits, without running the main looper, while the condition holds. */
    private static void waitWhile(Callable<Boolean> condition) throws Exception {
        // Each wait is capped at 20 seconds and fails with an assertion after that.
        long deadline = System.currentTimeMillis() + 20000;
        while (condition.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            // Sleeping, rather than idling, leaves the main looper's queued messages undelivered.
            Thread.sleep(1);
        }
    }

    private static boolean waitsForTheServer(Thread thread) {
        // A RequestFuture frame anywhere on the stack means the thread is blocked on a Volley
        // request.
        for (StackTraceElement frame : thread.getStackTrace()) {
            if (frame.getClassName().equals(RequestFuture.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /** A failed login (HomeActivity's receiver logs in on every network change) does not stop the next one. */
    @Test
    public void wrongPasswordReportsTheErrorNumberAndTheStoredUserLogsInAgain() throws Exception {
        String account = registerAndLogin();
        AtomicInteger errno = new AtomicInteger();
        User user = new User(app());
        user.setRemoteId(account);
        user.setPassword("wrong");
        // The wrong password makes login return null, and the error callback receives 4.
        assertNull(inBackground(() -> CurrentUser.login(app(), user, errno::set)));
        assertEquals(4, errno.get());
        // The stored user still gets a token after the failed login.
        assertNotNull(inBackground(() -> CurrentUser.getTokenSync(app())));
    }
}
