/*
 * Holds the numbers and strings that client and signal service share: capability bits, element
 * numbers that tag fields, request opcodes, numeric result codes, and string keys and values for
 * activation and stream attributes. The class has no state and no methods, only compile-time
 * constants. Request opcodes here run from 0 to 18, while every result code is 32768 or above, so
 * the two groups never share a value.
 */
package com.obnetra.android.nwsignalling;

// Contains the opcodes and other parameters for the communication between the client and the signal service.
public class SignallingProtocol {

    // Server capabilities
    public static final int CAPABILITY_SERVER_CAPS = 1;
    /**
     * Each capability is a distinct single bit, from 1 up to 2048, so any set of them fits in one
     * int without overlap. For example, PING plus MEDIA_ACK is 32 | 16 = 48, and (caps &
     * CAPABILITY_PING) != 0 tests one bit. The declaration order here does not follow the bit
     * order.
     */
    public static final int CAPABILITY_SERVER_LIST = 8;
    public static final int CAPABILITY_PING = 32;
    public static final int CAPABILITY_MEDIA_ACK = 16;
    public static final int CAPABILITY_MEDIA_GRP_ACK = 256;
    public static final int CAPABILITY_VIEWERS_CNT = 4;
    public static final int CAPABILITY_EXPLICIT_MUTE = 2;
    public static final int CAPABILITY_USER_NAME = 64;
    public static final int CAPABILITY_ASSET_COMPLETION_STATUS = 512;
    public static final int CAPABILITY_CHAT_MSG = 2048;
    public static final int CAPABILITY_SERVER_TIME = 1024;

    // ATTRIBUTES for activation
    public static final String ACTIVATION_ATTRIBUTE_PHONE_NUMBER = "phone_number";
    public static final String ACTIVATION_ATTRIBUTE_LOGIN = "login";
    public static final String ACTIVATION_ATTRIBUTE_PASSWORD = "password";

    // Stream attribute keys
    public static final String STREAM_ATTRIBUTE_TITLE = "title";
    public static final String STREAM_ATTRIBUTE_PRIVACY = "privacy";

    // Stream attribute values
    public static final String STREAM_ATTRIBUTE_PRIVACY_SELF = "self";
    public static final String STREAM_ATTRIBUTE_PRIVACY_ALL = "all";

    // Stream attributes
    public static final String TITLE_ATTRIBUTE = "title";
    /**
     * TITLE_ATTRIBUTE holds the same string as STREAM_ATTRIBUTE_TITLE, so both name the same key.
     */
    public static final String TWITTER_ATTRIBUTE = "twitter";
    public static final String TAG_ATTRIBUTE = "tag";
    public static final String NETWORK_ATTRIBUTE = "network";
    public static final String DESCRIPTION_ATTRIBUTE = "description";

    public static final String ACTIVATION_ATTRIBUTE_VALID_PHONE_NUMBER = "valid_phone_number";

    // ATTRIBUTES for Network selection
    public static final String ACTIVATION_ATTRIBUTE_METHOD = "method";
    /**
     * ACTIVATION_ATTRIBUTE_METHOD_NETWORK below holds the same string, "network", as
     * NETWORK_ATTRIBUTE above.
     */
    public static final String ACTIVATION_ATTRIBUTE_METHOD_NEW_USER = "register_new_user";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_GET_USER_INFO = "get_user_info";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_EXISTING_USER = "register_existing_user";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_SHARE = "share";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_SHARE_BY_EMAIL = "send_share_link_by_email";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_SHARE_BY_SMS = "send_share_link_by_sms";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_DELETE = "delete";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_GET_ALL_NETWORKS = "get_all_networks";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_NETWORK = "network";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_GET_LOCATION_PRECISION = "get_default_user_location_setting";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_SET_LOCATION_PRECISION = "set_default_user_location_setting";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_SET_PRIVACY = "set_privacy";


    public static final String ACTIVATION_ATTRIBUTE_METHOD_AUTO = "auto";
    public static final String ACTIVATION_ATTRIBUTE_METHOD_OPT_MESSAGE = "optMessage";

