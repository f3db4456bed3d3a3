/*
 * Extends EditText so that, when rich text support is on, paste, cut, copy, drag-drop, focus,
 * selection and some key events also go through a lazily created FormatController that tracks
 * formats at the cursor. Non-empty text can carry one synthetic trailing '\n', flagged by
 * mHasNewLine, which the view hides from selection, tap positions and plain-text output. HTML goes
 * in and out through Xhtml, with the background color and the newline flag passed alongside the
 * text. Saved state adds editability, background color and the newline flag to the normal TextView
 * state. Most overrides check ConfigUtils.isRichTextSupportEnabled() first and fall back to plain
 * EditText behavior when it is off.
 */
package com.motorola.email.view.richtext.edit;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.email.view.richtext.format.Format;
import com.motorola.email.view.richtext.format.FormatBuilder;
import com.motorola.email.view.richtext.format.FormatListener;
import com.motorola.email.view.richtext.format.FormatParagraph;
import com.motorola.emailcommon.ConfigUtils;

public class RichText extends EditText {

    /** Intercept copy. */
    static final int ID_COPY = android.R.id.copy;
    /** Intercept cut. */
    static final int ID_CUT = android.R.id.cut;
    /** Intercept paste. */
    static final int ID_PASTE = android.R.id.paste;

    /**
     * Cleared only by disableEditor; saved and restored so a disabled editor stays disabled after
     * recreation.
     */
    private boolean mEditable = true;

    /**
     * Kept in step by setBackgroundColor; read by isEmpty, getHtmlText, setBackgroundView and the
     * saved state.
     */
    private int mBgColor = Color.WHITE;
    /** For {@link #setBackgroundView}. */
    private View mBgView;

    /**
     * Indicates whether there is a new line character at the end
     * of this edit view.
     */
    private boolean mHasNewLine;

    /**
     * Indicates whether newline character is being processed.
     */
    private boolean mCheckNewLine;

    public RichText(Context context) {
        super(context);
    }

    public RichText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RichText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Created on first use by getFormatController, so a listener can be set at any time.
     */
    private FormatController mFormatController;
    public void setFormatListener(FormatListener formatListener) {
        getFormatController().setFormatListener(formatListener);
    }

    private FormatController getFormatController() {
        if (mFormatController == null) {
            mFormatController = new FormatController(this);
        }

        return mFormatController;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The background and text colors are applied only with rich text on. The IME flags keep
        // the keyboard from opening a fullscreen or extract editor.
        if (ConfigUtils.isRichTextSupportEnabled()) {
            setBackgroundColor(mBgColor);
            setTextColor(Color.BLACK);

            int imeOptions = getImeOptions();
            imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
            setImeOptions(imeOptions);
        }
    }

