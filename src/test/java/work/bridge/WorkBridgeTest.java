/*
 * Runs RemoteWorkManager, RemoteEnqueueOperation and FutureTransforms against a real WorkManager
 * in Robolectric. Before each test the WorkManager singleton is cleared and initialised again with
 * a single-thread executor, and the run counter is reset. Each test enqueues or cancels through
 * RemoteWorkManager. The state helper then polls WorkManager for a request's state, draining the
 * main looper between queries. CountingWorker's static counter tells how many workers actually
 * ran.
 */
package work.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.futures.SettableFuture;
import androidx.work.multiprocess.RemoteWorkManagerClient;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkBridgeTest {

    public static class CountingWorker extends Worker {
        /**
         * Static because WorkManager creates its own worker instances; volatile because doWork
         * runs on the executor thread while the test thread reads it.
         */
        static volatile int runs;

        public CountingWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
            super(context, parameters);
        }

        @NonNull
        @Override
        public Result doWork() {
            runs++;
            return Result.success();
        }
    }

    private Context context;

    @Before
    public void initialiseWorkManager() {
        context = RuntimeEnvironment.getApplication();
        CountingWorker.runs = 0;
        // Clearing the delegate lets initialize run again in each test; otherwise a second
        // initialize throws.
        WorkManagerImpl.setDelegate(null);  // one WorkManager a test, as one an app
        // its database refuses the main thread, where the test runs: the work goes to another one
        WorkManager.initialize(context, new Configuration.Builder().setDefaultProcessName(context.getPackageName())
                .setExecutor(Executors.newSingleThreadExecutor()).build());
    }

    /** Workers start on the main thread, so its queue runs while the test waits. */
    private WorkInfo.State state(OneTimeWorkRequest request, WorkInfo.State expected) throws Exception {
        // Polls up to 500 times and returns the last state seen, which may differ from expected;
        // the caller's assertEquals then reports it. The loop runs at least once, because state
        // starts as null and expected is never null.
        WorkInfo.State state = null;
        for (int i = 0; i < 500 && state != expected; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // get() blocks until the database query finishes on the background executor.
            state = WorkManager.getInstance(context).getWorkInfoById(request.getId()).get().getState();
        }
        return state;
    }

    @Test
    public void uniqueWorkAndAnEnqueueOperationRunThroughTheInProcessWorkManager() throws Exception {
        RemoteWorkManager remote = RemoteWorkManager.getInstance(context);
        OneTimeWorkRequest request = OneTimeWorkRequest.from(CountingWorker.class);
        // The unique-work future settles with null once WorkManager has accepted the request.
        assertNull(remote.enqueueUniqueWork("unique", ExistingWorkPolicy.KEEP, request).get());
        assertEquals(WorkInfo.State.SUCCEEDED, state(request, WorkInfo.State.SUCCEEDED));

        OneTimeWorkRequest another = OneTimeWorkRequest.from(CountingWorker.class);
        // The cast relies on RemoteWorkManager.getInstance returning a RemoteWorkManagerClient.
        new RemoteEnqueueOperation((RemoteWorkManagerClient) remote, another).execute().get();
        assertEquals(WorkInfo.State.SUCCEEDED, state(another, WorkInfo.State.SUCCEEDED));
        // One run per request, so no request ran twice.
        assertEquals(2, CountingWorker.runs);
    }

    @Test
    public void workIsCancelledByTagAndById() throws Exception {
        RemoteWorkManager remote = RemoteWorkManager.getInstance(context);
        // A one-hour delay keeps both requests ENQUEUED, so cancelling them can be seen before
        // either runs.
        OneTimeWorkRequest tagged = new OneTimeWorkRequest.Builder(CountingWorker.class)
                .setInitialDelay(1, TimeUnit.HOURS).addTag("later").build();
        OneTimeWorkRequest other = new OneTimeWorkRequest.Builder(CountingWorker.class)
                .setInitialDelay(1, TimeUnit.HOURS).build();
        remote.enqueueUniqueWork("tagged", ExistingWorkPolicy.REPLACE, tagged).get();
        remote.enqueueUniqueWork("other", ExistingWorkPolicy.REPLACE, other).get();

        remote.cancelAllWorkByTag("later").get();
        assertEquals(WorkInfo.State.CANCELLED, state(tagged, WorkInfo.State.CANCELLED));
        // other has no "later" tag, so cancelling by tag leaves it enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, state(other, WorkInfo.State.ENQUEUED));
        // The id goes over as a String and is parsed back into a UUID on the other side.
        remote.cancelWorkById(other.getId().toString()).get();
        assertEquals(WorkInfo.State.CANCELLED, state(other, WorkInfo.State.CANCELLED));
        // Neither delayed worker ever ran.
        assertEquals(0, CountingWorker.runs);
    }

    @Test
    public void aTransformSettlesAfterItsSourceAndPassesAFailuresCauseOn() throws Exception {
        SettableFuture<byte[]> source = SettableFuture.create();
        // Runnable::run runs the transform on the thread that completes source, so mapped is done
        // as soon as set returns.
        ListenableFuture<Void> mapped = FutureTransforms.transformFuture(source, FutureTransforms.NULL_FUNCTION, Runnable::run);
        assertFalse(mapped.isDone());
        source.set(new byte[]{1});
        assertTrue(mapped.isDone());
        // NULL_FUNCTION maps the byte array to null.
        assertNull(mapped.get());

        SettableFuture<String> failing = SettableFuture.create();
        ListenableFuture<Integer> length = FutureTransforms.transformFuture(failing, String::length, Runnable::run);
        IllegalStateException cause = new IllegalStateException("no");
        failing.setException(cause);
        try {
            length.get();
            fail();
        } catch (ExecutionException e) {
            // The failure reaches get as an ExecutionException whose cause is the very exception
            // given to the source, not a wrapper.
            assertSame(cause, e.getCause());
        }
        SettableFuture<String> text = SettableFuture.create();
        ListenableFuture<Integer> counted = FutureTransforms.transformFuture(text, String::length, Runnable::run);
        text.set("four");
        // "four" has length 4.
        assertEquals(Integer.valueOf(4), counted.get());
    }
}
