package work.bridge;

import androidx.work.C_2;
import androidx.work.multiprocess.RemoteWorkManagerClient;

import futures.ListenableFuture;

public class RemoteEnqueueOperation extends RemoteOperation
{
    private final RemoteWorkManagerClient client;
    private final C_2 request;

    /**
     * Only stores the client and request; nothing is sent until execute is called.
     */
    public RemoteEnqueueOperation(final RemoteWorkManagerClient client, final C_2 request) {
        this.client = client;
        this.request = request;
    }

    @Override
    public ListenableFuture<Void> execute()
    {
        // Every call sends the request again through the client and returns that call's future.
        return client.h(request);
    }
}
