/*
 * Abstract base for consumer handles and their factories; each holds only its native object's
 * address in pointer.
 */
package com.talbenia.wurfit.client;

public abstract class Consumer {
    public static abstract class Factory {
        public final long pointer;

        protected Factory(long pointer) {
            this.pointer = pointer;
        }
    }

    public final long pointer;

    protected Consumer(long pointer) {
        this.pointer = pointer;
    }
}
