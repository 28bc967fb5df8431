/*
 * Tests the local SQLite layer through DatabaseUtil.process, which applies a RecordAction to one
 * record or a list and moves each record's recordStatus as getNextStatus decides. Most checks
 * reread rows through the from(context, id) factories, so they test what was stored rather than
 * the object in memory. Several tests call process on the same object several times in a row,
 * because each call's outcome depends on the status the previous call left. The last test builds a
 * version-26 database file by hand and checks that the helper's upgrade keeps its rows.
 */
package com.miradex.mynote;

import static com.miradex.mynote.database.ContentContract.RecordAction.DELETE;
import static com.miradex.mynote.database.ContentContract.RecordAction.DOWNLOAD;
import static com.miradex.mynote.database.ContentContract.RecordAction.INSERT_OR_UPDATE;
import static com.miradex.mynote.database.ContentContract.RecordAction.UPLOAD;
import static com.miradex.mynote.database.ContentContract.RecordStatus.ERROR;
import static com.miradex.mynote.database.ContentContract.RecordStatus.IN_CLOUD;
import static com.miradex.mynote.database.ContentContract.RecordStatus.NEW;
import static com.miradex.mynote.database.ContentContract.RecordStatus.NULL;
import static com.miradex.mynote.database.ContentContract.RecordStatus.TO_BE_DELETED;
import static com.miradex.mynote.database.ContentContract.RecordStatus.UPDATED;
import static com.miradex.mynote.database.ContentContract.RecordStatus.getNextStatus;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.miradex.mynote.database.Article;
import com.miradex.mynote.database.Card;
import com.miradex.mynote.database.ContentObject;
import com.miradex.mynote.database.CurrentUser;
import com.miradex.mynote.database.DatabaseHelper;
import com.miradex.mynote.database.DatabaseUtil;
import com.miradex.mynote.database.Image;
import com.miradex.mynote.database.User;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The local database and the record-status rules every job rests on.
 */
public class DataRulesTest extends AppTestCase {
    /**
     * The Robolectric application context, passed to every factory and to
     * DatabaseHelper.getInstance, so reads and writes here go through the same helper.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void statusTransitions() {
        // The six statuses in a fixed order; each expected array below lines up with them by
        // index. For example, in the first row an edited IN_CLOUD record becomes UPDATED, while an
        // edited TO_BE_DELETED record becomes ERROR.
        int[] from = {NEW, IN_CLOUD, UPDATED, TO_BE_DELETED, NULL, ERROR};
        assertArrayEquals(new int[]{NEW, UPDATED, UPDATED, ERROR, NEW, ERROR}, next(INSERT_OR_UPDATE, from));
        // Deleting a NEW record gives NULL, and deletingANewRecordRemovesItsRow shows that its row
        // is removed. Deleting an IN_CLOUD or UPDATED record gives TO_BE_DELETED instead, which
        // keeps the row until an upload.
        assertArrayEquals(new int[]{NULL, TO_BE_DELETED, TO_BE_DELETED, ERROR, ERROR, ERROR}, next(DELETE, from));
        // Any live record uploads to IN_CLOUD. An uploaded deletion goes from TO_BE_DELETED to
        // NULL. NULL and ERROR cannot be uploaded.
        assertArrayEquals(new int[]{IN_CLOUD, IN_CLOUD, IN_CLOUD, NULL, ERROR, ERROR}, next(UPLOAD, from));
        // A download is accepted only for IN_CLOUD and NULL records; one with local changes (NEW,
        // UPDATED, TO_BE_DELETED) gives ERROR.
        assertArrayEquals(new int[]{ERROR, IN_CLOUD, ERROR, ERROR, IN_CLOUD, ERROR}, next(DOWNLOAD, from));
    }

    /**
     * Runs every status through getNextStatus for one action and keeps the index order, so a whole
     * row of the table can be checked with one assertArrayEquals.
     */
    private static int[] next(com.miradex.mynote.database.ContentContract.RecordAction action, int[] from) {
        int[] result = new int[from.length];
        for (int i = 0; i < from.length; i++) {
            result[i] = getNextStatus(action, from[i]);
        }
        return result;
    }

