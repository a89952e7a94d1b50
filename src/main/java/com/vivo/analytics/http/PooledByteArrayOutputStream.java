/*
 * ByteArrayOutputStream whose backing arrays are taken from and returned to a BufferPool, so
 * released arrays can be reused instead of allocated. The pool keeps released arrays in two lists,
 * one in release order for eviction and one sorted by length for lookup, and caps their total
 * length at maxSize.
 */
package com.vivo.analytics.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PooledByteArrayOutputStream extends ByteArrayOutputStream {
    public final BufferPool pool;
    public static final int DEFAULT_SIZE = 256;

    public PooledByteArrayOutputStream(BufferPool pool) {
        this(pool, DEFAULT_SIZE);
    }

    public PooledByteArrayOutputStream(BufferPool pool, int size) {
        this.pool = pool;
        // Requests at least 256 bytes, so a smaller size still gets DEFAULT_SIZE.
        buf = pool.acquire(Math.max(size, DEFAULT_SIZE));
    }

    /**
     * When count plus extra exceeds the array, a pooled array of twice the needed size takes over
     * and the old one is released. For example, writing 10 bytes at count 250 in a 256-byte array
     * requests 520.
     */
    private void ensureCapacity(int extra) {
        int newCount = this.count + extra;
        if (newCount > buf.length) {
            byte[] newBuf = this.pool.acquire(newCount * 2);
            System.arraycopy(this.buf, 0, newBuf, 0, this.count);
            this.pool.release(this.buf);
            this.buf = newBuf;
        }
    }

    @Override
    public void close() throws IOException {
        this.pool.release(this.buf);
        // Nulling buf lets finalize run without returning the same array twice, because release
        // ignores null.
        this.buf = null;
        super.close();
    }

    @Override
    public void finalize() {
        this.pool.release(this.buf);
    }

    @Override
    public synchronized void write(int oneByte) {
        ensureCapacity(1);
        super.write(oneByte);
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        ensureCapacity(len);
        super.write(buffer, offset, len);
    }

    public static class BufferPool {
        public static final Comparator<byte[]> SIZE_COMPARATOR = new Comparator<byte[]>() {
            @Override
            public int compare(byte[] lhs, byte[] rhs) {
                return lhs.length - rhs.length;
            }
        };
        public final int maxSize;
        public final List<byte[]> lruList = new ArrayList();
        public final List<byte[]> sortedList = new ArrayList(32);
        public int currentSize = 0;

        public BufferPool(int maxSize) {
            this.maxSize = maxSize;
        }

        private synchronized void trim() {
            while (this.currentSize > this.maxSize) {
                // Evicts the oldest released arrays first until the total fits maxSize.
                byte[] bufferToRemove = this.lruList.remove(0);
                this.sortedList.remove(bufferToRemove);
                this.currentSize -= bufferToRemove.length;
            }
        }

        public synchronized void release(byte[] data) {
            if (data != null) {
                // Arrays longer than maxSize are dropped instead of pooled.
                if (data.length <= this.maxSize) {
                    this.lruList.add(data);
                    int pos = Collections.binarySearch(this.sortedList, data, SIZE_COMPARATOR);
                    if (pos < 0) {
                        // binarySearch returns -(insertion point)-1 when no equal length exists;
                        // converting it keeps sortedList ordered by length.
                        pos = -pos - 1;
                    }

                    this.sortedList.add(pos, data);
                    this.currentSize += data.length;
                    trim();
                }
            }
        }

        public synchronized byte[] acquire(int len) {
            // Takes the smallest pooled array at least len long, which may be longer than
            // requested. A new array is allocated when none fits.
            for (int i = 0; i < this.sortedList.size(); ++i) {
                byte[] chunk = this.sortedList.get(i);
                if (chunk.length >= len) {
                    this.currentSize -= chunk.length;
                    this.sortedList.remove(i);
                    this.lruList.remove(chunk);
                    return chunk;
                }
            }

            return new byte[len];
        }
    }
}
