/*
 * Runs background work through a wrapped AsyncTask and reports the outcome to subclasses as
 * onSuccess or onCancelled. The inner task forwards doInBackground to its owner, and on completion
 * first unregisters the owner from its Tracker, then picks the callback. An optional Tracker
 * registers each task at construction, so the cancel-previous variants can cancel other tracked
 * tasks of the same concrete class, and cancellAllInterrupt can cancel them all. Work goes to
 * AsyncTask's serial executor or to a parallel executor that setParalelExecutor can replace.
 */
package com.motorola.email.utility;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public abstract class UnifiedEmailAsyncTask<Params, Progress, Result> {
    private static final Executor SERIAL_EXECUTOR = AsyncTask.SERIAL_EXECUTOR;

    /**
     * volatile so that a replacement from setParalelExecutor is seen by threads that start tasks
     * later; tasks already started keep their executor.
     */
    private static volatile Executor PARALLEL_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

    private final InnerTask<Params, Progress, Result> mInnerTask;
    private final Tracker mTracker;
    /**
     * Set by cancel; onPostExecute checks it, so a result delivered after cancel goes to
     * onCancelled and not to onSuccess.
     */
    private volatile boolean mCancelled;

    public static void setParalelExecutor(Executor executor) {
        PARALLEL_EXECUTOR = executor;
    }

    /**
     * Static, so it holds only the explicit owner reference; each completion callback forwards to
     * that owner after removing it from its tracker.
     */
    private static class InnerTask<Params2, Progress2, Result2> extends AsyncTask<Params2, Progress2, Result2> {
        private final UnifiedEmailAsyncTask<Params2, Progress2, Result2> mOwner;

        public InnerTask(UnifiedEmailAsyncTask<Params2, Progress2, Result2> owner) {
            mOwner = owner;
        }

        @Override
        protected Result2 doInBackground(Params2... params) {
            return mOwner.doInBackground(params);
        }

        @Override
        public void onCancelled(Result2 result) {
            // Unregistering first means the tracker no longer lists the task when the subclass
            // callback runs.
            mOwner.unregisterSelf();
            mOwner.onCancelled(result);
        }

        @Override
        public void onPostExecute(Result2 result) {
            mOwner.unregisterSelf();
            if (mOwner.mCancelled) {
                mOwner.onCancelled(result);
            } else {
                mOwner.onSuccess(result);
            }
        }
    }

    protected abstract Result doInBackground(Params... params);

    /**
     * Constructor.
     *
     * @param tracker If non-null, the instance will be registered to the tracker, and will be
     * auto unregister when the task finishes.
     */
    public UnifiedEmailAsyncTask(Tracker tracker) {
        mTracker = tracker;
        if (mTracker != null) {
            // Registration happens at construction, before execution, so cancelOthers and
            // cancellAllInterrupt also reach tasks that have not started.
            mTracker.add(this);
        }
        // One inner task per instance, so an instance can be executed only once, since AsyncTask
        // rejects a second execute.
        mInnerTask = new InnerTask<Params, Progress, Result>(this);
    }

    /**
     * Removes the task from {@link #mTracker}.  This should be called only when the task
     * finishes successfully, or is canceled, but NOT when it's just scheduled.
     */
    final void unregisterSelf() {
        if (mTracker != null) {
            mTracker.remove(this);
        }
    }

    public final void cancel(boolean mayInterruptIfRunning) {
        // The flag is set before the inner cancel, so any onPostExecute that runs after this call
        // sees it.
        mCancelled = true;
        mInnerTask.cancel(mayInterruptIfRunning);
    }

    protected void onCancelled(Result result) {
    }

    protected void onSuccess(Result result) {
    }

    /**
     * Returns this, so the caller can keep the task for cancel or get.
     */
    public final UnifiedEmailAsyncTask<Params, Progress, Result> executeParallel(Params... params) {
        return executeInternal(PARALLEL_EXECUTOR, false, params);
    }

    public final UnifiedEmailAsyncTask<Params, Progress, Result> executeSerial(Params... params) {
        return executeInternal(SERIAL_EXECUTOR, false, params);
    }

    public final UnifiedEmailAsyncTask<Params, Progress, Result>
    cancelPreviousAndExecuteParallel(Params... params) {
        return executeInternal(PARALLEL_EXECUTOR, true, params);
    }

    public final UnifiedEmailAsyncTask<Params, Progress, Result>
    cancelPreviousAndExecuteSerial(Params... params) {
        return executeInternal(SERIAL_EXECUTOR, true, params);
    }

    private final UnifiedEmailAsyncTask<Params, Progress, Result> executeInternal(Executor executor,
            boolean cancelPrevious, Params... params) {
        if (cancelPrevious) {
            if (mTracker == null) {
                // The cancel-previous variants need a tracker to find the other tasks.
                throw new IllegalStateException();
            }
            // Other tasks are cancelled before this one is queued.
            mTracker.cancelOthers(this);
        }
        mInnerTask.executeOnExecutor(executor, params);
        return this;
    }

    public static UnifiedEmailAsyncTask<Void, Void, Void> runAsyncParallel(final Runnable runnable) {
        return runAsyncInternal(PARALLEL_EXECUTOR, runnable);
    }

    public static UnifiedEmailAsyncTask<Void, Void, Void> runAsyncSerial(final Runnable runnable) {
        return runAsyncInternal(SERIAL_EXECUTOR, runnable);
    }

    private static UnifiedEmailAsyncTask<Void, Void, Void> runAsyncInternal(Executor executor,
            final Runnable runnable) {
        // Created without a tracker, so these tasks cannot be cancelled through one, and the empty
        // default callbacks report nothing on completion.
        UnifiedEmailAsyncTask<Void, Void, Void> task = new UnifiedEmailAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                runnable.run();
                return null;
            }
        };
        // The cast passes a null params array, which the doInBackground above ignores.
        return task.executeInternal(executor, false, (Void[]) null);
    }

    public final Result get() throws InterruptedException, ExecutionException {
        // Blocks until the inner task finishes; AsyncTask's get throws CancellationException if
        // the task was cancelled.
        return mInnerTask.get();
    }

    /* package */
    final Result callDoInBackgroundForTest(Params... params) {
        // Test hook that runs the background step on the calling thread, bypassing the executor;
        // the two hooks below also unregister the task as the real callbacks do.
        return mInnerTask.doInBackground(params);
    }

    /* package */
    final void callOnCancelledForTest(Result result) {
        mInnerTask.onCancelled(result);
    }

    /* package */
    final void callOnPostExecuteForTest(Result result) {
        mInnerTask.onPostExecute(result);
    }

    public static class Tracker {
        /**
         * Guarded by synchronizing on the list itself.
         */
        private final LinkedList<UnifiedEmailAsyncTask<?, ?, ?>> mTasks =
                new LinkedList<UnifiedEmailAsyncTask<?, ?, ?>>();

        private void add(UnifiedEmailAsyncTask<?, ?, ?> task) {
            synchronized (mTasks) {
                mTasks.add(task);
            }
        }

        private void remove(UnifiedEmailAsyncTask<?, ?, ?> task) {
            synchronized (mTasks) {
                mTasks.remove(task);
            }
        }

        /**
         * Cancel all tasks and remove them out of the task list.
         */
        public void cancellAllInterrupt() {
            synchronized (mTasks) {
                for (UnifiedEmailAsyncTask<?, ?, ?> task : mTasks) {
                    // cancel(true) may interrupt running work; clearing the list afterwards leaves
                    // their later unregisterSelf calls nothing to remove.
                    task.cancel(true);
                }
                mTasks.clear();
            }
        }

        void cancelOthers(UnifiedEmailAsyncTask<?, ?, ?> current) {
            // Matches by exact runtime class, so only other instances of the same concrete class,
            // including the same anonymous class, are cancelled, never parents or subclasses.
            final Class<?> clazz = current.getClass();
            synchronized (mTasks) {
                final ArrayList<UnifiedEmailAsyncTask<?, ?, ?>> toRemove = new ArrayList<>();

                for (UnifiedEmailAsyncTask<?, ?, ?> task : mTasks) {
                    if (task != current) {
                        if (task.getClass().equals(clazz)) {
                            task.cancel(true);
                            toRemove.add(task);
                        }
                    }
                }

                // Removal is done in a second pass because removing from the LinkedList during the
                // for-each loop would throw ConcurrentModificationException.
                for (UnifiedEmailAsyncTask<?, ?, ?> task : toRemove) {
                    mTasks.remove(task);
                }
            }
        }

        /* package */
        int getTaskCountForTest() {
            // The test getters read the list without taking the lock.
            return mTasks.size();
        }

        /* package */
        boolean containsTaskForTest(UnifiedEmailAsyncTask<?, ?, ?> task) {
            return mTasks.contains(task);
        }
    }
}
