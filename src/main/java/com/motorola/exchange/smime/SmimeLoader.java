/*
 * Downloads the full body of one Exchange message into a file by running an ItemOperations fetch.
 * load records the message's server id, the output path and, when its mailbox still exists, the
 * mailbox server id. getRequestEntity and handleResponse read these fields while performOperation
 * runs. handleResponse streams the reply through SmimeItemOperationsParser, which walks Items,
 * Response, Fetch, Properties and Body, writes the Data element into the file and keeps two status
 * codes. The result is the fetch status when the overall status is 1, and the overall status
 * otherwise.
 */
package com.motorola.exchange.smime;

import android.content.Context;
import android.text.TextUtils;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasException;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.Parser;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.adapter.Tags;
import com.android.exchange.eas.EasOperation;
import com.android.mail.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;

public class SmimeLoader extends EasOperation {

    /**
     * load fills these three fields, and the request and response hooks read them, so those hooks
     * depend on load having run first.
     */
    private String mServerId;
    private String mSmimeDataPath;
    private String mCollectionId;

    protected SmimeLoader(Context context, long accountId) {
        super(context, accountId);
    }

    protected SmimeLoader(Context context, Account account) {
        super(context, account);
    }

    @Override
    protected String getCommand() {
        return "ItemOperations";
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException, MessageInvalidException {
        // ItemOperations fetch of the message body from the mailbox store
        Serializer s = new Serializer();
        // Three elements are opened here and at Options. The three end() calls at the end close
        // them, and BodyPreference opens and closes itself.
        s.start(Tags.ITEMS_ITEMS).start(Tags.ITEMS_FETCH);
        s.data(Tags.ITEMS_STORE, "Mailbox");
        if (mCollectionId != null) {
            // Items found through search are addressed by their long id alone, with no collection
            // id. Other messages send the server id plus the collection id, and without a
            // collection id only the server id is sent.
            if ("__search_mailbox__".equals(mCollectionId)) {
                s.data(Tags.SEARCH_LONG_ID, mServerId);
            } else {
                s.data(Tags.SYNC_SERVER_ID, mServerId);
                s.data(Tags.SYNC_COLLECTION_ID, mCollectionId);
            }
        } else {
            s.data(Tags.SYNC_SERVER_ID, mServerId);
        }
        s.start(Tags.ITEMS_OPTIONS);
        s.data(Tags.SYNC_MIME_SUPPORT, "2");
        s.start(Tags.BASE_BODY_PREFERENCE).data(Tags.BASE_TYPE, "4").end();
        s.end().end().end().done();
        return makeEntity(s);
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException, CommandStatusException {
        OutputStream out = null;
        int ret;
        try {
            InputStream in = response.getInputStream();
            // The file at mSmimeDataPath is opened before parsing, so it is created or replaced
            // even when the response holds no body data.
            out =  new BufferedOutputStream(new FileOutputStream(mSmimeDataPath));
            SmimeItemOperationsParser p = new SmimeItemOperationsParser(
                    new BufferedInputStream(in), out);
            p.parse();
            out.flush();
            // Worked cases: overall status 1 with fetch status 6 returns 6. Overall status 2
            // returns 2 without looking at the fetch status. If no Status element appears, both
            // codes stay 0 and 0 is returned.
            ret = p.getStatusCode();
            if (ret == 1) {
                ret = p.getFetchStatusCode();
            }
        } catch (EasException e) {
            ret = RESULT_OTHER_FAILURE;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Do nothing, there is nothing you can do
                }
            }
        }
        return ret;
    }

    public int load(EmailContent.Message msg, String smimeDataPath) {
        // Without a server id there is nothing to fetch by, so -1 is returned before any request
        // is made.
        if (TextUtils.isEmpty(msg.mServerId)) {
            LogUtils.e(LogUtils.TAG, "Seems like a local draft message, can load from server");
            return -1;
        }
        mServerId = msg.mServerId;
        mSmimeDataPath = smimeDataPath;
        Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, msg.mMailboxKey);
        // When no mailbox row is found, mCollectionId is not assigned here.
        if (mailbox != null) {
            mCollectionId = mailbox.mServerId;
        }
        return performOperation();
    }

    /**
     * Each nested parse method loops until the end tag of its own element, sends known children
     * down a level and skips the rest. Unknown elements at any depth are therefore passed over
     * rather than failing the parse.
     */
    public static class SmimeItemOperationsParser extends Parser {

        private int mFetchStatus;
        private int mStatusCode;
        private OutputStream mOutputStream;

        public SmimeItemOperationsParser(InputStream in, OutputStream out) throws IOException {
            super(in);
            mOutputStream = out;
        }

        private void bodyParser() throws IOException {
            while (nextTag(Tags.BASE_BODY) != END) {
                switch (tag) {
                    case Tags.BASE_TYPE:
                        // The type and the estimated size are read only to move past them, and
                        // their values are dropped.
                        getValue();
                         break;
                    case Tags.BASE_ESTIMATED_DATA_SIZE:
                        getValueInt();
                        break;
                    case Tags.BASE_TRUNCATED:
                        if (getValueInt() == 1) {
                            LogUtils.e(LogUtils.TAG, "SMIME body is truncated");
                        }
                        break;
                    case Tags.BASE_DATA:
                        // The body value goes into the output stream given to the constructor
                        // rather than being returned.
                        writeValueToStream(mOutputStream);
                        break;
                    default:
                        skipTag();
                }
            }
        }

        private void parseProperties() throws IOException {
            while (nextTag(Tags.ITEMS_PROPERTIES) != END) {
                switch (tag) {
                case Tags.BASE_BODY:
                    bodyParser();
                    break;
                default:
                    skipTag();
                }
            }
        }

        private void parseFetch() throws IOException {
            while (nextTag(Tags.ITEMS_FETCH) != END) {
                switch (tag) {
                    case Tags.ITEMS_PROPERTIES:
                        parseProperties();
                        break;
                    case Tags.ITEMS_STATUS:
                        mFetchStatus = getValueInt();
                        break;
                    default:
                        skipTag();
                }
            }
        }

        private void parseResponse() throws IOException {
            while (nextTag(Tags.ITEMS_RESPONSE) != END) {
                switch (tag) {
                    case Tags.ITEMS_FETCH:
                        parseFetch();
                        break;
                    default:
                        skipTag();
                }
            }
        }

         @Override
        public boolean parse() throws IOException, EasException {
            // A document that does not start with Items is rejected with an IOException, which
            // handleResponse lets propagate.
            if (nextTag(START_DOCUMENT) != Tags.ITEMS_ITEMS) {
                throw new IOException();
            }
            while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
                switch (tag) {
                    case Tags.ITEMS_STATUS:
                        mStatusCode = getValueInt();
                        break;
                    case Tags.ITEMS_RESPONSE:
                        parseResponse();
                        break;
                    default:
                        skipTag();
                }
            }
            // Always returns false, so callers read the status getters instead.
            return false;
        }

         public int getStatusCode() {
            return mStatusCode;
        }

        public int getFetchStatusCode() {
            return mFetchStatus;
        }
    }
}
