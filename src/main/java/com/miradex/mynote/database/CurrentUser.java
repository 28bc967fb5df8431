package com.miradex.mynote.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.miradex.mynote.network.RemoteContentManager;
import com.miradex.mynote.network.RemoteUserManager;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentUser extends User {

	public interface PostGetToken {
		public void execute(String token);
	}

	/**
	 * Null means the next getInstance reloads the user from the database. The field is volatile
	 * because getInstance reads it outside the lock.
	 */
	private static volatile CurrentUser currentUser = null;
	private static volatile String mToken;
	private static volatile long mTokenExpire;

	private CurrentUser(Context context) {
		super(context);
	}

	/**
	 * Double-checked lookup: the database is opened before locking, and the row is read only by
	 * the first thread to find the field still null.
	 */
	public static User getInstance(Context context) {
		CurrentUser user = currentUser;
		if (user == null) {
			Cursor c = null;
			DatabaseHelper dbHelper = DatabaseHelper
					.getInstance(context.getApplicationContext());
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			synchronized (CurrentUser.class) {
				if (currentUser == null) {
					try {
						// The logged-in user is the row whose password is not null. With no such
						// row the instance falls back to id 0, the default user created in
						// DatabaseHelper.onCreate.
						c = db.rawQuery(
								"select _id  from User where password not null",
								null);
						currentUser = new CurrentUser(context);
						if (c.moveToFirst())
							// 存在已登录用户
							currentUser.readDatabase(c.getLong(0));
						else
							currentUser.readDatabase(0);
					} finally {
						if (c != null)
							c.close();
					}
				}
				user = currentUser;
			}
			// Runs outside the lock, and only for a real user. Rows created before login with
			// creatorId 0 are handed over to this user.
			if (user.getId() != 0)
				updateAnonymousContent(user.getId(),
						dbHelper.getWritableDatabase());
		}
		return user;
	}

	public static String login(final Context context, User user) {
		return login(context, user, null);
	}

	/**
	 * On success the user is stored in the database and the token is cached.
	 * 
	 * @param context
	 * @param user
	 *            -- user to login. user information got from UI; while
	 *            currentUser got from database.
	 * @param errorListener
	 *            listener for errors while requesting the token
	 * @return token, null if failed
	 */
	public static String login(final Context context, User user,
			RemoteContentManager.ErrorListener errorListener) {
		// Cleared first so that any failure below (no remote id, no response, bad JSON) returns
		// null. The expiry goes too, so that after a failed login getTokenSync tries again. Both
		// are cleared before the lock: a login waiting for it leaves standing the token that the
		// one before it stores, and returns its own.
		mToken = null;
		mTokenExpire = 0;
		String token = null;
		if (user.getRemoteId() != null && user.getPassword() != null) {
			synchronized (CurrentUser.class) {
				// 已同步，再检验是否满足条件
				if (user.getRemoteId() != null && user.getPassword() != null) {
					RemoteUserManager remoteUserManager = new RemoteUserManager(
							context);
					if (errorListener != null)
						remoteUserManager.setGetTokenError(errorListener);
					String jsonString = remoteUserManager.login(user);
					if (jsonString != null) {
						// try to form token
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(jsonString);
							mToken = token = jsonObject.getString("token");
							long expire = jsonObject.getLong("expire");
							// expire is in seconds. For example, 3600 gives an expiry of now +
							// 3,600,000 ms.
							mTokenExpire = System.currentTimeMillis() + 1000
									* expire;
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (token != null) {
							// token formed: store the user and reload currentUser
							clearPassword(context);
							try {
								DatabaseUtil.process(user, ContentContract.RecordAction.INSERT_OR_UPDATE);
								DatabaseUtil.process(user, ContentContract.RecordAction.UPLOAD);
								// This forces a reload from the database. The lock is reentrant,
								// so the nested synchronized block in getInstance does not block.
								currentUser = null;
								getInstance(context);
								MobclickAgent
										.onProfileSignIn(currentUser
												.getRemoteId());
							} catch (ContentObject.RecordStatusException e) {
								e.printStackTrace();
								mToken = token = null;
								mTokenExpire = 0;
							}
						}
					}
				}
			}
		}
		return token;
	}

	/**
	 * @param context
	 * @param user
	 *            — registry information from UI
	 * @return true if registration succeeded
	 */
	public static boolean register(final Context context, User user) {
		return register(context, user, null);
	}

	/**
	 * @param context
	 * @param user
	 *            — registry information from UI
	 * @param errorListener
	 *            not used
	 * @return true if registration succeeded
	 */
	public static boolean register(final Context context, User user,
			RemoteContentManager.ErrorListener errorListener) {
		// Clears the cached user, token and stored passwords before the new account is created.
		logout(context);
		boolean registryResult = false;
		synchronized (CurrentUser.class) {
			RemoteUserManager remoteUserManager = new RemoteUserManager(context);
			registryResult = remoteUserManager.register(user);
			if (registryResult) {
				try {
					DatabaseUtil.process(user, ContentContract.RecordAction.INSERT_OR_UPDATE);
					DatabaseUtil.process(user, ContentContract.RecordAction.UPLOAD);
				} catch (ContentObject.RecordStatusException e) {
					e.printStackTrace();
				}
			}
		}
		if (registryResult) {
			// Logging in stores the user again and fetches a token. Its result is not part of the
			// return value.
			login(context, user);
		}
		return registryResult;
	}

	/**
	 * @param context
	 * @return null if failed，token returned
	 */
	public static String getTokenSync(Context context) {
		// Refreshes when less than 60 s remain. mTokenExpire starts at 0, so the first call always
		// logs in.
		if (mTokenExpire - 60000 < System.currentTimeMillis()) {
			// token will be outdated in 1 min
			return login(context, CurrentUser.getInstance(context), null);
		} else
			// return local cache directly, and will request NO network

			return mToken;
	}

	/**
	 * 
	 * @param context
	 * @param postGetToken
	 *            receives the token, null if failed
	 */
	public static void getToken(final Context context,
			final PostGetToken postGetToken) {
		// On refresh, the callback runs on a pool thread, not the caller's thread. With a valid
		// cache it runs synchronously on the caller's thread.
		if (mTokenExpire - 60000 < System.currentTimeMillis()) {
			// token will be outdated in 1 min
			AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					String token = login(context,
							CurrentUser.getInstance(context), null);
					if (postGetToken != null)
						postGetToken.execute(token);
					return null;
				}
			};
			async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if (postGetToken != null) {
			// if local cache correct,call back directly. NO network request
			postGetToken.execute(mToken);
		}
	}

	public static void logout(Context context) {
		synchronized (CurrentUser.class) {
			clearPassword(context);
			currentUser = null;
			mToken = null;
			MobclickAgent.onProfileSignOff();
		}
	}

	// 清除所有用户保存的密码
	private static void clearPassword(Context context) {
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context
				.getApplicationContext());
		ContentValues cv = new ContentValues();
		cv.putNull("password");
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c = null;
		try {
			c = db.rawQuery("select _id from User where password not null", null);
			db.beginTransaction();
			while (c.moveToNext())
				db.updateWithOnConflict("User", cv, "_id= ?",
						new String[] { String.valueOf(c.getLong(0)) },
						SQLiteDatabase.CONFLICT_IGNORE);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			if (c != null)
				c.close();
		}
	}

	// 将匿名生成的数据归属到指定用户
	public static void updateAnonymousContent(long userId, SQLiteDatabase db) {
		updateCreator("Image", userId, db);
		updateCreator("Card", userId, db);
		updateCreator("Article", userId, db);
	}

	/**
	 * classname is concatenated into the SQL, so only fixed table names may be passed. Each row is
	 * updated in its own transaction.
	 */
	private static void updateCreator(String classname, long newId,
			SQLiteDatabase db) {
		Cursor c = null;
		try {
			c = db.rawQuery("select _id from " + classname
					+ " where creatorId = 0", null);
			while (c.moveToNext()) {
				ContentValues cv = new ContentValues();
				cv.put("creatorId", newId);
				try {
					db.beginTransaction();
					db.updateWithOnConflict(classname, cv, "_id=?",
							new String[] { String.valueOf(c.getLong(0)) },
							SQLiteDatabase.CONFLICT_IGNORE);
					db.setTransactionSuccessful();
				} finally {

					db.endTransaction();

				}

			}
		} finally {
			if (c != null)
				c.close();
		}
	}
}
