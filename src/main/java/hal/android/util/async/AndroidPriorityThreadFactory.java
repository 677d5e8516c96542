package hal.android.util.async;

import java.util.concurrent.ThreadFactory;

/**
 * A {@link ThreadFactory} implementation which sets the background Android thread
 * priority to the value supplied.
 */
public class AndroidPriorityThreadFactory implements ThreadFactory {

    private final int mThreadPriority;

    public AndroidPriorityThreadFactory(int threadPriority) {
        // Android thread priorities run from -20 to 19; lower numbers are more urgent.
        if (threadPriority > 19
                || threadPriority < -20)
            throw new IllegalArgumentException("priority out of range: " + threadPriority);

        mThreadPriority = threadPriority;
    }

    public static AndroidPriorityThreadFactory newBackgroundThreadFactory() {
        return new AndroidPriorityThreadFactory(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    }

    public Thread newThread(Runnable r) {
        // Every thread from this factory runs its target only after its priority has been set.
        Runnable withThreadPriority = new PriorityRunnable(mThreadPriority, r);
        return new Thread(withThreadPriority);
    }

    /**
     * Wraps a {@link Runnable} with a {@link Runnable} which sets the Android background
     * thread priority for this application's threads.
     */
    private static final class PriorityRunnable implements Runnable {

        private final int mPriority;
        private final Runnable mTarget;

        public PriorityRunnable(int priority, Runnable target) {
            mPriority = priority;
            mTarget = target;
        }

        public void run() {
            // Set from inside the new thread, because the single-argument setThreadPriority
            // applies to the calling thread.
            android.os.Process.setThreadPriority(mPriority);
            mTarget.run();
        }
    }
}