    @Test
    public void processGivesNewRecordsARemoteIdAndRefusesBadTransitions() throws Exception {
        Card card = Card.newInstance(context, "text");
        // The first INSERT_OR_UPDATE writes the row and gives the card a remoteId of 32 lowercase
        // hex characters.
        DatabaseUtil.process(card, INSERT_OR_UPDATE);
        assertTrue(card.getRemoteId().matches("[0-9a-f]{32}"));
        assertEquals(NEW, Card.from(context, card.getId()).getRecordStatus());

        // A remoteId set before the insert is kept as given, not replaced by a generated one.
        User user = new User(context);
        user.setRemoteId("someone");
        DatabaseUtil.process(user, INSERT_OR_UPDATE);
        assertEquals("someone", User.from(context, user.getId()).getRemoteId());

        // An IN_CLOUD card deleted stays as TO_BE_DELETED; editing it then is refused.
        DatabaseUtil.process(card, UPLOAD);
        // UPLOAD has made the card IN_CLOUD, so this DELETE leaves its row in place as
        // TO_BE_DELETED.
        DatabaseUtil.process(card, DELETE);
        assertEquals(TO_BE_DELETED, Card.from(context, card.getId()).getRecordStatus());
        try {
            // INSERT_OR_UPDATE on a TO_BE_DELETED record maps to ERROR, which process reports by
            // throwing RecordStatusException.
            DatabaseUtil.process(card, INSERT_OR_UPDATE);
            fail("an edit of a record to be deleted must throw");
        } catch (ContentObject.RecordStatusException expected) {
        }
        // In a list the refused record is skipped and the others are written.
        Card other = Card.newInstance(context, "other");
        // The list overload returns how many records it wrote. Here card is refused and other is
        // inserted, so the result is 1, and the refusal does not stop the rest of the list.
        assertEquals(1, DatabaseUtil.process(Arrays.asList(card, other), INSERT_OR_UPDATE));
        assertEquals(NEW, Card.from(context, other.getId()).getRecordStatus());
        // Uploading the deletion removes the row.
        DatabaseUtil.process(card, UPLOAD);
        // Card.from still returns an object after its row is gone, with a status of NULL; these
        // tests check removal that way.
        assertEquals(NULL, Card.from(context, card.getId()).getRecordStatus());
    }

    @Test
    public void deletingANewRecordRemovesItsRow() throws Exception {
        Card card = Card.newInstance(context, "text");
        DatabaseUtil.process(card, INSERT_OR_UPDATE);
        DatabaseUtil.process(card, DELETE);
        // NEW plus DELETE gives NULL at once, so the row goes without any upload.
        assertEquals(NULL, Card.from(context, card.getId()).getRecordStatus());
    }

    @Test
    public void articleSaveStoresCoverFirstAndRenumbersItsCards() throws Exception {
        // The image is stored before the cards are built from it, since a card only links an image
        // that already has a row (see cardLinksItsImageOnlyOnceTheImageIsStored).
        Image image = Image.newInstance(context, "file:///sdcard/a.jpg");
        DatabaseUtil.process(image, INSERT_OR_UPDATE);
        Card first = Card.newInstance(context, image, "first");
        Card second = Card.newInstance(context, "second");
        Card third = Card.newInstance(context, "third");
        DatabaseUtil.process(Arrays.asList(first, second, third), INSERT_OR_UPDATE);

        Article article = new Article(context);
        // The cover is a separate card made from first, stored on its own before the article is
        // processed.
        article.setCoverCard(Card.newInstance(context, first));
        DatabaseUtil.process(article.getCoverCard(), INSERT_OR_UPDATE);
        // The order third, first, second differs from the insert order, so the check below shows
        // that the stored order follows list position, not id.
        article.getCards().addAll(Arrays.asList(third, first, second));
        DatabaseUtil.process(article, INSERT_OR_UPDATE);

        Article stored = Article.from(context, article.getId());
        // The cover card made from first points to the same Image row as first.
        assertEquals(image.getId(), stored.getCoverCard().getImage().getId());
        assertEquals(Arrays.asList(third.getId(), first.getId(), second.getId()), ids(stored));

        // A card taken out of the article loses its link; an empty article keeps none.
        article.getCards().remove(first);
        // Saving again with first removed drops its link and keeps the other two in list order,
        // third then second.
        DatabaseUtil.process(article, INSERT_OR_UPDATE);
        assertEquals(Arrays.asList(third.getId(), second.getId()), ids(Article.from(context, article.getId())));
        article.getCards().clear();
        DatabaseUtil.process(article, INSERT_OR_UPDATE);
        // The link table is queried directly to show that no ArticleCard row with this articleId
        // is left.
        assertEquals(0, count("select count(*) from ArticleCard where articleId = ?", article.getId()));
    }

