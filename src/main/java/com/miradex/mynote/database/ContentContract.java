/*
 * Defines the SQLite schema as table and column name constants, together with the card type codes
 * and the record status values. Content tables share _id, remote id, record status and create date
 * through ContentColumns, and content with a creator adds creatorId. CardImage and ArticleCard
 * have only BaseColumns' _id plus one foreign id. RecordStatus.getNextStatus is the transition
 * table that decides how a record's status changes for each RecordAction.
 */
package com.miradex.mynote.database;

import android.provider.BaseColumns;

public class ContentContract {

    public static final String DATABASE_NAME = "MyNote.db";
    public static final int DATABASE_VERSION = 27;

    /**
     * Columns carried by every content table; BaseColumns supplies _id.
     */
    public interface ContentColumns extends BaseColumns {
        public static final String REMOTE_ID = "remoteId";
        public static final String RECORD_STATUS = "recordStatus";
        public static final String CREATE_DATE = "createDate";
    }
    public interface ContentWithCreatorColumns extends ContentColumns {
        public static final String CREATOR_ID = "creatorId";
    }

    public class User implements ContentColumns {
        public static final String TABLE_NAME = "User";
        public static final String PASSWORD = "password";
        public static final String NICK_NAME = "nickName";
        public static final String PORTRAIT_URI = "portraitUri";
        public static final String WX_ID = "wxId";
    }
    public class Image implements ContentWithCreatorColumns {
        public static final String TABLE_NAME = "Image";
        public static final String URI_LOCAL = "uri_local";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
        public static final String SOURCE = "source";
        public static final String URL_SMALL = "url_small";
        public static final String URL_LARGE = "url_large";
    }

    public class Article implements ContentWithCreatorColumns {
        public static final String TABLE_NAME = "Article";
        public static final String COVER_CARD_ID = "coverCardId";
        public static final String TITLE = "Title";
        public static final String URL = "url";
        public static final String READ_NUM = "readNum";
    }
    public class Card implements ContentWithCreatorColumns {
        public static final String TABLE_NAME = "Card";
        public static final String CARD_TYPE = "cardType";
        public static final String DESCRIPTION = "description";
        public static final String ORDER_NO = "orderNo";
    }
    /**
     * Values stored in the Card.cardType column.
     */
    public class CardType {
        public static final int IN_ARTICLE = 0;
        public static final int INDIVIDUAL = 1;
        public static final int IN_ARTICLE_TEXT = 2;
        public static final int COVER = 3;
    }
    /**
     * Link table whose _id is a card's id and whose imageId points to that card's image.
     */
    public class CardImage implements BaseColumns {
        public static final String TABLE_NAME = "CardImage";
        public static final String IMAGE_ID = "imageId";
    }
    /**
     * Link table whose _id is a card's id and whose articleId is the article holding that card.
     */
    public class ArticleCard implements BaseColumns {
        public static final String TABLE_NAME = "ArticleCard";
        public static final String ARTICLE_ID = "articleId";
    }

    /**
     * Actions passed to getNextStatus to move a record between statuses.
     */
    public enum RecordAction {
        INSERT_OR_UPDATE,
        UPLOAD,
        DOWNLOAD,
        DELETE
    }

    /**
     * A deleted NEW record goes straight to NULL, while IN_CLOUD or UPDATED records first become
     * TO_BE_DELETED and reach NULL only after an UPLOAD.
     */
    public static class RecordStatus {
        public static final int ERROR = -1;
        public static final int NEW = 0;
        public static final int IN_CLOUD = 1;
        public static final int UPDATED = 2;
        public static final int TO_BE_DELETED = 3;
        public static final int NULL = 4;

        public static int getNextStatus(RecordAction action, int previousStatus) {
            // Any pair not matched below gives ERROR, including ERROR or an unknown value as
            // previousStatus.
            int nextStatus = ERROR;
            switch (action) {
                // Example: editing an IN_CLOUD record gives UPDATED, editing a NEW record keeps it
                // NEW, and editing a TO_BE_DELETED record gives ERROR.
                case INSERT_OR_UPDATE:
                    if(previousStatus == TO_BE_DELETED) {
                        nextStatus = ERROR;
                    }
                    else if(previousStatus == UPDATED) {
                        nextStatus = UPDATED;
                    }
                    else if(previousStatus == NEW) {
                        nextStatus = NEW;
                    }
                    else if(previousStatus == IN_CLOUD) {
                        nextStatus = UPDATED;
                    }
                    else if(previousStatus == NULL) {
                        nextStatus = NEW;
                    }
                    break;
                // Deleting NEW gives NULL, deleting UPDATED or IN_CLOUD gives TO_BE_DELETED, and
                // deleting TO_BE_DELETED or NULL again gives ERROR.
                case DELETE:
                    if(previousStatus == TO_BE_DELETED) {
                        nextStatus = ERROR;
                    }
                    else if(previousStatus == UPDATED) {
                        nextStatus = TO_BE_DELETED;
                    }
                    else if(previousStatus == NEW) {
                        nextStatus = NULL;
                    }
                    else if(previousStatus == IN_CLOUD) {
                        nextStatus = TO_BE_DELETED;
                    }
                    else if(previousStatus == NULL) {
                        nextStatus = ERROR;
                    }
                    break;
                // Upload moves NEW, UPDATED and IN_CLOUD to IN_CLOUD, and finishes a pending
                // delete by moving TO_BE_DELETED to NULL.
                case UPLOAD:
                    if(previousStatus == TO_BE_DELETED) {
                        nextStatus = NULL;
                    }
                    else if(previousStatus == UPDATED) {
                        nextStatus = IN_CLOUD;
                    }
                    else if(previousStatus == NEW) {
                        nextStatus = IN_CLOUD;
                    }
                    else if(previousStatus == IN_CLOUD) {
                        nextStatus = IN_CLOUD;
                    }
                    else if(previousStatus == NULL) {
                        nextStatus = ERROR;
                    }
                    break;
                // Download succeeds only from IN_CLOUD or NULL, both giving IN_CLOUD; NEW, UPDATED
                // and TO_BE_DELETED give ERROR.
                case DOWNLOAD:
                    if(previousStatus == TO_BE_DELETED) {
                        nextStatus = ERROR;
                    }
                    else if(previousStatus == UPDATED) {
                        nextStatus = ERROR;
                    }
                    else if(previousStatus == NEW) {
                        nextStatus = ERROR;
                    }
                    else if(previousStatus == IN_CLOUD) {
                        nextStatus = IN_CLOUD;
                    }
                    else if(previousStatus == NULL) {
                        nextStatus = IN_CLOUD;
                    }
                    break;
            }
            return nextStatus;
        }
    }
}
