/*
 * A dialog preference that edits a persisted string in a rich text editor, storing HTML when the
 * formatting toolbar is on and plain text when it is off. onBindDialogView loads the current text
 * into the editor. When a text resource is set, it replaces that text with the resource string and
 * disables editing. On a positive close, the editor's value goes through the change listener, and
 * setText persists it and notifies dependents if emptiness changed. Text, resource id, layout id
 * and toolbar flag survive restarts through a parcelable state.
 */
package com.motorola.email.activity.setup;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.android.mail.R;
import com.motorola.email.view.richtext.edit.RichText;
import com.motorola.email.view.richtext.toolbar.ToolbarView;

/**
 * Custom preference for using RichText editors in the settings.
 */
public class RichTextPreference extends DialogPreference {
    private String mText;
    private RichText mRichText;
    /**
     * 0 means no resource. Any other value makes the dialog read-only and needInputMethod false.
     */
    private int mTextResource;
    /**
     * Set through enableToolbar before the dialog opens; it decides both how text is loaded and
     * how it is read back.
     */
    private boolean mToolbarEnabled = true;

    public RichTextPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        // Every constructor ends here, so the dialog always starts with the rich text editor
        // layout.
        setDialogLayoutResource(R.layout.rich_text_editor);
    }

    public RichTextPreference(Context context, AttributeSet attrs) {
        // Uses the platform edit-text preference style, so the row looks like a standard text
        // preference.
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }

    public RichTextPreference(Context context) {
        this(context, null);
    }

    public void setText(String text) {
        // Dependents are disabled while the text is empty. Comparing before and after means
        // notifications fire only on a change; for example, going from "" to "hi" notifies with
        // false.
        final boolean wasBlocking = shouldDisableDependents();

        mText = text;

        persistString(text);

        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
    }

    public String getText() {
        return mText;
    }

    public void setTextResource(int resId) {
        mTextResource = resId;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mRichText = (RichText)view.findViewById(R.id.rich_text);

        final ToolbarView toolbarView =
                (ToolbarView) view.findViewById(R.id.format_toolbar);

        if (!mToolbarEnabled) {
            // Without the toolbar, the toolbar view is left uninitialized and the text is loaded
            // as plain text.
            mRichText.setPlainText(getText());
        } else {
            toolbarView.initView(mRichText);
            toolbarView.setVisibility(ToolbarView.VISIBILITY.ALWAYS_VISIBLE);
            mRichText.setHtmlText(getText());
        }

        if (mTextResource != 0) {
            final Editable editable = mRichText.getText();
            // Overwrites what was loaded above. On a positive close, this resource string is what
            // gets read back and saved.
            editable.replace(0, editable.length(),
                    getContext().getResources().getString(mTextResource));
            mRichText.disableEditor();
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            final String value;
            if (!mToolbarEnabled) {
                value = mRichText.getPlainText();
            } else {
                value = mRichText.getHtmlText();
            }
            // A listener returning false rejects the value, so neither mText nor the stored value
            // changes.
            if (callChangeListener(value)) {
                setText(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default value is read as a string; onSetInitialValue casts it back.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, mText is the fallback if nothing has been persisted yet.
        setText(restoreValue ? getPersistedString(mText) : (String) defaultValue);
    }

    @Override
    public boolean shouldDisableDependents() {
        // Empty or null text blocks dependents, as does any reason the superclass has.
        return TextUtils.isEmpty(mText) || super.shouldDisableDependents();
    }

    public EditText getEditText() {
        return mRichText;
    }

    protected boolean needInputMethod() {
        // An input method is only wanted when the text is editable, which means no fixed resource
        // is set.
        return mTextResource == 0;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState myState = new SavedState(superState);
        myState.text = getText();
        myState.textResource = mTextResource;
        myState.layoutResource = getDialogLayoutResource();
        myState.toolbarEnabled = mToolbarEnabled;

        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The exact class check sends null and any foreign state straight to the superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState)state;
        // setText also persists the restored text and may notify dependents.
        setText(myState.text);
        mTextResource = myState.textResource;
        setDialogLayoutResource(myState.layoutResource);
        mToolbarEnabled = myState.toolbarEnabled;
        super.onRestoreInstanceState(myState.getSuperState());
    }

    /**
     * Field order in writeToParcel must match the reads in the Parcel constructor: string, two
     * ints, then the flag as 1 or 0.
     */
    private static class SavedState extends Preference.BaseSavedState {
        String text;
        int textResource;
        int layoutResource;
        boolean toolbarEnabled;

        public SavedState(Parcel source) {
            super(source);

            text = source.readString();
            textResource = source.readInt();
            layoutResource = source.readInt();
            toolbarEnabled = source.readInt() == 1;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(text);
            dest.writeInt(textResource);
            dest.writeInt(layoutResource);
            dest.writeInt(toolbarEnabled ? 1 : 0);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Changing the flag affects only the next binding of the dialog view.
     */
    public void enableToolbar(boolean toolbarEnabled) {
        mToolbarEnabled = toolbarEnabled;
    }
}
