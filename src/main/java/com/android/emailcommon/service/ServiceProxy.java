package com.android.emailcommon.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.mail.utils.LogUtils;

/**
 * Runs one task at a time against a bound service: setTask binds the service, and once it is
 * connected the task runs on a thread of its own and the service is unbound again.
 * waitForCompletion blocks until the task is done or the timeout (read when waiting) passes.
 */
public abstract class ServiceProxy {
    private static final String TAG = "ServiceProxy";
    private static final int DEFAULT_TIMEOUT_SECONDS = 45;

    protected final Context mContext;
    protected final Intent mIntent;
    private ProxyTask mTask;
    private String mName;
    private boolean mDone = true;
    private int mTimeoutSeconds = DEFAULT_TIMEOUT_SECONDS;

    /** The work done with the connected service. */
    public interface ProxyTask {
        void run() throws RemoteException;
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, final IBinder binder) {
            onConnected(binder);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mTask.run();
                    } catch (RemoteException | RuntimeException e) {
                        LogUtils.e(TAG, e, "%s failed", mName);
                    } finally {
                        try {
                            mContext.unbindService(mConnection);
                        } catch (RuntimeException e) {
                            // already unbound
                        }
                        finish();
                    }
                }
            }, mName).start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public ServiceProxy(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
    }

    /** An intent for the given action, served by this app's own package. */
    public static Intent getIntentForEmailPackage(Context context, String action) {
        return new Intent(action).setPackage(context.getPackageName());
    }

    private synchronized void finish() {
        mDone = true;
        notifyAll();
    }

    /** Binds the service and runs the task when it connects; false if it cannot be bound. */
    public boolean setTask(ProxyTask task, String name) {
        synchronized (this) {
            mTask = task;
            mName = name;
            mDone = false;
        }
        if (!mContext.bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE)) {
            LogUtils.w(TAG, "%s: cannot bind %s", name, mIntent);
            finish();
            return false;
        }
        return true;
    }

    public ServiceProxy setTimeout(int seconds) {
        mTimeoutSeconds = seconds;
        return this;
    }

    public synchronized void waitForCompletion() {
        final long deadline = System.currentTimeMillis() + mTimeoutSeconds * 1000L;
        while (!mDone) {
            final long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                LogUtils.w(TAG, "%s timed out", mName);
                return;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public abstract void onConnected(IBinder binder);
}
