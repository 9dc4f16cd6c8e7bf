/*
 * Single-method interface, so a lambda can implement it.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.MilatroChange;

/**
 * Told when a conversation or message in the local cache is inserted or updated.
 */
public interface ChangeEventListener {
    void onChangeEvent(MilatroChange change);
}
