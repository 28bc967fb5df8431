/*
 * Holds a card made of an optional image, a description, a type, a creator and an order number,
 * stored in the Card table, with its image link kept in CardImage. read fills the fields from a
 * Card row and then loads the image through the CardImage row keyed by this card's id.
 * insertOrUpdateInTrans saves the card row first and then writes that link. The newInstance
 * factories build unsaved cards of the default IN_ARTICLE type, and from loads a card by local or
 * remote id.
 */
package com.miradex.mynote.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class Card extends ContentObject {

    /**
     * One of the ContentContract.CardType values; the one-argument constructor uses IN_ARTICLE.
     */
    private int cardType;
    private Image image;
    private String description;
    private User creator;
    /**
     * Position within an article. Article sets it before each save and sorts loaded cards by it.
     */
    private int orderNo = 0;

    public Card(Context context) {
        super(context, ContentContract.Card.TABLE_NAME);
        this.creator = CurrentUser.getInstance(context);
        cardType = ContentContract.CardType.IN_ARTICLE;
    }

    /**
     * Creates a card of the given type instead of IN_ARTICLE.
     */
    public Card(Context context, int cardType) {
        super(context, ContentContract.Card.TABLE_NAME);
        this.creator = CurrentUser.getInstance(context);
        this.cardType = cardType;
    }

    @Override
    protected void read(Cursor c) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Description, creator, type and order come straight from the row, with no null checks.
        description = c.getString(c.getColumnIndex(ContentContract.Card.DESCRIPTION));
        creator = User.from(context, c.getLong(c.getColumnIndex(ContentContract.Card.CREATOR_ID)));
        cardType = c.getInt(c.getColumnIndex(ContentContract.Card.CARD_TYPE));
        orderNo = c.getInt(c.getColumnIndex(ContentContract.Card.ORDER_NO));

        Cursor ci = null;
        try {
            // Looks up the link by this card's id and uses only the first row; with no row, image
            // keeps its current value.
            ci = db.rawQuery(
                    "select * from " + ContentContract.CardImage.TABLE_NAME
                            + " where " + ContentContract.CardImage._ID + " = ?"
                    , new String[] { String.valueOf(getId()) });
            if(ci.moveToFirst()) {
                image = Image.from(context, ci.getLong(ci.getColumnIndex(ContentContract.CardImage.IMAGE_ID)));
            }
        } finally {
            if(ci != null) {ci.close();}
        }
    }

    @Override
    protected ContentValues prepareValuesForInsertOrUpdate() {
        // Creator must be set, because its id is written without a check; description is written
        // only when non-null.
        ContentValues values = super.prepareValuesForInsertOrUpdate();
        if(description != null) {
            values.put(ContentContract.Card.DESCRIPTION, description);
        }
        values.put(ContentContract.Card.CREATOR_ID, creator.getId());
        values.put(ContentContract.Card.CARD_TYPE, cardType);
        values.put(ContentContract.Card.ORDER_NO, orderNo);
        return values;
    }

    @Override
    protected int insertOrUpdateInTrans(SQLiteDatabase db) {
        // Stays 0 and nothing is written when there is no creator or it fails to persist.
        int result = 0;
        if(creator != null && creator.persist()) {
            result = super.insertOrUpdateInTrans(db);
            // The image is linked only when the card has an id and the image has a stored row
            // (nonzero id) and a status other than NULL or ERROR.
            if(getId() != 0 && image != null && image.persist() && (image.getId() != 0) && (image.getRecordStatus() != ContentContract.RecordStatus.NULL) && (image.getRecordStatus() != ContentContract.RecordStatus.ERROR)) {
                ContentValues ciValues = new ContentValues();
                ciValues.put(ContentContract.CardImage._ID, getId());
                ciValues.put(ContentContract.CardImage.IMAGE_ID, image.getId());
                // CONFLICT_REPLACE lets a later save replace the card's image link with a new one.
                db.insertWithOnConflict(ContentContract.CardImage.TABLE_NAME, null, ciValues, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
        return result;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Builds a card and loads the row with this local id through readDatabase.
     */
    public static Card from(Context context, long id) {
        Card card = new Card(context);
        card.readDatabase(id);
        return card;
    }

    /**
     * Returns null when no card has this remote id; only the first match is loaded.
     */
    public static Card from(Context context, String remoteId) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
        Cursor c = null;
        Card card = null;

        try {
            c = db.rawQuery("select " + ContentContract.Card._ID + " from " + ContentContract.Card.TABLE_NAME + " where " + ContentContract.Card.REMOTE_ID + " = ?"
                    , new String[] { remoteId });
            if(c.moveToFirst()) {
                card = Card.from(context, c.getLong(0));
            }
        }
        finally {
            if(c != null) {c.close();}
        }

        return card;
    }

    public static Card newInstance(Context context, Image image, String desc) {
        Card card = new Card(context);
        card.setImage(image);
        card.setDescription(desc);
        return card;
    }

    public static Card newInstance(Context context, Image image) {
        Card card = new Card(context);
        card.setImage(image);
        return card;
    }

    public static Card newInstance(Context context, String desc) {
        Card card = new Card(context);
        card.setDescription(desc);
        return card;
    }

    /**
     * Copies image and description into a new unsaved card. The image object is shared, not
     * copied, and type, order and creator are set back to the defaults.
     */
    public static Card newInstance(Context context, Card card) {
        Card cardNew = new Card(context);
        cardNew.setImage(card.getImage());
        cardNew.setDescription(card.getDescription());
        return cardNew;
    }

    public void setCardType(int type) {
        this.cardType = type;
    }

    public int getCardType() {
        return cardType;
    }

    public User getCreator() {
        return creator;
    }

    public void setOrderNo(int no) {
        orderNo = no;
    }

    @Override
    public List<ContentObject> getDependencyContent() {
        List<ContentObject> list = super.getDependencyContent();
        if(image != null) {
            list.add(image);
        }
        return list;
    }

    @Override
    protected void moveToNextStatus(ContentContract.RecordAction action) throws ContentObject.RecordStatusException {
        super.moveToNextStatus(action);
    }

    @Override
    protected int deleteInTrans(SQLiteDatabase db) {
        return super.deleteInTrans(db);
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }
}
