package com.android.mail.providers;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.emailcommon.provider.EmailContent;

import java.util.ArrayList;
import java.util.List;

/** A message as the mail UI sees it (columns of the provider's Message table). */
public class Message implements Parcelable {
    /** The columns that the cursor constructor reads. */
    public static final String[] PROJECTION = { "_id", "accountKey", "mailboxKey", "subject",
            "fromList", "toList", "ccList", "timeStamp", "flagRead", "flagLoaded",
            "flagAttachment", "flags", "smimeFlags", "smimeStatus", "smimeSignature",
            "invalidRecipients", "importance" };

    public long id;
    /** uimessage/<id>: a change made in the UI. */
    public Uri uri;
    /** uiaccount/<accountKey>: the account as UIProvider.ACCOUNTS_PROJECTION. */
    public Uri accountUri;
    public long mailboxKey;
    public String subject;
    public String from;
    public String to;
    public String cc;
    public long dateReceivedMs;
    public boolean read;
    /** EmailContent.Message.FLAG_LOADED_*: partial until the whole message is fetched. */
    public int flagLoaded;
    public boolean hasAttachments;
    public int flags;
    /** The smimeFlags column: S/MIME state and send-error bits. */
    public int smimeFlags;
    /** How the S/MIME parse of the message ended (1 ok, 3..8 the failures); 0 before. */
    public int smimeStatus;
    /** The signer's certificates (PEM) of a verified message. */
    public String smimeSignature;
    /** 0 for a message that is no draft. */
    public int draftType;
    /** 0 low, 1 normal, 2 high. */
    public int importance = 1;
    /** The invalidRecipients column: those whose certificates were not found at sending. */
    public String mInvalidRecipients;
    /** Its attachments as the provider lists them, placeholders left out. */
    private final ArrayList<Attachment> mAttachments = new ArrayList<Attachment>();

    public Message() {
    }

    /** A row of PROJECTION. */
    public Message(Cursor c) {
        id = c.getLong(0);
        uri = Uri.parse(EmailContent.CONTENT_URI + "/uimessage/" + id);
        accountUri = Uri.parse(EmailContent.CONTENT_URI + "/uiaccount/" + c.getLong(1));
        mailboxKey = c.getLong(2);
        subject = c.getString(3);
        from = c.getString(4);
        to = c.getString(5);
        cc = c.getString(6);
        dateReceivedMs = c.getLong(7);
        read = c.getInt(8) != 0;
        flagLoaded = c.getInt(9);
        hasAttachments = c.getInt(10) != 0;
        flags = c.getInt(11);
        smimeFlags = c.getInt(12);
        smimeStatus = c.getInt(13);
        smimeSignature = c.getString(14);
        mInvalidRecipients = c.getString(15);
        importance = c.getInt(16);
    }

    /** An Exchange meeting request, as the sync marks it. */
    public boolean isFlaggedCalendarInvite() {
        return (flags & EmailContent.Message.FLAG_INCOMING_MEETING_INVITE) != 0;
    }

    public List<Attachment> getAttachments() {
        return mAttachments;
    }

    /** The number of attachments; inline ones (with a content id) only when asked. */
    public int getAttachmentCount(boolean includeInline) {
        int count = 0;
        for (Attachment a : mAttachments) {
            if (includeInline || a.contentId == null) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The message's own fields; its attachments stay with the original. */
    @Override
    public void writeToParcel(Parcel dest, int f) {
        dest.writeLong(id);
        dest.writeParcelable(uri, f);
        dest.writeParcelable(accountUri, f);
        dest.writeLong(mailboxKey);
        dest.writeString(subject);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeString(cc);
        dest.writeLong(dateReceivedMs);
        dest.writeInt(read ? 1 : 0);
        dest.writeInt(flagLoaded);
        dest.writeInt(hasAttachments ? 1 : 0);
        dest.writeInt(flags);
        dest.writeInt(smimeFlags);
        dest.writeInt(smimeStatus);
        dest.writeString(smimeSignature);
        dest.writeInt(draftType);
        dest.writeInt(importance);
        dest.writeString(mInvalidRecipients);
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            Message m = new Message();
            ClassLoader loader = Uri.class.getClassLoader();
            m.id = in.readLong();
            m.uri = in.readParcelable(loader);
            m.accountUri = in.readParcelable(loader);
            m.mailboxKey = in.readLong();
            m.subject = in.readString();
            m.from = in.readString();
            m.to = in.readString();
            m.cc = in.readString();
            m.dateReceivedMs = in.readLong();
            m.read = in.readInt() != 0;
            m.flagLoaded = in.readInt();
            m.hasAttachments = in.readInt() != 0;
            m.flags = in.readInt();
            m.smimeFlags = in.readInt();
            m.smimeStatus = in.readInt();
            m.smimeSignature = in.readString();
            m.draftType = in.readInt();
            m.importance = in.readInt();
            m.mInvalidRecipients = in.readString();
            return m;
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
