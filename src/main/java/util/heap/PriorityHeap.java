/*
 * add places a task at the end and sifts it up. removeAt fills the gap with the last task and
 * sifts whichever way the order needs. swap keeps each task's index equal to its slot, and the
 * count lives in a volatile field read and written through sizeUpdater.
 */
package util.heap;

import coroutines.ScheduledTask;
import coroutines.ScheduledTaskQueue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/*
 * Binary min-heap. Each entry keeps its array position in .index,
 * so removeAt can take it out in O(log n).
 */
public class PriorityHeap {
    public ScheduledTask[] heap;

    private volatile int _size$volatile;

    // the updater finds the size field by its name
    public static final AtomicIntegerFieldUpdater sizeUpdater = AtomicIntegerFieldUpdater.newUpdater(PriorityHeap.class, "_size$volatile");

    public final void add(ScheduledTask action) {
        AtomicIntegerFieldUpdater u = sizeUpdater;
        // setHeap receives this cast to ScheduledTaskQueue, so a heap that is not one throws
        // ClassCastException here.
        action.setHeap((ScheduledTaskQueue) this);

        ScheduledTask[] h = heap;

        // The array starts with 4 slots and doubles when full: adding a fifth task grows it to 8.
        if (h == null) {
            h = new ScheduledTask[4];
            heap = h;
        } else if (u.get(this) >= h.length) {
            Object[] grown = Arrays.copyOf(h, u.get(this) * 2);
            h = (ScheduledTask[]) grown;
            heap = h;
        }

        int i = u.get(this);

        u.set(this, i + 1);
        h[i] = action;
        action.index = i;
        siftUp(i);
    }

    public final ScheduledTask removeAt(int idx) {
        ScheduledTask[] h = heap;
        AtomicIntegerFieldUpdater u = sizeUpdater;
        // Size drops first, so it now indexes the last task, and the task being removed ends up in
        // that slot.
        u.set(this, u.get(this) - 1);
        int i = idx;

        if (i < u.get(this)) {
            // move the last entry into the gap, then restore the heap order up or down
            swap(i, u.get(this));

            // For example, with size 6, removeAt(1) swaps slots 1 and 5, then compares the moved
            // task with its parent, slot 0.
            int parent = (i - 1) / 2;

            if (i > 0 && h[i].compareTo(h[parent]) < 0) {
                swap(i, parent);
                siftUp(parent);
            } else {
                while (i * 2 + 1 < u.get(this)) {
                    int j = i * 2 + 1;

                    if (j + 1 < u.get(this) && h[j + 1].compareTo(h[j]) < 0) {
                        ++j;
                    }

                    // Ties stop the walk, as in siftUp, so equal tasks keep their places.
                    if (h[i].compareTo(h[j]) <= 0) {
                        break;
                    }

                    swap(i, j);
                    i = j;
                }
            }
        }

        // If idx was already the last slot, no swap was made and that task is returned as it
        // stands.
        ScheduledTask act = h[u.get(this)];
        act.setHeap( null);
        act.index = -1;
        h[u.get(this)] = null;
        return act;
    }

    public final void siftUp(int idx) {
        int i = idx;

        while (i > 0) {
            int parent = (i - 1) / 2;
            if ((heap[parent]).compareTo((heap[i])) <= 0) {
                break;
            }
            swap(i, parent);
            i = parent;
        }
    }

    public final void swap(int a, int b) {
        ScheduledTask[] h = heap;
        ScheduledTask x = h[b];
        ScheduledTask y = h[a];

        h[a] = x;
        h[b] = y;
        x.index = a;
        y.index = b;
    }

}
