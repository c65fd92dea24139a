/*
 * Central table of constants for the HTTP layer: negative error codes, request-kind ids, timeouts
 * and a chunk size, server base and relative paths, form parameter names and request-type values,
 * XML element and attribute names, date and time patterns, and server status codes.
 * HCommonUtils.getErrorString switches on four of the error codes to pick a message. The class has
 * only static final fields and no methods or state, so nothing needs setting up in any order.
 * Values are compared by number or string, so any two constants that share a value cannot be told
 * apart wherever they meet.
 */
package com.evnetia.android.bollywicket.http;

public class HDefines {

    //Common
    public static final int HTTP_SERVER_NO_ERROR = 0;
    /**
     * Shares -1 with HTTP_SERVER_ERROR on the next line, so a -1 result reads the same either way,
     * and getErrorString returns the server-error text for both.
     */
    public static final int HTTP_REQUEST_INVALID = -1;
    public static final int HTTP_SERVER_ERROR = -1;
    /**
     * Error codes run from -1 down to -14 with no gap while success is 0, so every named failure
     * is negative and a sign test separates them from HTTP_SERVER_NO_ERROR.
     */
    public static final int HTTP_NETWORK_CONNECTION_ERROR = -2;
    public static final int HTTP_RESPONSE_PARSE_ERROR = -3;
    public static final int HTTP_MULTIPLE_CLIENT_DOWNLOAD = -4;
    public static final int HTTP_SD_CARD_NOT_PRESENT = -5;
    public static final int HTTP_SD_CARD_FULL = -6;
    public static final int HTTP_UNKNOWN_ERROR = -7;
    public static final int HTTP_NETWORK_ERROR = -8;
    public static final int HTTP_FILE_SIZE_ERROR = -9;
    public static final int HTTP_NOT_ENOUGH_EXTERNAL_STORAGE = -10;
    public static final int HTTP_NO_RESPONSE_FROM_SERVER = -11;
    public static final int HTTP_SERVER_UNREACHABLE = -12;
    public static final int HTTP_FILE_NOT_FOUND = -13;
    /**
     * getErrorString maps this lowest code to the network_timeout_error string; listed codes such
     * as -3, -5 or -9 that it has no case for get its unknown-error string.
     */
    public static final int HTTP_INTERNET_NOT_AVAILABLE = -14;

    /**
     * Request ids count up from 0 to 24 with no gap; 0 here equals HTTP_SERVER_NO_ERROR, so a
     * request id and a result code can be told apart only by which variable holds them.
     */
    public static final int HTTP_REQUEST_AUTHENTICATE_USER = 0;
    public static final int HTTP_REQUEST_LOGOUT_USER = 1;
    public static final int HTTP_REQUEST_GET_CHANNEL_LIST = 2;
    public static final int HTTP_REQUEST_GET_VIDEO_URL = 3;
    public static final int HTTP_REQUEST_DOWNLOAD_LOGOS = 4;
    public static final int HTTP_REQUEST_GET_SERVER_TIME = 5;
    public static final int HTTP_REQUEST_REGISTER_USER = 6;
    public static final int HTTP_REQUEST_GET_USER_DATA = 7;
    public static final int HTTP_REQUEST_SET_USER_DATA = 8;
    public static final int HTTP_REQUEST_CHECK_SUBS_VALIDITY = 9;
    public static final int HTTP_REQUEST_SET_CREDIT_CARD_INFO = 10;
    public static final int HTTP_REQUEST_SUBSCRIBE_PACKAGE = 11;
    public static final int HTTP_REQUEST_SAVE_RECORDING = 12;
    public static final int HTTP_REQUEST_SCHEDULE_RECORDING = 13;
    public static final int HTTP_REQUEST_DELETE_SAVED_RECORDING = 14;
    public static final int HTTP_REQUEST_DELETE_SCHEDULED_RECORDING = 15;
    public static final int HTTP_REQUEST_GET_SAVED_RECORDINGS = 16;
    public static final int HTTP_REQUEST_GET_SCHEDULED_RECORDINGS = 17;
    public static final int HTTP_REQUEST_GET_STREAM_URL = 18;
    public static final int HTTP_REQUEST_GET_PURCHASE_HISTORY = 19;
    public static final int HTTP_REQUEST_STOPPED_STREAMING = 20;
    public static final int HTTP_REQUEST_DOWNLOAD_HLS_KEY_FILE = 21;
    public static final int HTTP_REQUEST_AUTHENTICATE_USER_AND_GET_DETAILS = 22;
    public static final int HTTP_REQUEST_SEND_STREAM_STATISTICS = 23;
    /**
     * 24 is the highest id; a new request kind needs a value not yet used, such as 25, or it would
     * compare equal to an existing one.
     */
    public static final int HTTP_REQUEST_CHECK_EPG_CHANGED = 24;

