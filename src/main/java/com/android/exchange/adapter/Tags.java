/*
 * Defines code pages and the tag constants built from them. Serializer.writeTag splits a value
 * back into page (value >> PAGE_SHIFT) and token (value & PAGE_MASK). Parser forms the same value
 * from its current page and the token byte, so a parsed tag compares equal to these constants. For
 * example, SWITCH_PAGE 2 followed by byte 0x54 gives (2 << 6) | 0x14 = 148, which is
 * EMAIL_SUBJECT.
 */
package com.android.exchange.adapter;

/**
 * Exchange ActiveSync WBXML code pages and tags. A tag's value is its page shifted left by six,
 * plus its token (0x05 and up), so each value names both its page and its token.
 */
public class Tags {
    /**
     * Six bits give 64 token slots per page. Parser rejects low bits below 5, so tag tokens start
     * at 0x05.
     */
    public static final int PAGE_SHIFT = 6;
    /**
     * Must equal (1 << PAGE_SHIFT) - 1. Because every token is below 64, OR and addition give the
     * same value, so Parser's OR and these sums agree.
     */
    public static final int PAGE_MASK = 0x3F;

    /**
     * Serializer writes a page as a single byte after SWITCH_PAGE.
     */
    public static final int AIRSYNC = 0;
    public static final int EMAIL = 2;
    public static final int FOLDER = 7;
    public static final int RECIPIENTS = 10;
    public static final int VALIDATE = 11;
    public static final int PROVISION = 14;
    public static final int SEARCH = 15;
    public static final int BASE = 17;
    public static final int SETTINGS = 18;
    public static final int ITEMS = 20;
    public static final int COMPOSE = 21;

    // AirSync
    public static final int SYNC_SYNC = (AIRSYNC << PAGE_SHIFT) + 5;
    /**
     * AIRSYNC is page 0, so these values equal their raw tokens: SYNC_SYNC is 5 and SYNC_RESPONSES
     * is 6.
     */
    public static final int SYNC_RESPONSES = SYNC_SYNC + 1;
    public static final int SYNC_ADD = SYNC_SYNC + 2;
    /**
     * The offsets skip 3 and 4, so each constant must keep its exact offset; SYNC_FETCH is 10
     * (0x0A).
     */
    public static final int SYNC_FETCH = SYNC_SYNC + 5;
    public static final int SYNC_SYNC_KEY = SYNC_SYNC + 6;
    public static final int SYNC_CLIENT_ID = SYNC_SYNC + 7;
    public static final int SYNC_SERVER_ID = SYNC_SYNC + 8;
    /**
     * SYNC_STATUS is 5 + 9 = 14 (0x0E), the value AbstractSyncParser matches before checking for
     * status 1.
     */
    public static final int SYNC_STATUS = SYNC_SYNC + 9;
    public static final int SYNC_COLLECTION = SYNC_SYNC + 10;
    public static final int SYNC_CLASS = SYNC_SYNC + 11;
    public static final int SYNC_COLLECTION_ID = SYNC_SYNC + 13;
    public static final int SYNC_GET_CHANGES = SYNC_SYNC + 14;
    /**
     * SYNC_MORE_AVAILABLE is 20 (0x14).
     */
    public static final int SYNC_MORE_AVAILABLE = SYNC_SYNC + 15;
    public static final int SYNC_WINDOW_SIZE = SYNC_SYNC + 16;
    public static final int SYNC_COMMANDS = SYNC_SYNC + 17;
    public static final int SYNC_OPTIONS = SYNC_SYNC + 18;
    public static final int SYNC_FILTER_TYPE = SYNC_SYNC + 19;
    /**
     * SYNC_COLLECTIONS is 28 (0x1C).
     */
    public static final int SYNC_COLLECTIONS = SYNC_SYNC + 23;
    public static final int SYNC_APPLICATION_DATA = SYNC_SYNC + 24;
    public static final int SYNC_MIME_SUPPORT = SYNC_SYNC + 29;
    /**
     * The highest AirSync value here is 35 (0x23), still within the 64 slots of page 0.
     */
    public static final int SYNC_MIME_TRUNCATION = SYNC_SYNC + 30;

