/*
 * Turns the order and view query parameters of a message-list URI into an SQL ORDER BY clause.
 * Both parameters are ordinals into UIProvider enums. The view chooses between per-message columns
 * and per-conversation aggregate counts. The arrangement chooses the main sort key, with the
 * newest timestamp first as the tie-breaker, or as the only key for the date order.
 * getViewBySettings reads the view parameter alone.
 */
package com.motorola.email.provider;

import android.net.Uri;
import android.text.TextUtils;

import com.android.mail.providers.UIProvider;

/**
 * A collection of common provider-related utility functions.
 */
public final class MotoSortUtils
{
    private static final String TAG = "MotoEmailUtils";
    public static final int SHIFT_MOTO_FLAGS = 24;

    // get the sort order for the message list
    public static String buildMessageOrderByClause(final Uri uri) {
        // Returns null when the uri or either parameter is missing, leaving the ordering to the
        // caller.
        String orderBy = null;
        if (uri != null) {
            final String strOrder = uri.getQueryParameter("order");
            final String viewBy = uri.getQueryParameter("view");
            if (!TextUtils.isEmpty(strOrder) && !TextUtils.isEmpty(viewBy)) {
                // Both values index enum arrays directly, so a non-numeric or out-of-range value
                // throws instead of falling back to a default.
                final UIProvider.ArrangedBySettings messageArrangement =
                        UIProvider.ArrangedBySettings.values()[
                                                               Integer.parseInt(strOrder.trim())];
                final UIProvider.ViewBySettings viewByArrangement =
                        UIProvider.ViewBySettings.values()[
                                                           Integer.parseInt(viewBy.trim())];
                // The message view sorts on columns of single messages.
                if (viewByArrangement.equals(UIProvider.ViewBySettings.MESSAGES)) {
                    switch (messageArrangement) {
                    // by date and default view
                    case DATE_VIEW:
                        orderBy = "timeStamp DESC ";
                        break;
                        // by sender name
                    case FROM_VIEW:
                        orderBy = "displayName COLLATE PHONEBOOK, timeStamp DESC ";
                        break;
                    // by unread status
                    case UNREAD_VIEW:
                        // flagRead in ascending order puts unread messages, with a value of 0,
                        // before read ones.
                        orderBy = "flagRead, timeStamp DESC ";
                        break;
                    // by flagged status
                    case FLAGGED_VIEW:
                        orderBy = "flagFavorite DESC, timeStamp DESC ";
                        break;
                    // by importance
                    case IMPORTANCE_VIEW:
                        orderBy = "importance DESC, timeStamp DESC ";
                        break;
                    // by attachments
                    case ATTACHMENTS_VIEW:
                        orderBy = "flagAttachment DESC, timeStamp DESC ";
                        break;
                    default:
                        orderBy = "timeStamp DESC ";
                        break;
                    }
                } else {
                    // by date and default view
                    switch (messageArrangement) {
                    case DATE_VIEW:
                        orderBy = "timeStamp DESC ";
                        break;
                        // by sender name
                    case FROM_VIEW:
                        orderBy = "messageDisplayName COLLATE PHONEBOOK, timeStamp DESC ";
                        break;
                    // by unread status
                    case UNREAD_VIEW:
                        // The conversation view sorts on aggregate counts. A test such as
                        // unreadCount > 0 gives 1 or 0, so DESC puts conversations with any unread
                        // message first.
                        orderBy = "unreadCount > 0 DESC, timeStamp DESC ";
                        break;
                    // by flagged status
                    case FLAGGED_VIEW:
                        orderBy = "favoriteCount > 0 DESC, timeStamp DESC ";
                        break;
                    // by importance
                    case IMPORTANCE_VIEW:
                        // Ranks a conversation 1 if it has any high-priority message, 3 if it has
                        // a normal one, and 5 otherwise. The ascending order therefore lists high
                        // priority first.
                        orderBy = "case when highPriorityCount > 0 then 1 else case when "
                                + "normalPriorityCount > 0 then 3 else 5 end end, timeStamp DESC ";
                        break;
                    // by attachments
                    case ATTACHMENTS_VIEW:
                        orderBy = "attachmentCount > 0 DESC, timeStamp DESC ";
                        break;
                    default:
                        orderBy = "timeStamp DESC ";
                        break;
                    }
                }
            }
        }
        return orderBy;
    }

    public static UIProvider.ViewBySettings getViewBySettings(final Uri uri) {
        if (uri == null) {
            // A null uri or a missing view parameter means the message view.
            return UIProvider.ViewBySettings.MESSAGES; // Default
        }
        final String strOrder = uri.getQueryParameter("view");
        if (TextUtils.isEmpty(strOrder)) {
            return UIProvider.ViewBySettings.MESSAGES; // Default
        }
        // Uses the same ordinal rule as buildMessageOrderByClause, so a bad value throws.
        return UIProvider.ViewBySettings.values()[Integer.parseInt(strOrder.trim())];
    }
}
