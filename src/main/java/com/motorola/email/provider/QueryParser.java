/*
 * Builds a SQL WHERE fragment, with its bound arguments, that matches a search string using LIKE
 * against one or more columns. LIKE wildcards in the input are escaped with '!'. The constructor
 * chooses tokenized mode, where each word or quoted phrase may match anywhere, or untokenized
 * mode, where the whole string matches at the start of a column or after a space. getSelection and
 * getSelectionArgs then combine the fragment with a caller's selection, keeping the arguments in
 * the same order as the placeholders.
 */
package com.motorola.email.provider;

import android.text.TextUtils;
import android.util.Log;

import com.android.emailcommon.Logging;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryParser {

    /**
     * Group 1 is a double-quoted phrase without its quotes. Group 2 is a run of non-space
     * characters bounded by spaces or the ends of the input.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "\"([^\"]*)\"|(?<= |^)([^ ]*)(?: |$)", Pattern.CASE_INSENSITIVE);
    private static final String SQL_LIKE_ESCAPE_CHAR = "!";
    /**
     * The escape character comes first, so it is escaped before the escapes for % and _ are
     * inserted and those are not doubled. For example, 50%_x becomes 50!%!_x.
     */
    private static final String[] SQL_LIKE_SPECIAL_CHARS = {SQL_LIKE_ESCAPE_CHAR, "%", "_"};

    /**
     * Stays null when no clause was built, and getSelection then returns the caller's selection
     * unchanged.
     */
    private String mSelection;
    private ArrayList<String> mSelectionArgs;

    /**
     * Builds the query.
     *
     * @param parameter the query parameter.
     * @param tokenize if true, will tokenize the query paramater into individual words.
     * @param column the name of the first column to check for the query parameter.
     * @param additionalColumns the (optional) names of additional columns to check for the
     *        query parameter.
     */
    public QueryParser(String parameter, boolean tokenize, String column,
            String... additionalColumns) {
        if (tokenize) {
            buildTokenizedQuery(parameter, column, additionalColumns);
        } else {
            buildUntokenizedQuery(parameter, column, additionalColumns);
        }
    }

    private void buildTokenizedQuery(String parameter, String column,
            String... additionalColumns) {
        Matcher matcher = PATTERN.matcher(parameter);

        StringBuilder selection = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<String>();

        while (matcher.find()) {
            String match = matcher.group(1);
            // A quoted phrase wins over a bare word. Blank tokens are skipped, so input made only
            // of spaces leaves the selection null and the argument list empty.
            if (match == null) {
                match = matcher.group(2);
            }

            if (match != null) {
                match = match.trim();

                if (!match.equals("")) {
                    // Tokens are joined by OR, so a row matching any one token in any column is
                    // selected.
                    buildQuery(prepareQueryParameter("%", match, "%"), selection, selectionArgs,
                            column, additionalColumns);
                }
            }
        }

        if (selection.length() > 0) {
            mSelection = selection.toString().trim();
        }
        mSelectionArgs = selectionArgs;
    }

    private void buildUntokenizedQuery(String parameter, String column,
            String... additionalColumns) {
        parameter = parameter.trim();

        // Empty input only logs an error. Both fields stay null, and the getters return the
        // caller's values unchanged.
        if (TextUtils.isEmpty(parameter)) {
            Log.e(Logging.LOG_TAG, "Empty query!");
        } else {
            StringBuilder selection = new StringBuilder();
            ArrayList<String> selectionArgs = new ArrayList<String>();

            // Always search at the very beginning.
            buildQuery(prepareQueryParameter("", parameter, "%"),
                    selection, selectionArgs, column, additionalColumns);

            // Also search after a space.
            buildQuery(prepareQueryParameter("% ", parameter, "%"),
                    selection, selectionArgs, column, additionalColumns);

            if (selection.length() > 0) {
                mSelection = selection.toString().trim();
            }
            mSelectionArgs = selectionArgs;
        }
    }

    private void buildQuery(String parameter, StringBuilder selection,
            ArrayList<String> selectionArgs, String column, String... additionalColumns) {
        if (selection.length() > 0) {
            selection.append("OR ");
        }

        selection.append(column).append(" LIKE ? ESCAPE '").append(SQL_LIKE_ESCAPE_CHAR)
                .append("'");
        // One argument is added per placeholder, in the order the clauses are appended.
        selectionArgs.add(parameter);

        for (String c : additionalColumns) {
            selection.append("OR ").append(c)
                    .append(" LIKE ? ESCAPE '").append(SQL_LIKE_ESCAPE_CHAR).append("'");
            selectionArgs.add(parameter);
        }
    }

    public String getSelection(String selection) {
        if (mSelection != null) {
            if (selection == null) {
                selection = mSelection;
            } else {
                // The caller's selection is parenthesized so that OR clauses inside it cannot bind
                // with this parser's clauses.
                selection = "(" + selection + " ) AND (" + mSelection + ")";
            }
        }
        return selection;
    }

    public String[] getSelectionArgs(String[] selectionArgs) {
        if (mSelectionArgs != null && mSelectionArgs.size() > 0) {
            int start = 0;
            String[] toReturn;
            if (selectionArgs != null) {
                // The caller's arguments come first, because the caller's selection comes first in
                // the combined string.
                toReturn = new String[selectionArgs.length + mSelectionArgs.size()];
                System.arraycopy(selectionArgs, 0, toReturn, 0, selectionArgs.length);
                start = selectionArgs.length;
            } else {
                toReturn = new String[mSelectionArgs.size()];
            }
            for (int i = start; i < toReturn.length; i++) {
                toReturn[i] = mSelectionArgs.get(i - start);
            }
            selectionArgs = toReturn;
        }
        return selectionArgs;
    }

    public String getSelection() {
        return getSelection(null);
    }

    public String[] getSelectionArgs() {
        return getSelectionArgs(null);
    }

    /**
     * Adds the given string before and after the provided query parameter and escapes any special
     * character in the query parameter itself.
     */
    private static String prepareQueryParameter(String prefix, String parameter, String postfix) {
        return (TextUtils.isEmpty(prefix) ? "" : prefix)
                + replaceSpecialChars(parameter) + "%"
                + (TextUtils.isEmpty(postfix) ? "" : postfix);
    }

    private static String replaceSpecialChars(String parameter) {
        for (String c : SQL_LIKE_SPECIAL_CHARS) {
            parameter = parameter.replace(c, SQL_LIKE_ESCAPE_CHAR + c);
        }
        return parameter;
    }

}