    /** Analyze selected text. */
    @Override public boolean onTextContextMenuItem(int id) {
        if (!ConfigUtils.isRichTextSupportEnabled()) {
            return super.onTextContextMenuItem(id);
        }

        boolean consumed = false;

        // Paste hands the clipboard content to the controller before super inserts it and calls
        // onPasteEnd after, so the controller brackets the insertion. Cut and copy save the
        // formatted selection before calling super, because cut deletes the selected text.
        switch (id) {
            case ID_PASTE:
                Editable pasteClip = Clipboard.getClipboard(getContext()).getPrimaryClip();
                getFormatController().onPasteStart(pasteClip);
                consumed = super.onTextContextMenuItem(id);
                getFormatController().onPasteEnd();
                break;
            case ID_CUT:
            case ID_COPY:
                // Uses the overridden getters, so a selection made backwards still gives start <=
                // end.
                Editable clip = FormatBuilder.subSequence(getEditableText(), getSelectionStart(), getSelectionEnd());
                Clipboard.getClipboard(getContext()).saveClipData(clip);
                consumed = super.onTextContextMenuItem(id);
                break;
            default:
                consumed = super.onTextContextMenuItem(id);
                break;
        }

        return consumed;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (ConfigUtils.isRichTextSupportEnabled()) {
            // The shared clipboard and the controller both learn about the focus change.
            Clipboard.getClipboard(getContext()).setFocus(focused);
            getFormatController().setFocus(focused);
        }

    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        if (!ConfigUtils.isRichTextSupportEnabled()) {
            return super.onDragEvent(event);
        }

        boolean result;
        // Only a drop is treated as a paste. Every item is coerced to text and joined into one
        // Editable; for example, items "a" and "b" give "ab".
        if (event.getAction() == DragEvent.ACTION_DROP) {
            ClipData clipData = event.getClipData();

            final StringBuilder builder = new StringBuilder();
            final int itemCount = clipData.getItemCount();
            for (int i = 0; i < itemCount; i++) {
                ClipData.Item item = clipData.getItemAt(i);
                builder.append(item.coerceToText(getContext()));
            }

            getFormatController().onPasteStart(Editable.Factory.getInstance().newEditable(builder));
            result = super.onDragEvent(event);
            getFormatController().onPasteEnd();
        } else {
            result = super.onDragEvent(event);
        }

        return result;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (!ConfigUtils.isRichTextSupportEnabled()) {
            super.setText(text, type);
            return;
        }

        // The incoming text has no synthetic '\n' yet, so the flag is cleared before super stores
        // the text, and the controller is told afterwards.
        mHasNewLine = false;
        super.setText(text, type);

        getFormatController().onTextSet();
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        if (ConfigUtils.isRichTextSupportEnabled()) {
            // Keeps the cursor off the hidden '\n'. With "abc\n" (length 4), (4,4) becomes (3,3)
            // and (2,4) becomes (2,3). The nested setSelection call re-enters here with end 3,
            // which no longer equals the length, so it does not loop. The controller gets the
            // adjusted range.
            if (selEnd == getEditableText().length() && mHasNewLine) {
                if (selStart > --selEnd) {
                    selStart = selEnd;
                }
                setSelection(selStart, selEnd);
            }

            getFormatController().setSelection(selStart, selEnd);
        }
    }

    /**
     * Analyze selection range.
     */
    @Override public int getSelectionStart() {
        // Gives the lower end of the selection; for example, anchor 5 and cursor 2 give 2 here and
        // 5 from getSelectionEnd.
        return (!ConfigUtils.isRichTextSupportEnabled()) ? super.getSelectionStart()
                : Math.min(super.getSelectionStart(), super.getSelectionEnd());
    }

    /**
     * Analyze selection range.
     */
    @Override public int getSelectionEnd() {
        return (!ConfigUtils.isRichTextSupportEnabled()) ? super.getSelectionEnd()
                : Math.max(super.getSelectionStart(), super.getSelectionEnd());
    }

    /** Insert text to current selection range. */
    public void insertText(Spanned text) {
        // Replaces the selected range, or inserts at the cursor when the range is empty, then has
        // the controller report the format at the cursor.
        int start = getSelectionStart();
        int end = getSelectionEnd();
        FormatBuilder.replace(getEditableText(), start, end, text);
        getFormatController().reportFormatAtCursor();
    }

    /**
     * Add format to current selection range.
     */
    public void addFormat(Format format) {
        getFormatController().addFormat(format);
    }

    /**
     * Remove a format to current selection range.
     */
    public void removeFormat(Format format) {
        getFormatController().removeFormat(format);
    }

    /**
     * Restart IME.
     */
    void restartInput() {
        // The input method is restarted only when the system service is available; composing text
        // is cleared in either case.
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.restartInput(this);
        }

