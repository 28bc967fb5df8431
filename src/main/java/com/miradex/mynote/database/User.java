/*
 * Maps a user account to the local User table through the ContentObject base, loading by local id
 * or by remote id and writing back only the fields that are set. Its insertOrUpdateInTrans
 * overrides the base save with an insert that, when it is not applied and a remote id is known,
 * turns into an update of the row holding that remote id and adopts its id.
 */
package com.miradex.mynote.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class User extends ContentObject {

	private static final String TAG = "User";
	private String nickName;
	private String portraitUri;
	private String password;
    private String wxId;

    public User(Context ctx) {
		super(ctx, "User");
	}

	@Override
	public void read(Cursor c) {
		nickName = c.getString(c.getColumnIndex("nickName"));
		portraitUri = c.getString(c.getColumnIndex("portraitUri"));
		password = c.getString(c.getColumnIndex("password"));
		wxId = c.getString(c.getColumnIndex("wxId"));
	}
	
	@Override
    protected ContentValues prepareValuesForInsertOrUpdate() {
	    ContentValues values = super.prepareValuesForInsertOrUpdate();
	    
	    // Null fields are left out of the values, so an update keeps whatever those columns
	    // already hold instead of clearing them.
	    if(nickName != null)
	    	values.put("nickName", nickName);
	    if(portraitUri != null)
	    	values.put("portraitUri", portraitUri);
        if(password != null)
            values.put("password", password);
        if(wxId != null)
            values.put("wxId", wxId);
	    
        return values;
    }

	public static User from(Context ctx, long id) {
		User user = new User(ctx);
		user.readDatabase(id);
		return user;
	}
	
	/**
	 * Returns null when no row carries the given remoteId.
	 */
	public static User from(Context ctx, String key) {
		User user = null;

		SQLiteDatabase db = DatabaseHelper.getInstance(ctx.getApplicationContext()).getReadableDatabase();
		Cursor c = null;
		try {
			c = db.rawQuery("select _id from User where remoteId = ?",
					new String[] { key });
			if (c.moveToFirst()) {
				user = User.from(ctx, c.getLong(0));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPortraitUri() {
		return portraitUri;
	}

	public void setPortraitUri(String portraitUri) {
		this.portraitUri = portraitUri;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	
	@Override
    protected int insertOrUpdateInTrans(SQLiteDatabase db) {
        int updateRow = 0;
        // A nonzero id means the row exists locally, so it is updated by _id; a constraint
        // conflict is ignored rather than thrown.
        if (id != 0) {
            updateRow = db.updateWithOnConflict(tableName, prepareValuesForInsertOrUpdate(), "_id= ?", 
                    new String[]{String.valueOf(id)}, 
                    SQLiteDatabase.CONFLICT_IGNORE);
        }else{
            // insertWithOnConflict returns -1 when the row is not inserted, such as on an ignored
            // conflict.
            long insertedId = db.insertWithOnConflict(tableName, null, prepareValuesForInsertOrUpdate(), SQLiteDatabase.CONFLICT_IGNORE);
            // Insert was ignored: the user already exists, so update it by its remote id
            if (insertedId < 0 && remoteId != null) {
                Cursor c = null;
                try {
                    c = db.rawQuery("select _id from " + tableName + " where remoteId = ?", 
                            new String[]{remoteId});
                    if(c.moveToFirst()) {
                        // Adopts the existing row's id so later saves take the update branch.
                        id = c.getLong(0);
                        updateRow = db.updateWithOnConflict(tableName, prepareValuesForInsertOrUpdate(), "_id= ?",
                                new String[]{String.valueOf(id)}, 
                                SQLiteDatabase.CONFLICT_IGNORE);
                    }
                }finally {
                    if (c != null) {
                        c.close();
                    }
                }
            } else if (insertedId >= 0) {
                id = insertedId;
                // A successful insert counts as one row changed; the method returns 0 when the
                // insert failed and no remoteId match was updated.
                updateRow++;
            }
        }
        Log.d(TAG, "Insert/update " + tableName + " " + id + " with Status " + statusMap.get(recordStatus));
        return updateRow;
    }

    public String getWxId() {
        return wxId;
    }

    public void setWxId(String wxId) {
        this.wxId = wxId;
    }
}
