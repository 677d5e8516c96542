/*
 * Delivers a finished Future to a ResultListener by posting the callback onto a Handler, so the
 * listener runs on that Handler's thread rather than on the thread that completed the calculation.
 */
package hal.android.util.async;

import android.os.Handler;

import java.util.concurrent.Future;

class AndroidHandlerNotifier implements Notifier {

    private final Handler mHandler;

    /* package */ AndroidHandlerNotifier(Handler handler) {
        if (handler == null)
            throw new NullPointerException("handler was null");

        mHandler = handler;
    }

    public <K, T> void notify(final ResultListener<K, T> listener, final K key, final Future<T> result) {
        if (listener == null)
            throw new NullPointerException("listener was null");
        if (result == null)
            throw new NullPointerException("result was null");
        if (!result.isDone())
            throw new IllegalStateException("result has not finished calculating");

        // The checks above run on the calling thread; the listener itself only runs later, when
        // the Handler's thread processes this Runnable.
        mHandler.post(new Runnable() {
            public void run() {
                listener.onResult(key, result);
            }
        });
    }
}