    /**
     * The read limit is four times the connect limit (20000 against 5000); passed to
     * URLConnection.setConnectTimeout and setReadTimeout, which take milliseconds, they would mean
     * 5 and 20 seconds.
     */
    public static final int SOCKET_CONNECTION_TIMEOUT = 5000;
    public static final int SOCKET_READ_TIMEOUT = 20000;
    /**
     * A constant expression, so every class that references it gets 102400 inlined at compile time
     * and must be recompiled for a change here to reach it.
     */
    public static final int DOWNLOAD_FILE_CHUNK_SIZE = 100 * 1024;

    /**
     * Sort keys 0 and 1 overlap the request ids and HTTP_SERVER_NO_ERROR in value, so they mean a
     * sort order only where one is expected.
     */
    public static final int SORT_BY_NAME = 0;
    public static final int SORT_BY_NUMBER = 1;

    //Registration
    public static final String REGISTRATION_SERVER_URL = "https://www.tv-portal.example";

    //Http Query and Response
    public static final String HTTP_SERVER_URL = "https://www.tv-portal.example";

    //User interaction
    public static final String RELATIVE_URL_AUTHENTICATE_USER = "/html/auth.php";

    /**
     * This relative path is also used by the logout, register, user-data, subscription and card,
     * recording, stream, video, purchase-history, stopped-streaming, statistics and EPG-check
     * URLs, so those requests do not differ by path and must be told apart by what is sent with
     * them, such as the paired request-type value.
     */
    public static final String RELATIVE_URL_AUTHENTICATE_USER_AND_GET_DETAILS = "/html/api.php";
    public static final String HTTP_MULTIPART_REQUEST_TYPE_AUTHENTICATE_USER_AND_GET_DETAILS = "getDetailsBulk";
    public static final String RELATIVE_URL_LOGOUT_USER = "/html/api.php";
    public static final String HTTP_MULTIPART_REQUEST_TYPE_LOGOUT = "logout";

    public static final String HTTP_MULTIPART_PARAM_USERNAME = "username";
    public static final String HTTP_MULTIPART_PARAM_PASSWORD = "password";
    public static final String HTTP_MULTIPART_PARAM_ID = "id";
    public static final String HTTP_MULTIPART_PARAM_ACCESS_TOKEN = "access_token";
    public static final String HTTP_MULTIPART_PARAM_COUNT = "ac";
    public static final String HTTP_MULTIPART_PARAM_REQUEST_TYPE = "r";

    //Register User
    public static final String RELATIVE_URL_REGISTER_USER = "/html/api.php";
    public static final String HTTP_MULTIPART_REQUEST_TYPE_REGISTER = "register";

    /**
     * Registration field names are short strings distinct from the username and password names
     * above, so a login form and a registration form use different keys for the same credentials.
     */
    public static final String HTTP_MULTIPART_PARAM_REGISTER_USERNAME = "n";
    public static final String HTTP_MULTIPART_PARAM_REGISTER_PASSWORD = "p";
    public static final String HTTP_MULTIPART_PARAM_REGISTER_EMAIL = "e";
    public static final String HTTP_MULTIPART_PARAM_REGISTER_COUNTRY_CODE = "cc";
    public static final String HTTP_MULTIPART_PARAM_REGISTER_PHONE = "ph";
    public static final String HTTP_MULTIPART_PARAM_REGISTER_FIRSTNAME = "fn";
    public static final String HTTP_MULTIPART_PARAM_REGISTER_LASTNAME = "ln";
    public static final String HTTP_MULTIPART_PARAM_REGISTER_CARD_TYPE = "ct";
    public static final String HTTP_MULTIPART_PARAM_REGISTER_CARD_NUMBER = "cn";
    public static final String HTTP_MULTIPART_PARAM_REGISTER_EXPIRY_DATE = "ex";
    public static final String HTTP_MULTIPART_PARAM_REGISTER_ADDRESS_FIRST = "a1";
    public static final String HTTP_MULTIPART_PARAM_REGISTER_ADDRESS_SECOND = "a2";
    public static final String HTTP_MULTIPART_PARAM_REGISTER_CITY = "c";
    public static final String HTTP_MULTIPART_PARAM_REGISTER_STATE = "s";
    public static final String HTTP_MULTIPART_PARAM_REGISTER_ZIP_CODE = "z";

