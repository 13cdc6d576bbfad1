/*
 * Abstract API for enqueuing and cancelling work that returns futures instead of blocking.
 * getInstance builds a RemoteWorkManagerClient over the context's WorkManagerImpl.
 * enqueueUniqueWork wraps a single request in a list and delegates to the list form that
 * subclasses implement.
 */
package work.bridge;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.multiprocess.RemoteWorkManagerClient;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.List;

public abstract class RemoteWorkManager
{
    protected RemoteWorkManager() { }

    public static RemoteWorkManager getInstance(final Context context)
    {
        // Each call builds a new client around WorkManagerImpl.getInstance(context).
        final RemoteWorkManager instance = new RemoteWorkManagerClient(WorkManagerImpl.getInstance(context));

        if (instance != null)
        {
            return instance;
        }

        throw new IllegalStateException("Unable to initialize RemoteWorkManager");
    }

    public final ListenableFuture<Void> enqueueUniqueWork(
            String uniqueJobName,
            ExistingWorkPolicy existingWorkPolicy,
            OneTimeWorkRequest work)
    {
        // singletonList is immutable, so enqueueUniqueWorkList implementations must not add to it
        // or remove from it.
        final List<OneTimeWorkRequest> list = Collections.singletonList(work);
        return enqueueUniqueWorkList(uniqueJobName, existingWorkPolicy, list);
    }

    public abstract ListenableFuture<Void> cancelAllWorkByTag(String tag);

    public abstract ListenableFuture<Void> cancelWorkById(String id);

    public abstract ListenableFuture<Void> enqueueUniqueWorkList(
            String uniqueJobName,
            ExistingWorkPolicy existingWorkPolicy,
            List<OneTimeWorkRequest> workList);
}
