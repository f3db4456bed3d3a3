package com.android.email.activity.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

/**
 * The certificate picker behind com.android.email.EXCHANGE_REQUEST_CERT: the device's KeyChain
 * lists its aliases, and the one chosen comes back under RESULT_EXTRA_ALIAS; none chosen is
 * RESULT_CANCELED.
 */
public class CertificateRequestor extends Activity implements KeyChainAliasCallback {
    public static final String ACTION_REQUEST_CERT = "com.android.email.EXCHANGE_REQUEST_CERT";
    public static final String RESULT_EXTRA_ALIAS = "CertificateRequestor.alias";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            KeyChain.choosePrivateKeyAlias(this, this, null, null, null, -1, null);
        }
    }

    /** Called by KeyChain, possibly off the main thread. */
    @Override
    public void alias(final String alias) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (alias == null) {
                    setResult(RESULT_CANCELED);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra(RESULT_EXTRA_ALIAS, alias));
                }
                finish();
            }
        });
    }
}