    //Additional Http params
    public static final String HTTP_MULTIPART_PARAM_LAST_ID = "last_id";
    //Channel list
    public static final String RELATIVE_URL_GET_CHANNEL_LIST = "/html/epg_api.php";
    public static final String HTTP_MULTIPART_REQUEST_TYPE_CHANNEL_LOGOS = "clogos";

    /**
     * Contains no format placeholder, unlike EPG_DATA_REGEX_URL, so it can be used as given
     * without String.format.
     */
    public static final String CHANNEL_LIST_REGEX_URL = "http://epg.tv-portal.example/epg/v3/countrycode/channels/channels.xml.gz";

    public static final String CHANNEL_LOGO_FILE_NAME = "channel_logos";

    //XML Elements
    public static final String XML_ELEM_RESPONSE = "response";
    /**
     * st is also the value of HTTP_MULTIPART_PARAM_START_TIME and XML_ELEM_START_TIME, so code
     * matching on the string alone cannot tell the status element from a start time; its position
     * in the document has to decide.
     */
    public static final String XML_ELEM_STATUS = "st";
    public static final String XML_ELEM_MORE = "more";
    public static final String XML_ELEM_ID = "id";

    //EPG requests
    public static final String HTTP_MULTIPART_PARAM_START_TIME = "st";
    public static final String HTTP_MULTIPART_PARAM_END_TIME = "et";
    public static final String HTTP_MULTIPART_PARAM_DAY_OFFSET = "doffset";
    public static final String HTTP_MULTIPART_PARAM_EPG_REQUEST_TYPE = "req";
    public static final String HTTP_MULTIPART_POST_RESPONSE_FORMAT = "xml";
    public static final String HTTP_MULTIPART_PARAM_FORMAT = "fmt";

    //Http Channel params
    public static final String HTTP_MULTIPART_PARAM_CHANNEL_ID = "cid";

    public static final String RELATIVE_URL_GET_PROGRAM_LIST = "/html/epg_api.php";
    /**
     * Holds exactly one %s, so String.format(EPG_DATA_REGEX_URL, s) inserts s just before the
     * .xml.gz suffix; calling it with no argument throws MissingFormatArgumentException.
     */
    public static final String EPG_DATA_REGEX_URL = "http://epg.tv-portal.example/epg/v3/countrycode/epg_%s.xml.gz";
    /**
     * A custom TimeZone ID that TimeZone.getTimeZone reads as a fixed offset of five hours thirty
     * minutes, 330 minutes ahead of GMT, with no daylight-saving changes.
     */
    public static final String EPG_TIMEZONE = "GMT+5:30";
    /**
     * SimpleDateFormat pattern of two-digit day, two-digit month and four-digit year with no
     * separators, eight characters in all; EPG_DATE_FORMAT below writes the same fields with
     * dashes.
     */
    public static final String EPG_REGEX_DATE_FORMAT = "ddMMyyyy";
    /**
     * HH is the 0-23 hour, so times print on a 24-hour clock, for example 21:05 in the evening and
     * 00:05 just after midnight.
     */
    public static final String EPG_TIME_FORMAT = "HH:mm";

    public static final String XML_ELEM_START_TIME = "st";
    public static final String XML_ELEM_END_TIME = "et";
    /**
     * c names the channel element, the channel attribute and, further down, XML_ELEM_CITY; n
     * likewise names both channel and program, and rpath both logo paths, so the enclosing element
     * decides which field a value belongs to.
     */
    public static final String XML_ELEM_CHANNEL = "c";
    public static final String XML_ELEM_ATTR_CHANNEL = "c";

    public static final String XML_ELEM_ATTR_CHANNEL_NAME = "n";
    public static final String XML_ELEM_ATTR_PROGRAM_NAME = "n";
    public static final String XML_ELEM_ATTR_CHANNEL_LOGO_PATH = "rpath";

    public static final String XML_ELEM_ATTR_PROGRAM_LOGO_PATH = "rpath";

    //EPG XML tag contents
    public static final String XML_ELEM_BASE_PATH = "bpath";
    public static final String XML_ELEM_CHANNEL_VERSION = "cv";
    public static final String XML_ELEM_CHANNEL_LIST = "epgclist";
    public static final String XML_ELEM_ITEM = "item";
    public static final String XML_ELEM_HLS_URL = "u1";
    public static final String XML_ELEM_HLS_URL_2 = "u2";

