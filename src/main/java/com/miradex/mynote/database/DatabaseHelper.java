/*
 * Defines the SQLite schema for users, images, cards and articles plus two link tables, and hands
 * out one shared helper to open that database. On a fresh install onCreate builds all six tables
 * and seeds an anonymous user with _id 0, one guide image and one guide card joined through
 * CardImage. On a version change onUpgrade rebuilds Article and User (and Image when the old
 * version is 26 or lower) by renaming the table, recreating it from the current CREATE statement,
 * copying the shared columns and dropping the renamed copy. Content rows point to their owner
 * through creatorId.
 */
package com.miradex.mynote.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * With IF EXISTS, each of these drop statements does nothing when its table is absent.
     */
    public static final String SQL_DELETE_USER = "DROP TABLE IF EXISTS User";

    public static final String SQL_DELETE_CARD = "DROP TABLE IF EXISTS Card";

    public static final String SQL_DELETE_ARTICLE = "DROP TABLE IF EXISTS Article";

    public static final String SQL_DELETE_CARD_IMAGE = "DROP TABLE IF EXISTS CardImage";

    public static final String SQL_DELETE_IMAGE = "DROP TABLE IF EXISTS Image";

    public static final String SQL_DELETE_ARTICLE_CARD = "DROP TABLE IF EXISTS ArticleCard";

    /**
     * remoteId must be present and unique, and deleting the owning User row removes its cards
     * through the cascade.
     */
    public static final String SQL_CREATE_CARD = "Create table Card( "

            + "_id INTEGER PRIMARY KEY, "
            + "remoteId TEXT UNIQUE NOT NULL, "
            + "description TEXT, "
            + "cardType INTEGER NOT NULL, "
            + "creatorId INTEGER NOT NULL references User (_id) on delete cascade, "
            + "recordStatus INTEGER NOT NULL, "
            + "orderNo INTEGER NOT NULL, "
            + "createDate TEXT NOT NULL " + " )";

    /**
     * Only the key is constrained here; CurrentUser treats the one row whose password is not null
     * as the signed-in user.
     */
    public static final String SQL_CREATE_USER = "Create table User( "

            + "_id INTEGER PRIMARY KEY, "
            + "remoteId TEXT UNIQUE, "
            + "nickName TEXT, "
            + "password TEXT, "
            + "portraitUri TEXT, "
            + "recordStatus INTEGER, "
            + "wxId TEXT, "
            + "createDate TEXT " + " )";

    public static final String SQL_CREATE_IMAGE = "Create table Image( "

            + "_id INTEGER PRIMARY KEY, "
            + "remoteId TEXT UNIQUE NOT NULL, "
            + "uri_local TEXT, "
            + "url_large TEXT, "
            + "url_small TEXT, "
            + "source TEXT, "
            + "width INTEGER, "
            + "height INTEGER, "
            + "creatorId INTEGER NOT NULL references User (_id) on delete cascade, "
            + "recordStatus INTEGER NOT NULL, "
            + "createDate TEXT NOT NULL)";

    /**
     * The link row reuses the card's _id as its own primary key, so a card has at most one image,
     * and deleting either the card or the image removes the link.
     */
    public static final String SQL_CREATE_CARD_IMAGE = "Create table CardImage( "

            + "_id INTEGER PRIMARY KEY references Card (_id) on delete cascade, "
            + "imageId INTEGER references Image (_id) on delete cascade) ";

    public static final String SQL_CREATE_ARTICLE_CARD = "Create table ArticleCard( "

            + "_id INTEGER PRIMARY KEY references Card (_id) on delete cascade, "
            + "articleId INTEGER NOT NULL references Article (_id) on delete cascade) ";

    /**
     * Deleting the cover card only sets coverCardId to null, so the article row survives.
     */
    public static final String SQL_CREATE_ARTICLE = "Create table Article( "

            + "_id INTEGER PRIMARY KEY, "
            + "remoteId TEXT UNIQUE NOT NULL, "
            + "Title TEXT, "
            + "url TEXT, "
            + "readNum INTEGER, "
            + "coverCardId INTEGER references Card (_id) on delete set null, "
            + "creatorId INTEGER NOT NULL references User (_id) on delete cascade, "
            + "recordStatus INTEGER NOT NULL, "
            + "createDate TEXT NOT NULL " + " )";

    private static DatabaseHelper mInstance = null;

    private DatabaseHelper(Context context) {
        // Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade on existing installs.
        super(context, ContentContract.DATABASE_NAME, null, ContentContract.DATABASE_VERSION);
    }

    /**
     * The context from the first call is the one kept for good; callers in CurrentUser pass the
     * application context.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (mInstance == null) mInstance = new DatabaseHelper(context);
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // User is created first because Image, Card and Article reference it, and Card comes
        // before Article and the two link tables that reference it.
        db.execSQL(SQL_CREATE_USER);
        db.execSQL(SQL_CREATE_IMAGE);
        db.execSQL(SQL_CREATE_CARD);
        db.execSQL(SQL_CREATE_ARTICLE);
        db.execSQL(SQL_CREATE_ARTICLE_CARD);
        db.execSQL(SQL_CREATE_CARD_IMAGE);
        //默认用户、引导图片和卡片
        ContentValues cvu = new ContentValues();
        // The anonymous user is pinned to _id 0 with no password, so it never matches the
        // signed-in query; content made before login carries creatorId 0, and
        // CurrentUser.updateAnonymousContent later moves those rows to the signed-in user.
        cvu.put("_id", 0);
        cvu.put("remoteId", "anonymous");
        cvu.put("nickName", "pinote用户");
        cvu.put("createDate", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)).format(new Date()));
        db.insert("User", null, cvu);
        //引导图片
        ContentValues cvi = new ContentValues();
        cvi.put("remoteId", "guideImage");
        cvi.put("url_large", "http://images.example/image/25cad76bc79e4ecd99afe69fa98038ac.jpeg");
        cvi.put("height", 420);
        cvi.put("width", 639);
        cvi.put("creatorId", 0);
        cvi.put("createDate", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)).format(new Date()));
        cvi.put("recordStatus", ContentContract.RecordStatus.IN_CLOUD);
        // insert returns the new rowid, or -1 on failure, and that value becomes the link's
        // imageId below.
        long imageId = db.insert("Image", null, cvi);
        //创建卡片
        ContentValues cvc = new ContentValues();
        cvc.put("remoteId", "guideCard");
        cvc.put("description", "1张图 + 1段文字 = 1张卡片\n多张卡片，可以拼成1篇文章");
        cvc.put("cardType", ContentContract.CardType.INDIVIDUAL);
        cvc.put("creatorId", 0);
        // Unlike the image, the card gets a fixed createDate rather than the current time.
        cvc.put("createDate", "2015-01-01 00:00:00");
        cvc.put("recordStatus", ContentContract.RecordStatus.IN_CLOUD);
        cvc.put("orderNo", 0);
        long cardId = db.insert("Card", null, cvc);
        //图片与卡片关联
        ContentValues cci = new ContentValues();
        cci.put("imageId", imageId);
        // The link row takes the card's rowid as its key, matching the CardImage schema.
        cci.put("_id", cardId);
        db.insert("CardImage", null, cci);
    }


    /**
     * Runs on every version change whatever oldVersion is, and SQLite's ALTER TABLE cannot
     * redefine columns, so each table is rebuilt; the INSERT lists name only columns shared with
     * the older table, so columns the copy leaves out, such as Article.readNum or User.wxId, start
     * as null.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //1、rename、2、create、3、insert、4、drop
        db.execSQL("ALTER TABLE Article RENAME TO TmpArticle;");
        db.execSQL(SQL_CREATE_ARTICLE);
        db.execSQL("INSERT INTO Article(_id,remoteId,Title,url,coverCardId,creatorId,recordStatus,createDate)"
                + "SELECT _id,remoteId,Title,url,coverCardId,creatorId,recordStatus,createDate FROM TmpArticle;");
        db.execSQL("DROP TABLE TmpArticle;");

        db.execSQL("ALTER TABLE User RENAME TO TmpUser;");
        db.execSQL(SQL_CREATE_USER);
        db.execSQL("INSERT INTO User(_id,remoteId,nickName,password,portraitUri,recordStatus,createDate)"
                + "SELECT _id,remoteId,nickName,password,portraitUri,recordStatus,createDate FROM TmpUser;");
        db.execSQL("DROP TABLE TmpUser;");

        // Older Image tables had a single uri column; its value is copied into url_large, while
        // uri_local and url_small start as null.
        if (oldVersion <= 26) {
            db.execSQL("ALTER TABLE Image RENAME TO TmpImage;");
            db.execSQL(SQL_CREATE_IMAGE);
            db.execSQL("INSERT INTO IMAGE(_id,remoteId,url_large,source,width,height,creatorId,recordStatus,createDate)"
                    + "SELECT _id,remoteId,uri,source,width,height,creatorId,recordStatus,createDate FROM TmpImage;");
            db.execSQL("DROP TABLE TmpImage;");
        }
    }
}
