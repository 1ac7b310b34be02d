package com.zalrevio.plugin.downloader;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 传输队列：poll取出当前项后，要等next()（当前项处理完）或quit才取下一项；
 * 全部取完或退出后poll返回null
 */
public class MQueue<T> {
    private static final AtomicLong ids = new AtomicLong();

    private final long queueId = ids.incrementAndGet();
    private final List<T> items;
    private int current;
    private int polled;
    private boolean quited;

    public MQueue(List<T> items) {
        this.items = items;
    }

    public long getQueueId() {
        return queueId;
    }

    public synchronized T poll() {
        try {
            while (!quited && polled > current) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        if (quited || current >= items.size()) {
            return null;
        }
        polled = current + 1;
        return items.get(current);
    }

    public synchronized void next() {
        current++;
        notifyAll();
    }

    /**
     * @param interrupted true when stopped before the end (interrupt, or a failure that quits),
     *                    false at the normal end; either way poll returns null from now on
     */
    public synchronized void quit(boolean interrupted) {
        quited = true;
        notifyAll();
    }

    public synchronized boolean isQuited() {
        return quited;
    }

    public synchronized int current() {
        return current;
    }

    public int size() {
        return items.size();
    }
}
