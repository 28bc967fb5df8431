/*
 * Base class for syncing one kind of content object with the server over Volley. Create, update
 * and delete follow one flow: read the token synchronously, persist every item, keep those with
 * the matching record status and build a request through a subclass hook. The flow then blocks on
 * a RequestFuture for up to TIME_OUT_THRESHOLD seconds and hands the body to a subclass processor.
 * Retrieve has an asynchronous form and a blocking form, and both use the subclass's request and
 * response listener. Static and shared helpers build the "context" JSON, format and parse content,
 * and pass parsed objects to DatabaseUtil.process.
 */
package com.miradex.mynote.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;
import com.miradex.mynote.database.ContentContract;
import com.miradex.mynote.database.ContentObject;
import com.miradex.mynote.database.CurrentUser;
import com.miradex.mynote.database.DatabaseHelper;
import com.miradex.mynote.database.DatabaseUtil;
import com.miradex.mynote.database.User;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RemoteContentManager<T extends ContentObject> {

	public interface ErrorListener{
		public void onError(int code);
	}
	
	protected Context context;
	protected NetworkSingleton singleton;
	protected DatabaseHelper dbHelper;
	private static final String TAG = "RemoteContentManager";
	
	/**
	 * Keeps the application context rather than the given one. The network singleton and database
	 * helper are shared instances.
	 */
	public RemoteContentManager(Context context) {
		this.context = context.getApplicationContext();
		singleton = NetworkSingleton.getInstance(context.getApplicationContext());
		dbHelper = DatabaseHelper.getInstance(context.getApplicationContext());
	}

	/**
	 * Gives the name used in log messages here. For a subclass not listed it returns null, which
	 * prints as "null".
	 */
	public String getContentType() {
		String contentType = null;
		if (this instanceof RemoteArticleManager) {
			contentType = "article";
		} else if (this instanceof RemoteCardManager) {
			contentType =  "card";
		} else if (this instanceof RemoteImageManager) {
			contentType =  "image";
		} else if (this instanceof RemoteUserManager) {
			contentType =  "user";
		}
		
		return contentType;
	}
	
	/**
	 * Returns true without doing anything when there is no token or no items. Otherwise it returns
	 * the processor's result, or false on interruption, execution error or timeout. The thread
	 * blocks while waiting.
	 */
	public boolean createSync(T... content) {
		boolean result = true;
		// step 1: check authentication token
		String token = CurrentUser.getTokenSync(context);
		//not authenticated
		if (token == null || content.length <= 0) {
			return result;
		}
		// step 2: persist all T to disk
		for (T t: content) {
			t.persist();
		}
		
		//step 3: get the items which need to be uploaded and return if there are none
		T[] newRecords = getContentByStatus(content, ContentContract.RecordStatus.NEW);
		if (newRecords.length <= 0) {
			return result;
		}

		Log.i(TAG, "Start to create " + newRecords.length + " " + getContentType() 
				+ "(s)");
		
		RequestFuture<String> future = RequestFuture.newFuture();
	    // A null request skips the network and the second persist, and the method returns true.
	    Request req = getCreateRequest(token, future, newRecords);

        if (req != null) {
	        singleton.addToRequestQueue(req);
	        try {
			    // On failure or timeout the error is reported and result is false, as it is when
			    // processCreateResponse fails.
			    String response = future.get(
			    		NetworkConstants.TIME_OUT_THRESHOLD, TimeUnit.SECONDS); // this will block
			    result = processCreateResponse(response);
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
	            MobclickAgent.reportError(context, e);
				result = false;
			} catch (TimeoutException e) {
				Log.e(TAG, "Create " + getContentType() + " timeout");
				MobclickAgent.reportError(context, e);
				result = false;
			}
	        
			// Runs after the exchange, whether it succeeded or not, but only when a request was
			// sent.
			for (T t: content) {
				t.persist();
			}
        } 
        
		return result;
	}
	
	protected abstract Request getCreateRequest(String token,
			RequestFuture<String> future, T... content);
	
	protected abstract boolean processCreateResponse(String response);
	
	/**
	 * Asynchronous form. CurrentUser.getToken passes a token to the callback, which still checks
	 * the locally stored token and returns silently if there is none. The request uses the
	 * callback's token, and results go to the subclass listeners.
	 */
	public void retrieve(final String... remoteIds) {
		
		CurrentUser.PostGetToken postGetToken = new CurrentUser.PostGetToken() {
			@Override
			public void execute(String token) {
				String tokenLocal = CurrentUser.getTokenSync(context);
				//not authenticated
				if (tokenLocal == null) {
					return;
				}
				
				Request req = RemoteContentManager.this.getRetrieveRequest(token, 
						RemoteContentManager.this.getRetrieveResponseListener(), 
						RemoteContentManager.this.getRetrieveErrorListener(), remoteIds);
				if (req != null) {
					RemoteContentManager.this.singleton.getRequestQueue().add(req);
				}
			}
        };
        CurrentUser.getToken(context, postGetToken);
	}

	/**
	 * Blocking form. The future is passed as both listeners, and its body is then fed by hand to
	 * the subclass's response listener, so data is stored the same way as in the asynchronous
	 * path. Errors are only reported, and nothing is returned.
	 */
	public void retrieveSync(final String... remoteIds) {
		
		String token = CurrentUser.getTokenSync(context);
		//not authenticated
		if (token == null) {
			return;
		}
		
		RequestFuture<String> future = RequestFuture.newFuture();
		Request req = getRetrieveRequest(token, 
				future, future, remoteIds);
		
		if (req != null) {
			singleton.getRequestQueue().add(req);
			long start = System.currentTimeMillis();
		    try {
				String response = future.get(
						NetworkConstants.TIME_OUT_THRESHOLD, TimeUnit.SECONDS); // this will block
				getRetrieveResponseListener().onResponse(response); 
			} catch (InterruptedException | ExecutionException e) {
				MobclickAgent.reportError(context, e);
				e.printStackTrace();
			} catch (TimeoutException e) {
				// The elapsed time is logged only on timeout, measured from when the request was
				// queued.
				long net = System.currentTimeMillis();
				Log.i(TAG, "Retrieving " + getContentType() + 
						", network op spend " + (net - start) + "ms");
				MobclickAgent.reportError(context, e);
				Log.e(TAG, "Retrieve " + getContentType() + " timeout");
			}
		}
        
	}
	
	protected abstract Request getRetrieveRequest(String token, 
			Response.Listener<String> responseListener, 
			Response.ErrorListener errorListner, final String... remoteIds);
	
	protected abstract Response.Listener getRetrieveResponseListener();
	
	protected abstract Response.ErrorListener getRetrieveErrorListener();
	
	/**
	 * Update: update server data with local data
	 */
	public boolean updateSync(T... content) {
		// Unlike createSync, a failed or timed-out request leaves the result true; only
		// processUpdateResponse returning false gives false. The final persist also runs when no
		// request was built.
		boolean result = true;
		// step 1: check authentication token
		String token = CurrentUser.getTokenSync(context);
		//not authenticated
		if (token == null || content.length <= 0) {
			return result;
		}
		// step 2: persist all T to disk
		for (T t: content) {
			t.persist();
		}
		
		//step 3: get the items which need to be uploaded and return if there are none
		T[] updatedRecords = getContentByStatus(content, ContentContract.RecordStatus.UPDATED);
		if (updatedRecords.length <= 0) {
			return result;
		}
		
		Log.i(TAG, "Start to update " + updatedRecords.length + " " + getContentType() 
				+ "(s)");
		RequestFuture<String> future = RequestFuture.newFuture();
		Request req = getUpdateRequest(token, future, updatedRecords);
		if (req != null) {
	        singleton.addToRequestQueue(req);
	        try {
			    String response = future.get(
			    		NetworkConstants.TIME_OUT_THRESHOLD, TimeUnit.SECONDS); // this will block
			    result = processUpdateResponse(response);
	        } catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
	            MobclickAgent.reportError(context, e);
			} catch (TimeoutException e) {
	            MobclickAgent.reportError(context, e);
				Log.e(TAG, "Update " + getContentType() + " timeout");
			}
		}
		
		for (T t: content) {
			t.persist();
		}
		
		return result;
	}
	
	protected abstract Request getUpdateRequest(String token,
			RequestFuture<String> future, T... content);
	
	protected abstract boolean processUpdateResponse(String response);
	
	/**
	 * Follows updateSync: errors and timeouts leave the result true, and the items are persisted
	 * again whether or not a request was built.
	 */
	public boolean deleteSync(T... content) {
		boolean result = true;
		// step 1: check authentication token
		String token = CurrentUser.getTokenSync(context);
		//not authenticated
		if (token == null || content.length <= 0) {
			return result;
		}
		// step 2: persist all T to disk
		for (T t: content) {
			t.persist();
		}
		
		//step 3: get the items which need to be delete and return if there are none
		T[] tbdRecords = getContentByStatus(content, ContentContract.RecordStatus.TO_BE_DELETED);
		if (tbdRecords.length <= 0) {
			return result;
		}

		Log.i(TAG, "Start to delete " + tbdRecords.length + " " + getContentType() 
				+ "(s)");
		
		RequestFuture<String> future = RequestFuture.newFuture();
	    Request req = getDeleteRequest(token, future, tbdRecords);
	    
	    if (req != null) {
	        singleton.addToRequestQueue(req);
	        try {
			    String response = future.get(
			    		NetworkConstants.TIME_OUT_THRESHOLD, TimeUnit.SECONDS); // this will block
			    result = processDeleteResponse(response);
	        } catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
	            MobclickAgent.reportError(context, e);
			} catch (TimeoutException e) {
	            MobclickAgent.reportError(context, e);
				Log.e(TAG, "Delete " + getContentType() + " timeout");
			}
	    }
		
		for (T t: content) {
			t.persist();
		}
		
		return result;
	}
	
	protected abstract Request getDeleteRequest(String token,
			RequestFuture<String> future, T... content);

	protected abstract boolean processDeleteResponse(String response);
	
	/**
	 * SyncCUD: Get created, updated and deleted local data out, 
	 * and send those data to server. Then
	 * update local data according to return data from server
	 */
	public void SyncCUD(T... content) {
		// Each step filters the same array by its own status: NEW, UPDATED or TO_BE_DELETED. The
		// boolean results are ignored.
		createSync(content);
		updateSync(content);
		deleteSync(content);
	}
	
	/**
	 * Returns null when there is no current user, and callers then skip or empty their request.
	 * The shape is {"context":{"uid","uname","version_code","version_name"}}. The version fields
	 * are left out if the package lookup fails.
	 */
	public static JSONObject getContextJSON(Context context) throws JSONException {
		 User u = CurrentUser.getInstance(context);
		 if (u != null) {
			 JSONObject jObject = new JSONObject();
			 jObject.put("uid", u.getRemoteId());
			 jObject.put("uname", u.getNickName());
			 
			try {
				PackageManager manager = context.getPackageManager();
				PackageInfo info = manager.getPackageInfo(
				    context.getPackageName(), 0);
				if (info != null) {
					jObject.put("version_code", info.versionCode);
					jObject.put("version_name", info.versionName);
				}
			} catch (PackageManager.NameNotFoundException e) {
	            MobclickAgent.reportError(context, e);
				e.printStackTrace();
			}
			return new JSONObject().put("context", jObject);
		 }
		 
		 return null;
	}
	
	protected T[] getContentByStatus(T[] input, int status) {
		List<T> newList = new LinkedList<T>();
		for (T content : input) {
			if (content.getRecordStatus() == status) {
				newList.add(content);
			}
		}
		// Filtered items keep their input order. getArray supplies a correctly typed array,
		// because T[] cannot be created here.
		T[] newArray = getArray(newList.size());
		return newList.toArray(newArray);
		
	}
	
	abstract protected T[] getArray(int size);

	/**
	 * Format content object into JSON object which can be used as server request 
	 * consistently
	 */
	abstract public JSONObject format(T content) throws JSONException;
	
	/**
	 * Format all the content into JSON array
	 */
	public JSONArray format(List<T> content) throws JSONException {
		// Same output as the varargs form, element for element.
		JSONArray array = new JSONArray();
		for (T t: content) {
			array.put(format(t));
		}

		return array;
	} 
	
	/**
	 * Format all the content into JSON array
	 */
	public JSONArray format(T... content) throws JSONException {
		JSONArray array = new JSONArray();
		for (T t: content) {
			array.put(format(t));
		}

		return array;
	} 
	
	/**
	 * Parse one JSON object from the server into content object consistently
	 */
	abstract public T parse(JSONObject jobject) throws JSONException;
	
	/**
	 * Parse a JSON array into custom object
	 */
	public List<T> parse(JSONArray array) throws JSONException 	{
		// A JSONException on any element propagates, and the items parsed so far are discarded.
		List<T> list = new LinkedList<T>();
		for (int i = 0; i < array.length(); i++) {
            list.add(parse(array.getJSONObject(i)));
		}
		
		return list;
	}
	
	//Below are helper functions
	protected List<T> parseContentFromResponse(String response, 
			String contentKey) throws JSONException {
		// Returns null when the key is missing. A body that is not a JSON object throws
		// JSONException.
		JSONObject jResponse = new JSONObject(response);
		if (jResponse.has(contentKey)) {
			JSONArray jContents = jResponse.getJSONArray(contentKey);
			if (jContents != null) {
				return parse(jContents);
			}
		}
		return null;
	}
	
	protected int processResponse(String response, String contentKey, 
			ContentContract.RecordAction action) 
			throws JSONException {
		List<T> contents 
			= parseContentFromResponse(response, contentKey);
		// Returns whatever DatabaseUtil.process returns. The list is null when the response lacks
		// the key.
		return DatabaseUtil.process(contents, action);
	}
	
	/**
	 * Check if is data received from server side, and should update as data from server
	 */
	protected static boolean shouldUpdateAsDataFromServer(ContentObject content) {
		// True only for IN_CLOUD or NULL status. Callers use it to decide whether server data may
		// replace the local record.
		return content.getRecordStatus() == ContentContract.RecordStatus.IN_CLOUD
				|| content.getRecordStatus() == ContentContract.RecordStatus.NULL;
	}
	

}
