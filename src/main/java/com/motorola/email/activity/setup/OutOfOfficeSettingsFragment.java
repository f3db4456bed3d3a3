/*
 * Lets the user view and edit an account's out-of-office auto-reply settings. OOOGetTask fetches
 * the settings through the service proxy on a background executor. Preference-style rows built in
 * onCreateView then show them. The save task sends them back when Done is pressed. Both tasks
 * report to reportProgress. It records the latest state and, while the fragment is attached, shows
 * a progress dialog, an error dialog or the loaded data, or closes the screen; onResume replays
 * that state. All row listeners, pickers and the input dialog edit the one shared mOoo object in
 * place, so it must be loaded or restored before any of them runs.
 */
package com.motorola.email.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.android.email.activity.UiUtilities;
import com.android.emailcommon.Logging;
import com.android.emailcommon.utility.Utility;
import com.android.mail.providers.Account;
import com.motorola.email.R;
import com.motorola.email.utils.OutOfOfficeUtils;
import com.motorola.emailcommon.service.OutOfOfficeSettings;
import com.motorola.exchange.service.MotoExchangeServiceProxy;

import java.util.Date;

/**
 * The fragment is also the click listener for the Cancel and Done buttons. Its three nested
 * DialogFragments reach back to it through their target fragment.
 */
