package work.bridge;

import android.content.Context;

import androidx.work.i_2;
import androidx.work.impl.P_2;
import androidx.work.v_2;

import futures.ListenableFuture;

import java.util.Collections;
import java.util.List;

public abstract class RemoteWorkManager
{
    protected RemoteWorkManager() { }

    /**
     * Never returns null: a missing instance becomes IllegalStateException, so callers need no
     * null check.
     */
    public static RemoteWorkManager getInstance(final Context context)
    {
        final RemoteWorkManager instance = P_2.m(context).p();

        if (instance != null)
        {
            return instance;
        }

        throw new IllegalStateException("Unable to initialize RemoteWorkManager");
    }

    public final ListenableFuture<Void> enqueueUniqueWork(
            String uniqueJobName,
            i_2 existingWorkPolicy,
            v_2 work)
    {
        // An immutable one-element list, so a single request goes through the same path as a list.
        final List<v_2> list = Collections.singletonList(work);
        return enqueueUniqueWorkList(uniqueJobName, existingWorkPolicy, list);
    }

    public abstract ListenableFuture<Void> cancelAllWorkByTag(String tag);

    public abstract ListenableFuture<Void> cancelWorkById(String id);

    /**
     * Subclasses implement unique enqueueing once; the single-request overload delegates here.
     */
    public abstract ListenableFuture<Void> enqueueUniqueWorkList(
            String uniqueJobName,
            i_2 existingWorkPolicy,
            List<v_2> workList);
}
