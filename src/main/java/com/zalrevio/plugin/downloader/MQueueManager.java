/*
 * Holds the running transfer queues keyed by queueId in a ConcurrentHashMap shared across threads.
 */
package com.zalrevio.plugin.downloader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 运行中的传输队列，按queueId查找
 */
public class MQueueManager {
    private static final Map<Long, MQueue<?>> queues = new ConcurrentHashMap<>();

    public static void put(long queueId, MQueue<?> queue) {
        queues.put(queueId, queue);
    }

    @SuppressWarnings("unchecked")
    public static <T> MQueue<T> getQueue(long queueId) {
        // Unchecked cast: the caller chooses T, so a mismatch only fails later when an item is
        // used; returns null for an unknown id.
        return (MQueue<T>) queues.get(queueId);
    }

    public static void removeQueue(long queueId) {
        queues.remove(queueId);
    }
}
