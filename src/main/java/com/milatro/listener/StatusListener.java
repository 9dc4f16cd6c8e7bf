/*
 * Both methods are abstract, so every subclass handles success and failure.
 */
package com.milatro.listener;

import com.milatro.exception.MilatroError;

/**
 * Told whether a request without a result succeeded.
 */
public abstract class StatusListener {
    public abstract void onSuccess();

    public abstract void onError(MilatroError error);
}
