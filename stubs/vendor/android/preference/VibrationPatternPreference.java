package android.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.media.VibrationPatternManager;

/**
 * Stand-in for the device vendor's preference that EmailVibrationPatternManager builds by
 * reflection: a click lists VibrationPatternManager's patterns, and the picked one's id is kept
 * as an int under the preference's key and shown as its summary.
 */
public class VibrationPatternPreference extends Preference {
    private int mPatternId;

    public VibrationPatternPreference(Context context) {
        super(context);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setPatternId(restorePersistedValue ? getPersistedInt(mPatternId) : (Integer) defaultValue);
    }

    public void setPatternId(int id) {
        mPatternId = id;
        persistInt(id);
        final CharSequence[] names = new VibrationPatternManager(getContext()).getPatternNames();
        setSummary(id >= 0 && id < names.length ? names[id] : null);
    }

    @Override
    protected void onClick() {
        new AlertDialog.Builder(getContext()).setTitle(getTitle())
                .setSingleChoiceItems(new VibrationPatternManager(getContext()).getPatternNames(),
                        mPatternId, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (callChangeListener(which)) {
                                    setPatternId(which);
                                }
                                dialog.dismiss();
                            }
                        })
                .show();
    }
}
