/*
 * Wraps a PriorityBlockingQueue so every insertion path goes through the synchronized offer. That
 * method adds the element and, if the size then exceeds the limit, removes the largest element by
 * the queue's comparator. Inserts therefore never block or fail, while removals and reads go
 * straight to the delegate.
 */
package uk.ac.dorsator.library.android.coverimages;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ForwardingBlockingQueue;

import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A priority blocking queue holding at most {@code maxSize} elements: adding to a full queue
 * drops its lowest-priority element (the last in comparator order).
 */
public class SizeConstraningPriorityBlockingQueue<E> extends ForwardingBlockingQueue<E>
{
    private final PriorityBlockingQueue<E> mDelegate;
    private final int mMaxSize;

    public SizeConstraningPriorityBlockingQueue(int initialCapacity, int maxSize, Comparator<? super E> comparator)
    {
        // The limit must be at least 1.
        Preconditions.checkArgument(maxSize > 0, "maxSize must be positive: %s", maxSize);
        mDelegate = new PriorityBlockingQueue<E>(initialCapacity, Preconditions.checkNotNull(comparator));
        mMaxSize = maxSize;
    }

    @Override public synchronized boolean offer(E element)
    {
        mDelegate.offer(element);
        if (mDelegate.size() > mMaxSize) {
            // Collections.max scans every element, so each eviction takes linear time. With
            // maxSize 2 holding 1 and 3, offering 2 gives three elements and 3 is dropped; the new
            // element itself is dropped if it is the largest.
            mDelegate.remove(Collections.max(mDelegate, mDelegate.comparator()));
        }
        // Always true, even when the offered element was the one dropped.
        return true;
    }

    @Override public boolean add(E element)
    {
        return offer(element);
    }

    @Override public boolean offer(E element, long timeout, TimeUnit unit)
    {
        // The timeout is ignored because offer never waits.
        return offer(element);
    }

    @Override public void put(E element)
    {
        offer(element);
    }

    @Override protected BlockingQueue<E> delegate()
    {
        return mDelegate;
    }
}
