/*
 * Downloads cover images on a small background thread pool in response to start intents that carry
 * a link id and a request time. getWorkDescription turns each intent into a (link id, request
 * time) pair. CoverImageWorker fetches the bytes through CoverImageHttp and records every outcome
 * through CoverImages. Pending tasks wait in a queue that first evicts any queued task for the
 * same link id and then orders tasks by newest request time. The in-progress set lets
 * shouldIgnoreWorkDescription drop requests for a link that is already downloading, and the HTTP
 * client the worker uses is created in onCreate and shut down in onDestroy.
 */
package uk.ac.dorsator.library.android.coverimages;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Pair;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ForwardingBlockingQueue;

import hal.android.util.async.AndroidPriorityThreadFactory;
import hal.android.util.async.Async;
import hal.android.util.async.AsyncRunnable;
import hal.android.util.async.Notifiers;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;

import uk.ac.dorsator.library.android.NetworkUtils;
import uk.ac.dorsator.library.android.items.AbstractWorkQueueService;
import uk.ac.dorsator.library.android.util.DataFormatException;
import uk.ac.dorsator.library.android.util.InvalidResponseException;

public class CoverImageDownloadWorkQueueService
        extends AbstractWorkQueueService<Pair<String, Long>, Void>
{
    public static final String EXTRA_LINK_ID = CoverImageDownloadWorkQueueService.class.getName() + "#LINK_ID";
    public static final String EXTRA_REQUEST_TIME = CoverImageDownloadWorkQueueService.class.getName() + "#REQUEST_TIME";

    // Most recently requested tasks come first.
    private static final Comparator<Runnable> PRIORITY_COMPARATOR = new Comparator<Runnable>() {
        @Override public int compare(Runnable r1, Runnable r2) {
            // getKey throws unless the runnable is an AsyncRunnable keyed by a (String, Long)
            // pair, so only tasks created by the runner with such keys may enter this queue.
            Pair<String, Long> k1 = getKey(r1);
            Pair<String, Long> k2 = getKey(r2);
            // Sorts by descending request time: for times 1000 and 2000 the comparison returns 1,
            // so the 2000 task is taken first, and equal times compare as 0.
            return k1.second > k2.second ? -1 : (k2.second > k1.second ? 1 : 0);
        }
    };

    private HttpClient mHttpClient;
    private final CoverImageWorker mWorker = new CoverImageWorker();
    /**
     * Worker threads add and remove entries while shouldIgnoreWorkDescription reads them, so the
     * set is wrapped as synchronized.
     */
    private final Set<String> mLinkIdsBeingDownloaded = Collections.synchronizedSet(new HashSet<String>());

    public static Intent buildStartIntent(Context context, String linkId) {
        final Intent intent = new Intent(context, CoverImageDownloadWorkQueueService.class);
        intent.putExtra(EXTRA_LINK_ID, linkId);
        // getWorkDescription rejects intents without this extra, so intents should be built with
        // this method rather than by hand.
        intent.putExtra(EXTRA_REQUEST_TIME, System.currentTimeMillis());
        return intent;
    }

    /**
     * The pool has no core threads and at most five, and idle threads end after 200 ms. Results go
     * through a Handler bound to the Looper of the thread that constructs the service.
     */
    public CoverImageDownloadWorkQueueService()
    {
        // 0 for min threads, thus no threads until there is work to do.
        super(Async.newRunner(
                new ThreadPoolExecutor(
                        0, 5, 200, TimeUnit.MILLISECONDS,
                        buildTaskQueue(),
                        AndroidPriorityThreadFactory.newBackgroundThreadFactory()),
                Notifiers.newThreadSpecificNotifier(
                        new Handler())));
    }

    @Override public void onCreate()
    {
        super.onCreate();
        mHttpClient = NetworkUtils.newHttpClient(this);
    }

    @Override public void onDestroy()
    {
        super.onDestroy();
        // Releases the client's pooled connections once the base class has finished its own
        // teardown.
        mHttpClient.getConnectionManager().shutdown();
    }

    private static BlockingQueue<Runnable> buildTaskQueue()
    {
        // Duplicate removal wraps the priority queue, so a new task for a link first evicts older
        // queued tasks for that link and then takes its place by request time.
        return new DuplicateTaskRemovingBlockingQueue(
                new SizeConstraningPriorityBlockingQueue<Runnable>(
                        50, 50, PRIORITY_COMPARATOR));
    }

    /**
     * Returns true if the item specified in the work description is currently being downloaded.
     */
    @Override protected boolean shouldIgnoreWorkDescription(Pair<String, Long> workDescription)
    {
        return mLinkIdsBeingDownloaded.contains(workDescription.first);
    }

    @Override protected Pair<String, Long> getWorkDescription(Intent intent)
    {
        String linkId = intent.getStringExtra(EXTRA_LINK_ID);
        if (linkId == null || linkId.length() == 0)
            throw new IllegalArgumentException("no link id specified");

        // The default of -1 marks a missing extra, and any negative value is rejected.
        long requestTime = intent.getLongExtra(EXTRA_REQUEST_TIME, -1);
        if (requestTime < 0)
            throw new IllegalArgumentException("no request time specified");

        return Pair.create(linkId, requestTime);
    }

    @Override protected Worker<Pair<String, Long>, Void> getWorker()
    {
        return mWorker;
    }

    private static Pair<String, Long> getKey(Runnable runnable)
    {
        if (!(runnable instanceof AsyncRunnable)) {
            throw new RuntimeException("Unexpected runnable type added to work queue.");
        }

        Object k = ((AsyncRunnable) runnable).getKey();
        if (!(k instanceof Pair<?, ?>)) {
            throw new RuntimeException("Unexpected key type for runnable: " + runnable);
        }

        Pair<?, ?> keyPair = (Pair<?, ?>) k;
        if (!(keyPair.first instanceof String)) {
            throw new RuntimeException("key first value was not string: " + keyPair.first);
        }
        if (!(keyPair.second instanceof Long)) {
            throw new RuntimeException("key second value was not string: " + keyPair.second);
        }

        return (Pair<String, Long>) k;
    }

    private class CoverImageWorker implements Worker<Pair<String, Long>, Void> {
        @Override public Void work(Pair<String, Long> desc) throws Exception
        {
            String linkId = desc.first;
            // Removal sits in finally so a thrown DataFormatException or other failure still
            // clears the mark; otherwise every later request for this link would be ignored.
            mLinkIdsBeingDownloaded.add(linkId);
            try {
                fetchAndSaveImage(linkId);
            }
            finally {
                mLinkIdsBeingDownloaded.remove(linkId);
            }
            return null;
        }

        private void fetchAndSaveImage(String linkId) throws DataFormatException
        {
            // A link id that does not match the expected format throws DataFormatException out of
            // work, and no fetch result is recorded.
            final URI coverUri = CoverImageHttp.getImageUri(getBaseContext(), linkId);
            final Pair<byte[], Integer> response;

            try {
                // Responses over 64 KiB raise InvalidResponseException and are stored as
                // HARD_ERROR, while IOException becomes SOFT_ERROR. A non-2xx status comes back
                // inside the pair and is classified by handleHttpResponse.
                response = CoverImageHttp.fetchImageBytes(mHttpClient, coverUri, 64L * 1024L);
            } catch (IOException e) {
                CoverImages.handleFailedFetch(getBaseContext(), linkId, CoverImagesContract.FetchResult.SOFT_ERROR);
                return;
            } catch (InvalidResponseException e) {
                CoverImages.handleFailedFetch(getBaseContext(), linkId, CoverImagesContract.FetchResult.HARD_ERROR);
                return;
            }

            CoverImages.handleHttpResponse(getBaseContext(), linkId, response);
        }
    }

    private static final class DuplicateTaskRemovingBlockingQueue
            extends ForwardingBlockingQueue<Runnable>
    {
        private final BlockingQueue<Runnable> mDelegate;

        public DuplicateTaskRemovingBlockingQueue(BlockingQueue<Runnable> delegate) {
            mDelegate = Preconditions.checkNotNull(delegate);
        }

        @Override public boolean add(Runnable element)
        {
            // Each of the overridden insert methods strips queued tasks for the same link id, so
            // at most the newest request per link stays queued.
            Pair<String, Long> key = getKey(element);
            removeTasksWithLinkId(key.first);
            return super.add(element);
        }

        @Override public boolean offer(Runnable element)
        {
            Pair<String, Long> key = getKey(element);
            removeTasksWithLinkId(key.first);
            return super.offer(element);
        }

        @Override
        public boolean offer(Runnable e, long timeout, TimeUnit unit) throws InterruptedException {
            Pair<String, Long> key = getKey(e);
            removeTasksWithLinkId(key.first);
            return super.offer(e, timeout, unit);
        }

        private void removeTasksWithLinkId(String linkId)
        {
            for (Runnable r : this) {
                Pair<String, Long> key = getKey(r);
                // Matches on link id alone: a queued task with an older or newer request time is
                // removed either way.
                if (linkId.equals(key.first)) {
                    remove(r);
                }
            }
        }

        /**
         * ForwardingBlockingQueue sends every method not overridden here to this delegate.
         */
        @Override protected BlockingQueue<Runnable> delegate() { return mDelegate; }
    }
}
