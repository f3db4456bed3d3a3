package com.android.exchange.eas;

import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.adapter.AbstractSyncParser;
import com.android.exchange.adapter.Serializer;

import java.io.IOException;
import java.io.InputStream;

/** What a Sync needs to know about one collection type: its options and its reply parser. */
public abstract class EasSyncCollectionTypeBase {

    public abstract int getTrafficFlag();

    /** Writes the collection's options and commands after its SyncKey and CollectionId. */
    public abstract void setSyncOptions(Context context, Serializer s, double protocolVersion,
            Account account, Mailbox mailbox, boolean isInitialSync, int numWindows)
            throws IOException;

    public abstract AbstractSyncParser getParser(Context context, Account account,
            Mailbox mailbox, InputStream is) throws IOException;

    /** Runs after each reply of the collection has been read; nothing to do by default. */
    public void cleanup(Context context, Account account) {
    }
}
