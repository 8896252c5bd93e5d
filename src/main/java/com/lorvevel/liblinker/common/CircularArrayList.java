package com.lorvevel.liblinker.common;

import java.util.AbstractList;
import java.util.RandomAccess;

/** Fixed-capacity FIFO list on a ring buffer; adding to a full list throws IllegalStateException. */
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
    public void add(int index, E e) {
        if (mSize == mBuf.length) {
            throw new IllegalStateException("list is full: " + mSize);
        }
        if (index < 0 || index > mSize) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + mSize);
        }
        if (index == 0) {
            mHead = (mHead - 1 + mBuf.length) % mBuf.length;
        } else {
            for (int i = mSize; i > index; i--) {
                mBuf[(mHead + i) % mBuf.length] = mBuf[(mHead + i - 1) % mBuf.length];
            }
        }
        mBuf[(mHead + index) % mBuf.length] = e;
        mSize++;
        modCount++;
    }

    @Override
    public E remove(int index) {
        E old = get(index);
        if (index == 0) {
            mBuf[mHead] = null;
            mHead = (mHead + 1) % mBuf.length;
        } else {
            for (int i = index; i < mSize - 1; i++) {
                mBuf[(mHead + i) % mBuf.length] = mBuf[(mHead + i + 1) % mBuf.length];
            }
            mBuf[(mHead + mSize - 1) % mBuf.length] = null;
        }
        mSize--;
        modCount++;
        return old;
    }

    @Override
    public void clear() {
        java.util.Arrays.fill(mBuf, null);
        mHead = 0;
        mSize = 0;
        modCount++;
    }
}
