/*
 * Fills a row from a Conversation in bind, then draws status icons over the child views.
 * onSizeChanged turns the row size into icon positions, and dispatchDraw passes those positions
 * and the conversation to MessageUtils once the children are drawn. Nothing is drawn over the row
 * until a conversation is bound and the first size change has set the positions.
 */
package com.android.mail.browse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.mail.R;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.ParticipantInfo;
import com.motorola.mail.utils.MessageUtils;

import java.util.LinkedHashSet;

/**
 * A conversation list row: its participants (with the message count), subject and snippet, and
 * the send-error, S/MIME and importance icons that MessageUtils draws over it.
 */
public class ConversationItemView extends LinearLayout {
    /**
     * One paint object is reused for every icon draw.
     */
    private final TextPaint mPaint = new TextPaint();
    private Conversation mConversation;
    private ConversationItemViewCoordinates mCoordinates;

    public ConversationItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public Conversation getConversation() {
        return mConversation;
    }

    public void bind(Conversation conversation) {
        mConversation = conversation;
        // The LinkedHashSet keeps first-seen order and drops repeats, so participants Ann, Bob,
        // Ann show as "Ann, Bob". A participant without a name shows its email address.
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        if (conversation.conversationInfo != null) {
            for (ParticipantInfo p : conversation.conversationInfo.participantInfos) {
                names.add(TextUtils.isEmpty(p.name) ? p.email : p.name);
            }
        }
        // When there is no participant info, or its list is empty, the sender name stands in.
        if (names.isEmpty() && conversation.senderName != null) {
            names.add(conversation.senderName);
        }
        String participants = TextUtils.join(", ", names);
        // The count comes from the participant info when present, otherwise from numMessages. A
        // count of 3 gives "Ann, Bob (3)", while a count of 1 adds nothing.
        int count = conversation.conversationInfo != null
                ? conversation.conversationInfo.messageCount : conversation.numMessages;
        if (count > 1) {
            participants += " (" + count + ")";
        }
        ((TextView) findViewById(R.id.participants)).setText(participants);
        TextView subject = (TextView) findViewById(R.id.subject);
        subject.setText(conversation.subject);
        subject.setTypeface(null, conversation.read ? Typeface.NORMAL : Typeface.BOLD);
        ((TextView) findViewById(R.id.snippet)).setText(conversation.snippet);
        // Requests a redraw so dispatchDraw paints the icons of the newly bound conversation.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float density = getResources().getDisplayMetrics().density;
        // Uses 24 dp icons with 8 dp margins. At density 2, a 720 x 160 row gives 48 px icons at y
        // 56, with the check mark at x 16, importance at x 656 and S/MIME at x 592.
        mCoordinates = new ConversationItemViewCoordinates(w, h, (int) (24 * density),
                (int) (8 * density));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawing after super places the icons on top of the children.
        if (mConversation != null && mCoordinates != null) {
            MessageUtils.onConversationItemDraw(getContext(), mConversation, canvas, mPaint,
                    mCoordinates);
        }
    }
}
