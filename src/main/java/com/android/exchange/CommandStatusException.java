package com.android.exchange;

/** An Exchange command whose reply carries a failing Status. */
public class CommandStatusException extends EasException {
    private static final long serialVersionUID = 1L;

    public final int mStatus;

    public CommandStatusException(int status) {
        mStatus = status;
    }

    /** The meaning of the status codes that every Exchange command may return. */
    public static class CommandStatus {
        // Access refused for the user, the device or the account
        private static final int[] DENIED = {126, 127, 129, 130, 131};
        // The device must (re)provision before the server will serve it
        private static final int[] PROVISIONING = {139, 140, 141, 142, 143, 144};
        // Server trouble that may pass: try again later
        private static final int[] TRANSIENT = {110, 111, 114};

        private static boolean in(int status, int[] codes) {
            for (int c : codes) {
                if (c == status) {
                    return true;
                }
            }
            return false;
        }

        public static boolean isNeedsProvisioning(int status) {
            return in(status, PROVISIONING);
        }

        public static boolean isDeniedAccess(int status) {
            return in(status, DENIED);
        }

        public static boolean isTransientError(int status) {
            return in(status, TRANSIENT);
        }
    }
}