    /**
     * Ids of the article's cards in the order getCards returns them.
     */
    private static java.util.List<Long> ids(Article article) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (Card card : article.getCards()) {
            ids.add(card.getId());
        }
        return ids;
    }

    /**
     * Runs a one-value query with id bound to its single ? and reads column 0 of the first row.
     * count(*) always returns exactly one row, so moveToFirst has a row to land on. The cursor is
     * closed before returning.
     */
    private long count(String sql, long id) {
        Cursor c = DatabaseHelper.getInstance(context).getReadableDatabase()
                .rawQuery(sql, new String[]{String.valueOf(id)});
        c.moveToFirst();
        long result = c.getLong(0);
        c.close();
        return result;
    }

    @Test
    public void cardLinksItsImageOnlyOnceTheImageIsStored() throws Exception {
        // The image is only built here and not processed, so it has no row yet.
        Image image = Image.newInstance(context, "file:///sdcard/b.jpg");
        Card card = Card.newInstance(context, image, "text");
        DatabaseUtil.process(card, INSERT_OR_UPDATE);
        // Saved while its image had no row, the card comes back with no image.
        assertNull(Card.from(context, card.getId()).getImage());
        DatabaseUtil.process(image, INSERT_OR_UPDATE);
        // Once the image is stored, saving the card again records the link.
        DatabaseUtil.process(card, INSERT_OR_UPDATE);
        assertEquals(image.getId(), Card.from(context, card.getId()).getImage().getId());
    }

    @Test
    public void anonymousContentGoesToTheUserWhoLogsInAndLogoutClearsThePassword() throws Exception {
        // Before any login the current user is the anonymous user with id 0.
        assertEquals(0, CurrentUser.getInstance(context).getId());
        Card card = Card.newInstance(context, "made before login");
        DatabaseUtil.process(card, INSERT_OR_UPDATE);

        String account = registerAndLogin();
        User user = CurrentUser.getInstance(context);
        assertEquals(account, user.getRemoteId());
        // A card created while anonymous ends up with the logged-in user's row as its creator.
        assertEquals(user.getId(), Card.from(context, card.getId()).getCreator().getId());

        // Logout clears the stored password on that user's row and makes the anonymous user, id 0,
        // current again.
        CurrentUser.logout(context);
        assertNull(User.from(context, account).getPassword());
        assertEquals(0, CurrentUser.getInstance(context).getId());
    }

    @Test
    public void createDateIsStoredAndShownShort() throws Exception {
        Card card = Card.newInstance(context, "text");
        // The date is set in the same text form that getCreateDateString returns it in.
        card.setCreateDate("2015-03-08 09:10:11");
        DatabaseUtil.process(card, INSERT_OR_UPDATE);
        Card stored = Card.from(context, card.getId());
        assertEquals("2015-03-08 09:10:11", stored.getCreateDateString());
        // An older date is shown short as month and day, here "3月8日".
        assertEquals("3月8日", stored.getShortCreateDateString());

        // Each offset is taken from the current time and formatted with ContentObject.storeFormat,
        // then the short form is compared: 10 s gives "刚才", 5 min 1 s gives "5分钟前", 150 min gives
        // "2小时前" (whole hours, so 2.5 shows as 2), and 30 h gives "昨天".
        long minute = 60 * 1000L;
        String[] expected = {"刚才", "5分钟前", "2小时前", "昨天"};
        long[] ago = {10 * 1000L, 5 * minute + 1000, 150 * minute, 30 * 60 * minute};
        for (int i = 0; i < ago.length; i++) {
            stored.setCreateDate(new java.text.SimpleDateFormat(ContentObject.storeFormat, java.util.Locale.CHINA)
                    .format(new Date(System.currentTimeMillis() - ago[i])));
            assertEquals(expected[i], stored.getShortCreateDateString());
        }
    }

    @Test
    public void newDatabaseHoldsTheAnonymousUserAndTheGuideCard() {
        // A fresh database already holds the anonymous user with id 0 and a card whose remoteId is
        // "guideCard"; the String overload of Card.from looks a card up by remoteId.
        Card guide = Card.from(context, "guideCard");
        assertEquals("pinote用户", User.from(context, 0).getNickName());
        assertEquals(1, guide.getCardType());
        assertEquals(639, guide.getImage().getWidth());
        // The guide card starts as IN_CLOUD, not NEW.
        assertEquals(IN_CLOUD, guide.getRecordStatus());
    }

    @Test
    public void upgradeFromVersion26KeepsArticlesUsersAndImages() throws Exception {
        // Hand-builds the file the app opens, "MyNote.db", with the old User, Image and Article
        // schemas. The Card and link tables use the current DDL constants.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("MyNote.db"), null);
        old.execSQL("create table User(_id INTEGER PRIMARY KEY, remoteId TEXT UNIQUE, nickName TEXT, password TEXT, "
                + "portraitUri TEXT, recordStatus INTEGER, createDate TEXT)");
        old.execSQL("create table Image(_id INTEGER PRIMARY KEY, remoteId TEXT UNIQUE NOT NULL, uri TEXT, source TEXT, "
                + "width INTEGER, height INTEGER, creatorId INTEGER NOT NULL references User (_id) on delete cascade, "
                + "recordStatus INTEGER NOT NULL, createDate TEXT NOT NULL)");
        old.execSQL(DatabaseHelper.SQL_CREATE_CARD);
        old.execSQL("create table Article(_id INTEGER PRIMARY KEY, remoteId TEXT UNIQUE NOT NULL, Title TEXT, url TEXT, "
                + "coverCardId INTEGER references Card (_id) on delete set null, "
                + "creatorId INTEGER NOT NULL references User (_id) on delete cascade, recordStatus INTEGER NOT NULL, "
                + "createDate TEXT NOT NULL)");
        old.execSQL(DatabaseHelper.SQL_CREATE_ARTICLE_CARD);
        old.execSQL(DatabaseHelper.SQL_CREATE_CARD_IMAGE);
        String date = "2015-01-01 00:00:00";
        // Rows with fixed ids (user 0, image 7, article 5), read back below by those ids.
        old.execSQL("insert into User(_id, remoteId, nickName, password, recordStatus, createDate) values (0, 'anonymous', 'me', null, 1, ?)", new Object[]{date});
        old.execSQL("insert into Image(_id, remoteId, uri, width, height, creatorId, recordStatus, createDate) values (7, 'img', 'http://old/uri.jpg', 4, 3, 0, 1, ?)", new Object[]{date});
        old.execSQL("insert into Article(_id, remoteId, Title, creatorId, recordStatus, createDate) values (5, 'art', 'old title', 0, 1, ?)", new Object[]{date});
        // Marking the file as version 26 and closing it means the next open through DatabaseHelper
        // runs the upgrade from 26.
        old.setVersion(26);
        old.close();

        // This first from call opens the helper, which upgrades the file; the old title and
        // nickname survive.
        assertEquals("old title", Article.from(context, 5).getTitle());
        assertEquals("me", User.from(context, 0).getNickName());
        // The old Image.uri value comes back through getUrlLarge.
        assertEquals("http://old/uri.jpg", Image.from(context, 7).getUrlLarge());

        // The upgraded tables still take new links, with foreign keys on (a delete turns them on).
        Card gone = Card.newInstance(context, "gone");
        DatabaseUtil.process(gone, INSERT_OR_UPDATE);
        DatabaseUtil.process(gone, DELETE);
        Card card = Card.newInstance(context, "new");
        DatabaseUtil.process(card, INSERT_OR_UPDATE);
        Article article = Article.from(context, 5);
        article.getCards().add(card);
        DatabaseUtil.process(article, INSERT_OR_UPDATE);
        // Article 5 now holds one linked card, which shows that a link insert works on the
        // upgraded Article table.
        assertEquals(1, Article.from(context, 5).getCards().size());
    }
}
