package unnamed;

/**
 * Field numbers of the protocol's IntObjectMaps. The numbers are shared with the relay
 * replacement in stubs/, which uses this class, so both sides must keep them as they are.
 *
 * The numbers are 200 and up, above the literal keys the maps also carry (0 to 109), except
 * ERROR, which is 0 like the error entry of the other responses. The keys of one map are
 * distinct; where two names stand for one field they share a number.
 */
public final class Keys {
   // Sync package header (service 256).
   public static final int k_SYNC_VERSION = 200;
   public static final int k_SYNC_PACKAGE_TYPE = 201;
   public static final int k_SYNC_PACKAGE_FLAGS = 202;
   public static final int k_SYNC_SESSION_ID = 203;
   public static final int k_SYNC_TRANSACTION_ID = 204;
   public static final int k_SYNC_DATA_STORE_CHANGE_COUNT = 205;
   public static final int k_SYNC_REMAINING_ITEM_COUNT = 206;
   public static final int k_SYNC_ITEM_LIST = 207;

   // Item change (ItemChange); its parent id is FOLDER_ID.
   public static final int CHANGE_ITEM_ID = 210;
   public static final int CHANGE_OPERATION = 211;
   public static final int CHANGE_COUNT = 212;
   public static final int CHANGE_REMOTE_COUNT = 213;
   public static final int CHANGE_DATA_TYPE = 214;
   public static final int CHANGE_ITEM_DATA = 215;
   public static final int CHANGE_DUPLICATE_FLAGS = 216;
   public static final int CHANGE_FLAGS = 217;
   public static final int CHANGE_TIMESTAMP = 218;

   // Item result: added to the item change's own fields.
   public static final int SYNC_ITEM_RESULT = 220;
   public static final int B = 221;

   // Sync item data.
   public static final int syncDataFlags = 300;
   public static final int syncRequestId = 301;
   public static final int syncIsResponseEnd = 302;
   public static final int syncUpdatePriority = 303;
   public static final int syncAttachmentList = 304;

   // Mail attributes, in the same map as the sync item data.
   public static final int FOLDER_ID = 310;
   public static final int FOLDER = FOLDER_ID;
   public static final int UNREAD = 311;
   public static final int READ_FLAG = UNREAD;
   public static final int SUBJECT = 312;
   public static final int SENDER = 313;
   public static final int IMPORTANCE = 314;
   public static final int DATE = 315;
   public static final int BODY = 316;
   public static final int BODY_INFO = 317;
   public static final int RECIPIENTS = 318;
   public static final int ORIGINAL_MSG_ID = 319;
   public static final int ORIGINAL_MSG_ACTION = 320;
   public static final int READ_STATE = 321;

   // Folder item: its name.
   public static final int FOLDER_NAME = 330;

   // Attachment.
   public static final int SYNC_FILENAME = 340;
   public static final int FILE_NAME = SYNC_FILENAME;
   public static final int SYNC_CONTENT_TYPE = 341;
   public static final int SYNC_ATTACHMENT_DATA_INFO = 342;
   public static final int SYNC_ATTACHMENT_DATA = 343;
   public static final int CONTENT = SYNC_ATTACHMENT_DATA;
   public static final int ATTACHMENT_ENABLED = 344;

   // Partial data: full size, estimated size, start position, requested size.
   public static final int SYNC_PARTIAL_DATA_FULL_SIZE = 350;
   public static final int SYNC_PARTIAL_DATA_EST_SIZE = 351;
   public static final int SYNC_PARTIAL_DATA_START_POS = 352;
   public static final int SYNC_PARTIAL_REQUESTED_SIZE = 353;

   // Partial sync parameters.
   public static final int SYNC_PARTIAL_DATA_FULL_COUNT = 360;
   public static final int SYNC_PARTIAL_DATA_START_INDEX = 361;
   public static final int SYNC_PARTIAL_DATA_REQUESTED_COUNT = 362;

