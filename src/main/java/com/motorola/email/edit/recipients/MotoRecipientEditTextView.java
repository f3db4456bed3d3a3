/*
 * Recipient entry field that delays filtering after delete keys and shows an address suggestions
 * list on focus or after an entry is picked. Suggestions are shown through a chain of
 * UnifiedEmailAsyncTask instances on one static tracker. A wait task of up to 500 ms comes first,
 * then FillSuggestionsAdapterTask computes and publishes suggestions, then ShowDropdownTask opens
 * the drop-down. Suggestions appear only when the adapter is a MotoRecipientAdapter whose account
 * has address suggestions enabled. Delete-key filtering goes through mHandler, so a burst of
 * deletions collapses into a single filter pass.
 */
package com.motorola.email.edit.recipients;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ListAdapter;

import com.android.ex.chips.RecipientEntry;
import com.android.mail.R;
import com.android.mail.providers.Account;
import com.motorola.email.utility.UnifiedEmailAsyncTask;
import com.motorola.mail.ui.chips.MotoBaseRecipientEditTextView;

/**
 * RecipientEditTextView is an auto complete text view for use with applications
 * that use the new Chips UI for addressing a message to recipients.
 */
public class MotoRecipientEditTextView extends MotoBaseRecipientEditTextView {
    private static final int MSG_DELETE = 0;
    /**
     * Milliseconds a delete-key filter waits; each new filter request restarts the wait.
     */
    private static final int DELETE_KEYS_DELAY = 500;

    /**
     * Static, so clearTracker reaches suggestion tasks started from any recipient field.
     */
    private static UnifiedEmailAsyncTask.Tracker sSuggestionsTracker = new UnifiedEmailAsyncTask.Tracker();

    public static void clearTracker() {
        sSuggestionsTracker.cancellAllInterrupt();
    }

    public static UnifiedEmailAsyncTask.Tracker getTracker() {
        return sSuggestionsTracker;
    }