    /**
     * Element numbers restart at 0 in this block and the next one. ELEMENT_LOG_STRING_BLOB,
     * ELEMENT_LOG_STRING, ELEMENT_URI and ELEMENT_DEVICE_ID all equal 0, so the number alone
     * cannot tell these names apart.
     */
    public static final int ELEMENT_LOG_STRING_BLOB = 0;
    public static final int ELEMENT_LOG_STRING = 0;
    public static final int ELEMENT_JSON_PARAMS = 1;


    public static final int ELEMENT_URI = 0;
    public static final int ELEMENT_DEVICE_ID = 0;

    public static final int ELEMENT_USER_PHONE = 1;
    public static final int ELEMENT_USER_CODE = 2;
    // Client software
    public static final int ELEMENT_CLIENT_SW_VERSION = 3;
    public static final int ELEMENT_CLIENT_PLATFORM = 4;

    // URI type
    public static final int ELEMENT_DOWNLOAD_URL = 5;	

    public static final int ELEMENT_GENERIC_PARAM = 6;	

    // Session UUID created by Client
    public static final int ELEMENT_SESSION_UUID = 7;

    public static final int ELEMENT_CLIENT_APP_CYCLE = 8;

    // Client capabilities
    public static final int ELEMENT_CLIENT_CAPS = 9;

    // Server capabilities
    public static final int ELEMENT_SERVER_CAPS = 10;

    public static final int ELEMENT_DEVICE_UNIQUE_STRING = 11;

    public static final int ELEMENT_USER_NAME = 12;

    public static final int ELEMENT_DONT_INVALIDATE_SHORT_IDS = 13;

    public static final int ELEMENT_DEVICE_MODEL = 14;
    public static final int ELEMENT_STREAM_ID = 16;
    //Stream UUID
    public static final int ELEMENT_STREAM_UUID = 17;
    // Current date/time at client side
    public static final int ELEMENT_TIME = 18;
    public static final int ELEMENT_TRANSMITTER_TZ = 19;
    public static final int ELEMENT_NOT_LIVE_STREAM = 21;

    // Stream attributes
    public static final int ELEMENT_STREAM_ATTRIBUTE = 20;

    public static final int ELEMENT_STREAM_DELIVERY_REPORT = 24;
    public static final int ELEMENT_STREAM_PAUSE = 25;
    public static final int ELEMENT_SHORT_ASSET_ID = 27;

    public static final int ELEMENT_FILE_NAME = 28;

    // Video codec information
    public static final int ELEMENT_VIDEO_CODEC = 32;	//Video Codec used for stream
    public static final int ELEMENT_VIDEO_HSIZE = 33;	//Video horizontal size used for stream	– image size
    public static final int ELEMENT_VIDEO_VSIZE = 34;	//Video vertical size used for stream – image size
    public static final int ELEMENT_VIDEO_CLOCK_NUM = 35;
    public static final int ELEMENT_VIDEO_CLOCK_DENUM = 36;
    public static final int ELEMENT_VIDEO_AUX_DATA = 37;
    public static final int ELEMENT_VIDEO_ROTATION_ANGLE = 40;

    // Audio codec information
    public static final int ELEMENT_AUDIO_CODEC = 48;		//Audio Codec used for stream
    public static final int ELEMENT_AUDIO_CLOCK_NUM = 51;
    public static final int ELEMENT_AUDIO_CLOCK_DENUM = 52;

	/**
	 * The audio ids 0 to 2 and the video codec ids below overlap element numbers such as
	 * ELEMENT_URI (0) and ELEMENT_USER_PHONE (1), so they form a numbering of their own.
	 */
	public static final int ELEMENT_AUDIO_CODEC_AMR_NB = 0;		//	AMR-NB audio codec
	public static final int ELEMENT_AUDIO_CODEC_AMR_WB = 1;		//	AMR-WB audio codec
	public static final int ELEMENT_AUDIO_CODEC_AAC = 2;		//	AAC audio codec

    // Video codecs
	public static final int ELEMENT_VIDEO_CODEC_MPEG4 = 0x0000;
	public static final int ELEMENT_VIDEO_CODEC_H263 = 0x0001;
	public static final int ELEMENT_VIDEO_CODEC_H264 = 0x0002;
	public static final int ELEMENT_VIDEO_CODEC_3GPP = 0x1000;

