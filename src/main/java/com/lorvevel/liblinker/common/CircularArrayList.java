/*
 * Keeps elements in a fixed array, with mHead marking the oldest and mSize the count, so index i
 * lives in slot (mHead + i) mod capacity. Each removal moves the head forward and wraps it around.
 * For example, with capacity 4, head 3 and size 2, the items sit in slots 3 and 0.
 */
package com.lorvevel.liblinker.common;

import java.util.AbstractList;
import java.util.RandomAccess;

/** Fixed-capacity FIFO list on a ring buffer: add appends (a full list throws IllegalStateException), remove(0) takes the head. */
public class CircularArrayList<E> extends AbstractList<E> implements RandomAccess {
    private final Object[] mBuf;
    private int mHead = 0;
    private int mSize = 0;

    public CircularArrayList(int capacity) {
        mBuf = new Object[capacity];
    }

    @Override
    public int size() {
        return mSize;
    }

    @SuppressWarnings("unchecked")
    @Override
    public E get(int index) {
        if (index < 0 || index >= mSize) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + mSize);
        }
        return (E) mBuf[(mHead + index) % mBuf.length];
    }

    @Override
    public boolean add(E e) {
        if (mSize == mBuf.length) {
            throw new IllegalStateException("list is full: " + mSize);
        }
        mBuf[(mHead + mSize) % mBuf.length] = e;
        mSize++;
        // Bumping modCount lets AbstractList iterators detect changes made during iteration.
        modCount++;
        return true;
    }

    /** Only the head (index 0) can be removed. */
    @Override
    public E remove(int index) {
        if (index != 0) {
            throw new UnsupportedOperationException("only the head can be removed");
        }
        E old = get(0);
        // Clearing the slot drops the list's reference to the removed element.
        mBuf[mHead] = null;
        mHead = (mHead + 1) % mBuf.length;
        mSize--;
        modCount++;
        return old;
    }
}
