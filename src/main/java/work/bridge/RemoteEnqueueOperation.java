/*
 * Wraps one enqueue call as a RemoteOperation: the client and request are stored at construction,
 * and execute() forwards the request to the client's enqueue and returns its future.
 */
package work.bridge;

import androidx.work.WorkRequest;
import androidx.work.multiprocess.RemoteWorkManagerClient;

import com.google.common.util.concurrent.ListenableFuture;

public class RemoteEnqueueOperation extends RemoteOperation
{
    private final RemoteWorkManagerClient client;
    private final WorkRequest request;

    public RemoteEnqueueOperation(final RemoteWorkManagerClient client, final WorkRequest request) {
        this.client = client;
        this.request = request;
    }

    @Override
    public ListenableFuture<Void> execute()
    {
        return client.enqueue(request);
    }
}
