/*
 * Keeps up to capacity items under the instance lock. put blocks while the queue is full, and
 * awaitFirst blocks until an item exists and then returns it without removing it; items leave only
 * through removeItem. awaitEmpty waits, with a timeout, until the queue has drained.
 */
package app.util;

import java.util.LinkedList;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

public class BoundedBlockingQueue<T> {

    public final LinkedList<T> items = new LinkedList<T>();
    public final int capacity;

    /**
     * The only constructor, so capacity is always 10.
     */
    public BoundedBlockingQueue() {
        capacity = 10;
    }

    /**
     * Throws TimeoutException, rethrown unchecked by SneakyThrows, once the time runs out. The
     * deadline is checked before the queue is tested again. A timeout of zero makes wait(0) wait
     * with no limit.
     */
    @SneakyThrows
    public synchronized void awaitEmpty(final int timeoutMillis) {
        long start = System.currentTimeMillis();
        try {
            if (items.isEmpty()) {
                return;
            }
            long remaining = timeoutMillis;
            while (!items.isEmpty()) {
                wait(remaining);
                long elapsed = System.currentTimeMillis() - start;
                remaining = timeoutMillis - elapsed;
                if (remaining <= 0) {
                    throw new TimeoutException();
                }
            }
        } finally {
            // Runs on every exit, waking all waiters so each one checks its own condition again.
            notifyAll();
        }
    }

    @SneakyThrows
    public synchronized void put(final T item) {
        try {
            // Only an item equal to the current last one is dropped; the same item placed after a
            // different one is queued again.
            if (!items.isEmpty() && items.getLast().equals(item)) {
                return; // duplicate element
            }
            while (items.size() >= getCapacity()) {
                wait();
            }
            items.add(item);
        } finally {
            notifyAll();
        }
    }

    public final int getCapacity() {
        return capacity;
    }

    public synchronized void removeItem(final T item) {
        items.remove(item);
        notifyAll();
    }

    /**
     * Returns the head but leaves it in place, so calling this twice without removeItem returns
     * the same item.
     */
    public synchronized T awaitFirst() throws InterruptedException {
        try {
            while (items.isEmpty()) {
                wait();
            }
            return items.getFirst();
        } finally {
            notifyAll();
        }
    }
}