    /**
     * 0x1a is 26, which sits between ELEMENT_STREAM_PAUSE (25) and ELEMENT_SHORT_ASSET_ID (27).
     * ELEMENT_EDIT_UUID below, at 0x50, is 80.
     */
    public final static int ELEMENT_CONTENT_TYPE = 0x1a;

    public final static int ELEMENT_EDIT_UUID       = 0x50;

    /**
     * The BI elements start at 144 (0x90), higher than every other element number in this class.
     */
    public static final int ELEMENT_BI_GSM_MCC = 144;
    public static final int ELEMENT_BI_GSM_MNC = 145;
    public static final int ELEMENT_BI_DATALINK_TYPE_STR = 146;

    /**
     * OPCODE_LOG_STRING and OPCODE_LOG_STRING_EOL reuse 0 and 1, the same values as
     * OPCODE_SESSION_START and OPCODE_SESSION_END just below.
     */
    public static final int OPCODE_LOG_STRING = 0;
    public static final int OPCODE_LOG_STRING_EOL = 1;
	
  //========================== NORMAL OPCODES =======================================================
    public static final int OPCODE_SESSION_START = 0;
    public static final int OPCODE_SESSION_END = 1;
    public static final int OPCODE_STREAM_START = 2;
    public static final int OPCODE_STREAM_END = 3;
    public static final int OPCODE_STREAM_ATTRIBUTES = 4;
    public static final int OPCODE_DEVICE_REPORT = 5;
    public static final int OPCODE_UPDATE_AVAILABLE = 6;
    public static final int OPCODE_ACTIVATE = 7;
    public static final int OPCODE_PING = 8;
    public static final int OPCODE_GENERIC_MESSAGE = 9;

    public static final int OPCODE_DELIVERY_REPORT_REQUEST = 11;
    public static final int OPCODE_FILE_START = 12;
    public static final int OPCODE_FILE_STOP = 13;
    public static final int OPCODE_ADD_ASSET_TO_EDIT = 14;

    public static final int OPCODE_ANONYMOUS_GENERIC_MESSAGE = 16;
    public static final int OPCODE_CLOSE_ASSET_CONDITIONALLY = 18;
	
	//	======================OPERATION SUCCESS STATUSES ============================
	public static final int OPCODE_RES_OK = 32768;
	public static final String VALUE_OK = "ok";
	
	//	====================== FAILURE STATUSES ============================
	public static final int OPCODE_RES_AUTH_FAILED = 32769;

	public static final int OPCODE_RES_UPDATE_REQUIRED = 32770;

	/**
	 * ACTIVATION_FAILED (32777) is listed first but is numerically after the codes 32771 to 32776
	 * that follow it in order. The last two values are 32780 and 32781.
	 */
	public static final int OPCODE_RES_ACTIVATION_FAILED = 32777;
	public static final int OPCODE_RES_STREAM_DOES_NOT_EXIST = 32771;
	public static final int OPCODE_RES_INVALID_PROTOCOL = 32772;
	public static final int OPCODE_RES_INVALID_OPCODE = 32773;
	public static final int OPCODE_RES_MALFORMED_PACKET = 32774;
	public static final int OPCODE_RES_REQUEST_UNEXPECTED = 32775;
	public static final int OPCODE_RES_SERVER_ERROR = 32776;
	public static final int OPCODE_RES_ASSET_INCOMPLETE = 32780;
	public static final int OPCODE_RES_ASSET_DELETED = 32781;

	//	=================== Keywords for activation =========================================================== 
    public static final String ACTIVATION_ATTRIBUTE_EMAIL = "user_email";
    
    /**
     * These keys, together with VALUE_OK and VALUE_ERROR, carry outcomes as strings, separate from
     * the numeric result opcodes above.
     */
    public static final String KEY_CODE = "code";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_RESPONSE = "response";
    public static final String VALUE_ERROR = "error";
    public static final String KEY_USER_PROFILE_URL = "user_profile_url";    	
}