    public static final String XML_ELEM_PACKAGE = "pkg";
    /**
     * id is also the value of XML_ELEM_ID and HTTP_MULTIPART_PARAM_ID, so the three are
     * interchangeable by value.
     */
    public static final String XML_ELEM_ATTR_ID = "id";

    public static final String XML_ELEM_ATTR_BASE_PATH = "bpath";
    public static final String XML_ELEM_ATTR_PROGRAM_DESC = "d";
    public static final String XML_ELEM_ATTR_GENRE = "g";
    public static final String XML_ELEM_ATTR_PROGRAM_BEGIN = "b";
    public static final String XML_ELEM_ATTR_PROGRAM_END = "e";
    public static final String XML_ELEM_ATTR_PROGRAM_CAST = "ca";

    public static final String XML_ELEM_EPG_PROGRAM_DATA = "epgpdata";
    public static final String XML_ELEM_PROGRAM = "p";
    public static final String XML_ELEM_COUNT = "count";
    public static final String XML_ELEM_DATE = "date";

    public static final String HTTP_MULTIPART_POST_LOGOS_FORMAT = "zip";

    /**
     * Standard HTTP header names: with If-Modified-Since a server may answer 304 Not Modified with
     * no body when the resource has not changed since the given time, and Date carries the time
     * the response was made.
     */
    public static final String HTTP_HEADER_PARAM_IF_MODIFIED_SINCE = "If-Modified-Since";
    public static final String HTTP_HEADER_PARAM_DATE = "Date";

    public static final String RELATIVE_URL_DOWNLOAD_LOGOS = "/html/epg_api.php";

    /**
     * Server status values; 2 is shared by STATUS_MAX_LOGIN_SESSION and STATUS_DATA_NOT_MODIFIED,
     * so its meaning depends on which request it answers, and 3, 4, 6, 8 and 9 have no name here.
     */
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_AUTHENTICATION_FAILED = 1;
    public static final int STATUS_MAX_LOGIN_SESSION = 2;
    public static final int STATUS_DATA_NOT_MODIFIED = 2;
    public static final int STATUS_SUBSCRIPTION_EXPIRED = 5;
    public static final int STATUS_INVALID_ACCESS_TOKEN = 7;
    public static final int STATUS_COUNTRY_NOT_SUPPORTING = 10;

    public static final String RELATIVE_URL_GET_SERVER_TIME = "/html/utc.php";

    //User details
    public static final String RELATIVE_URL_GET_USER_DATA = "/html/api.php";
    public static final String RELATIVE_URL_SET_USER_DATA = "/html/api.php";
    public static final String HTTP_MULTIPART_REQUEST_TYPE_SET_USER_DATA = "setUserAddress";
    public static final String HTTP_MULTIPART_REQUEST_TYPE_GET_USER_DATA = "getUserAddress";


    /**
     * These element names repeat the registration parameter values (z, s, c, a1, a2, ln, fn, ph,
     * e, cc), so the same key names a field whether it is sent or read back.
     */
    public static final String XML_ELEM_ZIP_CODE = "z";
    public static final String XML_ELEM_STATE = "s";
    public static final String XML_ELEM_CITY = "c";
    public static final String XML_ELEM_ADDRESS_FIRST = "a1";
    public static final String XML_ELEM_ADDRESS_SECOND = "a2";
    public static final String XML_ELEM_LASTNAME = "ln";
    public static final String XML_ELEM_FIRSTNAME = "fn";
    public static final String XML_ELEM_PHONE = "ph";
    public static final String XML_ELEM_EMAIL = "e";
    public static final String XML_ELEM_COUNTRY_CODE = "cc";
    public static final String XML_ELEM_MESSAGE = "msg";

