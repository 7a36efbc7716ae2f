/*
 * Runs queued Task objects one at a time on a single worker thread, for abstract subclasses that
 * handle recorder callbacks by enqueuing work. start() marks the runner running, drops leftover
 * tasks and spawns the worker. stop() clears the flag and interrupts the worker, after which run()
 * exits and empties the queue.
 */
package unnamed;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AsyncTaskRunner implements SoundRecorder.RecorderListener, Runnable {

    protected volatile boolean running;
    protected BlockingQueue<Task> taskQueue = new LinkedBlockingQueue<>();
    protected Thread worker;

    protected interface Task {
        void execute();
    }

    /**
     * The queue is unbounded, so put() does not wait for space. If the caller is interrupted, the
     * task is dropped. Tasks enqueued before start() are discarded by its clear().
     */
    protected void enqueue(Task task) {
        try {
            taskQueue.put(task);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        taskQueue.clear();
        worker = new Thread(this);
        worker.start();
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        worker.interrupt();
        worker = null;
    }

    @Override
    public void run() {
        while (!Thread.interrupted() && running) {
            try {
                Task task = taskQueue.take();
                task.execute();
            } catch (InterruptedException e) {
                e.printStackTrace();
                synchronized (this) {
                    // Only the current worker may clear running. An old worker interrupted by
                    // stop() that exits after a new start() therefore leaves the new worker
                    // running.
                    if (worker == Thread.currentThread()) {
                        running = false;
                    }
                }
                break;
            }
        }
        synchronized (this) {
            if (!running) {
                taskQueue.clear();
            }
        }
    }
}
