/*
 * Stores two boolean flags, one saying whether the article list was updated and one for the card
 * list, in a SharedPreferences file. Each flag has a write method and a read method. With a null
 * context, writes do nothing and reads return false.
 */
package com.miradex.mynote.ui;

import android.content.Context;
import android.content.SharedPreferences;

public class UIStatus {
	/**
	 * All four methods open this same preferences file, so both flags live side by side in it.
	 */
	private static final String PREFERENCES_NAME = "com_miradex_mynote_ui_status";

	//Article列表是否有更新
	private static final String KEY_ARTICLE_LIST_UPDATED = "articleListUpdated";
	
	public static void writeArticleListUpdatedStatus(Context context, boolean status){
		if(context != null){
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(KEY_ARTICLE_LIST_UPDATED, status);
			// commit() blocks until the value is written to storage.
			editor.commit();
		}
	}
	
	public static boolean readArticleListUpdatedStatus(Context context){
		boolean status = false;
		if(context != null){
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
			// A flag that was never written reads as false, the same as with a null context.
			status = preferences.getBoolean(KEY_ARTICLE_LIST_UPDATED, false);
		}
		return status;
	}
	
	//Card列表是否有更新
	private static final String KEY_CARD_LIST_UPDATED = "cardListUpdated";
	
	public static void writeCardListUpdatedStatus(Context context, boolean status){
		if(context != null){
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(KEY_CARD_LIST_UPDATED, status);
			editor.commit();
		}
	}
	
	public static boolean readCardListUpdatedStatus(Context context){
		boolean status = false;
		if(context != null){
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
			// Same lookup as the article flag, under the card key.
			status = preferences.getBoolean(KEY_CARD_LIST_UPDATED, false);
		}
		return status;
	}
}
