/*
 * Stand-in for the recipient-chips library (package com.android.ex.chips), which no registry
 * serves: written here from what the app's recipient field calls. A recipient field: each address
 * closed by a comma or semicolon (and the open one when the field loses focus) becomes a chip, named
 * from the contact that the adapter finds for it; a picked suggestion becomes a chip in place of
 * the typed text; a chip whose text is edited goes as a whole.
 */
package com.android.ex.chips;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;

import com.android.ex.chips.recipientchip.DrawableRecipientChip;


public class RecipientEditTextView extends MultiAutoCompleteTextView
        implements AdapterView.OnItemClickListener {
    private final Rfc822Tokenizer mTokenizer = new Rfc822Tokenizer();
    private boolean mChanging;

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(mTokenizer);
        setOnItemClickListener(this);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                if (!mChanging) {
                    removeBrokenChips(text);
                    commitTypedAddresses(text, false);
                }
            }
        });
    }

    @Override
    public BaseRecipientAdapter getAdapter() {
        return (BaseRecipientAdapter) super.getAdapter();
    }

    /** Where a chip for the entry picked from the drop-down starts: at the token being typed. */
    public int getStart(RecipientEntry entry) {
        return mTokenizer.findTokenStart(getText(), getSelectionEnd());
    }

    /** Puts the picked entry's chip in place of the token that begins at getStart. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RecipientEntry entry = getAdapter().getItem(position);
        Editable text = getText();
        int start = Math.min(getStart(entry), text.length());
        replaceWithChip(text, start, mTokenizer.findTokenEnd(text, start), entry);
        setSelection(text.length());
    }

    protected void appendRecipientEntry(RecipientEntry entry) {
        Editable text = getText();
        replaceWithChip(text, text.length(), text.length(), entry);
        setSelection(text.length());
    }

    /** A picked entry becomes a chip in onItemClick instead of plain text. */
    @Override
    protected void replaceText(CharSequence text) {
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            commitTypedAddresses(getText(), true);
        }
    }

    private void replaceWithChip(Editable text, int start, int end, RecipientEntry entry) {
        mChanging = true;
        text.replace(start, end, chip(entry));
        mChanging = false;
    }

    /** The entry's address and a comma under a chip, then a space. */
    private CharSequence chip(RecipientEntry entry) {
        String address = entry.toAddressString() + ",";
        SpannableStringBuilder chip = new SpannableStringBuilder(address).append(' ');
        chip.setSpan(new DrawableRecipientChip(entry, address), 0, address.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return chip;
    }

    /** Turns the addresses typed after the last chip into chips, the open one too if all. */
    private void commitTypedAddresses(Editable text, boolean all) {
        int start = 0;
        for (DrawableRecipientChip chip : text.getSpans(0, text.length(), DrawableRecipientChip.class)) {
            start = Math.max(start, text.getSpanEnd(chip));
        }
        SpannableStringBuilder chips = new SpannableStringBuilder();
        int end = start;
        while (end < text.length()) {
            int tokenEnd = mTokenizer.findTokenEnd(text, end);
            if (tokenEnd == text.length() && !all) {
                break;
            }
            Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(text.subSequence(end, tokenEnd));
            if (tokens.length > 0 && !TextUtils.isEmpty(tokens[0].getAddress())) {
                chips.append(chip(entryFor(tokens[0])));
            }
            end = tokenEnd + 1;
            while (end < text.length() && Character.isWhitespace(text.charAt(end))) {
                end++;
            }
            end = Math.min(end, text.length());
        }
        if (end > start) {
            mChanging = true;
            text.replace(start, end, chips);
            mChanging = false;
        }
    }

    private RecipientEntry entryFor(Rfc822Token token) {
        BaseRecipientAdapter adapter = getAdapter();
        RecipientEntry match = adapter != null ? adapter.getMatchingRecipient(token.getAddress()) : null;
        return match != null ? match : RecipientEntry.constructFakeEntry(token);
    }

    /** Deletes, text and all, each chip whose text was edited. */
    private void removeBrokenChips(Editable text) {
        for (DrawableRecipientChip chip : text.getSpans(0, text.length(), DrawableRecipientChip.class)) {
            int start = text.getSpanStart(chip);
            int end = text.getSpanEnd(chip);
            if (!TextUtils.equals(text.subSequence(start, end), chip.getText())) {
                text.removeSpan(chip);
                mChanging = true;
                text.delete(start, end);
                mChanging = false;
            }
        }
    }
}
