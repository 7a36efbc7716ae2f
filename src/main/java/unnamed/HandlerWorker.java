package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.annotation.GuardedBy;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class HandlerWorker {

    private static final int MSG_QUIT = 0;
    private static final int MSG_RUN = 1;

    public interface ResultCallback<T> {

        void onResult(T result);
    }

    private final Object lock = new Object();

    private final String threadName;
    private final int threadPriority;
    private final int quitDelayMillis;

    @GuardedBy("mLock")
    private int refCount;
    @GuardedBy("mLock")
    private HandlerThread thread;
    @GuardedBy("mLock")
    private Handler handler;

    /**
     * Runs on the worker thread; consumes every message, including unknown codes.
     */
    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_QUIT:
                    quitIfUnused();
                    break;
                case MSG_RUN:
                    runAndScheduleQuit((Runnable) message.obj);
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Creates an instance of {@link HandlerWorker}.
     *
     * @param threadName a handler thread name.
     * @param threadPriority a handler thread priority.
     * @param quitDelayMillis a time, when idle, to wait before the thread is shutdown.
     */
    public HandlerWorker(String threadName, int threadPriority, int quitDelayMillis) {
        this.threadName = threadName;
        this.threadPriority = threadPriority;
        this.quitDelayMillis = quitDelayMillis;
        this.refCount = 0;
    }

    /**
     * @return a flag indicating whether the worker thread was started.
     */
    @VisibleForTesting
    public boolean isStarted() {
        boolean started;
        synchronized (lock) {
            started = (thread != null);
        }
        return started;
    }

    /**
     * @return how many times the worker thread was started.
     */
    @VisibleForTesting
    public int getRefCount() {
        synchronized (lock) {
            return refCount;
        }
    }

    /**
     * Starts the thread lazily on first use; refCount counts thread starts, not live callers.
     */
    private void post(Runnable task) {
        synchronized (lock) {
            if (thread == null) {
                thread = new HandlerThread(threadName, threadPriority);
                thread.start();
                handler = new Handler(thread.getLooper(), callback);
                refCount++;
            }
            // Cancels any pending idle shutdown so the thread is not quit just before this task
            // runs.
            handler.removeMessages(MSG_QUIT);
            handler.sendMessage(handler.obtainMessage(MSG_RUN, task));
        }
    }

    /**
     * Runs a callable in the background and posts result of its executions to the current thread.
     *
     * This method does not guarantee that the callable will be executed. Thus, the callback is designed
     * in a way that result can be {@code null}.
     *
     * @param callable a task to execute in background.
     * @param callback a callback to notify result of the operation.
     * @param <T> callable type.
     */
    public <T> void runAsync(Callable<T> callable, final ResultCallback<T> callback) {
        // Created on the calling thread, so that thread must have a Looper; the result is
        // delivered back on it.
        final Handler callbackHandler = new Handler();
        post(new Runnable() {
            @Override
            public void run() {
                T result = null;
                try {
                    // Any exception leaves the result null, and the callback still fires with
                    // null.
                    result = callable.call();
                } catch (Exception ignored) {
                    // ignored.
                }
                final T finalResult = result;
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(finalResult);
                    }
                });
            }
        });
    }

    /**
     * Runs a Callable.
     * <p>
     * This method blocks the thread and returns after the task complete. Use {@link #runAsync} if
     * you want he thread to move on.
     *
     * @param callable a task to execute, may return a result.
     * @param timeoutMillis a time to wait for task execution.
     * @return a result of computations in the given callable or {@code null} if it threw an exception.
     * @throws InterruptedException if the task wasn't performed within a given time.
     */
    public <T> T runBlocking(Callable<T> callable, int timeoutMillis) throws InterruptedException {
        // A fresh lock and condition per call, so concurrent blocking calls never wake each other.
        final ReentrantLock waitLock = new ReentrantLock();
        final Condition condition = waitLock.newCondition();
        final AtomicReference<T> result = new AtomicReference<>();
        // "done" means that block was not yet executed.
        final AtomicBoolean done = new AtomicBoolean(true);
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    result.set(callable.call());
                } catch (Exception ignored) {
                    // ignored.
                }
                // The flag is changed and signalled under the same lock the caller waits on, so a
                // finish between post() and await() is still seen.
                waitLock.lock();
                try {
                    done.set(false);
                    condition.signal();
                } finally {
                    waitLock.unlock();
                }
            }
        });
        waitLock.lock();
        try {
            // If the task already finished before the caller took the lock, the result is returned
            // without waiting.
            if (done.get()) {
                long nanos = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
                do {
                    try {
                        // Interrupts are swallowed and the loop waits out the remaining
                        // nanoseconds; awaitNanos returns the time left, zero or less once
                        // expired.
                        nanos = condition.awaitNanos(nanos);
                    } catch (InterruptedException ignored) {
                        // ignored.
                    }
                    if (!done.get()) {
                        return result.get();
                    }
                } while (nanos > 0);
                // Thrown only when the full timeout elapsed without the task finishing; a task
                // that threw itself still returns null.
                throw new InterruptedException("timeout");
            } else {
                return result.get();
            }
        } finally {
            waitLock.unlock();
        }
    }

    /**
     * Runs on the worker thread; after each task the idle shutdown is re-armed for quitDelayMillis
     * from now.
     */
    void runAndScheduleQuit(Runnable runnable) {
        runnable.run();
        synchronized (lock) {
            handler.removeMessages(MSG_QUIT);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_QUIT), quitDelayMillis);
        }
    }

    void quitIfUnused() {
        synchronized (lock) {
            // Another task is queued, so the thread stays; the next task reschedules the quit.
            if (handler.hasMessages(MSG_RUN)) {
                return;
            }
            // Clearing thread and handler makes the next post() start a new thread.
            thread.quit();
            thread = null;
            handler = null;
        }
    }
}
