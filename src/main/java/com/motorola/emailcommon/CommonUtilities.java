/*
 * Builds one shared thread pool executor for background work, sized from the processor count. Its
 * threads are named with a running number, and tasks wait in a queue bounded at 10000 entries. A
 * task the pool refuses is logged and then run on AsyncTask's serial executor instead of being
 * dropped.
 */
package com.motorola.emailcommon;

import android.os.AsyncTask;

import com.android.mail.utils.LogUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class CommonUtilities {
    private static final String TAG = "CommonUtilities";
    /**
     * Threads above the core count that stay idle for this long end; the unit is seconds, as given
     * to the executor below.
     */
    private static final int KEEP_ALIVE = 1;
    private static final int QUEUE_SIZE = 10000;
    /**
     * For example, with 4 processors the pool keeps 5 core threads and may grow to 9, but extra
     * threads start only once the queue is full.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        // Starts at 1 and increments atomically, so threads created at the same time still get
        // distinct numbers.
        private final AtomicInteger mCount = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, CommonUtilities.class.getSimpleName()
                    + " AsyncTask #" + mCount.getAndIncrement());
        }
    };
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(QUEUE_SIZE);

    private static final RejectedExecutionHandler sRejectedExecutionHandler =
            new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r,
                        ThreadPoolExecutor executor) {
                    LogUtils.e(TAG,
                            "Parallel execution rejected, falling back to serial!");
                    // The task still runs, but one at a time behind any other work on the serial
                    // executor.
                    AsyncTask.SERIAL_EXECUTOR.execute(r);
                }
            };

    public static final Executor THREAD_POOL_EXECUTOR;

    static {
        THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory,
                sRejectedExecutionHandler);
    }

    private CommonUtilities() {
        // Prevent object creation
    }
}
