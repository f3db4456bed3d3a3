package android.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device vendor's platform class that EmailVibrationPatternManager reaches by
 * reflection: the device's distinctive vibration patterns, by id (their position). It keeps the
 * patterns a test or run installs with setPatterns; it starts with none, as on a device without
 * them.
 */
public class VibrationPatternManager {
    private static final List<String> sNames = new ArrayList<String>();
    private static final List<long[]> sPatterns = new ArrayList<long[]>();

    /** names[i] is the label of patterns[i]; no arguments removes them all. */
    public static void setPatterns(String[] names, long[]... patterns) {
        sNames.clear();
        sPatterns.clear();
        for (int i = 0; i < patterns.length; i++) {
            sNames.add(names[i]);
            sPatterns.add(patterns[i]);
        }
    }

    public static boolean areDistinctivePatternsAvailable(Context context) {
        return !sPatterns.isEmpty();
    }

    public VibrationPatternManager(Context context) {
    }

    public CharSequence[] getPatternNames() {
        return sNames.toArray(new CharSequence[0]);
    }

    /** The pattern with that id, or null when there is none. */
    public long[] getVibrationPattern(int id) {
        return id >= 0 && id < sPatterns.size() ? sPatterns.get(id) : null;
    }
}
