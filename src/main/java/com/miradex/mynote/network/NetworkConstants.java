/*
 * Holds the server endpoints and the JSON key and value strings for the network layer, grouped by
 * resource. Each resource class extends ContentColumns, so the shared error, time and operation
 * keys are reachable through any of them, such as Card.ERROR_NO.
 */
package com.miradex.mynote.network;

public class NetworkConstants {

	public static final String CHARSET = "UTF-8";
	/**
	 * Read from the mynote.server system property once, when the class initializes, falling back
	 * to the built-in default; setting the property later has no effect.
	 */
	public static final String URL_AUTHORITY = System.getProperty("mynote.server", "https://notes-backend.example");
	public static final int TIME_OUT_THRESHOLD = 20;
	public static final String ADMIN_UID = "0123456789ab";

	public static class ContentColumns{
		public static final String ERROR_NO = "errno";
		public static final String ERROR_INFO = "errinfo";
		public static final String IN_CREATE_TIME = "create_time";
		public static final String OUT_PARAM = "param";
		public static final String OUT_OPERATION = "op";
	}
	
	public static class Image extends ContentColumns{
		public static final String IO_REMOTE_ID = "imageid";
		public static final String IO_TYPE = "type";
		public static final String IO_URL = "url";
		public static final String IO_URL_SMALL = "tiny";
		public static final String IO_WIDTH = "width";
		public static final String IO_HEIGHT = "height";
		public static final String IO_SOURCE = "source";
		public static final String IO_IMAGE = "images";
		/**
		 * Because URL_AUTHORITY comes from a method call, these URL fields are not compile-time
		 * constants and are computed at class load, whereas plain string constants like these keys
		 * are inlined into the classes that use them, which must be recompiled when a value
		 * changes.
		 */
		public static final String URL = URL_AUTHORITY + "/pn/image";
		public static final String OUT_IMAGE_ID_ARRAY = "imageids";
		public static final String IN_CREATOR = "user_info";
	}
	

	public static class Article extends ContentColumns{
		
		public static final String IO_ARTICLE = "articles";
		public static final String IO_TITLE = "title";
		public static final String IO_ARTICLE_ID = "articleid";
		public static final String IN_READ_NUM = "read_num";
		public static final String IO_CARD = "cards";
		public static final String IN_COVER_CARD = "cover_card";
		public static final String OUT_COVER_CARD_ID = "cover_card_id";
		public static final String OUT_CARD_ID_ARRAY = "cardids";
		public static final String OUT_ARTICLE_ID_ARRAY = "articleids";
		public static final String IN_URL = "url";
		public static final String URL = URL_AUTHORITY + "/pn/article";
		public static final String IN_CREATOR = "user_info";
	}

	public static class Card extends ContentColumns{
		public static final String IO_CARD_REMOTE_ID = "cardid";
		public static final String IO_CARD_TYPE = "type";
		public static final String IO_CARD = "cards";
		public static final String IO_DESCRIPTION = "description";
		public static final String IN_IMAGE_JSON_ARRAY = "images";
		public static final String URL = URL_AUTHORITY + "/pn/card";
		/**
		 * Same value as Image.OUT_IMAGE_ID_ARRAY, and IN_IMAGE_JSON_ARRAY matches Image.IO_IMAGE;
		 * several keys across classes, such as user_info and cards, share values, so changing one
		 * splits keys that now agree.
		 */
		public static final String OUT_IMAGE_REMOTE_ID = "imageids";
		public static final String OUT_CARD_ID_ARRAY = "cardids";
		public static final String IN_CREATOR = "user_info";
	}
	
	public static class User extends ContentColumns{
		public static final String URL = URL_AUTHORITY + "/pn/user";
		/**
		 * Same key as Context.UID.
		 */
		public static final String IO_USER_NAME = "uid";
		public static final String IO_PWD = "passwd";
		public static final String IO_NICK = "nick";
		public static final String IO_PORTRAIT_URL = "portrait_url";
		public static final String IO_SRC = "source";
		public static final String OUT_USER_ID_ARRAY = "uids";
		public static final String IN_OPENID = "openid";
        public static final String IN_WX_ID = "wxid";
	}
	
	public static class UserSrc{
		public static final String WB = "weibo";
		public static final String WX = "weixin";
		public static final String Phone = "phone";
	}
	
	/**
	 * Its simple name matches android.content.Context, so code using both must qualify one of
	 * them.
	 */
	public static class Context{
		public static final String CONTEXT = "context";
		public static final String VERSION_NAME = "version_name";
		public static final String VERSION_CODE = "version_code";
		public static final String UID = "uid";
		public static final String UNAME = "uname";
	}
	
	public static class Operation{
		public static final String UPDATE = "update";
		public static final String INSERT = "insert";
		public static final String DELETE = "delete";
		public static final String DELETE_PUSH = "delete_push";
		public static final String GEN_PAGE = "gen_page";
		public static final String FIND_PUSH = "find_push";
		public static final String FEEDBACK = "feed";
		/**
		 * The constant name differs from the value sent.
		 */
		public static final String LOGIN = "get_token";
		public static final String OAUTH = "oauth";
		public static final String GET_USER = "get_user";
	}
}
