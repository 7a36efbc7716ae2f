/*
 * Default provider returned by ExecutorFactory. Each newExecutor call creates a separate
 * single-threaded scheduled executor.
 */
package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

final class DefaultExecutorProvider implements ExecutorFactory.ExecutorProvider {
    @Override
    public final ScheduledExecutorService newExecutor() {
        return Executors.newSingleThreadScheduledExecutor();
    }
}
