package audio;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Measures the round trip to one host: seven echo requests in a row, each reported with its
 * latency in milliseconds, or -1 when no reply came within the timeout. An I/O failure ends the
 * run and is reported once.
 */
public class PingTask implements Runnable {
    /**
     * Each run sends this many requests; listeners see count go from 1 to 7.
     */
    private static final int COUNT = 7;

    public interface PingListener {
        void onResult(long latency, int count);

        void onError(Exception e, int count);
    }

    private final InetAddress address;
    private final PingListener listener;
    private int timeout = 1000;

    public PingTask(InetAddress address, PingListener listener) {
        this.address = address;
        this.listener = listener;
    }

    /**
     * Milliseconds to wait for each reply.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public void run() {
        for (int count = 1; count <= COUNT; count++) {
            // The clock starts before isReachable, so a reply's latency includes the wait.
            // Nanoseconds become whole milliseconds by truncation: 3,700,000 ns gives 3.
            long start = System.nanoTime();
            try {
                // An ICMP echo where the system allows it, otherwise a TCP probe of the echo port.
                boolean reached = address.isReachable(timeout);
                listener.onResult(reached ? (System.nanoTime() - start) / 1000000L : -1L, count);
            } catch (IOException e) {
                listener.onError(e, count);
                // An I/O failure skips the remaining requests, so onError comes at most once and
                // no onResult follows it.
                return;
            }
        }
    }
}
