package com.android.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.android.mail.R;
import com.android.mail.browse.ConversationCursor;
import com.android.mail.browse.ConversationItemView;
import com.motorola.mail.utils.MessageUtils;

/** The rows of a conversation list, one ConversationItemView each. */
public class AnimatedAdapter extends CursorAdapter {
    /** Told when the list has settled after a change (here: after a new search has loaded). */
    public interface Listener {
        void onAnimationEnd(AnimatedAdapter adapter);
    }

    public AnimatedAdapter(Context context, ConversationCursor cursor) {
        super(context, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
        MessageUtils.initMotoResources(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.conversation_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((ConversationItemView) view).bind(((ConversationCursor) cursor).getConversation());
    }
}
