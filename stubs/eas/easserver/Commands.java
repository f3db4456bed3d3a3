/*
 * Stand-in for the command processing of a Microsoft Exchange ActiveSync server (see EasServer):
 * reads each request body with the app's WBXML Parser and answers from the server's state with
 * the app's Serializer. Test and run code only.
 */
package easserver;

import static com.android.exchange.adapter.Tags.*;

import com.android.exchange.adapter.Parser;
import com.android.exchange.adapter.Serializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Commands {
    private static final int[] APPLIES_TO = {SETTINGS_APPLIES_TO_INTERNAL,
            SETTINGS_APPLIES_TO_EXTERNAL_KNOWN, SETTINGS_APPLIES_TO_EXTERNAL_UNKNOWN};
    private static final Pattern ADDRESS = Pattern.compile("[^\\s<>,;:\"()\\[\\]]+@[^\\s<>,;:\"()\\[\\]]+");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?",
            Pattern.CASE_INSENSITIVE);

    private final EasServer server;
    private final ServerUser user;

    Commands(EasServer server, ServerUser user) {
        this.server = server;
        this.user = user;
    }

    /** The reply body, or null for an empty 200 reply. */
    byte[] run(String cmd, byte[] body, Map<String, String> query, String contentType)
            throws IOException {
        if ("SendMail".equals(cmd)) {
            return sendMail(body, query, contentType);
        }
        final Parser p = new Parser(new ByteArrayInputStream(body)) {
            @Override
            public boolean parse() {
                return true;
            }
        };
        final Serializer s = new Serializer();
        switch (cmd) {
            case "FolderSync": folderSync(p, s); break;
            case "FolderCreate": folderCreate(p, s); break;
            case "FolderUpdate": folderUpdate(p, s); break;
            case "FolderDelete": folderDelete(p, s); break;
            case "Provision": provision(p, s); break;
            case "Settings": settings(p, s); break;
            case "ResolveRecipients": resolveRecipients(p, s); break;
            case "ValidateCert": validateCert(p, s); break;
            case "ItemOperations": itemOperations(p, s); break;
            // Any command not matched above is read and answered as a Sync here, whereas an
            // Exchange server handles each command by its own name.
            default: sync(p, s); break;
        }
        s.done();
        return s.toByteArray();
    }

    // ---- FolderSync, FolderCreate, FolderUpdate, FolderDelete

    private void folderSync(Parser p, Serializer s) throws IOException {
        String key = null;
        while (p.nextTag(Parser.START_DOCUMENT) != Parser.END_DOCUMENT) {
            if (p.tag == FOLDER_SYNC_KEY) {
                key = p.getValue();
            }
        }
        s.start(FOLDER_FOLDER_SYNC);
        final boolean initial = "0".equals(key);
        final List<String> ids = key == null ? null
                : initial ? new ArrayList<>(user.folders.keySet()) : user.changedSince(key);
        if (ids == null) {
            s.data(FOLDER_STATUS, key == null ? "10" : "9").end();
            return;
        }
        final int since = initial ? -1 : Integer.parseInt(key);
        final List<Integer> kinds = new ArrayList<>();
        final List<String> shown = new ArrayList<>();
        for (String id : ids) {
            final boolean added = initial || user.addedSince(id, since);
            final ServerUser.Folder f = user.getFolder(id);
            if (f != null || !added) {
                kinds.add(f == null ? FOLDER_DELETE : added ? FOLDER_ADD : FOLDER_UPDATE);
                shown.add(id);
            }
        }
        s.data(FOLDER_STATUS, "1").data(FOLDER_SYNC_KEY, user.getFolderSyncKey())
                .start(FOLDER_CHANGES).data(FOLDER_COUNT, String.valueOf(shown.size()));
        for (int i = 0; i < shown.size(); i++) {
            s.start(kinds.get(i)).data(FOLDER_SERVER_ID, shown.get(i));
            final ServerUser.Folder f = user.getFolder(shown.get(i));
            if (f != null) {
                s.data(FOLDER_PARENT_ID, f.parentId).data(FOLDER_DISPLAY_NAME, f.name)
                        .data(FOLDER_TYPE, String.valueOf(f.type));
            }
            s.end();
        }
        s.end().end();
    }

    /** Reads SyncKey, ServerId, ParentId, DisplayName and Type of a folder command. */
    private static Map<Integer, String> folderRequest(Parser p) throws IOException {
        final Map<Integer, String> values = new LinkedHashMap<>();
        p.nextTag(Parser.START_DOCUMENT); // the command's own tag
        while (p.nextTag(Parser.START_DOCUMENT) != Parser.END_DOCUMENT) {
            values.put(p.tag, p.getValue());
        }
        return values;
    }

    private static boolean isSpecial(ServerUser.Folder f) {
        return f.type >= 2 && f.type <= 11 || f.type == 19;
    }

    /** 1, or the status that refuses the sync key, the parent or the name. */
    private int folderStatus(Map<Integer, String> r, ServerUser.Folder self) {
        final String parent = r.get(FOLDER_PARENT_ID);
        final String name = r.get(FOLDER_DISPLAY_NAME);
        if (!user.getFolderSyncKey().equals(r.get(FOLDER_SYNC_KEY))) {
            return 9;
        }
        if (parent == null || name == null || name.isEmpty()) {
            return 10;
        }
        if (self != null && isSpecial(self)) {
            return 2;
        }
        if (!ServerUser.ROOT.equals(parent) && user.getFolder(parent) == null
                || self != null && self.serverId.equals(parent)) {
            return 5;
        }
        for (ServerUser.Folder f : user.getFolders()) {
            if (f != self && f.parentId.equals(parent) && f.name.equalsIgnoreCase(name)) {
                return 2;
            }
        }
        return 1;
    }

    private void folderCreate(Parser p, Serializer s) throws IOException {
        final Map<Integer, String> r = folderRequest(p);
        final int status = folderStatus(r, null);
        s.start(FOLDER_FOLDER_CREATE).data(FOLDER_STATUS, String.valueOf(status));
        if (status == 1) {
            final String type = r.getOrDefault(FOLDER_TYPE, "12");
            final String id = user.addFolder(r.get(FOLDER_PARENT_ID), r.get(FOLDER_DISPLAY_NAME),
                    Integer.parseInt(type.trim()));
            s.data(FOLDER_SYNC_KEY, user.getFolderSyncKey()).data(FOLDER_SERVER_ID, id);
        }
        s.end();
    }

    private void folderUpdate(Parser p, Serializer s) throws IOException {
        final Map<Integer, String> r = folderRequest(p);
        final ServerUser.Folder f = user.getFolder(String.valueOf(r.get(FOLDER_SERVER_ID)));
        int status = folderStatus(r, f);
        if (f == null && status != 9) {
            status = 4;
        }
        s.start(FOLDER_FOLDER_UPDATE).data(FOLDER_STATUS, String.valueOf(status));
        if (status == 1) {
            user.updateFolder(f, r.get(FOLDER_PARENT_ID), r.get(FOLDER_DISPLAY_NAME));
            s.data(FOLDER_SYNC_KEY, user.getFolderSyncKey());
        }
        s.end();
    }

    private void folderDelete(Parser p, Serializer s) throws IOException {
        final Map<Integer, String> r = folderRequest(p);
        final ServerUser.Folder f = user.getFolder(String.valueOf(r.get(FOLDER_SERVER_ID)));
        final int status = !user.getFolderSyncKey().equals(r.get(FOLDER_SYNC_KEY)) ? 9
                : f == null ? 4 : isSpecial(f) ? 3 : 1;
        s.start(FOLDER_FOLDER_DELETE).data(FOLDER_STATUS, String.valueOf(status));
        if (status == 1) {
            user.deleteFolder(f.serverId);
            s.data(FOLDER_SYNC_KEY, user.getFolderSyncKey());
        }
        s.end();
    }

    // ---- Provision

    private void provision(Parser p, Serializer s) throws IOException {
        String type = null;
        String key = null;
        boolean deviceInformation = false;
        while (p.nextTag(Parser.START_DOCUMENT) != Parser.END_DOCUMENT) {
            if (p.tag == SETTINGS_DEVICE_INFORMATION) {
                deviceInformation = true;
                p.skipTag();
            } else if (p.tag == PROVISION_POLICY_TYPE) {
                type = p.getValue();
            } else if (p.tag == PROVISION_POLICY_KEY) {
                key = p.getValue();
            }
        }
        s.start(PROVISION_PROVISION);
        if (deviceInformation) {
            s.start(SETTINGS_DEVICE_INFORMATION).data(SETTINGS_STATUS, "1").end();
        }
        s.data(PROVISION_STATUS, "1").start(PROVISION_POLICIES).start(PROVISION_POLICY)
                .data(PROVISION_POLICY_TYPE, type);
        if (!"MS-EAS-Provisioning-WBXML".equals(type)) {
            s.data(PROVISION_STATUS, "3"); // unknown policy type
        } else if (key != null && !key.equals(user.policyKey)) {
            s.data(PROVISION_STATUS, "5"); // acknowledges a key that was not handed out
        } else {
            // A first request gets a temporary key and the policy; its acknowledgement the final key.
            user.policyKey = String.valueOf(ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE));
            s.data(PROVISION_STATUS, "1").data(PROVISION_POLICY_KEY, user.policyKey);
            if (key == null) {
                s.start(PROVISION_DATA).start(PROVISION_EAS_PROVISION_DOC);
                synchronized (server) {
                    for (Map.Entry<Integer, String> e : server.policy.entrySet()) {
                        s.data(e.getKey(), e.getValue());
                    }
                }
                s.end().end();
            }
        }
        s.end().end().end();
    }

    // ---- Settings: Oof Get and Set, DevicePassword Set, DeviceInformation Set

    private void settings(Parser p, Serializer s) throws IOException {
        final ServerUser.Oof next = new ServerUser.Oof();
        int section = 0;
        int audience = 0;
        boolean oofGet = false;
        boolean oofSet = false;
        boolean passwordSet = false;
        boolean deviceInformation = false;
        String password = null;
        String wantedType = "TEXT";
        while (p.nextTag(Parser.START_DOCUMENT) != Parser.END_DOCUMENT) {
            final int t = p.tag;
            if (t == SETTINGS_OOF || t == SETTINGS_DEVICE_PASSWORD) {
                section = t;
            } else if (t == SETTINGS_DEVICE_INFORMATION) {
                deviceInformation = true;
                p.skipTag();
            } else if (t == SETTINGS_GET) {
                oofGet |= section == SETTINGS_OOF;
            } else if (t == SETTINGS_SET) {
                oofSet |= section == SETTINGS_OOF;
                passwordSet |= section == SETTINGS_DEVICE_PASSWORD;
            } else if (t == SETTINGS_BODY_TYPE) {
                if (oofSet) {
                    next.bodyType[audience] = p.getValue();
                } else {
                    wantedType = p.getValue();
                }
            } else if (t == SETTINGS_OOF_STATE) {
                next.state = p.getValueInt();
            } else if (t == SETTINGS_START_TIME) {
                next.startTime = p.getValue();
            } else if (t == SETTINGS_END_TIME) {
                next.endTime = p.getValue();
            } else if (t >= SETTINGS_APPLIES_TO_INTERNAL && t <= SETTINGS_APPLIES_TO_EXTERNAL_UNKNOWN) {
                audience = t - SETTINGS_APPLIES_TO_INTERNAL;
            } else if (t == SETTINGS_ENABLED) {
                next.enabled[audience] = p.getValueInt() == 1;
            } else if (t == SETTINGS_REPLY_MESSAGE) {
                next.message[audience] = p.getValue();
            } else if (t == SETTINGS_PASSWORD) {
                password = p.getValue();
            }
        }
        final int oofStatus = oofSet ? setOof(next) : 1;
        // The first failing part's status also leads the reply: the app reads the first Status.
        s.start(SETTINGS_SETTINGS).data(SETTINGS_STATUS, String.valueOf(oofStatus));
        // A UserInformation or RightsManagementInformation Get gets no section back here, whereas
        // an Exchange server answers each with its own element.
        if (oofGet || oofSet) {
            s.start(SETTINGS_OOF).data(SETTINGS_STATUS, String.valueOf(oofStatus));
            if (oofGet) {
                s.start(SETTINGS_GET);
                writeOof(s, wantedType);
                s.end();
            }
            s.end();
        }
        if (passwordSet) {
            user.devicePassword = password;
            s.start(SETTINGS_DEVICE_PASSWORD).data(SETTINGS_STATUS, "1").end();
        }
        if (deviceInformation) {
            s.start(SETTINGS_DEVICE_INFORMATION).data(SETTINGS_STATUS, "1").end();
        }
        s.end();
    }

    /** Stores the requested out-of-office settings: 1, 5 for a bad value, 6 for an empty window. */
    private int setOof(ServerUser.Oof next) {
        if (next.state < 0 || next.state > 2) {
            return 5;
        }
        if (next.state == 2) {
            try {
                if (!Instant.parse(next.endTime).isAfter(Instant.parse(next.startTime))) {
                    return 6;
                }
            } catch (DateTimeParseException | NullPointerException e) {
                return 5;
            }
        }
        final ServerUser.Oof oof = user.oof;
        oof.state = next.state;
        oof.startTime = next.startTime;
        oof.endTime = next.endTime;
        for (int a = 0; a < 3; a++) {
            oof.enabled[a] = next.enabled[a];
            oof.message[a] = next.message[a];
            oof.bodyType[a] = next.bodyType[a];
        }
        return 1;
    }

    private void writeOof(Serializer s, String wantedType) throws IOException {
        final ServerUser.Oof oof = user.oof;
        s.data(SETTINGS_OOF_STATE, String.valueOf(oof.state));
        if (oof.startTime != null && oof.endTime != null) {
            s.data(SETTINGS_START_TIME, oof.startTime).data(SETTINGS_END_TIME, oof.endTime);
        }
        for (int a = 0; a < 3; a++) {
            s.start(SETTINGS_OOF_MESSAGE).tag(APPLIES_TO[a])
                    .data(SETTINGS_ENABLED, oof.enabled[a] ? "1" : "0");
            if (oof.message[a] != null) {
                final boolean toText = "TEXT".equalsIgnoreCase(wantedType)
                        && "HTML".equalsIgnoreCase(oof.bodyType[a]);
                s.data(SETTINGS_REPLY_MESSAGE,
                        toText ? oof.message[a].replaceAll("<[^>]*>", "") : oof.message[a])
                        .data(SETTINGS_BODY_TYPE, toText ? "TEXT" : oof.bodyType[a]);
            }
            s.end();
        }
    }

    // ---- ResolveRecipients and ValidateCert

    private void resolveRecipients(Parser p, Serializer s) throws IOException {
        final List<String> to = new ArrayList<>();
        int retrieval = 1;
        int maxCertificates = Integer.MAX_VALUE;
        int maxAmbiguous = 19;
        while (p.nextTag(Parser.START_DOCUMENT) != Parser.END_DOCUMENT) {
            if (p.tag == RECIPIENTS_TO) {
                to.add(p.getValue().trim());
            } else if (p.tag == RECIPIENTS_CERTIFICATE_RETRIEVAL) {
                retrieval = p.getValueInt();
            } else if (p.tag == RECIPIENTS_MAX_CERTIFICATES) {
                maxCertificates = p.getValueInt();
            } else if (p.tag == RECIPIENTS_MAX_AMBIGUOUS_RECIPIENTS) {
                maxAmbiguous = p.getValueInt();
            }
        }
        s.start(RECIPIENTS_RESOLVE_RECIPIENTS);
        if (to.isEmpty()) {
            s.data(RECIPIENTS_STATUS, "5").end(); // protocol error
            return;
        }
        s.data(RECIPIENTS_STATUS, "1");
        int certificatesLeft = maxCertificates;
        for (String name : to) {
            final EasServer.Entry exact = server.lookUp(name);
            final List<EasServer.Entry> found = exact != null ? List.of(exact) : server.search(name);
            // 1 resolved, 2 ambiguous, 4 no match
            final int status = found.isEmpty() ? 4 : found.size() == 1 ? 1 : 2;
            s.start(RECIPIENTS_RESPONSE).data(RECIPIENTS_TO, name)
                    .data(RECIPIENTS_STATUS, String.valueOf(status))
                    .data(RECIPIENTS_RECIPIENT_COUNT, String.valueOf(found.size()));
            final List<EasServer.Entry> shown =
                    status == 2 ? found.subList(0, Math.min(maxAmbiguous, found.size())) : found;
            for (EasServer.Entry e : shown) {
                s.start(RECIPIENTS_RECIPIENT).data(RECIPIENTS_TYPE, "1")
                        .data(RECIPIENTS_DISPLAY_NAME, e.displayName)
                        .data(RECIPIENTS_EMAIL_ADDRESS, e.address);
                if (retrieval != 1) {
                    final List<String> valid = new ArrayList<>();
                    for (String c : e.certificates) {
                        final X509Certificate x = decode(c);
                        if (x != null && isCurrent(x)) {
                            valid.add(c);
                        }
                    }
                    s.start(RECIPIENTS_CERTIFICATES);
                    if (valid.isEmpty() || valid.size() > certificatesLeft) {
                        // 7: no valid certificate; 8: the request's certificate limit is reached
                        s.data(RECIPIENTS_STATUS, valid.isEmpty() ? "7" : "8")
                                .data(RECIPIENTS_CERTIFICATE_COUNT, "0");
                    } else {
                        certificatesLeft -= valid.size();
                        s.data(RECIPIENTS_STATUS, "1")
                                .data(RECIPIENTS_CERTIFICATE_COUNT, String.valueOf(valid.size()));
                        for (String c : valid) {
                            s.data(RECIPIENTS_CERTIFICATE, c);
                        }
                    }
                    s.end();
                }
                s.end();
            }
            s.end();
        }
        s.end();
    }

    /** A certificate from base64 DER (line breaks allowed) or PEM; null if it is none. */
    static X509Certificate decode(String text) {
        try {
            final String b64 = text.replaceAll("-----[A-Z ]+-----", "");
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean isCurrent(X509Certificate x) {
        try {
            x.checkValidity();
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private void validateCert(Parser p, Serializer s) throws IOException {
        final List<String> chain = new ArrayList<>();
        final List<String> certificates = new ArrayList<>();
        List<String> section = certificates;
        while (p.nextTag(Parser.START_DOCUMENT) != Parser.END_DOCUMENT) {
            if (p.tag == VALIDATE_CERTIFICATE_CHAIN) {
                section = chain;
            } else if (p.tag == VALIDATE_CERTIFICATES) {
                section = certificates;
            } else if (p.tag == VALIDATE_CERTIFICATE) {
                section.add(p.getValue());
            } else if (p.tag == VALIDATE_CHECK_CRL) {
                p.getValue(); // no revocation lists here
            }
        }
        final List<X509Certificate> pool = new ArrayList<>();
        for (String c : chain) {
            pool.add(decode(c));
        }
        for (String c : certificates) {
            pool.add(decode(c));
        }
        final List<Integer> statuses = new ArrayList<>();
        int overall = certificates.isEmpty() ? 2 : 1;
        for (int i = 0; i < certificates.size(); i++) {
            final int status = validate(pool.get(chain.size() + i), pool);
            statuses.add(status);
            if (overall == 1) {
                overall = status;
            }
        }
        // The first failing certificate's status also leads the reply: the app reads only that one.
        s.start(VALIDATE_VALIDATE_CERT).data(VALIDATE_STATUS, String.valueOf(overall));
        for (int status : statuses) {
            s.start(VALIDATE_CERTIFICATE).data(VALIDATE_STATUS, String.valueOf(status)).end();
        }
        s.end();
    }

    /**
     * 10 when it does not decode, 7 when it or its issuer is out of its validity dates, 3 when the
     * signature does not verify with its issuer's key (issuer from the request, or itself if
     * self-signed), else 1. No trust store or revocation list is kept.
     */
    private static int validate(X509Certificate x, List<X509Certificate> pool) {
        if (x == null) {
            return 10;
        }
        if (!isCurrent(x)) {
            return 7;
        }
        for (X509Certificate issuer : pool) {
            if (issuer != null
                    && issuer.getSubjectX500Principal().equals(x.getIssuerX500Principal())) {
                if (!isCurrent(issuer)) {
                    return 7;
                }
                try {
                    x.verify(issuer.getPublicKey());
                    return 1;
                } catch (GeneralSecurityException e) {
                    return 3;
                }
            }
        }
        // A certificate whose issuer is not in the request still gets 1 here. An Exchange server
        // instead checks the chain up to a root it trusts.
        return 1;
    }

    // ---- ItemOperations Fetch and Sync Fetch

    private static final class Fetch {
        String store;
        String serverId;
        String collectionId;
        String longId;
        int type = 4;
    }

    private ServerUser.Message findMessage(String collectionId, String id) {
        for (ServerUser.Folder f : user.getFolders()) {
            if ((collectionId == null || collectionId.equals(f.serverId))
                    && f.messages.containsKey(id)) {
                return f.messages.get(id);
            }
        }
        return null;
    }

    private void itemOperations(Parser p, Serializer s) throws IOException {
        final List<Fetch> fetches = new ArrayList<>();
        Fetch f = null;
        while (p.nextTag(Parser.START_DOCUMENT) != Parser.END_DOCUMENT) {
            if (p.tag == ITEMS_FETCH) {
                fetches.add(f = new Fetch());
            } else if (f == null) {
                continue;
            } else if (p.tag == ITEMS_STORE) {
                f.store = p.getValue();
            } else if (p.tag == SYNC_SERVER_ID) {
                f.serverId = p.getValue();
            } else if (p.tag == SYNC_COLLECTION_ID) {
                f.collectionId = p.getValue();
            } else if (p.tag == SEARCH_LONG_ID) {
                f.longId = p.getValue();
            } else if (p.tag == BASE_TYPE) {
                f.type = p.getValueInt();
            }
        }
        s.start(ITEMS_ITEMS).data(ITEMS_STATUS, fetches.isEmpty() ? "2" : "1");
        if (!fetches.isEmpty()) {
            s.start(ITEMS_RESPONSE);
            for (Fetch fetch : fetches) {
                // Only the Mailbox store is served, and any other store gets 9. An Exchange server
                // can also fetch from document libraries.
                final ServerUser.Message m = "Mailbox".equalsIgnoreCase(fetch.store)
                        ? findMessage(fetch.collectionId,
                                fetch.longId != null ? fetch.longId : fetch.serverId)
                        : null;
                // 9: unknown store; 6: no such item
                s.start(ITEMS_FETCH).data(ITEMS_STATUS, m != null ? "1"
                        : "Mailbox".equalsIgnoreCase(fetch.store) ? "6" : "9");
                if (fetch.collectionId != null) {
                    s.data(SYNC_COLLECTION_ID, fetch.collectionId);
                }
                if (fetch.longId != null) {
                    s.data(SEARCH_LONG_ID, fetch.longId);
                } else if (fetch.serverId != null) {
                    s.data(SYNC_SERVER_ID, fetch.serverId);
                }
                if (m != null) {
                    s.data(SYNC_CLASS, "Email").start(ITEMS_PROPERTIES);
                    writeBody(s, m, fetch.type, -1);
                    s.end();
                }
                s.end();
            }
            s.end();
        }
        s.end();
    }

    private static final class Collection {
        String syncKey;
        String collectionId;
        String cls;
        int type = -1;
        int truncation = -1;
        int mimeSupport;
        int mimeTruncation = 8;
        final List<String> fetch = new ArrayList<>();
    }

    private void sync(Parser p, Serializer s) throws IOException {
        final List<Collection> collections = new ArrayList<>();
        Collection c = null;
        boolean inFetch = false;
        while (p.nextTag(Parser.START_DOCUMENT) != Parser.END_DOCUMENT) {
            final int t = p.tag;
            if (t == SYNC_COLLECTION) {
                collections.add(c = new Collection());
            } else if (c == null) {
                continue;
            } else if (t == SYNC_SYNC_KEY) {
                c.syncKey = p.getValue();
            } else if (t == SYNC_COLLECTION_ID) {
                c.collectionId = p.getValue();
            } else if (t == SYNC_CLASS) {
                c.cls = p.getValue();
            } else if (t == BASE_TYPE) {
                c.type = p.getValueInt();
            } else if (t == BASE_TRUNCATION_SIZE) {
                c.truncation = p.getValueInt();
            } else if (t == SYNC_MIME_SUPPORT) {
                c.mimeSupport = p.getValueInt();
            } else if (t == SYNC_MIME_TRUNCATION) {
                c.mimeTruncation = p.getValueInt();
            } else if (t == SYNC_FETCH) {
                inFetch = true;
            } else if (t == SYNC_SERVER_ID) {
                final String id = p.getValue();
                if (inFetch) {
                    c.fetch.add(id);
                }
                inFetch = false;
            }
        }
        s.start(SYNC_SYNC).start(SYNC_COLLECTIONS);
        for (Collection col : collections) {
            s.start(SYNC_COLLECTION);
            if (col.cls != null) {
                s.data(SYNC_CLASS, col.cls);
            }
            final ServerUser.Folder f = user.getFolder(String.valueOf(col.collectionId));
            if (f == null || col.syncKey == null) {
                // 12: the folder is not in the hierarchy (any more)
                s.data(SYNC_COLLECTION_ID, String.valueOf(col.collectionId))
                        .data(SYNC_STATUS, f == null ? "12" : "4").end();
                continue;
            }
            if ("0".equals(col.syncKey) && f.syncKey == 0) {
                f.syncKey = 1;
            }
            final boolean valid = "0".equals(col.syncKey)
                    || col.syncKey.equals(String.valueOf(f.syncKey));
            s.data(SYNC_SYNC_KEY, valid ? String.valueOf(f.syncKey) : col.syncKey)
                    .data(SYNC_COLLECTION_ID, f.serverId).data(SYNC_STATUS, valid ? "1" : "3");
            // Only the items named in Fetch come back. The folder's new, changed or deleted
            // messages are never sent as Add, Change or Delete commands, which an Exchange Sync
            // reply carries once the initial key has been used.
            if (valid && !"0".equals(col.syncKey) && !col.fetch.isEmpty()) {
                s.start(SYNC_RESPONSES);
                for (String id : col.fetch) {
                    final ServerUser.Message m = f.messages.get(id);
                    s.start(SYNC_FETCH).data(SYNC_SERVER_ID, id)
                            .data(SYNC_STATUS, m == null ? "8" : "1");
                    if (m != null) {
                        s.start(SYNC_APPLICATION_DATA);
                        writeEmail(s, m, col);
                        s.end();
                    }
                    s.end();
                }
                s.end();
            }
            s.end();
        }
        s.end().end();
    }

    private void writeEmail(Serializer s, ServerUser.Message m, Collection c) throws IOException {
        final Map<String, String> h = headers(m.mime);
        s.data(EMAIL_TO, h.getOrDefault("to", ""));
        if (h.containsKey("cc")) {
            s.data(EMAIL_CC, h.get("cc"));
        }
        s.data(EMAIL_FROM, h.getOrDefault("from", ""))
                .data(EMAIL_SUBJECT, h.getOrDefault("subject", ""));
        if (h.containsKey("reply-to")) {
            s.data(EMAIL_REPLY_TO, h.get("reply-to"));
        }
        final String importance = h.getOrDefault("importance", "normal").toLowerCase(Locale.ROOT);
        s.data(EMAIL_DATE_RECEIVED, Instant.ofEpochMilli(m.received).toString())
                .data(EMAIL_IMPORTANCE, importance.startsWith("high") ? "2"
                        : importance.startsWith("low") ? "0" : "1")
                .data(EMAIL_READ, m.read ? "1" : "0");
        if (c.type > 0 || c.mimeSupport == 0) {
            writeBody(s, m, c.type > 0 ? c.type : 1, c.truncation);
        } else {
            // MIME under the Email page: MIMETruncation 8 is all, 0..7 a size step
            final int[] sizes = {0, 4096, 5120, 7168, 10240, 20480, 51200, 102400};
            final int limit = c.mimeTruncation >= 0 && c.mimeTruncation < 8
                    ? sizes[c.mimeTruncation] : Integer.MAX_VALUE;
            final boolean truncated = m.mime.length() > limit;
            s.data(EMAIL_MIME_TRUNCATED, truncated ? "1" : "0")
                    .data(EMAIL_MIME_SIZE, String.valueOf(m.mime.length()))
                    .data(EMAIL_MIME_DATA, truncated ? m.mime.substring(0, limit) : m.mime);
        }
        final String type = h.getOrDefault("content-type", "").toLowerCase(Locale.ROOT);
        s.data(EMAIL_MESSAGE_CLASS, type.contains("multipart/signed")
                ? "IPM.Note.SMIME.MultipartSigned"
                : type.contains("pkcs7-mime") ? "IPM.Note.SMIME" : "IPM.Note");
    }

    /** An AirSyncBase Body: type 4 is the whole MIME, 1 and 2 the plain or HTML text part. */
    private static void writeBody(Serializer s, ServerUser.Message m, int type, int truncation)
            throws IOException {
        // A request for type 3 gets the plain-text part, still labelled as type 3, whereas for an
        // Exchange server body type 3 means RTF.
        String data = type == 4 ? m.mime : textPart(m.mime, type == 2 ? "text/html" : "text/plain");
        s.start(BASE_BODY).data(BASE_TYPE, String.valueOf(type)).data(BASE_ESTIMATED_DATA_SIZE,
                String.valueOf(data.getBytes(StandardCharsets.UTF_8).length));
        if (truncation >= 0 && data.length() > truncation) {
            data = data.substring(0, truncation);
            s.data(BASE_TRUNCATED, "1");
        }
        s.data(BASE_DATA, data).end();
    }

    // ---- SendMail

    private byte[] sendMail(byte[] body, Map<String, String> query, String contentType)
            throws IOException {
        String mime = null;
        boolean save = false;
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("message/rfc822")) {
            // protocol 12.1 and older: the body is the MIME itself
            mime = new String(body, StandardCharsets.UTF_8);
            save = "T".equalsIgnoreCase(query.get("SaveInSent"));
        } else {
            final Parser p = new Parser(new ByteArrayInputStream(body)) {
                @Override
                public boolean parse() {
                    return true;
                }
            };
            while (p.nextTag(Parser.START_DOCUMENT) != Parser.END_DOCUMENT) {
                if (p.tag == COMPOSE_SAVE_IN_SENT_ITEMS) {
                    save = true;
                } else if (p.tag == COMPOSE_MIME) {
                    mime = new String(p.getValueBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        final int status = send(mime, save);
        if (status == 1) {
            return null;
        }
        final Serializer s = new Serializer();
        s.start(COMPOSE_SEND_MAIL).data(COMPOSE_STATUS, String.valueOf(status)).end().done();
        return s.toByteArray();
    }

    /**
     * 107 for no MIME, 119 for no recipient, 116 for a recipient in a hosted domain that is
     * neither a user nor in the directory; else the mail is kept as sent (and in Sent Items when
     * asked), delivered to the hosted users' Inboxes, and 1 is returned.
     */
    private int send(String mime, boolean save) {
        if (mime == null || headerEnd(mime) < 0) {
            return 107;
        }
        final Map<String, String> h = headers(mime);
        final Set<String> recipients = new LinkedHashSet<>();
        for (String field : new String[] {"to", "cc", "bcc"}) {
            final Matcher a = ADDRESS.matcher(h.getOrDefault(field, ""));
            while (a.find()) {
                recipients.add(a.group().toLowerCase(Locale.ROOT));
            }
        }
        if (recipients.isEmpty()) {
            return 119;
        }
        for (String r : recipients) {
            if (server.isLocalDomain(r) && server.getUser(r) == null && server.lookUp(r) == null) {
                return 116;
            }
        }
        user.sent.add(mime);
        if (save) {
            user.addMessage(user.folderOfType(5), mime, true);
        }
        for (String r : recipients) {
            final ServerUser to = server.getUser(r);
            if (to != null) {
                to.addMessage(to.folderOfType(2), mime, false);
            }
        }
        return 1;
    }

    // ---- MIME

    /** The index of the blank line that ends the header block, or -1. */
    private static int headerEnd(String mime) {
        final int crlf = mime.indexOf("\r\n\r\n");
        final int lf = mime.indexOf("\n\n");
        return crlf >= 0 && (lf < 0 || crlf < lf) ? crlf : lf;
    }

    private static String bodyOf(String part) {
        final int end = headerEnd(part);
        if (end < 0) {
            return "";
        }
        return part.substring(end + (part.startsWith("\r\n\r\n", end) ? 4 : 2));
    }

    /** Header fields by lower-case name, unfolded; the first of a name wins. */
    static Map<String, String> headers(String part) {
        final Map<String, String> h = new LinkedHashMap<>();
        final int end = headerEnd(part);
        String name = null;
        StringBuilder value = new StringBuilder();
        for (String line : (end < 0 ? part : part.substring(0, end)).split("\r?\n")) {
            if (!line.isEmpty() && Character.isWhitespace(line.charAt(0)) && name != null) {
                value.append(' ').append(line.trim());
                continue;
            }
            if (name != null) {
                h.putIfAbsent(name, value.toString());
            }
            final int colon = line.indexOf(':');
            name = colon > 0 ? line.substring(0, colon).trim().toLowerCase(Locale.ROOT) : null;
            value = new StringBuilder(colon > 0 ? line.substring(colon + 1).trim() : "");
        }
        if (name != null) {
            h.putIfAbsent(name, value.toString());
        }
        return h;
    }

    /** The first text part of the wanted type (else the first text part), decoded; or "". */
    private static String textPart(String mime, String wanted) {
        final List<String[]> leaves = new ArrayList<>();
        collectLeaves(mime, leaves);
        for (String[] leaf : leaves) {
            if (leaf[0].startsWith(wanted)) {
                return leaf[1];
            }
        }
        for (String[] leaf : leaves) {
            if (leaf[0].startsWith("text/")) {
                return leaf[1];
            }
        }
        return "";
    }

    private static void collectLeaves(String part, List<String[]> leaves) {
        final Map<String, String> h = headers(part);
        final String type = h.getOrDefault("content-type", "text/plain");
        final String body = bodyOf(part);
        final Matcher b = BOUNDARY.matcher(type);
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/") && b.find()) {
            final String[] parts = body.split("(^|\\r?\\n)--" + Pattern.quote(b.group(1)));
            for (int i = 1; i < parts.length; i++) {
                if (parts[i].startsWith("--")) {
                    break;
                }
                collectLeaves(parts[i].replaceFirst("^\\r?\\n", ""), leaves);
            }
            return;
        }
        String text = body;
        if ("base64".equalsIgnoreCase(h.getOrDefault("content-transfer-encoding", "").trim())) {
            try {
                text = new String(Base64.getMimeDecoder().decode(body.trim()),
                        StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // left as it came
            }
        }
        leaves.add(new String[] {type.toLowerCase(Locale.ROOT), text});
    }
}
