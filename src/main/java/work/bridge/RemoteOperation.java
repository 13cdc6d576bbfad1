/*
 * Abstract operation whose execute() yields a ListenableFuture<Void> for its outcome.
 */
package work.bridge;

import com.google.common.util.concurrent.ListenableFuture;

public abstract class RemoteOperation
{
    protected RemoteOperation() { }

    public abstract ListenableFuture<Void> execute();

}
