/*
 * Reports the device's cryptographic mode by looking up an optional class by name once, when this
 * helper is first initialized, and calling that class's no-argument static methods through
 * reflection. The static block sets the shared class reference, isCryptographicModesSupported
 * tests it, and both mode getters return REGULAR_MODE when the class is absent or the reflective
 * call yields null.
 */
package com.android.email.cryptography;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helper class for checking cryptographic modes
 */
public class CryptographicModeHelper {

    public static final String TAG = "com.android.email.cryptography.CryptographicModeHelper";

    public static final int REGULAR_MODE = 0;
    public static final int FIPS_140_2_MODE = 1;
    
    /**
     * Stays null when the lookup fails; every reflective call depends on it being set.
     */
    private static Class sCryptographicModesClass = null;

    static {
        try {
            // ClassNotFoundException is caught, so a device without the class is treated as
            // unsupported instead of failing class initialization.
            sCryptographicModesClass = Class.forName("com.motorola.android.cryptography.CryptographicMode");
            Log.i(TAG, "Cryptographic modes supported!");
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "Cryptographic modes are not supported");
        }
    }

    /**
     * @return true if cryptographic modes are supported by the device
     */
    public static boolean isCryptographicModesSupported() {
        return sCryptographicModesClass != null;
    }

    /**
     * @return regular mode if devices does not support cryptographic modes
     */
    public static int checkCryptographicMode() {
        int result = REGULAR_MODE;
        if (isCryptographicModesSupported()) {
            // A null result from any caught reflection failure maps to REGULAR_MODE below, so
            // callers always get a plain int.
            Integer value = (Integer)callStaticMethod("checkCryptographicMode");
            if (value == null) {
                Log.w(TAG, "Cannot find method getEnabledCryptographicMode, " +
                        "returning Regular mode as result");
                result = REGULAR_MODE;
            } else {
                result = value;
            }
        }
        return result;
    }
    
    /**
     * @return regular mode if devices does not support cryptographic modes
     */
    public static int getCryptographicMode() {
        int result = REGULAR_MODE;
        if (isCryptographicModesSupported()) {
            // The result is cast to Integer and unboxed into the int result when not null.
            Integer value = (Integer)callStaticMethod("getEnabledCryptographicMode");
            if (value == null) {
                Log.w(TAG, "Cannot find method getEnabledCryptographicMode, " +
                        "returning Regular mode as result");
                result = REGULAR_MODE;
            } else {
                result = value;
            }
        }
        return result;
    }
    
    /**
     * Finds a public no-argument method by name and invokes it with a null receiver, as it is
     * static. Each of the four caught reflective exceptions is logged and returns null. Callers
     * check support first, since a null class reference here would throw NullPointerException.
     */
    private static Object callStaticMethod(String methodName) {
        Object result = null;
        try {
            Method m = sCryptographicModesClass.getMethod(methodName);
            result = m.invoke(null);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Cannot find method: " + methodName, e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid argumments to method " + methodName, e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Method inaccessible: " + methodName, e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Cannot invoke " + methodName, e);
        }
        return result;
    }

}
