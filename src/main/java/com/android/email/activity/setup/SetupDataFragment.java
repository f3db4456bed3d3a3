package com.android.email.activity.setup;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Policy;

/**
 * The data of one account setup: how it was started (flow mode), the account being built and
 * the policy that its server asks for.
 */
public class SetupDataFragment {
    private int mFlowMode;
    private final Account mAccount = new Account();
    private Policy mPolicy;

    public int getFlowMode() {
        return mFlowMode;
    }

    public void setFlowMode(int flowMode) {
        mFlowMode = flowMode;
    }

    public Account getAccount() {
        return mAccount;
    }

    public Policy getPolicy() {
        return mPolicy;
    }

    public void setPolicy(Policy policy) {
        mPolicy = policy;
    }
}
