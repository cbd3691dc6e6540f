/*
 * Keeps at most capacity bytes in buf[0, size), always packed from index 0: consume shifts what is
 * left down to the start, and write first makes room by dropping bytes from the front.
 */
package unnamed;

import java.util.Arrays;

/**
 * A byte queue of fixed capacity: write appends a copy, read peeks at every byte not yet
 * consumed, consume drops bytes from the front. When it is full the oldest bytes give way.
 */
public class RingBuffer {
    private final byte[] buf;
    private int size = 0;

    public RingBuffer(int capacity) {
        buf = new byte[capacity];
    }

    public synchronized void write(byte[] data, int len) {
        if (data == null || len <= 0) {
            return;
        }
        len = Math.min(len, data.length);
        int n = Math.min(len, buf.length);
        // Frees only as many front bytes as needed. With capacity 8, size 6 and n 5, it drops 3,
        // so size goes 3 and then 8; a count of zero or less drops nothing.
        consume(size + n - buf.length);
        System.arraycopy(data, len - n, buf, size, n);
        size += n;
    }

    public synchronized byte[] read() {
        return Arrays.copyOf(buf, size);
    }

    public synchronized void consume(int n) {
        n = Math.min(n, size);
        if (n <= 0) {
            return;
        }
        System.arraycopy(buf, n, buf, 0, size - n);
        size -= n;
    }
}
