/*
 * Extends the recipient adapter so that a typed email is matched to contacts by an exact address
 * lookup. A temporary entry is built from a matched row only when that row's second column has
 * text.
 */
package com.motorola.mail.ui.chips;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;

import com.android.ex.chips.BaseRecipientAdapter;

public class MotoBaseRecipientAdapter extends BaseRecipientAdapter {

  public MotoBaseRecipientAdapter(Context context) {
    super(context);
  }

  public MotoBaseRecipientAdapter(Context context, int preferredMaxResultCount) {
    super(context, preferredMaxResultCount);
  }

  public MotoBaseRecipientAdapter(int queryMode, Context context) {
    super(queryMode, context);
  }

  public MotoBaseRecipientAdapter(int queryMode, Context context, int preferredMaxResultCount) {
    super(queryMode, context, preferredMaxResultCount);
  }

  public MotoBaseRecipientAdapter(Context context, int preferredMaxResultCount, int queryMode) {
    super(context, preferredMaxResultCount, queryMode);
  }

  @Override
  protected Cursor matchEmailWithContacts(String email) {
    Cursor matchedCursor = null;
    // A null or empty email skips the query and returns null, so callers must handle a null
    // cursor.
    if (!TextUtils.isEmpty(email)) {
      StringBuilder selectionClause = new StringBuilder();
      // The address is bound through the "?" placeholder, so it is matched exactly and not spliced
      // into the SQL text.
      selectionClause.append(CommonDataKinds.Email.ADDRESS).append("=?");
      matchedCursor = getContext().getContentResolver().query(Queries.EMAIL.getContentUri(),
           Queries.EMAIL.getProjection(), selectionClause.toString(), new String[]{email}, null);
    }
    return matchedCursor;
  }

  @Override
  protected TemporaryEntry constructTemporaryEntryFromCursor(Cursor cursor) {
    // Returns null when column 1 of the current row is null or empty; otherwise it builds the
    // entry with no default photo.
    return !TextUtils.isEmpty(cursor.getString(1)) ? new TemporaryEntry(cursor, null /*defaultPhoto*/) : null;
  }

}
