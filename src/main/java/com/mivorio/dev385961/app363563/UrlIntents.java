package com.mivorio.dev385961.app363563;

/**
 * Intents that open links and the checks made on them.
 */
public final class UrlIntents {
    private UrlIntents() {
    }
}
