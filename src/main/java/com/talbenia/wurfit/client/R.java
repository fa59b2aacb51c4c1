package com.talbenia.wurfit.client;

public final class R {
    private R() {
        // Private constructor
    }
}
