// Stand-in for Google Play services' tasks here: a task that is already complete, with a result
// or an exception; listeners are called at once.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    /** The result, or the held exception when it is of the given type; any other exception is wrapped. */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return result;
    }
}
