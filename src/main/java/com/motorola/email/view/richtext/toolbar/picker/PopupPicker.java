package com.motorola.email.view.richtext.toolbar.picker;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnAttachStateChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

/**
 * Create a generic popup menu for the passed in {@link ListAdapter}. This
 * also provide GRID popup, with the attached {@link ListAdapter}
 * in fact, just as the title suggests, being displayed in a grid.
 *
 */
public class PopupPicker extends OrientationEventListener implements View.OnKeyListener,
        OnGlobalLayoutListener, OnDismissListener, OnAttachStateChangeListener {
    /**
     * Also an orientation listener, so orientation changes close the popup. The popup object is
     * held only until it is dismissed and is rebuilt on the next show call.
     */
    private final Context mContext;
    private final View mAnchorView;
    private final ListAdapter mListAdapter;
    private Popup mPopup;
    private OnItemClickListener mItemClickListener;
    private ViewTreeObserver mTreeObserver;
    // Internal interface to share internal implementation between different
    // popup types.
    interface Popup {
        void show();
        void setAdapter(ListAdapter adapter);
        void setAnchorView(View anchorView);
        void setOnItemClickListener(OnItemClickListener listener);
        void setOnDismissListener(OnDismissListener listener);
        void dismiss();
        boolean isShowing();
    }
    /**
     * Versatile constructor for building a popup menu.
     * @param context Application context.
     * @param anchorView The view to which to anchor the popup menu.
     * @param listAdapter Adapter containing the list information
     */
    public PopupPicker(Context context, View anchorView, ListAdapter listAdapter) {
        super(context);
        mContext = context;
        mAnchorView = anchorView;
        mListAdapter = listAdapter;
    }
    /**
     * Display a GRID popup menu
     * @param itemLayout layout of the popup content, holding the grid
     */
    public void showGrid(int itemLayout) {
        // The popup is built once and reused until onDismiss clears it. While one exists, calling
        // showList after showGrid, or the reverse, shows the existing popup instead of switching
        // type.
        if (null == mPopup) {
            mPopup = new GridPopup(mContext, itemLayout);
            initPopup();
        }
        mPopup.show();
    }
    /**
     * Display a LIST popup menu
     */
    public void showList() {
        if (null == mPopup) {
            mPopup = new ListPopup(mContext);
            initPopup();
        }
        mPopup.show();
    }
    /**
     * Initialize a popup that's either GRID or LIST with the same info
     */
    private void initPopup() {
        mPopup.setOnDismissListener(this);
        mPopup.setAdapter(mListAdapter);
        mPopup.setAnchorView(mAnchorView);
        mPopup.setOnItemClickListener(mItemClickListener);
        // The layout listener is added only once. onDismiss removes it and clears the field, so
        // the next initPopup adds it again.
        if (null == mTreeObserver) {
            mTreeObserver = mAnchorView.getViewTreeObserver();
            mTreeObserver.addOnGlobalLayoutListener(this);
        }
        // Added on every initPopup and removed in onDismiss, so each registration pairs with a
        // dismissal.
        mAnchorView.addOnAttachStateChangeListener(this);
    }
    /**
     * If popup is showing, dismiss the popup.
     */
    public void dismiss() {
        if (isShowing()) {
            mPopup.dismiss();
        }
    }
    @Override
    public void onViewAttachedToWindow(View v) {
        // ignore
    }
    @Override
    public void onViewDetachedFromWindow(View v) {
        // Closing the popup when the anchor leaves its window keeps the popup from outliving the
        // view it hangs from.
        dismiss();
    }
    /**
     * Set a listener to receive a callback when one of the items in the popup
     * menu has been clicked.
     * @param listener Listener to notify when the popup is clicked.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }
    /**
     * Popup is dismissed. Clear internal variable and make sure
     * the view tree is also handled in this aspect.
     */
    @Override
    public void onDismiss() {
        // Clearing the popup makes isShowing false and lets the next show build a fresh popup.
        // This is needed because GridPopup.dismiss drops its grid. The popup first lets go of the
        // adapter, which the next popup is given again, so the adapter keeps no observer of it.
        mPopup.setAdapter(null);
        mPopup = null;
        disable();
        if (null != mTreeObserver) {
            // A stored ViewTreeObserver dies when the anchor's tree changes, and removing a
            // listener from a dead one throws IllegalStateException. The live observer is
            // therefore fetched again from the anchor.
            if (!mTreeObserver.isAlive()) {
                mTreeObserver = mAnchorView.getViewTreeObserver();
            }
            mTreeObserver.removeGlobalOnLayoutListener(this);
            mTreeObserver = null;
        }
        mAnchorView.removeOnAttachStateChangeListener(this);
    }
    /**
     * True if popup is showing, false otherwise.
     * @return True if popup is showing, false otherwise
     */
    public boolean isShowing() {
        return (null != mPopup && mPopup.isShowing());
    }
    /**
     * This method will be invoked when a key event is dispatched to this view.
     * @param v The view the key has been dispatched to.
     * @param keyCode The code for the physical key that was pressed
     * @param event The KeyEvent object containing full information about the
     *        event.
     * @return True if the listener has consumed the event, false otherwise.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only the release of the menu key is consumed. Its press and all other keys pass through.
        if (KeyEvent.ACTION_UP == event.getAction()) {
            if (KeyEvent.KEYCODE_MENU == keyCode) {
                dismiss();
                handled = true;
            }
        }
        return handled;
    }
    /**
     * Callback method to be invoked when the global layout state or the
     * visibility of views within the view tree changes. Does nothing, here
     * to fill the GlobalLayoutListner interface.
     */
    @Override
    public void onGlobalLayout() {
        // nothing to do
    }
    @Override
    public void onOrientationChanged(int orientation) {
        // Fires for every orientation value the sensor reports while enabled, so tilting the
        // device closes the popup.
        dismiss();
    }
    /**
     * Implementation of {@link Popup} to display data in a grid
     */
    private class GridPopup implements Popup, View.OnLayoutChangeListener {
        private ListAdapter mAdapter;
        private View mDropDownAnchorView;
        private PopupWindow mPopup;
        private DropDownGridView mDropDownGrid;
        private DataSetObserver mObserver;
        private Rect mTempRect = new Rect();
        private DisplayMetrics mDisplayMetrics;
        /**
         * View listener implementation used to catch layout changes in a views layout. On
         * the first layout, check if the popup fits on screen and move it if it doesn't.
         * @param v View whose layout is changed
         * @param left The new value of the view (left) layout
         * @param top The new value of the view (top) layout
         * @param right The new value of the view (right) layout
         * @param bottom The new value of the view (bottom) layout
         * @param oldLeft The old value of the view (left) layout
         * @param oldTop The old value of the view (top) layout
         * @param oldRight The old value of the view (right) layout
         * @param oldBottom The old value of the view (bottom) layout
         */
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                int oldTop, int oldRight, int oldBottom) {
             // Only check the position on the first layout
            if (0 != oldRight || 0 != oldBottom) {
                // Zero old right and bottom mean the grid's first layout. Any later layout keeps
                // the popup where it is.
                return;
            }
            int offsetX = 0;
            int offsetY = 0;
            int[] location = new int[2];
            mDropDownAnchorView.getLocationOnScreen(location);
            // The available space runs from the anchor's screen position to the display's right
            // and bottom edges.
            int availableWidth = mDisplayMetrics.widthPixels - location[0];
            int availableHeight = mDisplayMetrics.heightPixels - location[1];
            // mTempRect holds the background padding filled in by setContentWidth, or zeros when
            // there is no background.
            int width = right - left + mTempRect.left + mTempRect.right;
            // The anchor's height counts because the drop-down opens below it.
            int height = bottom - top + mTempRect.bottom + mTempRect.top
                    + mDropDownAnchorView.getHeight();
            // Shifts the popup left by the overflow. Example: a display 1080 wide with the anchor
            // at x 800 leaves 280. A 300 wide grid with 10 padding each side needs 320, so offsetX
            // is -40.
            if (availableWidth < width) {
                offsetX = availableWidth - width;
            }
            // Moves the popup up by its own height plus the anchor's, which places it above the
            // anchor. Example: a display 1920 high with the anchor at y 1700 leaves 220. A 200
            // high grid with a 50 high anchor needs 250, so offsetY is -250.
            if (availableHeight < height) {
                offsetY = -height;
            }
             /* Check if anything has been changed */
            if (0 != offsetX || 0 != offsetY) {
                // Updated only when an offset applies, so a popup that fits stays where
                // showAsDropDown put it.
                mPopup.update(getAnchorView(), offsetX, offsetY, WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
        /**
         * Initialize a Grid popup.
         * @param context Application context.
         * @param dropDownLayout to use for the menu
         */
        public GridPopup(Context context, int dropDownLayout) {
            mDisplayMetrics = context.getResources().getDisplayMetrics();
            mPopup = new PopupWindow(context, null, android.R.attr.popupMenuStyle, 0);
            mPopup.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            mPopup.setOutsideTouchable(true);
            // Clipping is off so the window may reach past the screen edges. onLayoutChange pulls
            // it back when it would not fit.
            mPopup.setClippingEnabled(false);
            View contentView = LayoutInflater.from(context).inflate(dropDownLayout, null);
            mPopup.setContentView(contentView);
            // The layout must hold a DropDownGridView with id android.R.id.list, because the cast
            // and every call below depend on it.
            mDropDownGrid = (DropDownGridView) contentView.findViewById(android.R.id.list);
            mDropDownGrid.setVerticalFadingEdgeEnabled(true);
            mDropDownGrid.setFocusable(true);
            mDropDownGrid.setFocusableInTouchMode(true);
            mDropDownGrid.addOnLayoutChangeListener(this);
            mDropDownGrid.setOnKeyListener(PopupPicker.this);
            mDropDownGrid.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // -1 is ListView.INVALID_POSITION. A real selection makes the highlight
                    // visible again.
                    if (ListView.INVALID_POSITION != position) {
                        DropDownGridView dropDownList = mDropDownGrid;
                        if (null != dropDownList) {
                            // Make sure that we don't keep any hidden list state from earlier, on the
                            // next layout pass.
                            dropDownList.mListSelectionHidden = false;
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // nothing to do here
                }
            });
            // Uses the width declared by the grid's layout, plus the background padding.
            setContentWidth(mDropDownGrid.getLayoutParams().width);
        }
        /**
         * Set the adapter that supplies the data to be displayed.
         * @param adapter Adapter supplying items to be displayed
         */
        @Override
        public void setAdapter(ListAdapter adapter) {
            // The observer is made once and moved from the old adapter to the new one. After a
            // swap, only the new adapter is registered.
            if (null == mObserver) {
                mObserver = new PopupDataSetObserver();
            } else if (null != mAdapter) {
                mAdapter.unregisterDataSetObserver(mObserver);
            }
            mAdapter = adapter;
            if (null != mAdapter) {
                adapter.registerDataSetObserver(mObserver);
            }
            mDropDownGrid.setAdapter(mAdapter);
        }
        /**
         * Set the width of the content.
         * @param width to use for the popup menu
         */
        public void setContentWidth(int width) {
            // Fills mTempRect with the background padding, which onLayoutChange reuses.
            Drawable popupBackground = mPopup.getBackground();
            if (null != popupBackground) {
                popupBackground.getPadding(mTempRect);
                mPopup.setWidth(width + mTempRect.left + mTempRect.right);
            } else {
                mPopup.setWidth(width);
            }
        }
        /**
         * Get the view to which to anchor the popup menu.
         *
         * @return The view to which to anchor the popup menu.
         */
        public View getAnchorView() {
            return mDropDownAnchorView;
        }
        /**
         * Set the view to which to anchor the popup menu.
         *
         * @param anchorView The view to which to anchor the popup menu.
         */
        @Override
        public void setAnchorView(View anchorView) {
            mDropDownAnchorView = anchorView;
        }
        /**
         * Set a listener to receive a callback when one of the items in the popup
         * menu has been clicked.
         *
         * @param clickListener Listener to notify when the popup is clicked.
         */
        @Override
        public void setOnItemClickListener(OnItemClickListener clickListener) {
            mDropDownGrid.setOnItemClickListener(clickListener);
        }
        /**
         * Show the popup below the anchor view, or update it if already showing.
         */
        @Override
        public void show() {
            // When already showing, the popup is repositioned against the anchor instead of
            // opening a second window.
            if (mPopup.isShowing()) {
                mPopup.update(getAnchorView(), ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                mPopup.showAsDropDown(getAnchorView());
                // A newly opened popup starts with no selected item. In touch mode the highlight
                // is hidden as well.
                mDropDownGrid.setSelection(ListView.INVALID_POSITION);
                if (mDropDownGrid.isInTouchMode()) {
                    clearListSelection();
                }
            }
        }
        /**
         * Hide the popup menu and return to the idle state.
         */
        @Override
        public void dismiss() {
            // The content is detached and the grid dropped, so this instance is not shown again.
            // PopupPicker's onDismiss clears its reference, and the next show builds a new one.
            mPopup.dismiss();
            mPopup.setContentView(null);
            mDropDownGrid = null;
        }
        /**
         * Set a listener to be called when the popup is dismissed.
         *
         * @param listener Listener that will be notified when the popup is dismissed.
         */
        @Override
        public void setOnDismissListener(OnDismissListener listener) {
            mPopup.setOnDismissListener(listener);
        }
        /**
         * Clear the current list selection
         */
        public void clearListSelection() {
            final DropDownGridView list = mDropDownGrid;
            if (null != list) {
                // Clear the selection and re-layout the list
                list.mListSelectionHidden = true;
                list.requestLayout();
            }
        }
        /**
         * Return popup status
         *
         * @return True if popup is showing, false otherwise
         */
        @Override
        public boolean isShowing() {
            return mPopup.isShowing();
        }
        /**
         * Observer when the attached adapter content changes
         */
        private class PopupDataSetObserver extends DataSetObserver {
            @Override
            public void onChanged() {
                // Showing again updates the window so its size follows the new content. A hidden
                // popup is left alone.
                if (isShowing()) {
                    // Resize the popup to fits on content.
                    show();
                }
            }
            @Override
            public void onInvalidated() {
                dismiss();
            }
        }
    }
    /**
     * Implementation of {@link Popup} to display data in a list
     */
    private class ListPopup extends ListPopupWindow implements Popup {
        private FrameLayout mMeasureParent; // View for measuring maximum width
        private int mPopupMaxWidth; // Maximum popup width
        /**
         * Versatile constructor for building a popup menu.
         *
         * @param context Application context.
         */
        public ListPopup(Context context) {
            super(context);
            final Resources res = context.getResources();
            // Caps the list width at half the display. Example: a display 1080 pixels wide gives a
            // 540 cap.
            mPopupMaxWidth = res.getDisplayMetrics().widthPixels / 2;
            setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        }
        /**
         * Measure the items to be displayed in the popup menu.
         */
        @Override
        public void show() {
            // Width is measured on every show, so content changes are reflected. An empty adapter
            // gives width 0.
            setContentWidth(Math.min(measureContentWidth(), mPopupMaxWidth));
            super.show();
        }
        /**
         * Measure the items and return the maximum width the items can occupy.
         *
         * @return The maximum width the items in the popup will occupy.
         */
        private int measureContentWidth() {
            int maxWidth = 0;
            View itemView = null;
            int itemType = 0;
            // Unspecified specs measure each item at its natural size, unconstrained by the popup.
            final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            final int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            final int count = mListAdapter.getCount();
            for (int i = 0; i < count; i++) {
                final int positionType = mListAdapter.getItemViewType(i);
                // A recycled view is reused only for items of the same view type. A type change
                // makes getView create a new one.
                if (positionType != itemType) {
                    itemType = positionType;
                    itemView = null;
                }
                if (null == mMeasureParent) {
                    // A parent lets getView inflate items with layout params. It is created once
                    // and kept.
                    mMeasureParent = new FrameLayout(mContext);
                }
                itemView = mListAdapter.getView(i, itemView, mMeasureParent);
                itemView.measure(widthMeasureSpec, heightMeasureSpec);
                maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
            }
            return maxWidth;
        }
    }
}