   // Body or attachment transfer request.
   public static final int ITEM_ID = 370;
   public static final int HEADER_ID = 371;
   public static final int FULL_SIZE = 372;
   public static final int EST_SIZE = 373;

   // Transaction log entry (stored only): state and change.
   public static final int TX_ENTRY_STATE = 380;
   public static final int TX_ENTRY_CHANGE = 381;

   // Mail address.
   public static final int MAIL_ADDRESS_ID = 390;
   public static final int MAIL_ADDRESS_DISPLAY_NAME = 391;
   public static final int MAIL_ADDRESS_TYPE = 392;
   public static final int MAIL_ADDRESS = 393;

   // Mail server configuration.
   public static final int MAIL_SERVER_ADDRESS = 400;
   public static final int SERVICE_ADDRESS = 401;
   public static final int UPDATE_CONFIG_POLL_INTERVAL = 402;
   public static final int UPDATE_CONFIG_MAIL_FILTER_ENABLED = 403;
   public static final int UPDATE_CONFIG_MAIL_ATTACHMENTS_MAX_SIZE = 404;
   public static final int UPDATE_CONFIG_MAIL_ATTACHMENTS_ENABLED = 405;
   public static final int UPDATE_CONFIG_MAIL_MIME_WHITELIST = 406;
   public static final int UPDATE_CONFIG_MAIL_PATTERN_WHITELIST = 407;
   public static final int UPDATE_CONFIG_MAIL_MIN = 408;
   public static final int UPDATE_CONFIG_MAIL_MAX = 409;
   public static final int UPDATE_CONFIG_MAIL_STEP = 410;
   public static final int UPDATE_CONFIG_MAIL_HUMAN_MIN = 411;
   public static final int UPDATE_CONFIG_MAIL_HUMAN_MAX = 412;
   public static final int UPDATE_CONFIG_MAIL_HUMAN_NUM = 413;

   // Account setup: each is both the settings key and the form item key.
   public static final int LOCPORT_DRA2SHARE = 420;
   public static final int ISPCONNECTOR_RSCPASSWORD = 421;
   public static final int ISPCONNECTOR_CONNECTORNAME = 422;
   public static final int ISPCONNECTOR_SERVICENAME = 423;
   public static final int ISPCONNECTOR_SERVICEPORT = 424;
   public static final int ISPCONNECTOR_SERVICESECURE = 425;
   public static final int ISPCONNECTOR_AUTHMETHOD = 426;
   public static final int ISPCONNECTOR_OPI_MAILSERVER = 427;
   public static final int ISPCONNECTOR_OPI_PORT = 428;
   public static final int ISPCONNECTOR_OPI_SSL = 429;
   public static final int ISPCONNECTOR_OPI_AUTH = 430;
   public static final int ISPCONNECTOR_OPI_USERNAME = 431;
   public static final int ISPCONNECTOR_OPI_PASSWORD = 432;
   public static final int MAILANDCALENDARSERVICE_PROTOCOL = 433;
   public static final int SETTINGS_SERVICE_STOREAUTHENTICATIONKEY = 440;

   // Contact search (service 261): request, options and response.
   public static final int QUERY = 450;
   public static final int RESULT_OPTIONS = 451;
   public static final int MAX_RESULTS = 452;
   public static final int EXTENDED = 453;
   public static final int START_INDEX = 454;
   public static final int USER_NAME = 455;
   public static final int RESULT_START = 456;
   public static final int RESULT_SORT = 457;
   public static final int RESULT_ORDER = 458;
   public static final int RESULTS = 459;
   // Key 0 carries the error in the other responses too (resource info, update check).
   public static final int ERROR = 0;

   /**
    * Ends a stored attribute list early; no stored map uses it as a key (sync ids are -2 and below).
    */
   public static final int END_MARKER = -1;

   /**
    * True for no address or the all-zero address that new CompositeId() gives.
    */
   public static boolean isEmpty(CompositeId address) {
      return address == null || address.equals(new CompositeId());
   }
}
