/*
 * Stand-in for work-multiprocess's RemoteWorkManagerClient, which no registry serves: instead of binding to
 * a WorkManager in another process, it hands each call on to work-runtime's WorkManager in this process.
 */
package androidx.work.multiprocess;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkRequest;
import androidx.work.impl.WorkManagerImpl;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import work.bridge.FutureTransforms;

public class RemoteWorkManagerClient extends work.bridge.RemoteWorkManager
{
    private final WorkManagerImpl workManager;

    /**
     * Unlike the library's RemoteWorkManagerClient, whose constructor also takes a Context, this
     * one takes only the WorkManagerImpl.
     */
    public RemoteWorkManagerClient(final WorkManagerImpl workManager)
    {
        this.workManager = workManager;
    }

    public ListenableFuture<Void> enqueue(final WorkRequest request)
    {
        return settled(workManager.enqueue(Collections.singletonList(request)));
    }

    @Override
    public ListenableFuture<Void> enqueueUniqueWorkList(
            final String uniqueJobName, final ExistingWorkPolicy existingWorkPolicy, final List<OneTimeWorkRequest> workList)
    {
        return settled(workManager.enqueueUniqueWork(uniqueJobName, existingWorkPolicy, workList));
    }

    @Override
    public ListenableFuture<Void> cancelAllWorkByTag(final String tag)
    {
        return settled(workManager.cancelAllWorkByTag(tag));
    }

    @Override
    public ListenableFuture<Void> cancelWorkById(final String id)
    {
        return settled(workManager.cancelWorkById(UUID.fromString(id)));
    }

    private static ListenableFuture<Void> settled(final Operation operation)
    {
        return FutureTransforms.transformFuture(operation.getResult(), state -> null, Runnable::run);
    }
}
