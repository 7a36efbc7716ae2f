package unnamed;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Holds a lazily created, process-wide ExecutorProvider.
 */
@com.google.android.gms.common.annotation.a
public class ExecutorFactory {
    private static ExecutorProvider instance;

    public interface ExecutorProvider {
        @com.google.android.gms.common.annotation.a
        ScheduledExecutorService newExecutor();
    }

    private ExecutorFactory() {
    }

    @com.google.android.gms.common.annotation.a
    public static synchronized ExecutorProvider getInstance() {
        ExecutorProvider executorProvider;
        // The lock is the class, the same one the synchronized static method takes, so the inner
        // block adds no extra guarding.
        synchronized (ExecutorFactory.class) {
            if (instance == null) {
                instance = new DefaultExecutorProvider();
            }
            executorProvider = instance;
        }
        return executorProvider;
    }
}
