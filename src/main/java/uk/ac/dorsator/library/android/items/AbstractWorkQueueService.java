/*
 * Runs each start request as one background task and stops the service once no task is
 * outstanding. onStartCommand asks the subclass for a work description and lets it veto the
 * request. It then counts the task and hands the worker's call to the runner. The outcome's
 * finished callback lowers the count and stops the service with the latest start ID once the count
 * reaches zero. START_NOT_STICKY means work lost when the process is killed is not redelivered.
 */
package uk.ac.dorsator.library.android.items;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.common.base.Preconditions;

import hal.android.util.async.Outcome;
import hal.android.util.async.Runner;

import java.util.concurrent.Callable;

/**
 * A started service which turns each start Intent into a work description and has its
 * {@link Worker} do the work on the runner. The work description is the key of the runner's task.
 * The service stops itself when no work is outstanding.
 */
public abstract class AbstractWorkQueueService<D, R> extends Service
{
    private static final String TAG = AbstractWorkQueueService.class.getSimpleName();

    private final Runner mRunner;
    /**
     * Raised in onStartCommand and lowered in finished; the field has no locking, so both must run
     * on one thread, which ItemWorkQueueService arranges with a notifier on a Handler.
     */
    private int mOutstandingWork = 0;
    /**
     * stopSelf(startId) stops only if no later start has arrived, so a request that comes after
     * the last task finished keeps the service alive.
     */
    private int mLastStartId;

    public interface Worker<D, R>
    {
        R work(D description) throws Exception;
    }

    protected AbstractWorkQueueService(Runner runner)
    {
        mRunner = Preconditions.checkNotNull(runner);
    }

    protected abstract D getWorkDescription(Intent intent);

    protected abstract Worker<D, R> getWorker();

    /**
     * Returning true drops the request without counting it, and stops the service if nothing else
     * is outstanding.
     */
    protected boolean shouldIgnoreWorkDescription(D description)
    {
        return false;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Recorded first, so even an ignored request updates the ID used to stop.
        mLastStartId = startId;
        final D description = getWorkDescription(intent);
        if (shouldIgnoreWorkDescription(description)) {
            stopIfIdle();
            return START_NOT_STICKY;
        }

        mOutstandingWork++;
        // The description is the task key and is passed back to each outcome callback; failed logs
        // it.
        mRunner.doAsync(description,
                new Callable<R>() {
                    @Override public R call() throws Exception {
                        return getWorker().work(description);
                    }
                },
                new Outcome<D, R>() {
                    @Override protected void finished(D key) {
                        // Each finished task lowers the count before the idle check.
                        mOutstandingWork--;
                        stopIfIdle();
                    }

                    @Override protected void succeeded(D key, R result) {}

                    @Override protected void failed(D key, Throwable error) {
                        Log.e(TAG, "Work failed: " + key, error);
                    }
                });
        return START_NOT_STICKY;
    }

    private void stopIfIdle()
    {
        if (mOutstandingWork == 0) {
            stopSelf(mLastStartId);
        }
    }

    @Override public IBinder onBind(Intent intent)
    {
        return null;
    }
}
