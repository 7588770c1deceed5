// Stand-in for NeoForge's IOUtilities: one IO worker thread that runs file writes in order.
package net.neoforged.neoforge.common;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class IOUtilities {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "IO-Worker");
        thread.setDaemon(true);
        return thread;
    });

    private IOUtilities() {}

    public static void withIOWorker(Runnable task) { WORKER.execute(task); }

    public static void waitUntilIOWorkerComplete() {
        try {
            WORKER.submit(() -> {}).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }
}