    // Email
    public static final int EMAIL_DATE_RECEIVED = (EMAIL << PAGE_SHIFT) + 0x0F;
    /**
     * The Email page starts at 2 × 64 = 128, so EMAIL_IMPORTANCE is 128 + 0x12 = 146.
     */
    public static final int EMAIL_IMPORTANCE = (EMAIL << PAGE_SHIFT) + 0x12;
    public static final int EMAIL_MESSAGE_CLASS = (EMAIL << PAGE_SHIFT) + 0x13;
    public static final int EMAIL_SUBJECT = (EMAIL << PAGE_SHIFT) + 0x14;
    public static final int EMAIL_READ = (EMAIL << PAGE_SHIFT) + 0x15;
    public static final int EMAIL_TO = (EMAIL << PAGE_SHIFT) + 0x16;
    public static final int EMAIL_CC = (EMAIL << PAGE_SHIFT) + 0x17;
    public static final int EMAIL_FROM = (EMAIL << PAGE_SHIFT) + 0x18;
    public static final int EMAIL_REPLY_TO = (EMAIL << PAGE_SHIFT) + 0x19;
    /**
     * EMAIL_MIME_DATA is 128 + 0x36 = 182. Serializer writes it as page 2 and token 0x36.
     */
    public static final int EMAIL_MIME_DATA = (EMAIL << PAGE_SHIFT) + 0x36;
    public static final int EMAIL_MIME_TRUNCATED = (EMAIL << PAGE_SHIFT) + 0x37;
    public static final int EMAIL_MIME_SIZE = (EMAIL << PAGE_SHIFT) + 0x38;

    // FolderHierarchy
    public static final int FOLDER_DISPLAY_NAME = (FOLDER << PAGE_SHIFT) + 7;
    /**
     * The FolderHierarchy page starts at 7 × 64 = 448, so FOLDER_SERVER_ID is 456.
     */
    public static final int FOLDER_SERVER_ID = (FOLDER << PAGE_SHIFT) + 8;
    public static final int FOLDER_PARENT_ID = (FOLDER << PAGE_SHIFT) + 9;
    public static final int FOLDER_TYPE = (FOLDER << PAGE_SHIFT) + 0x0A;
    public static final int FOLDER_STATUS = (FOLDER << PAGE_SHIFT) + 0x0C;
    public static final int FOLDER_CHANGES = (FOLDER << PAGE_SHIFT) + 0x0E;
    public static final int FOLDER_ADD = (FOLDER << PAGE_SHIFT) + 0x0F;
    public static final int FOLDER_DELETE = (FOLDER << PAGE_SHIFT) + 0x10;
    public static final int FOLDER_UPDATE = (FOLDER << PAGE_SHIFT) + 0x11;
    public static final int FOLDER_SYNC_KEY = (FOLDER << PAGE_SHIFT) + 0x12;
    public static final int FOLDER_FOLDER_CREATE = (FOLDER << PAGE_SHIFT) + 0x13;
    public static final int FOLDER_FOLDER_DELETE = (FOLDER << PAGE_SHIFT) + 0x14;
    public static final int FOLDER_FOLDER_UPDATE = (FOLDER << PAGE_SHIFT) + 0x15;
    /**
     * FOLDER_FOLDER_SYNC is 448 + 0x16 = 470.
     */
    public static final int FOLDER_FOLDER_SYNC = (FOLDER << PAGE_SHIFT) + 0x16;
    public static final int FOLDER_COUNT = (FOLDER << PAGE_SHIFT) + 0x17;

