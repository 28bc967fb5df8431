/*
 * Holds an article made of a title, an optional cover card, a creator, a url, a read count and an
 * ordered list of cards, and maps it to the Article table plus ArticleCard link rows. The from
 * factories build an instance and load it by local id or by remote id. read fills the fields from
 * a row and then reloads the card list through getArticleCardCursor. insertOrUpdateInTrans checks
 * the creator, saves the cover card and the article row, then saves every card with a new order
 * number, adds link rows and deletes links to cards no longer listed. getDependencyContent and
 * moveToNextStatus pass through the cover card and the cards as well as the article itself.
 */
package com.miradex.mynote.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 日志
 * */
public class Article extends ContentObject {

    /**
     * Cards in display order. read replaces the contents, and insertOrUpdateInTrans renumbers
     * their orderNo from 0 in this order. getCards returns this same list, so callers change the
     * article's cards by editing it.
     */
    private List<Card> cards = new ArrayList<Card>();
    private String title;
    private Card coverCard;
    /**
     * Defaults to the current user in the constructor; read overwrites it with the stored creator.
     */
    private User creator;
    private String url;
    /**
     * Starts at 0 and is written on every save; read overwrites it only when the column is not
     * null.
     */
    private int readNum;

    public Article(Context context) {
        super(context, ContentContract.Article.TABLE_NAME);
        this.creator = CurrentUser.getInstance(context);
        readNum = 0;
    }

    /**
     * Builds an article and loads the row with this local id through readDatabase.
     */
    public static Article from(Context context, long id) {
        Article article = new Article(context);
        article.readDatabase(id);
        return article;
    }

    /**
     * Looks up the local id for a remote id and loads that article, returning null when no row
     * matches; only the first matching row is used.
     */
    public static Article from(Context context, String remoteId) {
        Article article = null;
        Cursor c = null;
        try {
            c = DatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase()
                    .rawQuery("select " + ContentContract.Article._ID
                            + " from " + ContentContract.Article.TABLE_NAME
                            + " where " + ContentContract.Article.REMOTE_ID + " = ?"
                            , new String[] { remoteId });
            if(c.moveToFirst()) {
                article = from(context, c.getLong(0));
            }
        } finally {
            // The cursor is closed in finally even when the query or the load throws.
            if(c != null) {c.close();}
        }
        return article;
    }

    @Override
    protected void read(Cursor c) {
        // Fields are read by column name. Cover card, url and read count are set only when their
        // columns are non-null, so a null column leaves the current value (null, or 0 for readNum
        // on a new instance).
        title = c.getString(c.getColumnIndex(ContentContract.Article.TITLE));
        if (!c.isNull(c.getColumnIndex(ContentContract.Article.COVER_CARD_ID))) {
            coverCard = Card.from(context, c.getLong(c.getColumnIndex(ContentContract.Article.COVER_CARD_ID)));
        }
        creator = User.from(context, c.getLong(c.getColumnIndex(ContentContract.Article.CREATOR_ID)));
        if (!c.isNull(c.getColumnIndex(ContentContract.Article.URL))) {
            url = c.getString(c.getColumnIndex(ContentContract.Article.URL));
        }
        if(!c.isNull(c.getColumnIndex(ContentContract.Article.READ_NUM))) {
            readNum = c.getInt(c.getColumnIndex(ContentContract.Article.READ_NUM));
        }

        // Clearing first keeps a repeated read from duplicating cards.
        cards.clear();
        Cursor ac = null;
        try {
            ac = getArticleCardCursor();
            while (ac.moveToNext()) {
                // Each link row's id is used as the card id to load the card.
                Card card = Card.from(context, ac.getLong(0));
                cards.add(card);
            }
        } finally {
            if(ac != null) {ac.close();}
        }
    }

    private Cursor getArticleCardCursor() {
        // Joins ArticleCard to Card on the shared id, keeps this article's links and orders them
        // by Card.orderNo, so cards come back in the order they were saved.
        return dbHelper.getReadableDatabase()
                .rawQuery("select ac." + ContentContract.ArticleCard._ID
                        + " from " + ContentContract.ArticleCard.TABLE_NAME + " ac"
                        + ", " + ContentContract.Card.TABLE_NAME + " c"
                        + " where ac." + ContentContract.ArticleCard._ID + " = c." + ContentContract.Card._ID
                        + " and ac." + ContentContract.ArticleCard.ARTICLE_ID + " = ? order by c." + ContentContract.Card.ORDER_NO
                        , new String[] { String.valueOf(getId()) }
                );
    }

