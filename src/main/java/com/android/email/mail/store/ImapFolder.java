/*
 * Opens one IMAP mailbox on a connection of its own and turns UID FETCH replies into message
 * parts. open creates the connection and SELECTs the mailbox, and exists, fetch and fetchPart then
 * send their commands on that connection, so they need open first; close drops the connection. A
 * STRUCTURE fetch rebuilds the part tree from BODYSTRUCTURE through parseBodyStructure, which
 * stores each single part's section number in the attachment store-data header. Fetching a Part
 * later reads that header back through getLocation to ask for BODY.PEEK[section]. findFetch picks
 * the untagged FETCH response of the asked uid out of each command's responses.
 */
package com.android.email.mail.store;

import com.android.email.mail.store.imap.ImapList;
import com.android.email.mail.store.imap.ImapResponse;
import com.android.email.mail.store.imap.ImapString;
import com.android.email.mail.store.imap.MotImapAttachmentResposeParser;
import com.android.emailcommon.internet.BinaryBody;
import com.android.emailcommon.internet.MimeBodyPart;
import com.android.emailcommon.internet.MimeHeader;
import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.internet.MimeMultipart;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.FetchProfile;
import com.android.emailcommon.mail.Fetchable;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;
import com.android.emailcommon.provider.HostAuth;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/** A mailbox of an IMAP server, selected on its own connection while open. */
public class ImapFolder extends Folder {
    /**
     * Server settings for each new connection that open makes.
     */
    private final HostAuth mHostAuth;
    private final String mName;
    /**
     * Null while the folder is closed; open treats a non-null connection as already open.
     */
    private ImapConnection mConnection;

    ImapFolder(HostAuth hostAuth, String name) {
        mHostAuth = hostAuth;
        mName = name;
    }

    @Override
    public void open(OpenMode mode) throws MessagingException {
        // A second open keeps the current connection and selection; the mode is not looked at.
        if (mConnection != null) {
            return;
        }
        mConnection = new ImapConnection(mHostAuth);
        try {
            mConnection.open();
            mConnection.executeSimpleCommand("SELECT " + ImapConnection.quote(mName));
        } catch (MessagingException e) {
            // Drops the half-opened connection, so the folder reads as closed and a later open
            // starts over.
            close(false);
            throw e;
        }
    }

    @Override
    public void close(boolean expunge) {
        // The expunge flag is not used; a second close finds null and does nothing.
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
    }

    @Override
    public Message createMessage(String uid) {
        MimeMessage message = new MimeMessage();
        message.setUid(uid);
        return message;
    }

    /** Whether the server still holds a message with the uid in this folder. */
    public boolean exists(String uid) throws MessagingException {
        // A server sends no FETCH response for a uid it no longer has, so findFetch gives null and
        // this gives false.
        return findFetch(mConnection.executeSimpleCommand("UID FETCH " + uid + " (UID)"), uid)
                != null;
    }

