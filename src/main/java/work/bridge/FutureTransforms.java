/*
 * Maps a ListenableFuture's result through a function on the given executor and returns a new
 * SettableFuture that completes with the mapped value or with the failure. NULL_FUNCTION maps any
 * byte array to null.
 */
package work.bridge;

import androidx.work.impl.utils.futures.SettableFuture;

import androidx.arch.core.util.Function;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

public final class FutureTransforms
{
    public static final Function<byte[], Void> NULL_FUNCTION = new Function<byte[], Void>()
    {
        @Override
        public Void apply(byte[] input)
        {
            return null;
        }
    };

    public static <I, O> ListenableFuture<O> transformFuture(
            final ListenableFuture<I> future, final Function<I, O> function,
            Executor executor)
    {
        final SettableFuture<O> result = SettableFuture.create();
        future.addListener(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // get() does not block here because the listener runs only after the source
                    // has completed.
                    final I input = future.get();
                    final O output = function.apply(input);
                    result.set(output);
                }
                catch (Throwable throwable)
                {
                    // get() wraps a source failure in ExecutionException, so its cause is the
                    // original error; any other throwable that has a cause, such as one from
                    // function, is also replaced by that cause.
                    final Throwable cause = throwable.getCause();
                    result.setException(cause != null ? cause : throwable);
                }

            }
        }, executor);

        return result;
    }
}
