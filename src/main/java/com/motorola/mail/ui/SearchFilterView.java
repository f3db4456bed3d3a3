/*
 * Shows the search result header and a row of four filter toggles (all, from, to, subject) for a
 * conversation search. Inflation builds the toggles, each tagged with its filter. `init` must then
 * be called to supply the list context and callbacks, and it selects the filter the current cursor
 * already uses. A click on a toggle checks it alone and reaches `onSearchFilterClicked`, which
 * pushes the new filter, the query and the mailbox id into the conversation cursor. A flag set by
 * `setCurrentFilter` lets the first click after a non-default filter is replaced update the filter
 * without issuing that search.
 */
package com.motorola.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.mail.ConversationListContext;
import com.android.mail.R;
import com.android.mail.browse.ConversationCursor;
import com.android.mail.providers.UIProvider;
import com.android.mail.providers.UIProvider.SearchFilterSettings;
import com.android.mail.ui.AnimatedAdapter;
import com.android.mail.ui.ConversationListCallbacks;

import java.util.ArrayList;

/**
 * View class for the contents of the search filter options
 */
public class SearchFilterView extends LinearLayout  {

    private UIProvider.SearchFilterSettings mCurrentFilter;
    private ToggleButtonAggregator mToggleButtons = new ToggleButtonAggregator();
    private TextView mSearchResultCountTextView;
    private TextView mSearchStatusTextView;
    /**
     * Set by `setCurrentFilter` when it replaces a non-null, non-default filter, and cleared by
     * the next `onSearchFilterClicked`, which then sends no search request.
     */
    private boolean mRestoringSearchFilterState;
    private ConversationListCallbacks mListViewCallback;
    private ConversationListContext mListViewContext;
    private AnimatedAdapter.Listener mAnimatedAdapterListener;

    public SearchFilterView(Context context) {
        super(context);
    }

    public SearchFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchFilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Each toggle pairs a tappable label with a divider view whose visibility carries the
        // checked state. The label's tag holds the `SearchFilterSettings` value that `getButton`
        // and `onClick` read back.
        mSearchResultCountTextView = (TextView) findViewById(R.id.search_result_count_view);
        mSearchStatusTextView = (TextView) findViewById(R.id.search_status_text_view);
        ToggleButton bt = new ToggleButton((TextView) findViewById(R.id.all),
                findViewById(R.id.all_divider));
        bt.setTag(SearchFilterSettings.ALL);
        mToggleButtons.addButton(bt);

        bt = new ToggleButton((TextView) findViewById(R.id.from), findViewById(R.id.from_divider));
        bt.setTag(SearchFilterSettings.FROM);
        mToggleButtons.addButton(bt);

        bt = new ToggleButton((TextView) findViewById(R.id.to), findViewById(R.id.to_divider));
        bt.setTag(SearchFilterSettings.TO);
        mToggleButtons.addButton(bt);

