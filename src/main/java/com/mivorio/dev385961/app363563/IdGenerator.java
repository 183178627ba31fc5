package com.mivorio.dev385961.app363563;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so that pending intents don't replace one another.
 */
final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return nextId.getAndIncrement();
    }
}