    // ResolveRecipients
    public static final int RECIPIENTS_RESOLVE_RECIPIENTS = (RECIPIENTS << PAGE_SHIFT) + 5;
    /**
     * The ResolveRecipients page starts at 10 × 64 = 640. The base tag is 645, so
     * RECIPIENTS_RESPONSE is 646.
     */
    public static final int RECIPIENTS_RESPONSE = RECIPIENTS_RESOLVE_RECIPIENTS + 1;
    public static final int RECIPIENTS_STATUS = RECIPIENTS_RESOLVE_RECIPIENTS + 2;
    public static final int RECIPIENTS_TYPE = RECIPIENTS_RESOLVE_RECIPIENTS + 3;
    public static final int RECIPIENTS_RECIPIENT = RECIPIENTS_RESOLVE_RECIPIENTS + 4;
    public static final int RECIPIENTS_DISPLAY_NAME = RECIPIENTS_RESOLVE_RECIPIENTS + 5;
    public static final int RECIPIENTS_EMAIL_ADDRESS = RECIPIENTS_RESOLVE_RECIPIENTS + 6;
    public static final int RECIPIENTS_CERTIFICATES = RECIPIENTS_RESOLVE_RECIPIENTS + 7;
    public static final int RECIPIENTS_CERTIFICATE = RECIPIENTS_RESOLVE_RECIPIENTS + 8;
    public static final int RECIPIENTS_MINI_CERTIFICATE = RECIPIENTS_RESOLVE_RECIPIENTS + 9;
    public static final int RECIPIENTS_OPTIONS = RECIPIENTS_RESOLVE_RECIPIENTS + 10;
    public static final int RECIPIENTS_TO = RECIPIENTS_RESOLVE_RECIPIENTS + 11;
    public static final int RECIPIENTS_CERTIFICATE_RETRIEVAL = RECIPIENTS_RESOLVE_RECIPIENTS + 12;
    public static final int RECIPIENTS_RECIPIENT_COUNT = RECIPIENTS_RESOLVE_RECIPIENTS + 13;
    public static final int RECIPIENTS_MAX_CERTIFICATES = RECIPIENTS_RESOLVE_RECIPIENTS + 14;
    public static final int RECIPIENTS_MAX_AMBIGUOUS_RECIPIENTS = RECIPIENTS_RESOLVE_RECIPIENTS + 15;
    /**
     * 645 + 16 = 661, which is token 0x15 on page 10.
     */
    public static final int RECIPIENTS_CERTIFICATE_COUNT = RECIPIENTS_RESOLVE_RECIPIENTS + 16;

    // ValidateCert
    public static final int VALIDATE_VALIDATE_CERT = (VALIDATE << PAGE_SHIFT) + 5;
    /**
     * The ValidateCert page starts at 11 × 64 = 704. VALIDATE_VALIDATE_CERT is 709, and this
     * constant is 710.
     */
    public static final int VALIDATE_CERTIFICATES = VALIDATE_VALIDATE_CERT + 1;
    public static final int VALIDATE_CERTIFICATE = VALIDATE_VALIDATE_CERT + 2;
    public static final int VALIDATE_CERTIFICATE_CHAIN = VALIDATE_VALIDATE_CERT + 3;
    public static final int VALIDATE_CHECK_CRL = VALIDATE_VALIDATE_CERT + 4;
    public static final int VALIDATE_STATUS = VALIDATE_VALIDATE_CERT + 5;

