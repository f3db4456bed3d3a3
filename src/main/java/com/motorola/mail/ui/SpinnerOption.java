package com.motorola.mail.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Spinner;

import com.android.mail.R;
import com.android.mail.providers.UIProvider;

/**
 * Provides options in the spinner that the user can select when they hit sort.
 */
public class SpinnerOption {
    public static enum EntryType { HEADER, ENTRY }

    public final Context context;
    public final EntryType type;
    public final Object value;
    public final String label;
    public final Drawable icon;

    /**
     * Find the option that matches the given value in the passed-in spinner and set the
     * spinner selection.
     *
     * @param spinner the {@link Spinner} to set
     * @param value the option value that we're searching for
     */
    public static void setSpinnerOptionValue(Spinner spinner, Object value) {
        int count = spinner.getCount();
        for (int i = 0; i < count; i++) {
            SpinnerOption so = (SpinnerOption) spinner.getItemAtPosition(i);
            // Header rows are skipped, and only the first matching entry is selected. With no
            // match, the selection is left unchanged. Every item must be a SpinnerOption, and
            // every ENTRY must have a non-null value.
            if (so.type == SpinnerOption.EntryType.ENTRY && so.value.equals(value)) {
                spinner.setSelection(i, true);
                break;
            }
        }
    }

    public SpinnerOption(Context context, EntryType type, Object value, String label) {
        this.context = context;
        this.type = type;
        this.value = value;
        this.label = label;
        // Options built with this constructor have no icon.
        this.icon = null;
    }

    public SpinnerOption(Context context, EntryType type, Object value, String label, Drawable icon) {
        this.context = context;
        this.type = type;
        this.value = value;
        this.label = label;
        this.icon = icon;
    }

    @Override
    public String toString() {
        String text;
        if (type == EntryType.ENTRY) {
            // ENTRY values must be ArrangedBySettings. The ordinal indexes motorola_order_labels,
            // so the array must list labels in enum declaration order; for example, ordinal 2
            // shows the third label. A missing label throws ArrayIndexOutOfBoundsException.
            UIProvider.ArrangedBySettings setting = (UIProvider.ArrangedBySettings) value;
            String[] orderLabel = context.getResources().getStringArray(
                    R.array.motorola_order_labels);
            int pos = setting.ordinal();
            text = orderLabel[pos];
        } else {
            // Headers show their own label; for them, the value is never read.
            text = label;
        }
        return text;
    }
}