    @Override
    protected ContentValues prepareValuesForInsertOrUpdate() {
        ContentValues values = super.prepareValuesForInsertOrUpdate();
        if(title != null) {
            values.put(ContentContract.Article.TITLE, title);
        }
        // A cover card with id 0, which has no stored row yet, is left out rather than writing 0
        // as its id.
        if(coverCard != null && coverCard.getId() != 0) {
            values.put(ContentContract.Article.COVER_CARD_ID, coverCard.getId());
        }
        if(url != null) {
            values.put(ContentContract.Article.URL, url);
        }
        values.put(ContentContract.Article.READ_NUM, readNum);
        // Assumes creator is set, because its id is read without a check.
        values.put(ContentContract.Article.CREATOR_ID, creator.getId());
        return values;
    }

    @Override
    protected int insertOrUpdateInTrans(SQLiteDatabase db) {
        // Returns 0 and writes nothing when there is no creator or creator.persist() is false.
        int result = 0;
        if(creator != null && creator.persist()) {
            if(coverCard != null) {
                // The cover card is saved before the article row, because
                // prepareValuesForInsertOrUpdate writes the cover id only once it is nonzero.
                coverCard.insertOrUpdateInTrans(db);
            }
            result = super.insertOrUpdateInTrans(db);
            // Card links are touched only when the article write returned a positive result.
            if(result > 0) {
                StringBuilder newCardIds = new StringBuilder("(");
                int index = 0;
                for (Card card : cards) {
                    // Example: cards with ids 5, 9 and 12 get orderNo 0, 1 and 2 in list order,
                    // and the builder ends as "(5,9,12,".
                    card.setOrderNo(index++);
                    card.insertOrUpdateInTrans(db);
                    newCardIds.append(card.getId()).append(",");

                    ContentValues acValues = new ContentValues();
                    acValues.put(ContentContract.ArticleCard._ID, card.getId());
                    acValues.put(ContentContract.ArticleCard.ARTICLE_ID, getId());
                    try {
                        // CONFLICT_IGNORE leaves an existing conflicting link row untouched, so a
                        // second save does not fail on links already present. Any other exception
                        // is logged and the loop goes on to the next card.
                        db.insertWithOnConflict(ContentContract.ArticleCard.TABLE_NAME, null, acValues, SQLiteDatabase.CONFLICT_IGNORE);
                    } catch (Exception e) {
                        Log.d("Article", acValues.toString());
                        e.printStackTrace();
                    }
                }
                if(cards.size() > 0) {
                    // Swaps the trailing comma for ")", giving "(5,9,12)" in the example above.
                    newCardIds.replace(newCardIds.length() - 1, newCardIds.length(), ")");
                    // Deletes every link row for this article whose card id is not in that list,
                    // so removed cards lose their link; the Card rows themselves are not deleted
                    // here.
                    int num = db.delete(
                            ContentContract.ArticleCard.TABLE_NAME,
                            ContentContract.ArticleCard._ID + " in (select ac." + ContentContract.ArticleCard._ID + " from " + ContentContract.ArticleCard.TABLE_NAME + " ac where ac." + ContentContract.ArticleCard.ARTICLE_ID + " = ? and ac." + ContentContract.ArticleCard._ID + " not in " + newCardIds.toString() + " )",
                            new String[]{String.valueOf(getId())}
                    );
                    Log.d("Article", "Delete " + num + " cards not in article any more");
                }
                else {
                    // With an empty card list, every link row for this article is removed.
                    int num = db.delete(
                            ContentContract.ArticleCard.TABLE_NAME,
                            ContentContract.ArticleCard._ID + " in (select ac." + ContentContract.ArticleCard._ID + " from " + ContentContract.ArticleCard.TABLE_NAME + " ac where ac." + ContentContract.ArticleCard.ARTICLE_ID + " = ? )",
                            new String[]{String.valueOf(getId())}
                    );
                    Log.d("Article", "Delete " + num + " cards not in article any more");
                }
            }
        }
        return result;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Card> getCards() {
        return cards;
    }

    public Card getCoverCard() {
        return coverCard;
    }

    public void setCoverCard(Card card) {
        // Marks the card as a COVER card when it is set; a null card would throw here.
        card.setCardType(ContentContract.CardType.COVER);
        this.coverCard = card;
    }

    public User getCreator() {
        return creator;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public List<ContentObject> getDependencyContent() {
        List<ContentObject> list = super.getDependencyContent();
        if(coverCard != null) {
            list.add(coverCard);
            list.addAll(coverCard.getDependencyContent());
        }
        for(Card card : cards) {
            list.add(card);
        }
        return list;
    }

    @Override
    protected void moveToNextStatus(ContentContract.RecordAction action) throws ContentObject.RecordStatusException {
        if(coverCard != null) {
            coverCard.moveToNextStatus(action);
        }
        if(cards != null) {
            for(Card card : cards) {
                card.moveToNextStatus(action);
            }
        }
        super.moveToNextStatus(action);
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }

    public int getReadNum() {
        return readNum;
    }

    public void setReadNum(int readNum) {
        this.readNum = readNum;
    }
}
