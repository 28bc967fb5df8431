/*
 * Keeps cards in step with the server: create, update and delete are POSTs to the card URL, and
 * retrieve is a GET to the same URL. Each request carries the token in the query string and a
 * "param" JSON that holds the current-user context, an "op" and the cards or their ids. Create and
 * update first sync the cards' images through RemoteImageManager, so that format can then find
 * each image's remote id. Responses are parsed into Card objects by parse and stored with
 * DatabaseUtil.process. Your own writes use UPLOAD, while retrieved cards, together with their
 * creators and images, use DOWNLOAD.
 */
package com.miradex.mynote.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.miradex.mynote.database.Card;
import com.miradex.mynote.database.ContentContract;
import com.miradex.mynote.database.DatabaseUtil;
import com.miradex.mynote.database.Image;
import com.miradex.mynote.database.User;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteCardManager extends RemoteContentManager<Card>{
	private static final String TAG = "RemoteCardManager";
	
	public RemoteCardManager(Context context) {
		super(context);
	}

	/**
	 * Collects the distinct images of the given cards, keyed by local image id, and skips cards
	 * without an image. Images that share an id collapse to one entry. Example: three cards whose
	 * images have ids 5, 5 and 7 give an array of two images.
	 */
	private Image[] getImageArray(Card...content) {
		Map<Long, Image> map = new HashMap<Long, Image>();
		for (Card card : content) {
			if (card.getImage() != null) {
				map.put(card.getImage().getId(), card.getImage());
			}
		}
		Image[] imageArray = new Image[map.size()];
		return map.values().toArray(imageArray);
	}
	/**
	 * Syncs the images before the cards because format reloads each image by local id to read its
	 * remote id. A card whose image has no remote id yet is sent without "imageids".
	 */
	@Override
	public boolean createSync(Card... content) {
		Image[] imageArray = getImageArray(content);
		RemoteImageManager remoteImageManager = new RemoteImageManager(context);
		remoteImageManager.SyncCUD(imageArray);
		return super.createSync(content);
	}

	@Override
	protected Request getCreateRequest(String token,
			RequestFuture<String> future, final Card... content) {
        String url = NetworkConstants.Card.URL;
        // The token travels in the query string, while the body carries only the "param" field.
        String urlWithToken = url.concat("?").concat("token").concat("=").concat(token);
        
	    // The future is both the success and the error listener, so the blocking wait in the base
	    // class gets either the body or the VolleyError.
	    Request req = new StringRequest(Request.Method.POST, urlWithToken, future, future){
	         @Override
	         public Map<String, String> getParams()  throws AuthFailureError {
	             Map<String,String> map = new HashMap<String, String>();
	             try {
	            	 JSONObject jParam = getContextJSON(context);
	            	 if (jParam != null) {
	            		 jParam.put("op", "insert");
		            	 jParam.put("cards", format(content));
		            	 
		            	 map.put("param", jParam.toString());
		            	 Log.d(TAG, " Create Post: " + jParam.toString());
	            	 }
				} catch (JSONException e) {
					e.printStackTrace();
		            MobclickAgent.reportError(context, e);
				}
	             
	             return map;
	         };
	     };
	    
	    return req;
	}

	
	@Override
	protected boolean processCreateResponse(String response) {
		// Stores every card in the response's "cards" array with the UPLOAD action. It returns
		// false only when the response fails to parse as JSON.
		boolean result = true;
    	try {
    		processResponse(response, "cards", ContentContract.RecordAction.UPLOAD);
		} catch (JSONException e) {
			e.printStackTrace();
            MobclickAgent.reportError(context, e);
			result = false;
		}
    	
    	return result;
	}
	
	@Override
	protected Request getRetrieveRequest(String token,
										Response.Listener<String> responseListener,
										Response.ErrorListener errorListner, 
										String... remoteIds) {

		// Stays null when there is no current user or the encoding fails. The base class then
		// sends nothing.
		StringRequest request = null;
        String url = NetworkConstants.Card.URL;
        String urlWithToken = url.concat("?").concat("token").concat("=").concat(token);
        try {
			JSONObject contextJson = getContextJSON(context);
			if (contextJson != null) {
	        	List<String> ids = Arrays.asList(remoteIds);
	        	// With no ids given, "cardids" is left out and the request carries only the
	        	// context.
	        	if (ids.size() > 0) {
	        		contextJson.put("cardids", new JSONArray(ids));
	        	}
	        	// A GET has no body, so the param JSON is URL-encoded into the query. For example,
	        	// braces and quotes become percent escapes such as %7B and %22.
	        	String urlWithParams = urlWithToken.concat("&")
	        					.concat("param")
	        					.concat("=")
	        					.concat(URLEncoder.encode(contextJson.toString(), "UTF-8"));
	        	// the URL carries the token, so only the parameters are logged
	        	Log.d(TAG, " Retrieve params: " + contextJson.toString());
				request = new StringRequest(Request.Method.GET, urlWithParams, responseListener, errorListner);
			}
            
		} catch (UnsupportedEncodingException | JSONException e) {
            MobclickAgent.reportError(context, e);
			e.printStackTrace();
		}
        
        return request;

	}

	@Override
	protected Response.Listener getRetrieveResponseListener() {
		// Parses "cards" and gathers the creators and images they reference, with duplicates
		// removed by remote id. It stores them as users, then images, then cards, so each record
		// is saved before the records that point at it.
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d(TAG, " Retrieve Response: " + response);
				try {
					List<Card> cards = parseContentFromResponse(response, "cards");
					if (cards != null) {
						//Use Map to avoid duplicate objects
						Map<String, Image> map = new HashMap<String, Image>();
						Map<String, User> uMap = new HashMap<String, User>();
						for (Card card : cards) {
							User u = card.getCreator();
							// Creators without a remote id are skipped. A later copy with the same
							// remote id replaces the earlier one in the map.
							if (u != null && u.getRemoteId() != null) {
								uMap.put(u.getRemoteId(), u);
							}
							// An image is taken only when its local status is IN_CLOUD or NULL, so
							// a locally changed image is not overwritten by the server copy. Its
							// creator is gathered only in that case.
							if (card.getImage() != null && card.getImage().getRemoteId() != null 
									&& shouldUpdateAsDataFromServer(card.getImage())) {
								map.put(card.getImage().getRemoteId(), card.getImage());
								u = card.getImage().getCreator();
								if (u != null && u.getRemoteId() != null) {
									uMap.put(u.getRemoteId(), u);
								}
							}
						}
						
						List<Image> images = new ArrayList<Image>();
						List<User> users = new ArrayList<User>();
						images.addAll(map.values());
						users.addAll(uMap.values());
						DatabaseUtil.process(users, ContentContract.RecordAction.DOWNLOAD);
						DatabaseUtil.process(images, ContentContract.RecordAction.DOWNLOAD);
						DatabaseUtil.process(cards, ContentContract.RecordAction.DOWNLOAD);
					}
					
				} catch (JSONException e) {
		            MobclickAgent.reportError(context, e);
					e.printStackTrace();
				}
			}
		};
	}

	@Override
	protected Response.ErrorListener getRetrieveErrorListener() {
		// Errors are logged and reported only; nothing is stored.
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
	        	Log.e(TAG, error.toString());
	            MobclickAgent.reportError(context, error);
			}
        };
	}
	
	@Override
	protected Request getUpdateRequest(String token,
			RequestFuture<String> future, 
			final Card... content) {
        String url = NetworkConstants.Card.URL;
        String urlWithToken = url.concat("?").concat("token").concat("=").concat(token);
        
	    // Built like the create request, but with op "update". The cards are formatted when Volley
	    // reads the body.
	    Request req = new StringRequest(Request.Method.POST, urlWithToken, future, future){
	         @Override
	         protected Map<String,String> getParams() throws AuthFailureError {
	             Map<String,String> map = new HashMap<String, String>();
	             try {
	            	 JSONObject jParam = getContextJSON(context);
	            	 if (jParam != null) {
		            	 jParam.put("cards", format(content));
		            	 jParam.put("op", "update");
		            	 
		            	 map.put("param", jParam.toString());
		            	 Log.i(TAG, " Update Post: " + jParam.toString());
	            	 }
				} catch (JSONException e) {
					e.printStackTrace();
		            MobclickAgent.reportError(context, e);
				}
	             
	             return map;
	         };
	     };
		
	    return req;
	}

	@Override
	protected boolean processUpdateResponse(String response) {
		// Works the same as processCreateResponse, with the UPLOAD action and false only on a JSON
		// error.
		boolean result = true;
    	try {
    		processResponse(response, "cards", ContentContract.RecordAction.UPLOAD);
		} catch (JSONException e) {
			e.printStackTrace();
            MobclickAgent.reportError(context, e);
			result = false;
		}
    	
    	return result;
	}

	/**
	 * Syncs the images first, for the same reason as createSync: format needs each image's remote
	 * id.
	 */
	@Override
	public boolean updateSync(Card... content) {
		Image[] imageArray = getImageArray(content);
		RemoteImageManager remoteImageManager = new RemoteImageManager(context);
		remoteImageManager.SyncCUD(imageArray);
		return super.updateSync(content);
	}
	@Override
	protected Request getDeleteRequest(String token,
			RequestFuture<String> future, final Card... content) {
        String url = NetworkConstants.Card.URL;
        String urlWithToken = url.concat("?").concat("token").concat("=").concat(token);
        
        //collect the remote ids of all the cards
        final JSONArray cardIDs = new JSONArray();
        for (Card card : content) {
        	cardIDs.put(card.getRemoteId());
        }
        
	    Request req = new StringRequest(Request.Method.POST, urlWithToken, future, future){
	         @Override
	         protected Map<String,String> getParams() throws AuthFailureError {
	             Map<String,String> map = new HashMap<String, String>();
	             try {
	            	 JSONObject jParam = getContextJSON(context);
	            	 if (jParam != null) {
		            	 jParam.put("cardids", cardIDs);
		            	 jParam.put("op", "delete");
			             map.put("param", jParam.toString());
			             Log.d(TAG, " Delete Post: " + jParam.toString());
	            	 }
				} catch (JSONException e) {
					e.printStackTrace();
		            MobclickAgent.reportError(context, e);
				}
	             
	             return map;
	         };
	     };
		
	    return req;
	}

	@Override
	protected boolean processDeleteResponse(String response) {
		Log.d(TAG, " Delete Response: " + response);
		boolean result = true;
		try {
    		processResponse(response, "cards", ContentContract.RecordAction.UPLOAD);
		} catch (JSONException e) {
			e.printStackTrace();
            MobclickAgent.reportError(context, e);
			result = false;
		}
		return result;
	}

	@Override
	public Card parse(JSONObject jObject) throws JSONException {
		Card card;
		if (jObject.has("cardid")) {
			card = Card.from(context, jObject.getString("cardid"));
			if (card == null) {
				card = new Card(context);
				card.setRemoteId( jObject.getString("cardid") );
			}
		}
		else {
			card = new Card(context);
		}
		
		if (jObject.has("create_time")) {
			card.setCreateDate( jObject.getString("create_time") );
		}
		if (jObject.has("description")) {
			card.setDescription( jObject.getString("description") );
		}
		if (jObject.has("type")) {
			card.setCardType( jObject.getInt("type") );
		}

		if (jObject.has("images")) {
			RemoteImageManager remoteImageLoader = new RemoteImageManager(context);
			// Images are parsed by the image manager, and only the first is kept. An empty array
			// leaves the card's current image unchanged.
			List<Image> images = remoteImageLoader.parse( jObject.getJSONArray("images") );
			// a card holds a single image
	    	if (images.size() > 0) {
				card.setImage(images.get(0));
	    	}
		}
		
		if (jObject.has("user_info")) {
			JSONObject jUser = jObject.getJSONObject("user_info");
			// The creator is parsed by the user manager and replaces any creator the card already
			// had.
			User user = new RemoteUserManager(context).parse(jUser);
			card.setCreator(user);
		}
		return card;
	}

	@Override
	public JSONObject format(Card content) throws JSONException {
		 JSONObject object = new JSONObject();
		 if (content.getRemoteId() != null) {
			 object.put("cardid", content.getRemoteId());
		 }
		 if (content.getDescription() != null) {
			 object.put("description", content.getDescription());
		 }
		 if (content.getImage() != null && content.getImage().getId() != 0) {
			 Image image = Image.from(context, content.getImage().getId());
			 if (image.getRemoteId() != null) {
				JSONArray arr = new JSONArray();
				arr.put(image.getRemoteId());
				object.put("imageids", arr);
			 }
		 }
		 object.put("type", content.getCardType());
		 
		return object;
	}

	@Override
	public Card[] getArray(int size) {
		return new Card[size];
	}

	@Override
	protected Card[] getContentByStatus(Card[] input, int status) {
		List<Card> cards = new LinkedList<Card>();
		for (Card card : input) {
			if (card.getCreator().getId() != 0 && card.getRecordStatus() == status) {
				cards.add(card);
			}
		}
		Card[] cardArray = new Card[cards.size()];
		return cards.toArray(cardArray);
	}

}