    // Provision
    public static final int PROVISION_PROVISION = (PROVISION << PAGE_SHIFT) + 5;
    /**
     * The Provision page starts at 14 × 64 = 896. PROVISION_PROVISION is 901 and
     * PROVISION_POLICIES is 902.
     */
    public static final int PROVISION_POLICIES = PROVISION_PROVISION + 1;
    public static final int PROVISION_POLICY = PROVISION_PROVISION + 2;
    public static final int PROVISION_POLICY_TYPE = PROVISION_PROVISION + 3;
    public static final int PROVISION_POLICY_KEY = PROVISION_PROVISION + 4;
    public static final int PROVISION_DATA = PROVISION_PROVISION + 5;
    public static final int PROVISION_STATUS = PROVISION_PROVISION + 6;
    public static final int PROVISION_REMOTE_WIPE = PROVISION_PROVISION + 7;
    public static final int PROVISION_EAS_PROVISION_DOC = PROVISION_PROVISION + 8;
    public static final int PROVISION_DEVICE_PASSWORD_ENABLED = PROVISION_PROVISION + 9;
    /**
     * Restarts from the page base, not from the previous constant: 896 + 0x11 = 913, token 17.
     * DEVICE_PASSWORD_ENABLED just above is token 14.
     */
    public static final int PROVISION_PASSWORD_RECOVERY_ENABLED = (PROVISION << PAGE_SHIFT) + 0x11;
    public static final int PROVISION_MIN_DEVICE_PASSWORD_LENGTH = (PROVISION << PAGE_SHIFT) + 0x14;
    /**
     * The base token 0x14 is 20, so this is token 21 (917) and the next one is 22.
     */
    public static final int PROVISION_MAX_INACTIVITY_TIME_DEVICE_LOCK = PROVISION_MIN_DEVICE_PASSWORD_LENGTH + 1;
    public static final int PROVISION_MAX_DEVICE_PASSWORD_FAILED_ATTEMPTS = PROVISION_MIN_DEVICE_PASSWORD_LENGTH + 2;
    /**
     * 896 + 0x19 = 921; the following four constants are tokens 26 to 29.
     */
    public static final int PROVISION_DEVICE_PASSWORD_EXPIRATION = (PROVISION << PAGE_SHIFT) + 0x19;
    public static final int PROVISION_DEVICE_PASSWORD_HISTORY = PROVISION_DEVICE_PASSWORD_EXPIRATION + 1;
    public static final int PROVISION_ALLOW_STORAGE_CARD = PROVISION_DEVICE_PASSWORD_EXPIRATION + 2;
    public static final int PROVISION_ALLOW_CAMERA = PROVISION_DEVICE_PASSWORD_EXPIRATION + 3;
    public static final int PROVISION_REQUIRE_DEVICE_ENCRYPTION = PROVISION_DEVICE_PASSWORD_EXPIRATION + 4;
    /**
     * Token 0x20 is 32. ALLOW_WIFI through ALLOW_BLUETOOTH follow as tokens 33 to 36.
     */
    public static final int PROVISION_MIN_DEVICE_PASSWORD_COMPLEX_CHARS = (PROVISION << PAGE_SHIFT) + 0x20;
    public static final int PROVISION_ALLOW_WIFI = PROVISION_MIN_DEVICE_PASSWORD_COMPLEX_CHARS + 1;
    public static final int PROVISION_ALLOW_TEXT_MESSAGING = PROVISION_MIN_DEVICE_PASSWORD_COMPLEX_CHARS + 2;
    public static final int PROVISION_ALLOW_POP_IMAP_EMAIL = PROVISION_MIN_DEVICE_PASSWORD_COMPLEX_CHARS + 3;
    public static final int PROVISION_ALLOW_BLUETOOTH = PROVISION_MIN_DEVICE_PASSWORD_COMPLEX_CHARS + 4;
    /**
     * 896 + 0x26 = 934.
     */
    public static final int PROVISION_REQUIRE_MANUAL_SYNC_WHEN_ROAMING = (PROVISION << PAGE_SHIFT) + 0x26;
    /**
     * Token 0x33 is 51, giving 947.
     */
    public static final int PROVISION_ALLOW_BROWSER = (PROVISION << PAGE_SHIFT) + 0x33;
    public static final int PROVISION_ALLOW_CONSUMER_EMAIL = PROVISION_ALLOW_BROWSER + 1;
    /**
     * Offset 3 makes this token 54 (950), while ALLOW_CONSUMER_EMAIL is token 52.
     */
    public static final int PROVISION_ALLOW_INTERNET_SHARING = PROVISION_ALLOW_BROWSER + 3;

    // Search
    public static final int SEARCH_LONG_ID = (SEARCH << PAGE_SHIFT) + 0x18;

    // AirSyncBase
    public static final int BASE_BODY_PREFERENCE = (BASE << PAGE_SHIFT) + 5;
    /**
     * The AirSyncBase page starts at 17 × 64 = 1088. BASE_BODY_PREFERENCE is 1093 and BASE_TYPE is
     * 1094.
     */
    public static final int BASE_TYPE = BASE_BODY_PREFERENCE + 1;
    public static final int BASE_TRUNCATION_SIZE = BASE_BODY_PREFERENCE + 2;
    /**
     * BASE_BODY is 1098, token 0x0A.
     */
    public static final int BASE_BODY = BASE_BODY_PREFERENCE + 5;
    public static final int BASE_DATA = BASE_BODY_PREFERENCE + 6;
    public static final int BASE_ESTIMATED_DATA_SIZE = BASE_BODY_PREFERENCE + 7;
    /**
     * BASE_TRUNCATED is 1101, token 0x0D.
     */
    public static final int BASE_TRUNCATED = BASE_BODY_PREFERENCE + 8;

