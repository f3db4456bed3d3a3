package com.motorola.email.util;

public class Intent {

    /**
     * Interface with all needed information to pass to the service
     * to automatically create an account
     */
    public static interface AutoEmailAccount {
        // The current Intent
        static final String INTENT_AUTO_CREATE_ACCOUNT = "com.motorola.email.AUTO_CREATE_ACCOUNT";
        //how frequently we should sync for the new account
        static final int SYNC_INTERVAL = 15;
        static final int SYNC_WINDOW = 2;
        // The intent extras (passed to the service as an extra string)
        // These should include all data needed to create an account
        static final String EXTRA_ACC_PRETTY_NAME = "pretty_name";
        static final String EXTRA_ACC_EMAIL = "email";
        static final String EXTRA_ACC_USER_NAME = "user_name";
        static final String EXTRA_ACC_PASS_ENCRYPTED = "pass_encrypted";
        static final String EXTRA_ACC_IN_SERVER_ADDRESS = "in_server_address";
        static final String EXTRA_ACC_IN_SERVER_PORT = "in_server_port";
        static final String EXTRA_ACC_IN_SECURITY = "in_security";
        static final String EXTRA_ACC_IN_LOGIN = "in_login";
        static final String EXTRA_ACC_IN_PASSWORD = "in_password";
        static final String EXTRA_ACC_OUT_SERVER_ADDRESS = "out_server_address";
        static final String EXTRA_ACC_OUT_SERVER_PORT = "out_server_port";
        static final String EXTRA_ACC_OUT_SECURITY = "out_security";
        static final String EXTRA_ACC_OUT_LOGIN = "out_login";
        static final String EXTRA_ACC_OUT_PASSWORD = "out_password";
        static final String EXTRA_ACC_EMAIL_ARRAY = "email_array";
        static final String EXTRA_ACC_SERVER_TYPE = "server_type";
        static final String EXTRA_ACC_SIGNATURE_B64 = "signature_b64";
        static final String EXTRA_ACC_VIBRATE = "vibrate";
        static final String EXTRA_ACC_SYNC_INTERVAL = "sync_interval";
        static final String EXTRA_ACC_DOWNLOAD_WIFI = "download_wifi";
        static final String EXTRA_ACC_NOTIFY = "notify";
        static final String EXTRA_ACC_AES_SYNC_CONTACTS = "aes_sync_contacts";
        static final String EXTRA_ACC_AES_SYNC_CALENDAR = "aes_sync_calendar";
        static final String EXTRA_ACC_AES_SYNC_EMAIL = "aes_sync_email";
        static final String EXTRA_ACC_AES_SYNC_TASKS = "aes_sync_tasks";
        static final String EXTRA_ACC_AES_SYNC_AMOUNT = "aes_sync_amount";
        // The schemes available
        static final String SCHEME_EAS = "eas";
        static final String SCHEME_POP3 = "pop3";
        static final String SCHEME_IMAP = "imap";
        static final String SCHEME_SMTP = "smtp";
        //the extra holding the result of adding an account
        static final String EXTRA_ADD_RESULT = "result";
        // Posible results from adding an account
        static final int RESULT_CREATED_SUCCESS = 0;
        static final int RESULT_DUPLICATED_ACCOUNT = 1;
        static final int RESULT_PARAMETERS_ISSUE = 2;
        static final int RESULT_FAILED = 3;
        static final int RESULT_DELETE = 4;
        static final int RESULT_FAILED_ALREADY_ADDING = 5;
        static final int RESULT_WRONG_USER_PWD = 6;
        static final String EXTRA_RESULT_ACCOUNT_ID = "acc_id";
        static final String EXTRA_RESULT_DELETED_IDs = "deleted_ids";

        //the intent which delivers the result from creating an account
        static final String INTENT_AUTO_CREATE_ACCOUNT_FINISHED =
            "com.motorola.email.AutoEmailAccountManager.FINISHED";

        //intent to delete an account
        static final String INTENT_DELETE_ACCOUNT =
            "com.motorola.email.DELETE_ACCOUNT";

        //the intent which delivers the result from deleting an account
        static final String INTENT_DELETE_ACCOUNT_FINISHED =
            "com.motorola.email.AutoEmailAccountManager.DELETE_FINISHED";

        static final int SECURITY_UNKNOWN = -1;
        static final int SECURITY_NONE = 0;
        static final int SECURITY_SSL = 1;
        static final int SECURITY_SSL_TRUST_ALL = 2;
        static final int SECURITY_TLS = 3;
        static final int SECURITY_TLS_TRUST_ALL = 4;
        static final int SECURITY_EAS = 5;
    }
}
