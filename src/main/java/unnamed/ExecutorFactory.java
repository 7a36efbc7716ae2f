/*
 * Lazily creates one shared ExecutorProvider, a DefaultExecutorProvider, and returns that same
 * object from every getInstance call.
 */
package unnamed;

import com.google.android.gms.common.annotation.KeepForSdk;

import java.util.concurrent.ScheduledExecutorService;

@KeepForSdk
public class ExecutorFactory {
    /**
     * Set on the first getInstance call and not replaced after that in this class.
     */
    private static ExecutorProvider instance;

    public interface ExecutorProvider {
        @KeepForSdk
        ScheduledExecutorService newExecutor();
    }

    private ExecutorFactory() {
    }

    @KeepForSdk
    public static synchronized ExecutorProvider getInstance() {
        ExecutorProvider executorProvider;
        // The method modifier and this block both lock the class object, so the null check and the
        // assignment happen under one monitor and only one provider is created.
        synchronized (ExecutorFactory.class) {
            if (instance == null) {
                instance = new DefaultExecutorProvider();
            }
            executorProvider = instance;
        }
        return executorProvider;
    }
}
