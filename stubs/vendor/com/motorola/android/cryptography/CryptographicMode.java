package com.motorola.android.cryptography;

/**
 * Stand-in for the device vendor's platform class that reports the cryptographic mode
 * (0 regular, 1 FIPS 140-2), which CryptographicModeHelper reaches by reflection. It keeps the
 * mode that a test or run sets; it starts regular.
 */
public class CryptographicMode {
    private static int sMode = 0;

    public static void setEnabledCryptographicMode(int mode) {
        sMode = mode;
    }

    public static int getEnabledCryptographicMode() {
        return sMode;
    }

    public static int checkCryptographicMode() {
        return sMode;
    }
}
