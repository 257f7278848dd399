package app.cache;

import java.util.HashSet;

/**
 * The URLs of the driver documents already downloaded in this process, so a queue fetches each
 * URL once.
 */
public final class DocumentCache {

    private static final HashSet<String> urls = new HashSet<String>();

    public static synchronized boolean contains(String url) {
        return urls.contains(url);
    }

    public static synchronized void add(String url) {
        urls.add(url);
    }
}
