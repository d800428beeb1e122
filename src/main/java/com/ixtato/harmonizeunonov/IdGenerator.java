package com.ixtato.harmonizeunonov;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that no other request of the app uses.
 */
public final class IdGenerator {

    /**
     * Codes start at 1000, and getAndIncrement gives each caller a different one even across
     * threads.
     */
    private static final AtomicInteger next = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}
