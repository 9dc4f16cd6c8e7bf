/*
 * Pairs a change type with the changed object, both final. The object is typed Object, so a
 * listener checks and casts it before use.
 */
package com.milatro.messaging;

/**
 * A change in the local cache: the changed conversation or message, and what happened to it.
 */
public class MilatroChange {
    public enum Type {
        INSERT, UPDATE
    }

    private final Type type;
    private final Object object;

    public MilatroChange(Type type, Object object) {
        this.type = type;
        this.object = object;
    }

    public Type getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }
}