    /**
     * Runs the deferred filter for MSG_DELETE messages posted by performFiltering; other message
     * codes are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_DELETE:
                    performFilteringAfterDelay((CharSequence) msg.obj, msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    public MotoRecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        OnFocusChangeListener onFocusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus shows suggestions even when the field already has text, since
                // showOnlyIfEmpty is false.
                if (hasFocus) {
                    showSuggestionsList(false, view);
                }
            }
        };

        setOnFocusChangeListener(onFocusListener);
    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
        // For the To field with suggestions enabled, the focus listener is fired by hand with the
        // current focus, so a field that already has focus when its adapter arrives still shows
        // suggestions.
        if (adapter instanceof MotoRecipientAdapter) {
            Account adapterAccount = ((MotoRecipientAdapter) adapter).getAdapterAccount();
            if (adapterAccount != null
                    && adapterAccount.settings.isAddressSuggestionsEnabled()
                    && getId() == R.id.to) {
                getOnFocusChangeListener().onFocusChange(
                        MotoRecipientEditTextView.this,
                        this.hasFocus());
            }
        }
    }

    /**
     * With showOnlyIfEmpty true, suggestions appear only when the field holds no text. A null view
     * or a different adapter type does nothing.
     */
    public static void showSuggestionsList(final boolean showOnlyIfEmpty, final View view) {
        final MotoRecipientEditTextView focusedView = (MotoRecipientEditTextView) view;
        if (focusedView != null && focusedView.getAdapter() instanceof MotoRecipientAdapter) {
            Account adapterAccount = ((MotoRecipientAdapter)focusedView.getAdapter()).getAdapterAccount();
            if (adapterAccount != null
                    && adapterAccount.settings.isAddressSuggestionsEnabled()
                    && (!showOnlyIfEmpty
                            || focusedView.length() == 0)) {

                new UnifiedEmailAsyncTask<Void, Void, Void>(getTracker()) {
                    private final Object mLock = new Object();

                    @Override
                    protected Void doInBackground(Void... arg0) {
                        synchronized (mLock) {
                            try {
                                // Nothing notifies this lock, so the wait always lasts up to 500
                                // ms before showSuggestions runs. An interrupt ends the wait early
                                // and is ignored.
                                mLock.wait(500);
                            } catch (InterruptedException e) {
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onSuccess(Void result) {
                        focusedView.showSuggestions();
                    }
                }.cancelPreviousAndExecuteSerial();
            }
        }
    }


    @Override
    public void performFiltering(CharSequence text, int keyCode) {
        // Any new request cancels a pending delete filter. For DEL presses at 0, 200 and 400 ms,
        // only the last runs, at 900 ms, with that press's text.
        mHandler.removeMessages(MSG_DELETE);
        if (keyCode != KeyEvent.KEYCODE_DEL) {
            super.performFiltering(text, keyCode);
        } else {
            Message message = mHandler.obtainMessage(MSG_DELETE);
            message.arg1 = keyCode;
            message.obj = text;
            mHandler.sendMessageDelayed(message, DELETE_KEYS_DELAY);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RecipientEntry entry = getAdapter().getItem(position);
        // When no text lies past the entry's start position, the entry is appended directly and
        // suggestions are refreshed instead of using the base behaviour.
        int start = getStart(entry);

        if ((getText().toString().length() - start) > 0) {
            super.onItemClick(parent, view, position, id);
        } else {
            appendRecipientEntry(entry);
            if (parent.getAdapter() instanceof MotoRecipientAdapter) {
                Account adapterAccount = ((MotoRecipientAdapter)parent.getAdapter()).getAdapterAccount();
                if (adapterAccount != null
                        && adapterAccount.settings.isAddressSuggestionsEnabled()) {
                    showSuggestions();
                }
            }
        }
    }

    private void performFilteringAfterDelay(CharSequence text, int keyCode) {
        super.performFiltering(text, keyCode);
    }

    public void showSuggestions() {
        Editable text = getText();
        //always move the selection to the end
        setSelection(text.length());
        // Trimmed, so whitespace-only text counts as empty.
        new FillSuggestionsAdapterTask(text.toString().trim(),
                sSuggestionsTracker)
                .cancelPreviousAndExecuteSerial();
    }

    private class FillSuggestionsAdapterTask
    extends UnifiedEmailAsyncTask<Void, Void, MotoRecipientAdapter.SuggestionsResult> {

        private UnifiedEmailAsyncTask.Tracker mTracker;

        private String mText;
        private MotoRecipientAdapter mAdapter;

        public FillSuggestionsAdapterTask(String text, UnifiedEmailAsyncTask.Tracker tracker) {
            super(tracker);
            mTracker = tracker;
            mText = text;
            // Cast without a check, so this task expects the current adapter to be a
            // MotoRecipientAdapter.
            mAdapter = (MotoRecipientAdapter) MotoRecipientEditTextView.this.getAdapter();
        }

        @Override
        protected MotoRecipientAdapter.SuggestionsResult doInBackground(Void... params) {
            // Empty text passes null instead of tokens. The second argument is true for every
            // field except the To field.
            return mAdapter.getSuggestions(mText.length() == 0
                    ? null
                    : Rfc822Tokenizer.tokenize(mText), MotoRecipientEditTextView.this.getId() != R.id.to);
        }

        @Override
        protected void onSuccess(MotoRecipientAdapter.SuggestionsResult suggestions) {
            // A null result leaves the adapter and drop-down as they were.
            if (suggestions != null) {
                mAdapter.publishSuggestions(suggestions);

                // The drop-down opens only after the suggestions are published, through a
                // follow-up task on the same tracker.
                new ShowDropdownTask(mTracker).cancelPreviousAndExecuteSerial();
            }
        }

    }

    private class ShowDropdownTask
    extends UnifiedEmailAsyncTask<Void, Void, Void> {

        public ShowDropdownTask(UnifiedEmailAsyncTask.Tracker tracker) {
            super(tracker);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }


        @Override
        protected void onSuccess(Void result) {
            // The field may have lost focus while the tasks ran, so the drop-down opens only if
            // the view and its window still have focus.
            if (MotoRecipientEditTextView.this.hasFocus() && MotoRecipientEditTextView.this.hasWindowFocus()) {
                MotoRecipientEditTextView.this.showDropDown();
            }
        }
    }
}
