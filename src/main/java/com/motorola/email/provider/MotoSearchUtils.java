/*
 * Turns the query, filter and mailbox parameters of a content URI into an SQL selection and
 * matching arguments for message search. It also picks the mailbox a search starts from.
 * constructQueryParams drives the work: SearchParser splits the query into terms, and
 * buildMessageSearchListSelection emits one bracketed group of LIKE placeholders per term, joined
 * by AND. buildMessageSearchSelectionArgs then produces one escaped "%term%" argument for each
 * placeholder, so the two builders must agree on how many placeholders each filter uses. Virtual
 * unread or starred mailboxes can add a read or favorite condition, and the result is returned in
 * a QueryParamsHolder.
 */
package com.motorola.email.provider;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.providers.UIProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A collection of common provider-related utility functions.
 */
public final class MotoSearchUtils {
    private static final String TAG = "MotoSearchUtils";
    /**
     * This character is named in every LIKE ... ESCAPE clause. In user text, it and the LIKE
     * wildcards % and _ each get this character put in front of them.
     */
    private static final String SQL_LIKE_ESCAPE_CHAR = "!";
    /**
     * Maps each search filter to the message column it matches against; the selection builder
     * reads the column names from the map passed to it.
     */
    private static final HashMap<UIProvider.SearchFilterSettings, String> sUiFilterMap =
            new HashMap<UIProvider.SearchFilterSettings, String>();
    /**
     * Order matters: the escape character is handled first, so the prefixes later added before %
     * and _ are not escaped a second time.
     */
    private static final String[] SQL_LIKE_SPECIAL_CHARS = {SQL_LIKE_ESCAPE_CHAR, "%", "_"};
    static {
        /* Map UIProvider.SearchFilterSettings to corresponding fields in Message Table */
        sUiFilterMap.put(UIProvider.SearchFilterSettings.FROM, "fromList");
        sUiFilterMap.put(UIProvider.SearchFilterSettings.TO, "toList");
        sUiFilterMap.put(UIProvider.SearchFilterSettings.SUBJECT, "subject");
        sUiFilterMap.put(UIProvider.SearchFilterSettings.CC, "ccList");
    }
    //case insensitive Search parser class
    private static class SearchParser {
        /**
         * A term is either the text between a pair of double quotes, spaces included, or a run of
         * non-space characters that starts the string or follows a space. For example, foo "bar
         * baz" yields the terms foo and bar baz.
         */
        private static final Pattern searchPattern = Pattern.compile(
                "\"([^\"]*)\"|(?<= |^)([^ ]*)(?: |$)",
                Pattern.CASE_INSENSITIVE);
        /**
         * A HashSet drops repeated terms and does not keep their order. Both builders parse the
         * same query, so their term counts still agree.
         */
        private HashSet<String> mSearchMatches = null;
        private Matcher matcher = null;
        public SearchParser() {
            mSearchMatches = new HashSet<String>();
            matcher = null;
        }
        public String[] parse(final String constraint) {
            matcher = searchPattern.matcher(constraint);
            // Cleared so that a reused parser returns only the current constraint's terms.
            mSearchMatches.clear();
            while (matcher.find()) {
                final String match = matcher.group(1);
                if (match != null) {
                    mSearchMatches.add(match);
                } else {
                    mSearchMatches.add(matcher.group(2));
                }
            }
            final List<String> textQuery = new ArrayList<String>();
            for (final String word : mSearchMatches) {
                // Empty matches, such as two quotes with nothing between them, are skipped; the
                // remaining terms are trimmed.
                if (word.length() == 0) {
                    continue;
                }
                textQuery.add(word.trim());
            }
            return textQuery.toArray(new String[textQuery.size()]);
        }
    }
    /**
     * returns the source mailbox
     */
    public static Mailbox getSourceMailbox(final Uri uri, final long accountId,
            final Context context) {
        // -1 means there is no concrete mailbox. It stays -1 when the parameter is missing or not
        // a number, because the parse throws and the exception is caught. It is also reset to -1
        // when the parameter names a virtual mailbox.
        long mailboxId = -1;
        try {
            mailboxId = Long.valueOf(uri.getQueryParameter("mailbox"));
            if (EmailProvider.isVirtualMailbox(mailboxId)) {
                mailboxId = -1;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        Mailbox sourceMailbox = null;
        if (mailboxId != -1) {
            sourceMailbox = Mailbox.restoreMailboxWithId(context, mailboxId);
        }
        // mailbox types 4 and 3 give no source mailbox
        if (sourceMailbox != null && ((sourceMailbox.mType == Mailbox.TYPE_OUTBOX)
                || (sourceMailbox.mType == Mailbox.TYPE_DRAFTS))) {
            // Outbox and drafts give null instead of falling back to the inbox.
            sourceMailbox = null;
        } else if (sourceMailbox == null) {
            // Any other case with no restored mailbox falls back to the account's inbox.
            sourceMailbox = Mailbox.restoreMailboxOfType(context, accountId,
                        Mailbox.TYPE_INBOX);
        }
        return sourceMailbox;
    }
    public static QueryParamsHolder constructQueryParams(Context context, Uri uri, long mailboxId, boolean unseenOnly) {
        // With no query parameter, the holder carries a null selection and null arguments.
        final String query = uri.getQueryParameter("query");
        QueryParamsHolder holder;
        if (!TextUtils.isEmpty(query)) {
            final int mailboxType = Mailbox.getMailboxType(context, mailboxId);
            String selection = null;
            String[] selectionArgs = null;
            final String filterstr = uri.getQueryParameter("filter");
            if (!TextUtils.isEmpty(filterstr)) {
                // The filter parameter is an ordinal into SearchFilterSettings. A non-numeric
                // value throws NumberFormatException here, outside the try below.
                final UIProvider.SearchFilterSettings filter = UIProvider.SearchFilterSettings.values()[
                        Integer.parseInt(filterstr)];
                // Inside a search mailbox, an all-fields filter adds no text selection. In every
                // other case, the selection and its arguments are built from the same query, so
                // their counts line up.
                if (mailboxType != Mailbox.TYPE_SEARCH
                        || !isDefaultType(filter)) {
                    selection = MotoSearchUtils.buildMessageSearchListSelection(
                            filter, query, sUiFilterMap);
                    selectionArgs = MotoSearchUtils.buildMessageSearchSelectionArgs(
                            filter, query);
                }
            }
            // Parsing the mailbox parameter can throw when it is missing or not a number; the
            // catch then leaves the selection as it was.
            try {
                //Check if virtualmailbox type was asked?
                long tempMailboxId = Long.valueOf(uri.getQueryParameter("mailbox"));
                // The extra conditions apply only when the URI names a virtual mailbox but the
                // resolved mailboxId is a real one.
                if (EmailProvider.isVirtualMailbox(tempMailboxId) && !EmailProvider.isVirtualMailbox(mailboxId)) {
                    //unseenOnly flag is to filter unread mails during sync with Email server
                    if (!unseenOnly && EmailProvider.getVirtualMailboxType(tempMailboxId) == Mailbox.TYPE_UNREAD) {
                        // The read condition is joined to the text search with AND, or starts the
                        // selection on its own. It has no placeholder, so selectionArgs needs no
                        // new entry.
                        if (!TextUtils.isEmpty(selection)) {
                            selection = selection.concat(" AND ").concat("flagRead").concat(" = 0 ");
                        } else {
                            selection = "".concat("flagRead").concat(" = 0 ");
                        }
                    } else if (EmailProvider.getVirtualMailboxType(tempMailboxId) == Mailbox.TYPE_STARRED) {
                        // When unseenOnly is set, an unread virtual mailbox reaches this starred
                        // check, which does not match it, so no condition is added.
                        if (!TextUtils.isEmpty(selection)) {
                            selection = selection.concat(" AND ").concat("flagFavorite").concat("=1 ");
                        } else {
                            selection = "".concat("flagFavorite").concat("=1 ");
                        }
                    }
                }
            } catch (Exception e) {
                // no usable mailbox parameter, so don't do anything here
            }
            holder = new QueryParamsHolder(selection, selectionArgs);
        } else {
            holder = new QueryParamsHolder();
        }
        return holder;
    }
    /**
     * API - get merge of passed arrays
     */
    public static String[] mergeArrays(String left[], String right[]) {
        // If either input is null, the other array is returned as it is, without a copy, and two
        // nulls give null. Otherwise left's elements come first: {a} and {b, c} give {a, b, c}.
        String result[] = null;
        if (left == null) {
            result = right;
        }
        else if (right == null) {
            result = left;
        }
        else {
            result = new String[left.length + right.length];
            int outPos = 0;
            for(String s : left) {
                result[outPos++] = s;
            }
            for(String s : right) {
                result[outPos++] = s;
            }
        }
        return result;
    }
    public static String buildMessageSearchListSelection(
            UIProvider.SearchFilterSettings filter,
            String constraint,
            HashMap<UIProvider.SearchFilterSettings, String> uiFilterMap) {
        final StringBuilder select = new StringBuilder();
        // A DEFAULT or null filter searches all fields.
        if (filter == UIProvider.SearchFilterSettings.DEFAULT || filter == null) {
            filter = UIProvider.SearchFilterSettings.ALL;
        }
        final SearchParser queryParser = new SearchParser();
        final String[] splitQuery = queryParser.parse(constraint);
        // With no terms, the result is an empty string rather than null.
        if (splitQuery.length > 0) {
            select.append("(");
            // Placeholders per group are 4 for ALL, 2 for TO or CC, and 1 for FROM or SUBJECT.
            // buildMessageSearchSelectionArgs must supply the same counts.
            final int termCount = splitQuery.length;
            // Example: the ALL filter with the terms x and y yields two groups of four LIKE
            // clauses, on fromList, toList, ccList and subject, joined by AND. That makes eight
            // placeholders in total.
            for (int i = 0;;) {
                select.append("(");
                if (filter ==  UIProvider.SearchFilterSettings.ALL || filter == UIProvider.SearchFilterSettings.FROM) {
                    select.append(uiFilterMap.get(UIProvider.SearchFilterSettings.FROM)
                            + " LIKE ? ESCAPE '" + SQL_LIKE_ESCAPE_CHAR + "'");
                }
                if (filter == UIProvider.SearchFilterSettings.ALL) {
                    select.append(" OR ");
                }
                // TO and CC both produce clauses on toList and ccList, which means two
                // placeholders per group.
                if (filter == UIProvider.SearchFilterSettings.ALL || filter == UIProvider.SearchFilterSettings.TO
                        || filter == UIProvider.SearchFilterSettings.CC) {
                    // Recipient search and CC search is considered to be same.
                    // "To" filter search the TO_LIST and CC_LIST.
                    select.append((uiFilterMap.get(UIProvider.SearchFilterSettings.TO)
                            + " LIKE ? ESCAPE '" + SQL_LIKE_ESCAPE_CHAR + "'")).append(
                            (" OR ") + (uiFilterMap.get(
                                    UIProvider.SearchFilterSettings.CC) + " LIKE ? ESCAPE '"
                                    + SQL_LIKE_ESCAPE_CHAR + "'"));
                }
                if (filter == UIProvider.SearchFilterSettings.ALL) {
                    select.append(" OR ");
                }
                if (filter == UIProvider.SearchFilterSettings.ALL
                        || filter == UIProvider.SearchFilterSettings.SUBJECT) {
                    select.append(uiFilterMap.get(
                            UIProvider.SearchFilterSettings.SUBJECT) + " LIKE ? ESCAPE '"
                            + SQL_LIKE_ESCAPE_CHAR + "'");
                }
                select.append(")");
                ++i;
                // AND is placed only between groups, never after the last one.
                if (i >= termCount) {
                    break;
                }
                select.append(" AND ");
            }
            select.append(")");
        }
        return select.toString();
    }
    public static String[] buildMessageSearchSelectionArgs(
            UIProvider.SearchFilterSettings filter, String query) {
        final SearchParser queryParser = new SearchParser();
        final String[] words = queryParser.parse(query);
        String[] requestArgs = null;
        // DEFAULT is treated as ALL, matching the selection builder.
        if (filter == UIProvider.SearchFilterSettings.DEFAULT) {
            filter = UIProvider.SearchFilterSettings.ALL;
        }
        // This is done to achieve split search
        final int termCount = words.length;
        if (termCount > 0) {
            int clauseCount = 0;
            // These counts must equal the number of placeholders the selection builder puts in
            // each group for the same filter.
            if (filter == UIProvider.SearchFilterSettings.ALL) {
                clauseCount = 4;
            } else if (filter == UIProvider.SearchFilterSettings.TO
                    || filter == UIProvider.SearchFilterSettings.CC) {
                clauseCount = 2;
            } else {
                clauseCount = 1;
            }
            // Example: the TO filter with the terms a and b gives %a%, %a%, %b%, %b%, in the same
            // order as the placeholders in each group.
            requestArgs = replaceEscapedSelectionArgs(clauseCount, words);
        }
        return requestArgs;
    }
    /**
     * Returns null when words is null or empty, or when size is not positive. Otherwise, each
     * escaped word is repeated size times, with the words kept in order.
     */
    private static String[] replaceEscapedSelectionArgs(int size, final String[] words) {
        String[] requestArgs = null;
        final int wl = (words != null) ? words.length : 0;
        if (wl > 0 && size > 0) {
            final ArrayList<String> new_words = new ArrayList<String>(wl * size);
            for (int i = 0; i < wl; ++i) {
                String curr = words[i];
                curr = replaceLikeSpecialChars(curr);
                for (int wdx = 0; wdx < size; wdx++) {
                    new_words.add("%" + curr + "%");
                }
            }
            requestArgs = new String[new_words.size()];
            requestArgs = new_words.toArray(requestArgs);
        }
        return requestArgs;
    }
    private static String replaceLikeSpecialChars(String orig) {
        for (final String splChar : SQL_LIKE_SPECIAL_CHARS) {
            // Example: 50%_off becomes 50!%!_off, which is later wrapped as %50!%!_off%.
            orig = orig.replace(splChar, SQL_LIKE_ESCAPE_CHAR + splChar);
        }
        return orig;
    }
    /**
     * Whether the filter searches all fields.
     */
    public static boolean isDefaultType(UIProvider.SearchFilterSettings filter) {
        return (filter == UIProvider.SearchFilterSettings.ALL
                || filter == UIProvider.SearchFilterSettings.DEFAULT);
    }
    public static boolean isLocalSearch(Context cxt, Uri uri, long folderId) {
        // Only the query parameter decides the answer; the context and folderId are not consulted.
        final String mailQuery = uri.getQueryParameter("query");
        return !TextUtils.isEmpty(mailQuery);
    }
    /**
     * A null selection and null arguments mean that no search filtering is applied.
     */
    public static class QueryParamsHolder {
        public final String mSelection;
        public final String[] mSelectionArgs;
        public QueryParamsHolder(String selection, String[] selectionArgs) {
            mSelection = selection;
            mSelectionArgs = selectionArgs;
        }
        public QueryParamsHolder() {
            mSelection = null;
            mSelectionArgs = null;
        }
    }
}
