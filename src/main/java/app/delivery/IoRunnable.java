package app.delivery;

import java.io.IOException;

/**
 * Like Runnable, except that run may throw IOException to its caller.
 */
public interface IoRunnable {
        void run() throws IOException;
    }