        bt = new ToggleButton((TextView) findViewById(R.id.subject), findViewById(R.id.subject_divider));
        bt.setTag(SearchFilterSettings.SUBJECT);
        mToggleButtons.addButton(bt);
    }

    /**
     * initializes the SearchFilterView with the objects required
     * @param listViewContext
     * @param animatedAdapterListener
     * @param viewCallbacks
     */
    public void init(ConversationListContext listViewContext, AnimatedAdapter.Listener animatedAdapterListener,
            ConversationListCallbacks viewCallbacks) {
        // Must run after inflation, because it writes to the text views found in
        // `onFinishInflate`.
        mListViewContext = listViewContext;
        mListViewCallback = viewCallbacks;
        mAnimatedAdapterListener = animatedAdapterListener;

        mSearchStatusTextView.setText(getResources()
                .getString(R.string.search_results_searching_header));
        mSearchResultCountTextView.setText("");

        // With no callback or no cursor yet, the selection falls back to ALL.
        ConversationCursor cursor = (mListViewCallback != null) ? mListViewCallback
                .getConversationListCursor() : null;
        SearchFilterSettings prevSetting = UIProvider.SearchFilterSettings.ALL;
        if (cursor != null)
            prevSetting = cursor.getSearchFilter();

        setCurrentFilter(prevSetting);
    }

    /**
     * updates the search status and result count texts of the search result header
     *
     * @param cursorCount
     */
    public void updateSearchResultHeader(int cursorCount) {
        mSearchStatusTextView.setText(getSearchStatusText());
        mSearchResultCountTextView.setText(getSearchCount(cursorCount));
    }

    private String getSearchCount(int cursorCount) {
        String searchResultCount = "";
        // Until the cursor is ready, the count text stays empty rather than showing a partial
        // number.
        if (isCursorReadyToShow()) {
            searchResultCount = getResources().getString(R.string.search_results_loaded,
                    cursorCount);
        }
        return searchResultCount;
    }

    private String getSearchStatusText() {
        String searchStatusText = "";
        if (!isCursorReadyToShow()) {
            searchStatusText = getResources().getString(R.string.search_results_searching_header);
        } else {
            // A local search uses the local format and any other search uses the server format;
            // both are filled with the query text from the list context.
            int statusFormatId = R.string.motorola_server_search_results_for;

            if (mListViewContext.isLocalSearch()) {
                statusFormatId = R.string.motorola_local_search_results_for;
            }
            searchStatusText = getResources().getString(statusFormatId,
                    mListViewContext.searchQuery);
        }

        return searchStatusText;
    }

    private boolean isCursorReadyToShow() {
        ConversationCursor cursor = (mListViewCallback != null) ? mListViewCallback
                .getConversationListCursor() : null;
        // A null cursor is passed straight to the static check, so the case with no callback is
        // left to that check.
        return ConversationCursor.isCursorReadyToShow(cursor);
    }

    /**
     * Both ALL and DEFAULT count as default, so neither one sets the restoring flag when it is
     * later replaced.
     */
    public static boolean isDefaultFilter(SearchFilterSettings filterSettings) {
        return filterSettings == SearchFilterSettings.ALL
                || filterSettings == SearchFilterSettings.DEFAULT;
    }

    public SearchFilterSettings getCurrentFilter() {
        return mCurrentFilter;
    }

    /**
     * This method is called when the filter is initialized, and if this
     * filter has been restored from a saved state.
     */
    public void setCurrentFilter(SearchFilterSettings filterSetting) {
        // For example, if the current filter is FROM and this is called with TO, the flag becomes
        // true. The next click on any toggle then only records its filter.
        if (mCurrentFilter != null && !isDefaultFilter(mCurrentFilter)) {
            mRestoringSearchFilterState = true;
        }
        mCurrentFilter = filterSetting;
        // Every toggle is unchecked first, so at most one is checked afterwards. A setting with no
        // toggle, such as DEFAULT, leaves none checked.
        mToggleButtons.setAllButtonsChecked(false);
        ToggleButton bt = mToggleButtons.getButton(filterSetting);
        if (bt != null) {
            bt.setChecked(true);
        }
    }

    public void onSearchFilterClicked(SearchFilterSettings filterSetting) {
        mCurrentFilter = filterSetting;

        /**
         * Prevents a search request if user has changed a search filter due to
         * restoring a search state.
         */
        if (mRestoringSearchFilterState) {
            mRestoringSearchFilterState = false;
        } else {
            ConversationCursor cursor = (mListViewCallback != null) ? mListViewCallback
                    .getConversationListCursor() : null;
            if (cursor != null) {
                // Changing the cursor's search parameters is what starts the new search. The
                // animation-end callback with a null argument is then sent to the adapter
                // listener.
                cursor.setSearchParams(filterSetting, mListViewContext.searchQuery,
                        mListViewContext.getActualSearchMailboxId());
                if (mAnimatedAdapterListener != null) {
                    mAnimatedAdapterListener.onAnimationEnd(null);
                }
            }
        }
    }

    /**
     * Holds no checked field of its own: the state lives in the divider's visibility.
     */
    private static class ToggleButton {
        private TextView mTextView;
        private View mDivider;

        public ToggleButton(TextView tv, View divider) {
            mTextView = tv;
            mDivider = divider;
        }

        public void setTag(Object object) {
            mTextView.setTag(object);
        }

        public Object getTag() {
            return mTextView.getTag();
        }

        public boolean isChecked() {
            return mDivider.getVisibility() == View.VISIBLE;
        }

        public void setChecked(boolean checked) {
            // INVISIBLE rather than GONE keeps the divider's space in the layout, so the row does
            // not shift when the selection changes.
            mDivider.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Registered as the click listener of every label, so it sees all toggle taps and keeps
     * exactly one checked.
     */
    class ToggleButtonAggregator implements OnClickListener {
        private final ArrayList<ToggleButton> mButtons = new ArrayList<ToggleButton>();
        private boolean mUncheckingButtons = false;

        public void addButton(ToggleButton bt) {
            mButtons.add(bt);
            bt.mTextView.setOnClickListener(this);
        }

        /**
         * Returns the first checked toggle in insertion order, or null when none is checked.
         */
        public ToggleButton getSelectedButton() {
            ToggleButton ret = null;
            for (ToggleButton bt : mButtons) {
                if (bt.isChecked()) {
                    ret = bt;
                    break;
                }
            }
            return ret;
        }

        public ToggleButton getButton(SearchFilterSettings filterButton) {
            ToggleButton ret = null;
            for (ToggleButton bt : mButtons) {
                // Tags are enum values, so they are compared by identity. The first match wins,
                // and null is returned when no toggle carries the setting.
                if (((SearchFilterSettings)bt.getTag()) == filterButton) {
                    ret = bt;
                    break;
                }
            }
            return ret;
        }

        public void setAllButtonsChecked(boolean checked) {
            for (ToggleButton bt : mButtons)
                bt.setChecked(checked);
        }

        @Override
        public void onClick(View view) {
            // Taps that arrive while the loop below is still running are ignored.
            if (view instanceof TextView && !mUncheckingButtons) {
                SearchFilterSettings filterSelected = null;
                mUncheckingButtons = true;
                for (ToggleButton bt : mButtons) {
                    if (bt.mTextView != view) {
                        bt.setChecked(false);
                    } else {
                        bt.setChecked(true);
                        // The clicked toggle is found by comparing view identity, and its tag
                        // becomes the selected filter.
                        filterSelected = (SearchFilterSettings) bt.getTag();
                    }
                }
                // The guard is cleared before the outer callback runs, so later taps are handled
                // normally again.
                mUncheckingButtons = false;
                if (filterSelected != null)
                    onSearchFilterClicked(filterSelected);
            }

        }
    }

}
