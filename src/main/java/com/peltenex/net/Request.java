/*
 * Describes one camera command as JSON text whose "token":0 placeholder is swapped for a shared
 * session token each time the text is read, and pairs it with a callback for the reply. The
 * constants give the message ids, ready-made command strings, notification codes and error codes
 * that Requester uses to sort and route replies. Because the constructor always supplies a
 * listener, callers can invoke it without a null check. compare parses the substituted text afresh
 * on each call, so it sees the same token the camera would receive.
 */
package com.peltenex.net;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	/**
	 * Shared by every Request. Only a value above 0 is substituted; 0 or a negative value leaves
	 * the placeholder in place. For example, after initToken(12), JSON_START_RECORD reads as
	 * {"token":12,"msg_id":3,"param_size":0}.
	 */
	private static int token = 0;

	/**
	 * The camera's address: the system property camera.host, else the camera's own access point.
	 */
	public static final String HOST = System.getProperty("camera.host", "192.168.42.1");
	/**
	 * Static finals are built once when the class loads, so changing camera.host later does not
	 * change this URL or URL_MJPEG.
	 */
	public static final String URL_CONFIG = "http://" + HOST + "/pref/config";
	public static final String URL_MJPEG = "http://" + HOST + "/mjpeg/amba.jpg";

	public static final int MODE_VIDEO = 0;
	public static final int MODE_PHOTO = 1;

	/**
	 * Requester treats a reply that contains msg_id as a notification and a reply that contains
	 * rval as the answer to the request it last wrote. The first element of the param array is
	 * read as an error code.
	 */
	public static final String JSON_KEY_MSG_ID = "msg_id";
	public static final String JSON_KEY_RVAL = "rval";
	public static final String JSON_KEY_PARAM = "param";

	/**
	 * Each template carries the exact text "token":0 so that replaceToken can find and replace it.
	 */
	public static final String JSON_START_SESSION = "{\"token\":0,\"msg_id\":1,\"param_size\":0}";
	public static final String JSON_STOP_SESSION = "{\"token\":0,\"msg_id\":2,\"param_size\":0}";
	public static final String JSON_START_RECORD = "{\"token\":0,\"msg_id\":3,\"param_size\":0}";
	public static final String JSON_STOP_RECORD = "{\"token\":0,\"msg_id\":4,\"param_size\":0}";
	public static final String JSON_START_SHUTTER = "{\"token\":0,\"msg_id\":5,\"param_size\":0}";
	public static final String JSON_SET_SETTING = "{\"token\":0,\"msg_id\":6,\"param_size\":0}";
	public static final String JSON_GET_SETTING = "{\"token\":0,\"msg_id\":7,\"param_size\":0}";
	public static final String JSON_MAKE_CONFIG = "{\"token\":0,\"msg_id\":8,\"param_size\":0}";
	public static final String JSON_SD_FORMAT = "{\"token\":0,\"msg_id\":11,\"param_size\":0}";
	public static final String JSON_START_ENCODE = "{\"token\":0,\"msg_id\":12,\"param_size\":0}";
	public static final String JSON_STOP_ENCODE = "{\"token\":0,\"msg_id\":13,\"param_size\":0}";
	public static final String JSON_RESET_FACTORY = "{\"token\":0,\"msg_id\":14,\"param_size\":0}";
	public static final String JSON_DEVICE_POWER_OFF = "{\"token\":0,\"msg_id\":32,\"param_size\":0}";
	public static final String JSON_CHANGE_MODE_VIDEO = "{\"token\":0,\"msg_id\":33,\"param_size\":0}";
	public static final String JSON_CHANGE_MODE_PHOTO = "{\"token\":0,\"msg_id\":34,\"param_size\":0}";
	public static final String JSON_CHANGE_MODE_PLAYBACK = "{\"token\":0,\"msg_id\":35,\"param_size\":0}";
	public static final String JSON_BAT_CAPACITY = "{\"token\":0,\"msg_id\":21,\"param_size\":0}";
	public static final String JSON_SD_CAPACITY = "{\"token\":0,\"msg_id\":20,\"param_size\":0}";
	public static final String JSON_CHECK_DEVICE_ALIVE = "{\"token\":0,\"msg_id\":64,\"param_size\":0}";
	public static final String JSON_STOP_SHUTTER = "{\"token\":0,\"msg_id\":48,\"param_size\":0}";
	/**
	 * In these setting commands, param_size equals the length of the param text: "on" gives 2 and
	 * "mjpg" gives 4.
	 */
	public static final String JSON_SET_SETTING_TYPE_DUAL_STREAMS_ON = "{\"token\":0,\"msg_id\":6,\"type\":\"dual streams\",\"param\":\"on\",\"param_size\":2}";
	public static final String JSON_SET_SETTING_TYPE_STREAMING_TYPE_MJPEG = "{\"token\":0,\"msg_id\":6,\"type\":\"stream type\",\"param\":\"mjpg\",\"param_size\":4}";
	public static final String JSON_SET_SETTING_STREAMING_ON = "{\"token\":0,\"msg_id\":6,\"type\":\"streaming\",\"param\":\"on\",\"param_size\":2}";

	/**
	 * These mirror the msg_id values in the templates above. The three set-setting variants share
	 * 6 with REQ_ID_SET_SETTING, so a comparison on msg_id cannot tell them apart.
	 */
	public static final int REQ_ID_START_SESSION = 1;
	public static final int REQ_ID_STOP_SESSION = 2;
	public static final int REQ_ID_START_RECORD = 3;
	public static final int REQ_ID_STOP_RECORD = 4;
	public static final int REQ_ID_START_SHUTTER = 5;
	public static final int REQ_ID_SET_SETTING = 6;
	public static final int REQ_ID_GET_SETTING = 7;
	public static final int REQ_ID_MAKE_CONFIG = 8;
	public static final int REQ_ID_SD_FORMAT = 11;
	public static final int REQ_ID_START_ENCODE = 12;
	public static final int REQ_ID_STOP_ENCODE = 13;
	public static final int REQ_ID_RESET_FACTORY = 14;
	public static final int REQ_ID_DEVICE_POWER_OFF = 32;
	public static final int REQ_ID_CHANGE_MODE_VIDEO = 33;
	public static final int REQ_ID_CHANGE_MODE_PHOTO = 34;
	public static final int REQ_ID_CHANGE_MODE_PLAYBACK = 35;
	public static final int REQ_ID_BAT_CAPACITY = 21;
	public static final int REQ_ID_SD_CAPACITY = 20;
	public static final int REQ_ID_CHECK_DEVICE_ALIVE = 64;
	public static final int REQ_ID_STOP_SHUTTER = 48;
	public static final int REQ_ID_SET_SETTING_TYPE_DUAL_STREAMS_ON = 6;
	public static final int REQ_ID_SET_SETTING_TYPE_STREAMING_TYPE_MJPEG = 6;
	public static final int REQ_ID_SET_SETTING_STREAMING_ON = 6;

	public static final int NOTI_NORMAL = 0x01000001;
	public static final int NOTI_MEMORY_RUNOUT = 0x01000006;
	public static final int NOTI_STORAGE_IO_ERROR = 0x01000005;
	public static final int NOTI_STORAGE_RUNOUT = 0x01000004;
	public static final int NOTI_ERROR_CARD_REMOVED = 0x01000009;
	public static final int NOTI_REACH_FILE_LIMIT = 0x01000008;

	/**
	 * Requester sends an rval of 0 to onSuccess and passes any other rval unchanged to onFailure.
	 */
	public static final int RSP_SUCCESS = 0;

	/**
	 * ERR_TOKEN_LOCKED shares the value 0 with RSP_SUCCESS. The other codes are negative.
	 */
	public static final int ERR_TOKEN_LOCKED = 0;
	public static final int ERR_TOKEN_UNLOCKED = -2;
	public static final int ERR_UNKNOWN_ERROR = -1;
	public static final int ERR_INVALID_TOKEN = -4;
	public static final int ERR_REACH_MAX_CLNT = -5;
	public static final int ERR_FOUND_NO_MATCH_CLNT = -6;
	public static final int ERR_JSON_PACKAGE_ERROR = -7;
	public static final int ERR_JSON_PACKAGE_TIMEOUT = -8;
	public static final int ERR_JSON_STRING_ERROR = -9;
	public static final int ERR_MQ_SENDING_ERROR = -10;
	public static final int ERR_MQ_RECEIVING_ERROR = -11;
	public static final int ERR_CONFIG_NOT_EXIST = -12;
	public static final int ERR_INVALID_OPTION_VALUE = -13;
	public static final int ERR_INVALID_OPERATION = -14;
	public static final int ERR_OPERATION_MISMATCH = -15;
	public static final int ERR_HDMI_INSERTED = -16;
	public static final int ERR_NO_MORE_SPACE = -17;
	public static final int ERR_CARD_PROTECTED = -18;
	public static final int ERR_NO_MEMORY = -19;
	public static final int ERR_PIV_NOT_ALLOWED = -20;
	public static final int ERR_SYSTEM_BUSY = -21;
	public static final int ERR_RECORD_STOP = -22;
	public static final int ERR_INSERT_MEMORY = -23;
	public static final int ERR_LOW_BATTERY = -24;
	public static final int ERR_SET_POWER_OFF = -25;

	public static final int RSP_APP_ALIVE_MSG_RECEIVED = 0xFFFFFFE6;

	// Util methods
	public static void initToken(int t) {
		// The value is not checked, and it affects every request read after this call, including
		// ones already queued.
		token = t;
	}

	private String jsonQuery;
	private ResponseListener responseListener;

	public Request(String jsonQuery) {
		// Passing null makes the two-argument constructor install a no-op listener.
		this(jsonQuery, null);
	}

	public Request(String jsonQuery, ResponseListener l) {
		this.jsonQuery = jsonQuery;

		// Requester calls getResponseListener().onSuccess or onFailure directly, so this field
		// must never be null.
		if (l == null) {
			this.responseListener = new ResponseListener() {
				@Override
				public void onSuccess(JSONObject rsp) {

				}
				@Override
				public void onFailure(int error) {

				}
			};
		} else {
			this.responseListener = l;
		}
	}

	public String getJsonQuery() {
		// The token is substituted here on each read rather than in the constructor, so a token
		// set later still applies to a queued request.
		return replaceToken(jsonQuery).trim();
	}

	public JSONObject getJsonObject() throws JSONException {
		// Builds a new object on every call and throws JSONException if the substituted text is
		// not valid JSON.
		return new JSONObject(getJsonQuery());
	}

	/**
	 * compare the json item was equal value excepted.
	 */
	public boolean compare(String key, int value) throws JSONException {
		// getInt throws JSONException when the key is absent or not numeric. checkPriorityRequest
		// catches that exception and treats the request as ordinary.
		return getJsonObject().getInt(key) == value;
	}

	/**
	 * compare the json item was equal value excepted.
	 */
	public boolean compare(String key, String value) throws JSONException {
		// getString throws on a missing key, so the null handling of TextUtils.equals only matters
		// if a stored value converts to null.
		return TextUtils.equals(getJsonObject().getString(key), value);
	}

	public ResponseListener getResponseListener() {
		return responseListener;
	}

	private String replaceToken(String jsonQuery) {
		String rst = jsonQuery;
		// Only the exact text "token":0 matches, so a template written with a space after the
		// colon is sent unchanged. replace substitutes every occurrence.
		if (token > 0 && jsonQuery.contains("\"token\":0")) {
			rst = jsonQuery.replace("\"token\":0", "\"token\":" + token);
		}
		return rst;
	}

	/**
	 * Requester invokes both callbacks on its IO thread, from inside its read loop.
	 */
	public static interface ResponseListener {
		public void onSuccess(JSONObject rsp);
		public void onFailure(int error);
	}
}