    //Subscription
    public static final String EPG_DATE_FORMAT = "dd-MM-yyyy";
    public static final String RELATIVE_URL_CHECK_SUBS_VALIDITY = "/html/api.php";
    public static final String RELATIVE_URL_SET_CREDIT_CARD_INFO = "/html/api.php";
    public static final String HTTP_MULTIPART_PARAM_CVV = "cvv";
    public static final String HTTP_MULTIPART_REQUEST_TYPE_SET_CREDIT_CARD_INFO = "setCCInfo";
    public static final String HTTP_MULTIPART_REQUEST_TYPE_CHECK_SUBS_VALIDITY = "checkSubsValidity";
    public static final String RELATIVE_URL_SUBSCRIBE_PACKAGE = "/html/api.php";
    public static final String HTTP_MULTIPART_REQUEST_TYPE_SUBSCRIBE_PACKAGE = "subscribePackage";
    public static final String XML_ELEM_LAST_PACKAGE = "lp";
    public static final String RELATIVE_URL_SAVE_RECORDING = "/html/api.php";
    public static final String RELATIVE_URL_SCHEDULE_RECORDING = "/html/api.php";
    public static final String RELATIVE_URL_DELETE_SAVED_RECORDING = "/html/api.php";
    public static final String RELATIVE_URL_DELETE_SCHEDULED_RECORDING = "/html/api.php";
    public static final String RELATIVE_URL_GET_SAVED_RECORDINGS = "/html/api.php";
    public static final String RELATIVE_URL_GET_SCHEDULED_RECORDINGS = "/html/api.php";
    public static final String XML_ELEM_DELETE24 = "delete24";
    public static final String HTTP_MULTIPART_PARAM_IS_LIVE = "isl";
    public static final String HTTP_MULTIPART_PARAM_STREAM_CHANNEL_ID = "c_id";
    public static final String XML_ELEM_ACESS_TOKEN = "access_token";
    public static final String XML_ELEM_TS = "ts";
    public static final String XML_ELEM_UTC_TIME = "ut";
    public static final String HTTP_MULTIPART_PARAM_PACKAGE_ID = "pi";
    public static final String XML_ELEM_INVALID = "invalid";
    public static final String HTTP_MULTIPART_REQUEST_TYPE_PROGRAM_DATA = "pdata";
    /**
     * Equals HTTP_SERVER_ERROR and HTTP_REQUEST_INVALID in value, so code that treats negative
     * numbers as errors must not receive it.
     */
    public static final int EPG_DATA_DAY_OFFSET = -1;
    public static final String HTTP_MULTIPART_REQUEST_TYPE_SAVE_RECORDING = "saverec";
    public static final String HTTP_MULTIPART_REQUEST_TYPE_SCHEDULE_RECORDING = "schedrec";
    public static final String HTTP_MULTIPART_REQUEST_TYPE_DELETE_SAVED_RECORDING = "delsaved";
    public static final String HTTP_MULTIPART_REQUEST_TYPE_DELETE_SCHEDULED_RECORDING = "delsched";
    public static final String HTTP_MULTIPART_REQUEST_TYPE_GET_SAVED_RECORDINGS = "savedlist";
    public static final String HTTP_MULTIPART_REQUEST_TYPE_GET_SCHEDULED_RECORDINGS = "schedlist";
    public static final String RELATIVE_URL_GET_STREAM_URL = "/html/api.php";
    public static final String HTTP_MULTIPART_REQUEST_TYPE_GET_STREAM_URL = "getstreamurl24";
    public static final String XML_ELEM_AMOUNT = "a";
    public static final String RELATIVE_URL_GET_PURCHASE_HISTORY = "/html/api.php";
    public static final String HTTP_MULTIPART_REQUEST_TYPE_GET_PURCHASE_HISTORY = "purchaseHistory";

    public static final String HTTP_MULTIPART_REQUEST_TYPE_STOPPED_STREAMING = "stoppedstreaming";
    public static final String RELATIVE_URL_STOPPED_STREAMING = "/html/api.php";
    public static final String HTTP_MULTIPART_REQUEST_TYPE_CURRENT_STREAM = "current_stream";
    public static final String RELATIVE_URL_GET_VIDEO_URL = "/html/api.php";
    public static final String HTTP_MULTIPART_REQUEST_TYPE_GET_VIDEO_URL = "getVideoUrl";

    /**
     * Charset name for URLEncoder.encode(String, String) or String.getBytes(String); those
     * overloads throw UnsupportedEncodingException for an unknown name, which cannot occur for
     * UTF-8 since every Java platform must support it.
     */
    public static final String URL_ENCODING_UTF8 = "UTF-8";
    public static final int NUMBER_OF_DAYS_OF_EPG_DATA = 4;

    public static final String RELATIVE_URL_SEND_STREAM_STATISTICS ="/html/api.php";

    /**
     * Last entry on the shared relative path; the request-type value on the next line is what
     * separates it from the other operations there.
     */
    public static final String RELATIVE_URL_CHECK_EPG_CHANGED = "/html/api.php";
    public static final String HTTP_MULTIPART_REQUEST_TYPE_CHECK_EPG_CHANGED = "check_epg_changed";
}
