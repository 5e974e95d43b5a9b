package com.apptimize;

import java.util.ArrayList;

/**
 * Lightweight circular buffer that stores the latest entries added to it.
 * <p>
 * This can only be iterated atomically at any given time, as |add| could clobber an older value at any time.
 *
 * @param <T> parameterized type.
 */
public class RingBuffer<T> {

    private Object[] buffer;
    private int head = 0;
    private boolean full = false;

    public RingBuffer(int size) {
        buffer = new Object[size];
    }

    public synchronized void add(T newEntry) {
        buffer[head] = newEntry;
        head++;
        if (head == buffer.length) {
            full = true;
            head = 0;
        }
    }

    public synchronized ArrayList<T> snapshot() {
        int flag = TaskRunner.branchFlag;
        ArrayList array = new ArrayList();

        if (!full || head == 0) {
            int end = full ? buffer.length : head;
            int i = 0;
            while (i != end) {
                array.add(buffer[i]);
                i++;
                if (flag != 0) {
                    break;
                }
            }
            if (flag == 0) {
                return array;
            }
        }

        // Oldest entries start at head and wrap around to the newest one just before it.
        int i = head;
        while (i != head - 1) {
            if (i == buffer.length) {
                i = 0;

                if (i == head - 1 && flag == 0) {
                    break;
                }
            }
            array.add(buffer[i]);
            i++;
            if (flag != 0) {
                break;
            }
        }

        array.add(buffer[head - 1]);

        return array;
    }

    private synchronized void clear() {
        head = 0;
        full = false;
    }

    public synchronized ArrayList<T> drain() {
        ArrayList<T> result = snapshot();
        clear();
        return result;
    }
}
