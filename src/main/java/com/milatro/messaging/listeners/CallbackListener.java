/*
 * onSuccess must be implemented, while onError has an empty default, so a subclass that does not
 * override it ignores failures.
 */
package com.milatro.messaging.listeners;

import com.milatro.exception.MilatroError;

/**
 * Gets the result of a request, or its error.
 */
public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    public void onError(MilatroError error) {
    }
}
