/*
 * A fixed-size ring buffer shared by producers calling add and a consumer calling poll, all
 * guarded by one lock. When full, add overwrites the oldest element instead of blocking, then runs
 * the drop callback. Poll waits up to a timeout for an element to arrive.
 */
package com.belritia.collection.instr.statsd;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

final class CircularQueue<T> {
    private final T[] elements;
    private final int capacity;
    private final Runnable onDroppedElement;
    private final ReentrantLock lock;
    private final Condition notEmpty;
    /**
     * start is the next slot to poll and end the next slot to write. When they are equal, full
     * tells a full ring from an empty one.
     */
    private int start;
    private int end;
    private boolean full;

    CircularQueue(final int capacity, final Runnable onDroppedElement) {
        this.capacity = capacity;
        this.onDroppedElement = onDroppedElement;
        this.elements = (T[]) new Object[capacity];
        this.lock = new ReentrantLock();
        this.notEmpty = lock.newCondition();
    }

    void add(final T element) {
        boolean dropped = false;
        lock.lock();
        try {
            // Advancing start discards the oldest element, and the write below reuses its slot.
            // end then meets start again, so full stays true.
            if (full) {
                dropped = true;
                incrementStart();
            }

            elements[end] = element;
            incrementEnd();

            if (end == start) {
                full = true;
            }

            notEmpty.signal();
        } finally {
            lock.unlock();
        }
        // The callback runs after the lock is released, so a slow callback does not hold up other
        // adds or polls.
        if (dropped) {
            onDroppedElement.run();
        }
    }

    private void incrementStart() {
        start = start + 1;
        if (start == capacity) {
            start = 0;
        }
    }

    private void incrementEnd() {
        end = end + 1;
        if (end == capacity) {
            end = 0;
        }
    }

    T poll(final long timeout, final TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        lock.lock();
        try {
            // This loops because awaitNanos can return early on a spurious wakeup. It returns the
            // time still left, and null is returned once that reaches zero.
            while (internalSize() == 0) {
                if (nanos <= 0) {
                    return null;
                }
                nanos = notEmpty.awaitNanos(nanos);
            }

            final T elem = elements[start];
            // Clearing the slot stops the queue from keeping a reference to an element it has
            // handed out.
            elements[start] = null;
            incrementStart();
            full = false;

            return elem;
        } finally {
            lock.unlock();
        }
    }

    private int internalSize() {
        if (start == end) {
            return full ? capacity : 0;
        } else {
            // When the live range wraps, say capacity 8, start 6 and end 2, the size is 8 - 6 + 2
            // = 4.
            return end < start ? capacity - start + end : end - start;
        }
    }

    int size() {
        this.lock.lock();
        try {
            return internalSize();
        } finally {
            this.lock.unlock();
        }
    }
}
