/*
 * Abstract base for receiver handles, each keeping its native address in pointer. The
 * package-private Factory constructor limits subclassing to this package.
 */
package com.talbenia.wurfit.client;

public abstract class Receiver {
    public abstract static class Factory {
        public final long pointer;

        Factory(long pointer) {
            this.pointer = pointer;
        }
    }

    public final long pointer;

    protected Receiver(long pointer) {
        this.pointer = pointer;
    }
}