public class OutOfOfficeSettingsFragment extends Fragment implements
View.OnClickListener{

    /**
     * Argument key for the Account parcelable that ofTopLevelTree stores and onCreate reads; that
     * account supplies both the e-mail address shown in the reply-to text and the URI whose id is
     * sent to the service.
     */
    public static final String ARG_CURRENT_ACCOUNT = "arg-current-account";
    
    public static final String BUNDLE_KEY_ACCOUNT_NAME = "OutOfOfficeSettingsFragment.account_name";
    public static final String BUNDLE_KEY_ACCOUNT_ID = "OutOfOfficeSettingsFragment.account_id";
    /**
     * Saved in onSaveInstanceState and put back as the activity title in onCreate when a saved
     * state is present.
     */
    private static final String BUNDLE_KEY_ACTIVITY_TITLE = "OutOfOfficeSettingsFragment.title";
    /**
     * Holds the edited settings across recreation, so changes not yet saved are not lost.
     */
    public static final String BUNDLE_KEY_OOO = "OutOfOfficeSettingsFragment.ooo";

    /**
     * Values for mState. STATE_START means nothing has been reported yet, so onResume has nothing
     * to replay. The next two are in-progress states, drawn by DialogManager. The last four are
     * results of a load or a save, handled by the other branches of reportProgress.
     */
    private static final int STATE_START = 0;
    private static final int STATE_GET_OOO_INFORMATION = 1;
    private static final int STATE_SAVE_OOO_INFORMATION = 2;
    private static final int STATE_GET_SETTINGS_OK = 3;
    private static final int STATE_GET_SETTINGS_FAILED = 4;
    private static final int STATE_SAVE_SETTINGS_OK = 5;
    private static final int STATE_SAVE_SETTINGS_FAILED = 6;

    /**
     * Passed as the target request code of InputDialogManager, which hands it back to
     * onInputDialogDone; it picks both the dialog title and which message is written.
     */
    public static final int INPUT_MSG_INSIDE = 0;
    public static final int INPUT_MSG_OUTSIDE = 1;

    private long mAccountId;
    private String mAccountName;
    /**
     * Set and cleared by onAttach and onDetach. reportProgress checks it before touching the
     * FragmentManager, and while detached it only records the state for onResume to replay.
     */
    private boolean mAttached;
    /**
     * Set to the hosting activity in onCreateView; the pickers and the date and time formatting
     * use it.
     */
    private Context mContext;
    /**
     * The settings being edited. It is null until a load succeeds or a saved state is restored.
     * Listeners change it in place, and the save task sends this same object.
     */
    private OutOfOfficeSettings mOoo;

    /**
     * Cached progress dialog fragment; it may be null after recreation, so reportProgress and
     * recoverAndDismissDialogManager look it up again by tag.
     */
    private DialogManager mDialogManager;
    /**
     * Error details are kept with mState so a replay from onResume can show the same error dialog
     * again.
     */
    private String mErrorMessage;
    private int mErrorStringId;
    /**
     * Task references let onDestroy cancel them. Because the instance is retained, a non-null
     * mOOOGetTask also stops onActivityCreated from starting a second load.
     */
    private OOOGetTask mOOOGetTask;
    private OOOSaveTask mOOOSaveTask;
    /**
     * A plain Dialog rather than a fragment, so onPause dismisses it instead of leaving it tied to
     * a stopping activity.
     */
    private Dialog mReplyToDialog;
    private int mState;
    /**
     * These three checkboxes are made non-clickable in onCreateView; the row click listeners
     * toggle them and copy the new value into mOoo.
     */
    private CheckBox mEnableOoo;
    private CheckBox mEnableSchedule;
    private CheckBox mEnableExternalReply;
    private View mInsideOrgMsgView;
    private View mOutsideOrgMsgView;
    private ViewGroup mOutsideOrgMsg;
    private View mReplyToView;
    private View mStartDateView;
    private View mStartHourView;
    private View mEndDateView;
    private View mEndHourView;
    private View mEnableExternalReplyView;
    private View mEnableScheduleView;

    /**
     * The row for the internal message opens the text input dialog with the inside request code.
     */
    private View.OnClickListener mOnInsideOrgMsgClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            showInputDialog(INPUT_MSG_INSIDE);
        }
    };
    
    /**
     * The row for the external message opens the same input dialog with the outside request code.
     */
    private View.OnClickListener mOnOutsideOrgMsgClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            showInputDialog(INPUT_MSG_OUTSIDE);
        }
    };
    
    /**
     * Read from the fragment arguments in onCreate. Its URI gives the numeric account id that both
     * tasks use.
     */
    private Account mCurrentAccount;
    
    /**
     * The four picker dialogs are kept so that each set-listener and onDestroy can dismiss them
     * and clear the reference.
     */
    private DatePickerDialog mStartDatePickerDialog = null;
    private DatePickerDialog mEndDatePickerDialog = null;
    private TimePickerDialog mStartTimePickerDialog = null;
    private TimePickerDialog mEndTimePickerDialog = null;
    /* date and time pickers will configure a startTime and endTime 
     * for when the email is automaticaly responded.
     * 
     * when the user hit the 'enable schedule', all of the
     * pickers became visible.
     *  
     * data object will be configured with the values showed
     * in the pickers.
     **/

    private final DatePickerDialog.OnDateSetListener mStartDateSetListener = new DatePickerDialog.OnDateSetListener() {
        // Keeps the hour and minute of the current start and combines them with the picked date.
        // Example: with a start on the 3rd at 09:30 and an end on the 10th, picking the 12th gives
        // the 12th at 09:30, which is not before the end. It is rejected, so mOoo and the
        // summaries stay as they were. The dialog is dismissed either way.
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Date start = mOoo.getStartTime();
            
            Long newStartDate = OutOfOfficeUtils.getTimeInMilliseconds(year, month, day, OutOfOfficeUtils.getHour(start), OutOfOfficeUtils.getMinute(start));
            if (isStartDateValid(newStartDate)) {
                mOoo.setStartTime(newStartDate);
                updateUiScheduleValues();
            }
            
            if (mStartDatePickerDialog != null){
                mStartDatePickerDialog.dismiss();
                mStartDatePickerDialog = null;
            }
        }
    };
    private final TimePickerDialog.OnTimeSetListener mStartTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        // Keeps the start's year, month and day and replaces only the hour and minute. The result
        // goes through the same before-end check as a date change.
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Date start = mOoo.getStartTime();

            Long newStartDate = OutOfOfficeUtils.getTimeInMilliseconds(OutOfOfficeUtils.getYear(start), OutOfOfficeUtils.getMonth(start), OutOfOfficeUtils.getDay(start), hourOfDay, minute);
            if (isStartDateValid(newStartDate)) {
                mOoo.setStartTime(newStartDate);
                updateUiScheduleValues();
            }
            if (mStartTimePickerDialog != null){
                mStartTimePickerDialog.dismiss();
                mStartTimePickerDialog = null;
            }
        }
    };
    
    private final DatePickerDialog.OnDateSetListener mEndDateSetListener = new DatePickerDialog.OnDateSetListener() {
        // Keeps the end's hour and minute with the new date. It is accepted only when it is later
        // than the start and not earlier than the current clock time.
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Date end = mOoo.getEndTime();
            Long newEndDate = OutOfOfficeUtils.getTimeInMilliseconds(year, month, day, OutOfOfficeUtils.getHour(end), OutOfOfficeUtils.getMinute(end));

            if (isEndDateValid(newEndDate)) {
                mOoo.setEndTime(newEndDate);
                updateUiScheduleValues();
            }
            if (mEndDatePickerDialog != null){
                mEndDatePickerDialog.dismiss();
                mEndDatePickerDialog = null;
            }
        }
    };
    private final TimePickerDialog.OnTimeSetListener mEndTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        // Replaces only the end's hour and minute. The same later-than-start and not-in-the-past
        // rule from isEndDateValid decides whether mOoo changes.
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Date end = mOoo.getEndTime();

            Long newEndDate = OutOfOfficeUtils.getTimeInMilliseconds(OutOfOfficeUtils.getYear(end), OutOfOfficeUtils.getMonth(end), OutOfOfficeUtils.getDay(end), hourOfDay, minute);
            if (isEndDateValid(newEndDate)) {
                mOoo.setEndTime(newEndDate);
                updateUiScheduleValues();
            }
            if (mEndTimePickerDialog != null){
                mEndTimePickerDialog.dismiss();
                mEndTimePickerDialog = null;
            }
        }
    };

    /**
     * A new reply-to picker is built on every click, so it always opens on the current
     * isExternalAnyone choice.
     */
    private View.OnClickListener mOnReplyToClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            mReplyToDialog = getReplyToPickerDialog();
            mReplyToDialog.show();
        }
    };

    /**
     * The checkbox cannot take clicks itself, so the row toggles it. The new value is written to
     * mOoo, then the other rows are enabled or disabled to match.
     */
    private View.OnClickListener mOnOooEnableClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            mEnableOoo.toggle();
            mOoo.setEnabled(mEnableOoo.isChecked());
            updateUiEnabled(mEnableOoo.isChecked());
        }
    };

    /**
     * Writes the time-based flag and shows or hides the four start and end rows to match.
     */
    private View.OnClickListener mOnEnableScheduleClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            mEnableSchedule.toggle();
            mOoo.setTimeBased(mEnableSchedule.isChecked());
            updateUiScheduleView(mEnableSchedule.isChecked());
        }
    };

    /**
     * The date picker starts on the current start date; its result arrives in
     * mStartDateSetListener.
     */
    private View.OnClickListener mOnStartDateClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Date start = mOoo.getStartTime();
            mStartDatePickerDialog = new DatePickerDialog(mContext, mStartDateSetListener, OutOfOfficeUtils.getYear(start), OutOfOfficeUtils.getMonth(start), OutOfOfficeUtils.getDay(start));
            mStartDatePickerDialog.show();
        }
    };

    /**
     * The time picker starts on the current start time. The 24-hour choice comes from
     * OutOfOfficeUtils.is24Hour for the current context.
     */
    private View.OnClickListener mOnStartHourClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Date start = mOoo.getStartTime();
            mStartTimePickerDialog = new TimePickerDialog(mContext, mStartTimeSetListener, OutOfOfficeUtils.getHour(start), OutOfOfficeUtils.getMinute(start), OutOfOfficeUtils.is24Hour(mContext));
            mStartTimePickerDialog.show();
        }
    };

    /**
     * Opens a date picker seeded from the current end date; mEndDateSetListener validates the
     * picked value.
     */
    private View.OnClickListener mOnEndDateClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Date end  = mOoo.getEndTime();
            mEndDatePickerDialog = new DatePickerDialog(mContext, mEndDateSetListener, OutOfOfficeUtils.getYear(end), OutOfOfficeUtils.getMonth(end), OutOfOfficeUtils.getDay(end));
            mEndDatePickerDialog.show();
        }
    };

    /**
     * Opens a time picker seeded from the current end time, with the same 24-hour choice as the
     * start picker.
     */
    private View.OnClickListener mOnEndHourClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Date end  = mOoo.getEndTime();
            mEndTimePickerDialog = new TimePickerDialog(mContext, mEndTimeSetListener, OutOfOfficeUtils.getHour(end), OutOfOfficeUtils.getMinute(end), OutOfOfficeUtils.is24Hour(mContext));
            mEndTimePickerDialog.show();
        }
    };

    /**
     * Turning external replies off also clears the anyone flag, so turning them on again starts on
     * the second reply-to option. The reply-to and external message rows are then shown or hidden.
     */
    private View.OnClickListener mOnEnableExternalReplyClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            mEnableExternalReply.toggle();
            mOoo.setExternalEnabled(mEnableExternalReply.isChecked());
            if(!mEnableExternalReply.isChecked()) {
                mOoo.setExternalAnyone(false);
            }
            updateUiExternalReply();
        }
    };
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAttached = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utility.cancelTaskInterrupt(mOOOGetTask);
        Utility.cancelTaskInterrupt(mOOOSaveTask);
        mOOOGetTask = null;
        mOOOSaveTask = null;
        if (mStartDatePickerDialog != null){
            mStartDatePickerDialog.dismiss();
            mStartDatePickerDialog = null;
        }
        if (mStartTimePickerDialog != null){
            mStartTimePickerDialog.dismiss();
            mStartTimePickerDialog = null;
        }
        if (mEndDatePickerDialog != null){
            mEndDatePickerDialog.dismiss();
            mEndDatePickerDialog = null;
        }
        if (mEndTimePickerDialog != null){
            mEndTimePickerDialog.dismiss();
            mEndTimePickerDialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mReplyToDialog != null) {
            mReplyToDialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(BUNDLE_KEY_ACTIVITY_TITLE, (String) getActivity().getTitle());
        outState.putParcelable(BUNDLE_KEY_OOO, mOoo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);


        // The arguments must hold the account; without it the following getEmailAddress call
        // fails.
        mCurrentAccount = getArguments().getParcelable(ARG_CURRENT_ACCOUNT);
        mAccountName = mCurrentAccount.getEmailAddress();
        if (savedInstanceState != null) {
            mOoo = savedInstanceState.getParcelable(BUNDLE_KEY_OOO);
            getActivity().setTitle(savedInstanceState.getString(BUNDLE_KEY_ACTIVITY_TITLE));
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Start loading the out of office settings.
         if (mOOOGetTask == null) {
             mOOOGetTask = (OOOGetTask) new OOOGetTask(mAccountId).executeOnExecutor(OutOfOfficeUtils.THREAD_POOL_EXECUTOR);
         }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mOoo != null) {
            updateUi();
        }

        if (mState != STATE_START) {
            reportProgress(mState, mErrorStringId, mErrorMessage, mOoo);
        }
    }

    /**
     * The central state machine, called on the UI thread by both tasks and by onResume. The state
     * and error are always recorded. Failures dismiss the progress dialog and show one
     * ErrorDialog. A successful load adopts the result and reveals the settings view. A successful
     * save closes the screen. The two in-progress states create or update the progress dialog.
     */
    public void reportProgress(int newState, int errorStringId, String errorMessage, OutOfOfficeSettings oooResult) {
        mState = newState;
        mErrorStringId = errorStringId;
        mErrorMessage = errorMessage;

        if (mAttached) {
            FragmentManager fm = getFragmentManager();
            switch (newState) {
                case STATE_GET_SETTINGS_FAILED:
                case STATE_SAVE_SETTINGS_FAILED:
                    recoverAndDismissDialogManager();
                    // The tag lookup stops a replay from onResume from stacking a second error
                    // dialog on one already showing.
                    if (fm.findFragmentByTag(ErrorDialog.TAG) == null) {
                        ErrorDialog errorDialog = ErrorDialog.newInstance(this, mErrorStringId,
                                mErrorMessage);
                        // commit can throw IllegalStateException once the activity has saved its
                        // state; it is logged here instead of crashing, and the recorded state is
                        // replayed later.
                        try {
                            fm.beginTransaction().add(errorDialog, ErrorDialog.TAG).commit();
                        } catch (IllegalStateException e) {
                            Log.e(Logging.LOG_TAG, "OutOfOfficeSettingsFragment failed to show "
                                    + ErrorDialog.TAG);
                            e.printStackTrace();
                        }
                    }
                    break;
                case STATE_GET_SETTINGS_OK:
                    // On a replay from onResume oooResult is mOoo itself, so the same object is
                    // applied again. A null result changes nothing.
                    if (oooResult != null) {
                        mOoo = oooResult;
                        // The settings container is made visible here, on a successful load.
                        View view = getView().findViewById(R.id.ooo_settings_view);
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        updateUi();
                        recoverAndDismissDialogManager();
                        Log.i(Logging.LOG_TAG, "OutOfOfficeSettingsFragment obtained OOO:" + mOoo.toString());
                    }
                    break;
                case STATE_SAVE_SETTINGS_OK:
                    recoverAndDismissDialogManager();
                    finishFragment();
                    break;
                default:
                    // Reached for the two in-progress states. An existing dialog found by tag only
                    // has its message changed; otherwise a new one is added, with the state as its
                    // request code.
                    mDialogManager = (DialogManager) fm.findFragmentByTag(DialogManager.TAG);
                    if (mDialogManager == null) {
                        mDialogManager = DialogManager.newInstance(this, mState);
                        fm.beginTransaction().add(mDialogManager, DialogManager.TAG).commit();
                    } else {
                        mDialogManager.updateProgress(mState);
                    }
                    break;
            }
        }
    }

    /**
     * Sends the current mOoo on a background executor. The result comes back through
     * OOOSaveTask.onPostExecute into reportProgress.
     */
    public void saveSettings() {
        Log.i(Logging.LOG_TAG, "OutOfOfficeSettingsFragment saveSettings:" + mOoo.toString());
        mOOOSaveTask = (OOOSaveTask) new OOOSaveTask(mAccountId).executeOnExecutor(OutOfOfficeUtils.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Leaves the screen by simulating a back press on the host activity. When the fragment has no
     * activity it does nothing.
     */
    private final void finishFragment() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }
    
    /**
     * The picker receives the preselected index, 0 when replies go to anyone and 1 otherwise, plus
     * the account address as a format argument. Choosing option 0 sets the anyone flag, any other
     * option clears it, and the summary is redrawn.
     */
    private Dialog getReplyToPickerDialog() {
        OutOfOfficeUtils.OnOptionSelectedListener optionListener = new OutOfOfficeUtils.OnOptionSelectedListener() {

            @Override
            public void onOptionSelected(OutOfOfficeUtils.OptionItemData itemData) {
                // option 0 is the "anyone" choice
                mOoo.setExternalAnyone(itemData.optionType == 0);
                updateReplyToSummary();
            }
        };
        String[] formatStr = {mAccountName};
        return OutOfOfficeUtils.showOOFReplyToPicker(mContext, !mOoo.isExternalAnyone() ? 1 : 0, formatStr, optionListener);
    }
    
    /**
     * Only one input dialog exists at a time: while one is tagged in the FragmentManager, further
     * clicks do nothing. A new one is pre-filled with the trimmed current message, and its title
     * is chosen by the request code.
     */
    private void showInputDialog(int requestCode) {
        FragmentManager fm = getFragmentManager();
        InputDialogManager mDialogManager = (InputDialogManager) fm.findFragmentByTag(InputDialogManager.TAG);
        int msgTitle = (requestCode == INPUT_MSG_INSIDE) ? R.string.motorola_ooo_inside_org_summary : R.string.motorola_ooo_outside_org_summary;
        if (mDialogManager == null) {
            mDialogManager = InputDialogManager.newInstance(this, requestCode, msgTitle, R.string.ok, R.string.cancel);
            mDialogManager.setCurrentText((requestCode == INPUT_MSG_INSIDE) ? mOoo.getMessageInternal().trim() : mOoo.getMessageExternal().trim());
            fm.beginTransaction().add(mDialogManager, InputDialogManager.TAG).commit();
        }
    }

    /**
     * Called by InputDialogManager's OK button with the request code it was created with; an
     * unknown code is only logged and mOoo is left unchanged.
     */
    private void onInputDialogDone(Editable inputText, int requestCode) {
        switch (requestCode) {
            case INPUT_MSG_INSIDE:
                mOoo.setMessageInternal(inputText.toString(), 0);
                break;
            case INPUT_MSG_OUTSIDE:
                mOoo.setMessageExternal(inputText.toString(), 0);
                break;
            default:
                Log.d(Logging.LOG_TAG, "OutOfOfficeSettingsFragment onInputDialogDone wrong requestCode");
                break;
        }
    }
    
    /**
     * Falls back to a tag lookup because the cached field is null after recreation.
     * dismissAllowingStateLoss is used because this can run from onResume replays or task
     * callbacks after state has been saved.
     */
    private void recoverAndDismissDialogManager() {
        if (mDialogManager == null) {
            mDialogManager = (DialogManager) getFragmentManager().findFragmentByTag(DialogManager.TAG);
        }
        if (mDialogManager != null) {
            mDialogManager.dismissAllowingStateLoss();
            mDialogManager = null;
        }
    }

    /**
     * Cancelling while loading, or after a failed load, closes the screen because there is nothing
     * to edit. Cancelling during or after a save keeps the screen open, and this method does not
     * stop the save task.
     */
    private void onGetSaveDialogCancel() {
        if (mState == STATE_GET_OOO_INFORMATION || mState == STATE_GET_SETTINGS_FAILED) {
            finishFragment();
        }
    }

    /**
     * After a failed save, the state is rewound to a successful load, so onResume will not show
     * the error again and the user can edit and press Done again. After a failed load the screen
     * closes.
     */
    private void onErrorDialogEditButton() {
        switch (mState) {
            case STATE_SAVE_SETTINGS_FAILED:
                // The user decided to edit data and retry save operation
                mState = STATE_GET_SETTINGS_OK;
                break;
            case STATE_GET_SETTINGS_FAILED:
                finishFragment();
                break;
            default:
                break;
        }
    }

    /**
     * Draws every row from mOoo. It needs the views from onCreateView and a non-null mOoo. The
     * checkboxes are set first, because updateUiExternalReply reads the external checkbox rather
     * than mOoo.
     */
    private void updateUi() {
        mEnableOoo.setChecked(mOoo.isEnabled());
        updateUiEnabled(mOoo.isEnabled());

        updateUiScheduleValues();
        updateUiScheduleView(mOoo.isTimeBased());

        mEnableExternalReply.setChecked(mOoo.isExternalEnabled());
        updateReplyToSummary();
        updateUiExternalReply();
    }
    
    /**
     * Rows that carry a checkbox pass it so it is enabled or disabled with the row; the plain rows
     * pass null.
     */
    private void updateUiEnabled(boolean oooEnabled) {
        OutOfOfficeUtils.setPreferenceEnabled(mEnableScheduleView, mEnableSchedule, oooEnabled);
        
        OutOfOfficeUtils.setPreferenceEnabled(mInsideOrgMsgView, null, oooEnabled);
        OutOfOfficeUtils.setPreferenceEnabled(mEnableExternalReplyView, mEnableExternalReply, oooEnabled);
        
        OutOfOfficeUtils.setPreferenceEnabled(mReplyToView, null, oooEnabled);
        OutOfOfficeUtils.setPreferenceEnabled(mOutsideOrgMsgView, null, oooEnabled);
        
        OutOfOfficeUtils.setPreferenceEnabled(mStartDateView, null, oooEnabled);
        OutOfOfficeUtils.setPreferenceEnabled(mStartHourView, null, oooEnabled);
        OutOfOfficeUtils.setPreferenceEnabled(mEndDateView, null, oooEnabled);
        OutOfOfficeUtils.setPreferenceEnabled(mEndHourView, null, oooEnabled);
    }
    
    /**
     * Writes formatted date and time summaries for both ends of the schedule. The pickers call it
     * after each accepted change.
     */
    private void updateUiScheduleValues() {
        OutOfOfficeUtils.setPreferenceSummary(mStartDateView, OutOfOfficeUtils.getFormattedDate(mOoo.getStartTime(), mContext));
        OutOfOfficeUtils.setPreferenceSummary(mStartHourView, OutOfOfficeUtils.getFormattedTime(mOoo.getStartTime(), mContext));
        OutOfOfficeUtils.setPreferenceSummary(mEndDateView, OutOfOfficeUtils.getFormattedDate(mOoo.getEndTime(), mContext));
        OutOfOfficeUtils.setPreferenceSummary(mEndHourView, OutOfOfficeUtils.getFormattedTime(mOoo.getEndTime(), mContext));
    }
    
    /**
     * Also sets the checkbox, so updateUi can use this method to sync the box from mOoo as well as
     * toggle row visibility.
     */
    private void updateUiScheduleView(boolean schedule) {
        mEnableSchedule.setChecked(schedule);
        
        OutOfOfficeUtils.toogleView(mStartDateView, schedule);
        OutOfOfficeUtils.toogleView(mStartHourView, schedule);
        OutOfOfficeUtils.toogleView(mEndDateView, schedule);
        OutOfOfficeUtils.toogleView(mEndHourView, schedule);
    }
    
    /**
     * The anyone option uses a fixed string; the other option formats the account address into its
     * resource string.
     */
    private void updateReplyToSummary() {
        if (mOoo.isExternalAnyone()) {
            OutOfOfficeUtils.setPreferenceSummary(mReplyToView, R.string.motorola_ooo_reply_to_picker_option1);
        } else {
            OutOfOfficeUtils.setPreferenceSummary(mReplyToView, 
                    String.format(getString(R.string.motorola_ooo_reply_to_picker_option2), mAccountName)); 
        }
    }
    
    /**
     * Visibility follows the checkbox, not mOoo, so callers must update the checkbox first.
     */
    private void updateUiExternalReply() {
        OutOfOfficeUtils.toogleView(mReplyToView, mEnableExternalReply.isChecked());
        OutOfOfficeUtils.toogleView(mOutsideOrgMsgView, mEnableExternalReply.isChecked());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.oof_settings_fragment, container, false);
        ViewGroup prefContainer;
        View prefView;
        mContext = getActivity();
        
        prefContainer = (ViewGroup)view.findViewById(R.id.ooo_enable_container);
        mEnableOoo = new CheckBox(inflater.getContext());
        mEnableOoo.setClickable(false);
        prefView = OutOfOfficeUtils.inflatePreference(inflater, prefContainer, mEnableOoo);
        OutOfOfficeUtils.setPreferenceTitle(prefView, R.string.motorola_ooo_account_settings_label);
        OutOfOfficeUtils.setPreferenceSummary(prefView, R.string.motorola_ooo_account_settings_summary);
        prefView.setOnClickListener(mOnOooEnableClickListener);
        prefContainer.addView(prefView);
        
        prefContainer = (ViewGroup)view.findViewById(R.id.ooo_enable_schedule_container);
        mEnableSchedule = new CheckBox(inflater.getContext());
        mEnableSchedule.setClickable(false);
        mEnableScheduleView = OutOfOfficeUtils.inflatePreference(inflater, prefContainer, mEnableSchedule);
        OutOfOfficeUtils.setPreferenceTitle(mEnableScheduleView, R.string.motorola_ooo_enable_schedule_title);
        OutOfOfficeUtils.setPreferenceSummary(mEnableScheduleView, R.string.motorola_ooo_enable_schedule_summary);
        mEnableScheduleView.setOnClickListener(mOnEnableScheduleClickListener);
        prefContainer.addView(mEnableScheduleView);

        mStartDateView = view.findViewById(R.id.ooo_schedule_start_date_container);
        OutOfOfficeUtils.setPreferenceTitle(mStartDateView, R.string.motorola_ooo_start_date_title);
        mStartDateView.setOnClickListener(mOnStartDateClickListener);

        mStartHourView = view.findViewById(R.id.ooo_schedule_start_hour_container);
        OutOfOfficeUtils.setPreferenceTitle(mStartHourView, R.string.motorola_ooo_start_hour_title);
        mStartHourView.setOnClickListener(mOnStartHourClickListener);

        mEndDateView = view.findViewById(R.id.ooo_schedule_end_date_container);
        OutOfOfficeUtils.setPreferenceTitle(mEndDateView, R.string.motorola_ooo_end_date_title);
        mEndDateView.setOnClickListener(mOnEndDateClickListener);

        mEndHourView = view.findViewById(R.id.ooo_schedule_end_hour_container);
        OutOfOfficeUtils.setPreferenceTitle(mEndHourView, R.string.motorola_ooo_end_hour_title);
        mEndHourView.setOnClickListener(mOnEndHourClickListener);

        
        prefContainer = (ViewGroup)view.findViewById(R.id.ooo_inside_org_msg_container);
        mInsideOrgMsgView = OutOfOfficeUtils.inflatePreference(inflater, prefContainer, null);
        OutOfOfficeUtils.setPreferenceTitle(mInsideOrgMsgView, R.string.motorola_ooo_inside_org_title);
        OutOfOfficeUtils.setPreferenceSummary(mInsideOrgMsgView, R.string.motorola_ooo_inside_org_summary);
        mInsideOrgMsgView.setOnClickListener(mOnInsideOrgMsgClickListener);
        prefContainer.addView(mInsideOrgMsgView);
        
        prefContainer = (ViewGroup)view.findViewById(R.id.ooo_auto_reply_container);
        mEnableExternalReply = new CheckBox(inflater.getContext());
        mEnableExternalReply.setClickable(false);

        mEnableExternalReplyView = OutOfOfficeUtils.inflatePreference(inflater, prefContainer, mEnableExternalReply);
        OutOfOfficeUtils.setPreferenceTitle(mEnableExternalReplyView, R.string.motorola_ooo_auto_reply_title);
        OutOfOfficeUtils.setPreferenceSummary(mEnableExternalReplyView, R.string.motorola_ooo_auto_reply_summary);
        mEnableExternalReplyView.setOnClickListener(mOnEnableExternalReplyClickListener);
        prefContainer.addView(mEnableExternalReplyView);
        
        prefContainer = (ViewGroup)view.findViewById(R.id.ooo_reply_to_container);
        mReplyToView = OutOfOfficeUtils.inflatePreference(inflater, prefContainer, null);
        OutOfOfficeUtils.setPreferenceTitle(mReplyToView, R.string.motorola_ooo_reply_to);
        mReplyToView.setOnClickListener(mOnReplyToClickListener);
        prefContainer.addView(mReplyToView);

        mOutsideOrgMsg = (ViewGroup)view.findViewById(R.id.ooo_outside_org_msg_container);
        mOutsideOrgMsgView = OutOfOfficeUtils.inflatePreference(inflater, mOutsideOrgMsg, null);
        OutOfOfficeUtils.setPreferenceTitle(mOutsideOrgMsgView, R.string.motorola_ooo_outside_org_title);
        OutOfOfficeUtils.setPreferenceSummary(mOutsideOrgMsgView, R.string.motorola_ooo_outside_org_summary);
        mOutsideOrgMsgView.setOnClickListener(mOnOutsideOrgMsgClickListener);
        mOutsideOrgMsg.addView(mOutsideOrgMsgView);
        
        // Cancel and Done are routed to this fragment's onClick.
        UiUtilities.getView(view, R.id.cancel).setOnClickListener(this);
        UiUtilities.getView(view, R.id.done).setOnClickListener(this);
        
        return view;
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.cancel:
                finishFragment();
                break;
            case R.id.done:
                saveSettings();
                break;
        }
    }
    
    /**
     * Loads the settings off the UI thread and returns a two-element array: a result code, then
     * the settings or null. publishProgress makes onProgressUpdate bring up the "retrieving"
     * progress dialog on the UI thread.
     */
    private class OOOGetTask extends AsyncTask<Void, Integer, Object[]> {
        
        final long mAccountId;

        public OOOGetTask(long accountId) {
            mAccountId = accountId;
        }

        @Override
        protected Object[] doInBackground(Void... params) {
            int res = 0;
            OutOfOfficeSettings ooo = null;
            publishProgress(STATE_GET_OOO_INFORMATION);
            MotoExchangeServiceProxy serviceProxy = MotoExchangeServiceProxy.getInstance(getActivity());
            try {
                // The account id sent to the service is the last numeric segment of the account
                // URI, parsed by ContentUris.parseId.
                ooo = serviceProxy.getOofSettings(ContentUris.parseId(mCurrentAccount.uri));
                // Only settings that report their OOF status as updated count as a success, code
                // 1. A not-updated result, or a RemoteException leaving ooo null, yields code 0.
                if (ooo.getIsOOFStatusUpdated()) {
                    res = 1;
                } else {
                    res = 0;
                }
            } catch (RemoteException e) {
                // Error trying to get the OOF settings
            }
            return new Object[] { res, ooo };
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // Code 1 passes the fetched object to reportProgress. Anything else reports a
            // retrieval error with no result.
            if ((Integer) result[0] == 1) {
                reportProgress(STATE_GET_SETTINGS_OK, 0, null, (OutOfOfficeSettings) result[1]);
            } else {
                reportProgress(STATE_GET_SETTINGS_FAILED, R.string.motorola_ooo_error_retrieving, null, null);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // A cancelled task stops reporting progress, so a destroyed fragment gets no new
            // progress dialog.
            if (!isCancelled()) {
                reportProgress(progress[0], 0, null, null);
            }
        }
    }

    /**
     * Sends mOoo off the UI thread and reports either success or a save error. Its progress update
     * shows the "saving" dialog.
     */
    private class OOOSaveTask extends AsyncTask<Void, Integer, Object[]> {
        final long mAccountId;
        public OOOSaveTask(long accountId) {
            mAccountId = accountId;
        }
        @Override
        protected Object[] doInBackground(Void... params) {
            int res = 0;
            publishProgress(STATE_SAVE_OOO_INFORMATION);
            MotoExchangeServiceProxy serviceProxy = MotoExchangeServiceProxy.getInstance(getActivity()); 
            try {
                // The account id from the URI is written into mOoo before sending.
                mOoo.setAccountId(ContentUris.parseId(mCurrentAccount.uri));
                // A return value of 1 means success. Any other value, or a RemoteException that
                // leaves res at 0, is reported as STATE_SAVE_SETTINGS_FAILED.
                res = serviceProxy.setOofSettings(mOoo);
            } catch (RemoteException e) {
                // set has failed
            }
            return new Object[] { res };
        }
        @Override
        protected void onPostExecute(Object[] result) {
            if ((Integer) result[0] == 1) {
                reportProgress(STATE_SAVE_SETTINGS_OK, 0, null, null);
            } else {
                reportProgress(STATE_SAVE_SETTINGS_FAILED, R.string.motorola_ooo_error_saving, null, null);
            }
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Same cancellation guard as the load task; a cancelled save shows no progress dialog.
            if (!isCancelled()) {
                reportProgress(progress[0], 0, null, null);
            }
        }
    }
    
    /**
     * Progress dialog fragment for loading and saving. The target request code carries the state
     * it was created for, which picks the first message; updateProgress changes the message in
     * place.
     */
    public static class DialogManager extends DialogFragment {
        /**
         * Key that keeps the current message across recreation, so a restored dialog shows what it
         * showed before.
         */
        private final String EXTRA_PROGRESS_STRING = "DialogManager.Progress";
        public static final String TAG = "DialogManager";

        private String mProgressString;

        public DialogManager() {
        }

        public static DialogManager newInstance(OutOfOfficeSettingsFragment parentFragment, int progress) {
            DialogManager fragment = new DialogManager();
            fragment.setTargetFragment(parentFragment, progress);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getActivity();
            ProgressDialog dialog;
            if (savedInstanceState != null) {
                mProgressString = savedInstanceState.getString(EXTRA_PROGRESS_STRING);
            }
            if (mProgressString == null) {
                mProgressString = getProgressString(getTargetRequestCode());
            }
            final OutOfOfficeSettingsFragment target = (OutOfOfficeSettingsFragment) getTargetFragment();
            dialog = new ProgressDialog(context);
            dialog.setIndeterminate(true);
            dialog.setMessage(mProgressString);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        target.onGetSaveDialogCancel();
                    }
                });
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            final OutOfOfficeSettingsFragment target = (OutOfOfficeSettingsFragment) getTargetFragment();
            target.onGetSaveDialogCancel();
            super.onCancel(dialog);
        }

        /**
         * The dialog must already exist. The cast holds because ProgressDialog extends
         * AlertDialog.
         */
        public void updateProgress(int progress) {
            mProgressString = getProgressString(progress);
            AlertDialog dialog = (AlertDialog) getDialog();
            dialog.setMessage(mProgressString);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString(EXTRA_PROGRESS_STRING, mProgressString);
        }

        /**
         * Maps the two in-progress states to their strings; the shown callers pass only those two
         * states.
         */
        private String getProgressString(int progress) {
            int stringId = 0;
            switch (progress) {
                case STATE_GET_OOO_INFORMATION:
                    stringId = R.string.motorola_ooo_retrieving;
                    break;
                case STATE_SAVE_OOO_INFORMATION:
                    stringId = R.string.motorola_ooo_saving;
                    break;
            }
            return getActivity().getString(stringId);
        }
    }
    
    /**
     * Error dialog whose message resource and format arguments live in its arguments Bundle, so a
     * recreated dialog shows the same text. OK goes to onErrorDialogEditButton, and cancel goes to
     * onGetSaveDialogCancel.
     */
    public static class ErrorDialog extends DialogFragment {
        private static final String ARGS_MESSAGE_ID = "ErrorDialog.Message.Id";
        private static final String ARGS_MESSAGE_ARGS = "ErrorDialog.Message.Args";
        public static final String TAG = "ErrorDialog";

        public static ErrorDialog newInstance(OutOfOfficeSettingsFragment target, int messageId,
                String... messageArguments) {
            ErrorDialog fragment = new ErrorDialog();
            Bundle arguments = new Bundle();
            arguments.putInt(ARGS_MESSAGE_ID, messageId);
            arguments.putStringArray(ARGS_MESSAGE_ARGS, messageArguments);
            fragment.setArguments(arguments);
            fragment.setTargetFragment(target, 0);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getActivity();
            Bundle arguments = getArguments();
            // The message id stored by newInstance is formatted with the stored arguments through
            // Context.getString.
            int messageId = arguments.getInt(ARGS_MESSAGE_ID);
            Object[] messageArguments = arguments.getStringArray(ARGS_MESSAGE_ARGS);
            final OutOfOfficeSettingsFragment target = (OutOfOfficeSettingsFragment) getTargetFragment();
            return new AlertDialog.Builder(context)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(context.getString(R.string.motorola_ooo_account_settings))
                    .setMessage(context.getString(messageId, messageArguments))
                    .setCancelable(true)
                    .setPositiveButton(context.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dismiss();
                                    target.onErrorDialogEditButton();
                                }
                            })
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            final OutOfOfficeSettingsFragment target = (OutOfOfficeSettingsFragment) getTargetFragment();
            target.onGetSaveDialogCancel();
        }
    }
    
    /**
     * Single-line text editor dialog. Its title and button labels are resource ids held in fields
     * rather than arguments, so onSaveInstanceState and onCreateDialog carry them across
     * recreation. OK returns the text and request code to the target; Cancel does nothing.
     */
    public static class InputDialogManager extends DialogFragment {
        private static final String EXTRA_DIALOG_TITLE      = "InputDialogManager.Title";
        private static final String EXTRA_DIALOG_BT_OK      = "InputDialogManager.BtOk";
        private static final String EXTRA_DIALOG_BT_CANCEL  = "InputDialogManager.BtCancel";
        private static final String EXTRA_DIALOG_TEXT       = "InputDialogManager.Text";
        
        public static final String TAG = "InputDialogManager";

        private int mDialogTitle;
        private int mButtonOk;
        private int mButtonCancel;
        private CharSequence mDialogText;
        private EditText mInput;

        public InputDialogManager() {
        }

        /**
         * The request code is stored as the target request code and comes back in the OK callback.
         */
        public static InputDialogManager newInstance(OutOfOfficeSettingsFragment parentFragment, int requestCode, int dialogTitleRes, int okButtonRes, int cancelButtonRes) {
            InputDialogManager fragment = new InputDialogManager();
            fragment.setTargetFragment(parentFragment, requestCode);
            fragment.mDialogTitle = dialogTitleRes;
            fragment.mButtonOk = okButtonRes;
            fragment.mButtonCancel = cancelButtonRes;
            return fragment;
        }
        
        /**
         * Sets the text to pre-fill; it must be called before the dialog is created, because
         * onCreateDialog reads it.
         */
        public void setCurrentText(CharSequence txt){
            mDialogText = txt;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A saved state replaces the fields, including the text typed so far.
            Context context = getActivity();
            if (savedInstanceState != null) {
                mDialogTitle = savedInstanceState.getInt(EXTRA_DIALOG_TITLE);
                mDialogText = savedInstanceState.getCharSequence(EXTRA_DIALOG_TEXT);
                mButtonOk = savedInstanceState.getInt(EXTRA_DIALOG_BT_OK);
                mButtonCancel = savedInstanceState.getInt(EXTRA_DIALOG_BT_CANCEL);
            }
            final OutOfOfficeSettingsFragment target = (OutOfOfficeSettingsFragment) getTargetFragment();
            mInput = new EditText(context);
            mInput.setText(mDialogText);
            
            AlertDialog.Builder alert = new AlertDialog.Builder(context)
                .setTitle(mDialogTitle)
                .setView(mInput)
                .setPositiveButton(mButtonOk, new DialogInterface.OnClickListener() {
                // The live Editable is passed on; onInputDialogDone copies it into mOoo as a
                // string.
                public void onClick(DialogInterface dialog, int whichButton) {
                    Editable value = mInput.getText();
                    target.onInputDialogDone(value, getTargetRequestCode());
                }
                })
                .setNegativeButton(mButtonCancel, null);
            return alert.create();
        }
        
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt(EXTRA_DIALOG_TITLE, mDialogTitle);
            outState.putCharSequence(EXTRA_DIALOG_TEXT, mInput.getText());
            outState.putInt(EXTRA_DIALOG_BT_OK, mButtonOk);
            outState.putInt(EXTRA_DIALOG_BT_CANCEL, mButtonCancel);
        }
    }
    
    /**
     * Creates the fragment with only the account argument; every other value comes from the load.
     */
    public static OutOfOfficeSettingsFragment ofTopLevelTree(Account account) {
        final OutOfOfficeSettingsFragment fragment = new OutOfOfficeSettingsFragment();

        final Bundle args = new Bundle(3);
        args.putParcelable(ARG_CURRENT_ACCOUNT, account);
        fragment.setArguments(args);

        return fragment;
    }
    
    /**
     * The new start must be strictly before the current end. Example: with the end at 10:00, a
     * start of 10:00 gives a difference of 0 and is rejected; 09:59 is accepted. The current time
     * is not checked here.
     */
    private boolean isStartDateValid(Long newStartDate) {
        return (newStartDate - mOoo.getEndTimeAsLong()) < 0;
    }

    /**
     * The new end must be strictly after the start and not earlier than the current clock time.
     * Example: with the start at 10:00, an end of 09:00 gives a negative difference and is
     * rejected, as is a later end that has already passed.
     */
    private boolean isEndDateValid(Long newEndDate) {
        return ((newEndDate - mOoo.getStartTimeAsLong()) > 0 && (newEndDate >= System.currentTimeMillis())) ;
    }
}