    /**
     * STRUCTURE builds the message's part tree from its BODYSTRUCTURE, each single part knowing
     * its part number; a part in the profile gets its decoded content.
     */
    @Override
    public void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener)
            throws MessagingException {
        for (Message message : messages) {
            String uid = message.getUid();
            // Each item of the profile costs its own command: a structure and two parts make three
            // round trips per message.
            for (Fetchable item : fp) {
                if (item == FetchProfile.Item.STRUCTURE) {
                    ImapList fetch = findFetch(mConnection.executeSimpleCommand(
                            "UID FETCH " + uid + " (UID BODYSTRUCTURE)"), uid);
                    if (fetch != null) {
                        // listOf turns a missing or non-list BODYSTRUCTURE into an empty list; the
                        // empty id makes a single part number 1, or a multipart's children 1, 2
                        // and so on.
                        parseBodyStructure(listOf(fetch.getKeyedValue("BODYSTRUCTURE")), message,
                                "");
                    }
                } else if (item instanceof Part) {
                    Part part = (Part) item;
                    ImapList fetch = findFetch(mConnection.executeSimpleCommand("UID FETCH " + uid
                            + " (UID BODY.PEEK[" + getLocation(part) + "])"), uid);
                    // The parser splits BODY[1.2] into the atom BODY and the list [1.2], with the
                    // content as the next element; bodyOf finds it there.
                    Object literal = fetch == null ? null : bodyOf(fetch);
                    if (literal instanceof ImapString) {
                        // Null when the part has no transfer-encoding header; that null is passed
                        // on to decodeBody.
                        String[] encoding =
                                part.getHeader(MimeHeader.HEADER_CONTENT_TRANSFER_ENCODING);
                        try {
                            // The whole decoded part is read into memory as a BinaryBody.
                            part.setBody(new BinaryBody(IOUtils.toByteArray(MimeUtility.decodeBody(
                                    ((ImapString) literal).getAsStream(),
                                    encoding == null ? null : encoding[0]))));
                        } catch (IOException e) {
                            // Stream errors while decoding surface as an IOERROR
                            // MessagingException.
                            throw new MessagingException(MessagingException.IOERROR, e.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Streams one part of a message, decoded, into the output stream, telling the listener how
     * far it has come.
     */
    public void fetchPart(String uid, String location, String encoding, OutputStream out,
            MessageRetrievalListener listener) throws MessagingException {
        // The parser gets the connection's own input stream and logger, so it reads this command's
        // responses itself, with this part's encoding, output and listener.
        MotImapAttachmentResposeParser parser = new MotImapAttachmentResposeParser(
                mConnection.getInputStream(), encoding, mConnection.getLogger(), out, listener);
        // No FETCH response for the uid means the message is gone; that is an error here, not an
        // empty result.
        if (findFetch(mConnection.execute("UID FETCH " + uid + " (UID BODY.PEEK[" + location
                + "])", parser), uid) == null) {
            throw new MessagingException("No message " + uid + " in " + mName);
        }
    }

    private static String getLocation(Part part) throws MessagingException {
        // Takes the first value of the header parseBodyStructure set; a part without it has no
        // section to fetch.
        return part.getHeader(MimeHeader.HEADER_ANDROID_ATTACHMENT_STORE_DATA)[0];
    }

    private static ImapList listOf(Object o) {
        // A missing or string value becomes an empty list, whose strings read as "", so
        // parseBodyStructure needs no null checks.
        return o instanceof ImapList ? (ImapList) o : new ImapList();
    }

    /** The FETCH data list of the uid among the untagged responses, or null. */
    private static ImapList findFetch(List<ImapResponse> responses, String uid) {
        for (ImapResponse response : responses) {
            // A FETCH reply reads * 5 FETCH (UID 9 ...): index 1 is FETCH and index 2 the data
            // list, with index 0 the sequence number. The null tag excludes the tagged status line
            // that ends the command.
            ImapList data = response.getListOrEmpty(2);
            Object value = data.getKeyedValue("UID");
            if (response.getTag() == null && response.getStringOrEmpty(1).equalsIgnoreCase("FETCH")
                    && value instanceof ImapString && ((ImapString) value).is(uid)) {
                return data;
            }
        }
        return null;
    }

    /** The content of BODY[section] in a FETCH list: the element after the section. */
    private static Object bodyOf(ImapList fetch) {
        // Stops two short of the end so that i + 2 exists; in (UID 9 BODY [1.2] body) BODY is at
        // 2, the list at 3, and the body at 4 is returned.
        for (int i = 0; i < fetch.size() - 2; i++) {
            if (fetch.get(i) instanceof ImapString && ((ImapString) fetch.get(i)).is("BODY")
                    && fetch.get(i + 1) instanceof ImapList) {
                return fetch.get(i + 2);
            }
        }
        return null;
    }

    /**
     * Gives the part the headers its BODYSTRUCTURE describes. The part numbers follow RFC 3501:
     * the children of a multipart are id.1, id.2...; a single-part message is part 1.
     */
    private static void parseBodyStructure(ImapList bs, Part part, String id)
            throws MessagingException {
        // A list in first place means a multipart: its children come as lists, then the subtype
        // string. For ((text ...)(image ...) "MIXED" ...) the loop stops at i = 2 and the subtype
        // is mixed.
        if (bs.get(0) instanceof ImapList) {
            int i = 0;
            while (bs.get(i) instanceof ImapList) {
                i++;
            }
            MimeMultipart multipart =
                    new MimeMultipart(bs.getStringOrEmpty(i).toLowerCase(Locale.US));
            for (int n = 0; n < i; n++) {
                MimeBodyPart child = new MimeBodyPart();
                parseBodyStructure(bs.getListOrEmpty(n),
                        child, id.isEmpty() ? String.valueOf(n + 1) : id + "." + (n + 1));
                multipart.addBodyPart(child);
            }
            // The content type comes from the built MimeMultipart, so the part and its body agree.
            part.setHeader(MimeHeader.HEADER_CONTENT_TYPE, multipart.getContentType());
            part.setBody(multipart);
            return;
        }
        // A single part lists type, subtype, parameters, id, description, encoding and size at 0
        // to 6; "TEXT" "PLAIN" gives text/plain.
        String mimeType = (bs.getStringOrEmpty(0) + "/" + bs.getStringOrEmpty(1))
                .toLowerCase(Locale.US);
        part.setHeader(MimeHeader.HEADER_CONTENT_TYPE, mimeType + params(bs.getListOrEmpty(2)));
        if (!bs.getStringOrEmpty(3).isEmpty()) {
            part.setHeader(MimeHeader.HEADER_CONTENT_ID, bs.getStringOrEmpty(3));
        }
        // Index 4, the description, is skipped; index 5 is the encoding that fetch later uses to
        // decode.
        part.setHeader(MimeHeader.HEADER_CONTENT_TRANSFER_ENCODING, bs.getStringOrEmpty(5));
        // Extension data follows the fields of the type: text has its line count, an attached
        // message its envelope, structure and line count; then comes the MD5 and the disposition.
        int md5 = mimeType.startsWith("text/") ? 8 : mimeType.equals("message/rfc822") ? 10 : 7;
        // The disposition sits right after the MD5: for text/plain the MD5 is at 8 and the
        // disposition at 9.
        ImapList disposition = bs.getListOrEmpty(md5 + 1);
        if (!disposition.isEmpty()) {
            // The size from index 6 joins the disposition: ("ATTACHMENT" ("FILENAME" "a.pdf"))
            // with size 5120 gives attachment;\n filename="a.pdf";\n size=5120.
            part.setHeader(MimeHeader.HEADER_CONTENT_DISPOSITION,
                    disposition.getStringOrEmpty(0).toLowerCase(Locale.US)
                            + params(disposition.getListOrEmpty(1))
                            + ";\n size=" + bs.getStringOrEmpty(6));
        }
        // A single-part message has the empty id, and its whole body is section 1.
        part.setHeader(MimeHeader.HEADER_ANDROID_ATTACHMENT_STORE_DATA, id.isEmpty() ? "1" : id);
    }

    private static String params(ImapList list) {
        StringBuilder sb = new StringBuilder();
        // Reads name and value pairs; a trailing name without value is dropped. (CHARSET UTF-8)
        // gives ;\n charset="UTF-8": names are lowered, values kept.
        for (int i = 0; i + 1 < list.size(); i += 2) {
            sb.append(";\n ").append(list.getStringOrEmpty(i).toLowerCase(Locale.US))
                    .append("=\"").append(list.getStringOrEmpty(i + 1)).append('"');
        }
        return sb.toString();
    }
}
