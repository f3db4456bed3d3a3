/*
 * Gives optional vibration-pattern support, reached only through reflection on platform classes
 * that may not be present. getVibrationPatternPreference first asks the manager class whether
 * distinctive patterns are available. If they are, it builds and configures a settings Preference
 * under PREFERENCE_KEY_VIBRATION_PATTERN. getPattern reads the pattern id stored under that same
 * key, falling back to a resource default, and asks a manager instance for the pattern. Every
 * failure is swallowed, so both public methods return null when support is absent.
 */
package com.motorola.mail.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.mail.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class EmailVibrationPatternManager {

    /**
     * Serves both as the Preference key and as the shared-preferences key that getPattern reads,
     * which ties the setting to the lookup.
     */
    public static final String PREFERENCE_KEY_VIBRATION_PATTERN = "motorola_vibration_pattern";

    private static final String VIBRATION_PATTERN_MANAGER_CLASS =
            "android.media.VibrationPatternManager";
    private static final String VIBRATION_PATTERN_PREFERENCE_CLASS =
            "android.preference.VibrationPatternPreference";

    private static final String TAG = EmailVibrationPatternManager.class.getSimpleName();

    // Disable debugging on release
    private static boolean DEBUG = false;

    /**
     * Returns null when patterns are unavailable, when either class is missing, when any
     * reflective step throws, or when the constructed object is not a Preference.
     */
    public static Preference getVibrationPatternPreference(Context context) {
        try {
            if (areDistinctivePatternsAvailable(context)) {
                Class<?> vibePatternPrefClazz = Class.forName(VIBRATION_PATTERN_PREFERENCE_CLASS);
                if (vibePatternPrefClazz != null) {
                    Constructor<?> prefCtr = vibePatternPrefClazz.getConstructor(Context.class);
                    Object prefObj = prefCtr.newInstance(context);
                    // The instanceof check guards the cast, so an object of any other type falls
                    // through to the null return.
                    if (prefObj instanceof Preference) {
                        Preference preference = (Preference)prefObj;
                        preference.setTitle(R.string.motorola_account_settings_notify_vibe_pattern);
                        preference.setKey(PREFERENCE_KEY_VIBRATION_PATTERN);
                        int defaultValue = context.getResources().
                                getInteger(R.integer.motorola_default_email_vibe_pattern);
                        preference.setDefaultValue(defaultValue);
                        // Reads the current theme's preferenceLayoutChild attribute. A missing
                        // value yields the -1 default, and in that case the preference keeps its
                        // own layout.
                        TypedArray attrs = context.obtainStyledAttributes(
                                new int[] { android.R.attr.preferenceLayoutChild });
                        final int layoutResId = attrs.getResourceId(0, -1);
                        // The resource id has already been copied into layoutResId, so the
                        // TypedArray can be recycled before the id is used.
                        attrs.recycle();
                        if (layoutResId != -1) {
                            preference.setLayoutResource(layoutResId);
                        }
                        return preference;
                    }
                }
            }
        } catch (Throwable e) {
            // No Vibration Pattern Support
            if (DEBUG) {
                Log.d(TAG, "Error getting vibration pattern preference", e);
            }
        }

        return null;
    }

    /**
     * A missing manager class propagates as ClassNotFoundException, which the caller's catch turns
     * into a null preference. Failures in the method lookup or the call itself only yield false.
     */
    private static boolean areDistinctivePatternsAvailable(Context context)
            throws ClassNotFoundException {
        boolean available = false;
        Class<?> vibeMgrClazz = Class.forName(VIBRATION_PATTERN_MANAGER_CLASS);
        try {
            Method m = vibeMgrClazz.getMethod("areDistinctivePatternsAvailable", Context.class);
            // A null receiver only works if the method is static; otherwise the call throws, and
            // the catch below leaves the result false.
            Object retObj = m.invoke(null, context);
            // A null or non-Boolean result leaves availability false.
            if (retObj instanceof Boolean) {
                available = (Boolean)retObj;
            }
        } catch (Throwable e) {
            // Some other problem, might indicate a coding bug.
            if (DEBUG) {
                Log.d(TAG, "Failed to invoke areDistinctivePatternsAvailable",  e);
            }
        }
        return available;
    }

    public static long[] getPattern(Context context) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            int patternId = context.getResources().
                    getInteger(R.integer.motorola_default_email_vibe_pattern);
            // A stored value overrides the resource default; with nothing stored, the resource
            // default is used as the pattern id.
            patternId = sp.getInt(PREFERENCE_KEY_VIBRATION_PATTERN, patternId);
            Class<?> vibeMgrClazz = Class.forName(VIBRATION_PATTERN_MANAGER_CLASS);
            // A negative pattern id skips the lookup entirely and the method returns null.
            if (vibeMgrClazz != null && patternId >= 0) {
                Constructor<?> vibeMgrCtr = vibeMgrClazz.getConstructor(Context.class);
                Object vibeMgrObj = vibeMgrCtr.newInstance(context);
                // Integer.TYPE selects the overload that takes a primitive int; patternId is boxed
                // for invoke and unboxed by reflection.
                Method m = vibeMgrClazz.getMethod("getVibrationPattern", Integer.TYPE);
                Object retObj = m.invoke(vibeMgrObj, patternId);
                // Any other return type, including null, falls through to the null result.
                if (retObj instanceof long[]) {
                    return (long[]) retObj;
                }
            }
        } catch (Throwable e) {
            // No Vibration Pattern Support, or enabled feature.
            if (DEBUG) {
                Log.d(TAG, "Error getting vibration pattern", e);
            }
        }

        return null;
    }

}