        clearComposingText();
    }

    /**
     * Get the plain text in editeview
     */
    public String getPlainText() {
        // Drops the synthetic '\n'; for example, "hi\n" gives "hi".
        String result = getText().toString();

        if (mHasNewLine) {
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    /**
     * Get HTML from current edit view
     *
     * @return HTML string.
     */
    public String getHtmlText() {
        // An empty view gives "" without running the encoder; otherwise the encoder gets the text,
        // the color and whether the last character is synthetic.
        final Xhtml.Data data = new Xhtml.Data();
        data.text = getEditableText();
        data.bgColor = mBgColor;
        data.hasNewLine = mHasNewLine;

        String result = "";
        if (!isEmpty()) {
            result = Xhtml.toHtml(data);
        }

        return result;
    }


    /**
     * Set HTML  content into current edit view
     */
    public void setHtmlText(String text) {
        // A null or empty string leaves the content as it is. setText clears mHasNewLine when rich
        // text is on, so the decoded flag is assigned after it.
        if (TextUtils.isEmpty(text)) return;

        final Xhtml.Data data = Xhtml.fromHtml(getContext(), text);
        setText(data.text);
        setBackgroundColor(data.bgColor);
        mHasNewLine = data.hasNewLine;
    }

    /**
     * Is the current edit view is empty?
     */
    public boolean isEmpty() {
        // A colored background counts as content, so getHtmlText still produces HTML for a view
        // with no text.
        return length() == 0 && mBgColor == Color.WHITE;
    }

    /**
     * Set plain text content into current edit view.
     */
    public void setPlainText(String text) {
        // A null or empty string is ignored rather than clearing the view.
        if (TextUtils.isEmpty(text)) return;

        setText(text);
    }

    /**
     * Set the background color of wrapper
     */
    public void setBackgroundView(View view) {
        // The view takes the current color now and follows later setBackgroundColor calls.
        mBgView = view;
        if (mBgView != null) {
            mBgView.setBackgroundColor(mBgColor);
        }
    }
    /**
     * Disable the input
     */
    public void disableEditor() {
        // A null key listener stops keyboard input; mEditable records this so it can be saved.
        mEditable = false;
        setKeyListener(null);
    }

    /**
     * Set the background color of current view
     */
    @Override public void setBackgroundColor(int color) {
        // The color is stored before super applies it, so isEmpty, getHtmlText and the saved state
        // see the new value.
        mBgColor = color;

        super.setBackgroundColor(color);
        if (mBgView != null) {
            mBgView.setBackgroundColor(color);
        }
    }

    /**
     * The state configurations for the restoring status.
     */
    public static class RichTextSavedState extends BaseSavedState {
        boolean mEditable;
        int mBgColor;
        boolean mHasNewLine;

        RichTextSavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Booleans are written as 1 or 0. The order (editable, color, newline) must match the
         * Parcel constructor.
         */
        @Override public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mEditable ? 1 : 0);
            out.writeInt(mBgColor);
            out.writeInt(mHasNewLine ? 1 : 0);
        }

        @Override public String toString() {
            return "TextView.RichTextSavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + "}";
        }

        public static final Parcelable.Creator<RichTextSavedState> CREATOR
                = new Parcelable.Creator<RichTextSavedState>() {
            public RichTextSavedState createFromParcel(Parcel in) {
                return new RichTextSavedState(in);
            }

            public RichTextSavedState[] newArray(int size) {
                return new RichTextSavedState[size];
            }
        };

        /**
         * Reads fields in the same order writeToParcel wrote them; any nonzero int means true.
         */
        private RichTextSavedState(Parcel in) {
            super(in);

            mEditable = in.readInt() != 0;
            mBgColor = in.readInt();
            mHasNewLine = in.readInt() != 0;
        }
    }

    /**
     * Save the edit view state when the current view is destroyed.
     */
    @Override public Parcelable onSaveInstanceState() {
        // Wraps the state only with rich text on; restore passes through any state that is not a
        // RichTextSavedState.
        Parcelable superState = super.onSaveInstanceState();
        if (ConfigUtils.isRichTextSupportEnabled()) {
            final RichTextSavedState ss = new RichTextSavedState(superState);

            ss.mEditable = mEditable;
            ss.mBgColor = mBgColor;
            ss.mHasNewLine = mHasNewLine;
            superState = ss;
        }

        return superState;
    }

    /**
     * Restore the edit view state after the current view is created.
     */
    @Override public void onRestoreInstanceState(Parcelable state) {
        if (!ConfigUtils.isRichTextSupportEnabled()) {
            super.onRestoreInstanceState(state);
            return;
        }
        if (!(state instanceof RichTextSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        RichTextSavedState ss = (RichTextSavedState) state;
        // Super's restore runs first because it can call setText, which clears mHasNewLine; the
        // flag is therefore assigned last.
        super.onRestoreInstanceState(ss.getSuperState());

        if (!ss.mEditable) {
            disableEditor();
        }

        setBackgroundColor(ss.mBgColor);

        mHasNewLine = ss.mHasNewLine;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!ConfigUtils.isRichTextSupportEnabled()) {
            return super.onKeyDown(keyCode, event);
        }

        boolean result;

        // Delete or Enter with no selection on an empty line that carries a paragraph format
        // removes that paragraph instead of editing text, and the key is consumed. Any other case
        // falls through to super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_ENTER:
                boolean hasSelection = hasSelection();
                int pos = getSelectionStart();
                Editable src = getEditableText();
                if (!hasSelection && FormatBuilder.isLineEmpty(src, pos)) {
                    // Only the first paragraph span found at the cursor is removed.
                    FormatParagraph[] spans = src.getSpans(pos, pos + 1, FormatParagraph.class);
                    if (spans.length > 0) {
                        FormatBuilder.removeParagraph(src, spans[0], pos, pos);

                        // Removing the paragraph can leave only the synthetic '\n', which is then
                        // dropped. Any pending style is discarded and the controller reports the
                        // format at the cursor.
                        removeNewLine(src);
                        getFormatController().clearPendingStyle();
                        getFormatController().reportFormatAtCursor();
                        result = true;
                        break;
                    }
                }
                // fall through...
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    void checkNewLine(Editable src) {
        // mCheckNewLine is true only while addNewLine or removeNewLine runs, so a call made during
        // their edits returns at once.
        if (mCheckNewLine) return;

        // Text without the flag gets a '\n' appended; for example, "a" becomes "a\n". A flagged
        // text of one character, which is just the '\n', is emptied.
        if (!mHasNewLine && src.length() > 0) {
            addNewLine(src);
        } else if (mHasNewLine && src.length() == 1) {
            removeNewLine(src);
        }
    }

    void addNewLine(Editable src) {
        mCheckNewLine = true;

        if (!mHasNewLine) {
            // Appending at the cursor's position can move the cursor past the new character, so
            // the selection is saved and restored. For example, the cursor at 1 in "a" stays at 1
            // in "a\n".
            int start = getSelectionStart();
            int end = getSelectionEnd();

            mHasNewLine = true;
            src.append('\n');

            setSelection(start, end);
        }

        mCheckNewLine = false;
    }

    void removeNewLine(Editable src) {
        mCheckNewLine = true;

        // The lone '\n' is kept while a paragraph span covers it, since an empty formatted line
        // such as a bullet needs that character.
        if (mHasNewLine && src.length() == 1) {
            FormatParagraph[] spans = src.getSpans(0, 1, FormatParagraph.class);
            if (spans.length == 0) {
                mHasNewLine = false;
                src.delete(0, 1);
            }
        }

        mCheckNewLine = false;
    }

    @Override
    public int getOffsetForPosition(float x, float y) {
        // A touch past the end maps to the text length; with the hidden '\n' present, the result
        // moves back one. For example, "ab\n" gives 2 instead of 3.
        int result = super.getOffsetForPosition(x, y);

        if (ConfigUtils.isRichTextSupportEnabled() && mHasNewLine) {
            if (getEditableText().length() == result) {
                result --;
            }
        }

        return result;
    }
}
