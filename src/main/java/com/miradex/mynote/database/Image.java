/*
 * Maps one image record to the local Image table through the ContentObject base: read fills fields
 * from a cursor row, prepareValuesForInsertOrUpdate writes them back, and the from factories load
 * a row by local or remote id. The display getters pick between a local URI and the two remote
 * URLs, clearing and saving a file: URI whose file is gone. Saving is gated on the creator, which
 * is set to the current user at construction.
 */
package com.miradex.mynote.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class Image extends ContentObject {

	private String uri_local;
	private String url_large;
	private String url_small;
	private String source;
	private User creator;
	private int height;
	private int width;
	
	public Image(Context ctx){
		super(ctx, "Image");
		// New images are attributed to the current user until read loads the stored creatorId.
		creator = CurrentUser.getInstance(ctx);
	}
	
	public static Image newInstance(Context ctx, String uri){
		Image img = new Image(ctx);
		img.setUriLocal(uri);
		return img;
	}

	public static Image from(Context ctx, long id) {
		Image img = new Image(ctx);
		img.readDatabase(id);
		return img;
	}
	
	/**
	 * Looks up the local _id for a server remoteId and loads that row; returns null when no row
	 * has that remoteId.
	 */
	public static Image from(Context ctx, String key) {
		Image img = null;

		SQLiteDatabase db = DatabaseHelper.getInstance(ctx.getApplicationContext()).getReadableDatabase();
		Cursor c = null;
		try {
			c = db.rawQuery("select _id from Image where remoteId = ?",
					new String[] { key });
			if (c.moveToFirst()) {
				img = Image.from(ctx, c.getLong(0));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return img;
	}

	@Override
	protected void read(Cursor c) {
		uri_local = c.getString(c.getColumnIndex("uri_local"));
		url_large = c.getString(c.getColumnIndex("url_large"));
		url_small = c.getString(c.getColumnIndex("url_small"));
		creator = User.from(context,
				c.getLong(c.getColumnIndex("creatorId")));
		source = c.getString(c.getColumnIndex("source"));
		height = c.getInt(c.getColumnIndex("height"));
		width = c.getInt(c.getColumnIndex("width"));
	}

	@Override
	protected ContentValues prepareValuesForInsertOrUpdate() {
		ContentValues values = super.prepareValuesForInsertOrUpdate();

		values.put("uri_local", uri_local);
		values.put("url_large", url_large);
		values.put("url_small", url_small);
		// Stores only the creator's id, so the creator needs its own row; insertOrUpdateInTrans
		// saves it first.
		values.put("creatorId", creator.getId());
		values.put("source", source);
		values.put("height", height);
		values.put("width", width);

		return values;
	}

	
	/**
	 * Prefers the local URI, then the small URL, then the large one; e.g. no local URI, an empty
	 * url_small and a set url_large returns url_large.
	 */
	public String getUriSmall() {
		String res;
		if(TextUtils.isEmpty(uri_local)){
			res = TextUtils.isEmpty(url_small)?url_large:url_small;
		}else{
			if(fileExist(uri_local)){
				return uri_local;
			}else
			{
				// Local file is gone: forget it and fall back to the remote URL
				uri_local = null;
				insertOrUpdateDatabase();
				res = TextUtils.isEmpty(url_small)?url_large:url_small;
			}
		}
		
		return res;
	}

	
	/**
	 * Same order as getUriSmall, but with the large URL tried before the small one.
	 */
	public String getUriLarge() {
		String res;
		if(TextUtils.isEmpty(uri_local)){
			res = TextUtils.isEmpty(url_large)?url_small:url_large;
		}else{
			if(fileExist(uri_local)){
				return uri_local;
			}else
			{
				// Local file is gone: forget it and fall back to the remote URL
				uri_local = null;
				insertOrUpdateDatabase();
				res = TextUtils.isEmpty(url_large)?url_small:url_large;
			}
		}
		
		return res;
	}

	
	private boolean fileExist(String uri_local) {
		// The scheme is dropped and only the path is checked on disk; a string that URI.create
		// cannot parse throws IllegalArgumentException.
		File f=new File(URI.create(uri_local).getPath());  
		// Only a file: URI names a local file; a web page image keeps its address here until uploaded
		return f.exists() || !uri_local.startsWith("file:");
	}

	/**
	 * getter method for uri_local
	 * 
	 * @return the uri_local
	 */
	public String getUriLocal() {
		return uri_local;
	}

	/**
	 * getter method for url
	 * 
	 * @return the url
	 */
	public String getUrlLarge() {
		return url_large;
	}

	public String getUrlSmall() {
		return url_small;
	}

	/**
	 * setter method for uri_local
	 * 
	 * @param uri_local
	 *            the uri_local to set
	 */
	public void setUriLocal(String uri_local) {
		this.uri_local = uri_local;
	}

	/**
	 * setter method for url
	 * 
	 * @param url
	 *            the url to set
	 */
	public void setUrlLarge(String url) {
		this.url_large = url;
	}

	public void setUrlSmall(String url_small) {
		this.url_small = url_small;
	}

	public User getCreator() {
		return creator;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * Height over width, or 0 when width is unknown; e.g. 300 high by 200 wide gives 1.5.
	 */
	public float getHWRatio(){
		return width == 0? 0:(float)height/(float)width; 
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Returns the source's host, or its path when it has no host, such as the relative
	 * /pics/a.jpg; returns null when there is no source or it fails to parse.
	 */
	public String getShortSrcUrl() {
		String res = null;
		if(source == null){
			return null;
		}else{
			try {
				URI url = new URI(source);
				res = url.getHost() == null? url.getPath():url.getHost();
				return res;
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	@Override
	public String toString(){
		return super.toString() + "(" + url_large + ")";
	}

	public void setCreator(User user) {
		this.creator = user;
	}
	
	@Override
    protected int insertOrUpdateInTrans(SQLiteDatabase db) {
        // No row is written, and 0 is returned, unless a creator is set and its persist() returns
        // true.
        if(creator != null && creator.persist()){
            return super.insertOrUpdateInTrans(db);
        }else{
            return 0;
        }
    }
}