    // Settings
    public static final int SETTINGS_SETTINGS = (SETTINGS << PAGE_SHIFT) + 5;
    /**
     * The Settings page starts at 18 × 64 = 1152. SETTINGS_SETTINGS is 1157 and this is 1158.
     */
    public static final int SETTINGS_STATUS = SETTINGS_SETTINGS + 1;
    public static final int SETTINGS_GET = SETTINGS_SETTINGS + 2;
    public static final int SETTINGS_SET = SETTINGS_SETTINGS + 3;
    public static final int SETTINGS_OOF = SETTINGS_SETTINGS + 4;
    public static final int SETTINGS_OOF_STATE = SETTINGS_SETTINGS + 5;
    public static final int SETTINGS_START_TIME = SETTINGS_SETTINGS + 6;
    public static final int SETTINGS_END_TIME = SETTINGS_SETTINGS + 7;
    public static final int SETTINGS_OOF_MESSAGE = SETTINGS_SETTINGS + 8;
    public static final int SETTINGS_APPLIES_TO_INTERNAL = SETTINGS_SETTINGS + 9;
    public static final int SETTINGS_APPLIES_TO_EXTERNAL_KNOWN = SETTINGS_SETTINGS + 10;
    public static final int SETTINGS_APPLIES_TO_EXTERNAL_UNKNOWN = SETTINGS_SETTINGS + 11;
    public static final int SETTINGS_ENABLED = SETTINGS_SETTINGS + 12;
    public static final int SETTINGS_REPLY_MESSAGE = SETTINGS_SETTINGS + 13;
    public static final int SETTINGS_BODY_TYPE = SETTINGS_SETTINGS + 14;
    public static final int SETTINGS_DEVICE_PASSWORD = SETTINGS_SETTINGS + 15;
    public static final int SETTINGS_PASSWORD = SETTINGS_SETTINGS + 16;
    /**
     * 1157 + 17 = 1174, token 0x16.
     */
    public static final int SETTINGS_DEVICE_INFORMATION = SETTINGS_SETTINGS + 17;

    // ItemOperations
    public static final int ITEMS_ITEMS = (ITEMS << PAGE_SHIFT) + 5;
    /**
     * The ItemOperations page starts at 20 × 64 = 1280. ITEMS_ITEMS is 1285 and ITEMS_FETCH is
     * 1286.
     */
    public static final int ITEMS_FETCH = ITEMS_ITEMS + 1;
    public static final int ITEMS_STORE = ITEMS_ITEMS + 2;
    public static final int ITEMS_OPTIONS = ITEMS_ITEMS + 3;
    /**
     * The offsets skip 4 and 5, giving 1291.
     */
    public static final int ITEMS_PROPERTIES = ITEMS_ITEMS + 6;
    public static final int ITEMS_STATUS = ITEMS_ITEMS + 8;
    /**
     * ITEMS_RESPONSE is 1294, token 0x0E.
     */
    public static final int ITEMS_RESPONSE = ITEMS_ITEMS + 9;

    // ComposeMail
    public static final int COMPOSE_SEND_MAIL = (COMPOSE << PAGE_SHIFT) + 5;
    /**
     * The ComposeMail page starts at 21 × 64 = 1344. COMPOSE_SEND_MAIL is 1349 and this is 1352,
     * token 8.
     */
    public static final int COMPOSE_SAVE_IN_SENT_ITEMS = COMPOSE_SEND_MAIL + 3;
    public static final int COMPOSE_MIME = COMPOSE_SEND_MAIL + 11;
    public static final int COMPOSE_CLIENT_ID = COMPOSE_SEND_MAIL + 12;
    /**
     * 1349 + 13 = 1362, token 0x12, the highest token named on this page.
     */
    public static final int COMPOSE_STATUS = COMPOSE_SEND_MAIL + 13;
}
