package com.mivorio.dev335074.app440690;

/**
 * Request codes for PendingIntents, a new one on each call.
 */
public class RequestCodes {

    private static int last;

    public static synchronized int next() {
        return ++last;
    }
}
