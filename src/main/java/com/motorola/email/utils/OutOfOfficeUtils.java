package com.motorola.email.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.motorola.email.R;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executor;

/**
 * Helpers for the out-of-office screen: date and time parts in the device's time zone, their
 * display, the reply-to picker and the preference-style rows (layout oof_preference: title,
 * summary and a widget frame for an optional check box).
 */
public class OutOfOfficeUtils {
    /** The screen's load and save tasks run here, off the serial default executor. */
    public static final Executor THREAD_POOL_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

    public interface OnOptionSelectedListener {
        void onOptionSelected(OptionItemData itemData);
    }

    /** A picked reply-to option: 0 anyone, 1 only the account's contacts. */
    public static class OptionItemData {
        public int optionType;

        public OptionItemData(int optionType) {
            this.optionType = optionType;
        }
    }

    /** Month is 0-based, as DatePicker gives it. */
    public static long getTimeInMilliseconds(int year, int month, int day, int hour, int minute) {
        final Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    private static int get(Date date, int field) {
        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(field);
    }

    public static int getYear(Date date) {
        return get(date, Calendar.YEAR);
    }

    public static int getMonth(Date date) {
        return get(date, Calendar.MONTH);
    }

    public static int getDay(Date date) {
        return get(date, Calendar.DAY_OF_MONTH);
    }

    public static int getHour(Date date) {
        return get(date, Calendar.HOUR_OF_DAY);
    }

    public static int getMinute(Date date) {
        return get(date, Calendar.MINUTE);
    }

    public static boolean is24Hour(Context context) {
        return DateFormat.is24HourFormat(context);
    }

    public static String getFormattedDate(Date date, Context context) {
        return DateFormat.getMediumDateFormat(context).format(date);
    }

    public static String getFormattedTime(Date date, Context context) {
        return DateFormat.getTimeFormat(context).format(date);
    }

    /** Shows the two reply-to options, option 2 formatted with formatArgs; a pick closes it. */
    public static AlertDialog showOOFReplyToPicker(Context context, int checkedIndex,
            String[] formatArgs, final OnOptionSelectedListener listener) {
        final String[] options = {
                context.getString(R.string.motorola_ooo_reply_to_picker_option1),
                String.format(context.getString(R.string.motorola_ooo_reply_to_picker_option2),
                        (Object[]) formatArgs) };
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.motorola_ooo_reply_to)
                .setSingleChoiceItems(options, checkedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onOptionSelected(new OptionItemData(which));
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }

    /** A row for parent (not yet added to it), with the check box in its widget frame if given. */
    public static View inflatePreference(LayoutInflater inflater, ViewGroup parent,
            CheckBox widget) {
        final View row = inflater.inflate(R.layout.oof_preference, parent, false);
        if (widget != null) {
            ((ViewGroup) row.findViewById(R.id.widget_frame)).addView(widget);
        }
        return row;
    }

    public static void setPreferenceTitle(View row, int resId) {
        ((TextView) row.findViewById(R.id.title)).setText(resId);
    }

    public static void setPreferenceSummary(View row, int resId) {
        setPreferenceSummary(row, row.getContext().getString(resId));
    }

    public static void setPreferenceSummary(View row, CharSequence summary) {
        ((TextView) row.findViewById(R.id.summary)).setText(summary);
    }

    public static void setPreferenceEnabled(View row, CheckBox widget, boolean enabled) {
        row.setEnabled(enabled);
        row.findViewById(R.id.title).setEnabled(enabled);
        row.findViewById(R.id.summary).setEnabled(enabled);
        if (widget != null) {
            widget.setEnabled(enabled);
        }
    }

    public static void toogleView(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
