package unnamed;

import android.os.Build;

/**
 * Provides the ability to cancel an operation in progress.
 */
public final class CancelSignal {

    /**
     * canceled and cancelInProgress are guarded by this object's monitor.
     */
    private boolean canceled;

    private OnCancelListener cancelListener;

    private Object cancellationSignal;
    /**
     * Set while cancel() runs the callbacks outside the lock. setOnCancelListener waits on it so a
     * removed listener cannot be called afterwards.
     */
    private boolean cancelInProgress;

    /**
     * Returns true if the operation has been canceled.
     *
     * @return True if the operation has been canceled.
     */
    public boolean isCanceled() {
        synchronized (this) {
            return canceled;
        }
    }

    /**
     * Throws {@link OperationCanceledException} if the operation has been canceled.
     */
    public void throwIfCanceled() {
        if (isCanceled()) {
            throw new OperationCanceledException();
        }
    }

    /**
     * Marks the operation as canceled and notifies the listener and the framework signal.
     */
    public void cancel() {
        OnCancelListener listener;
        Object signal;

        // Captures state under the lock, then calls out without it, so a callback that calls back
        // into this object cannot deadlock.
        synchronized (this) {
            // Repeated cancel calls return early, so callbacks run at most once.
            if (canceled) {
                return;
            }
            canceled = true;
            cancelInProgress = true;
            listener = cancelListener;
            signal = cancellationSignal;
        }

        try {
            if (listener != null) {
                listener.onCancel();
            }
            if (signal != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ((android.os.CancellationSignal)signal).cancel();
            }
        } finally {
            // Clears the flag and wakes any waiters even when a callback throws.
            synchronized (this) {
                cancelInProgress = false;
                notifyAll();
            }
        }
    }

    /**
     * Sets the cancel listener to be called when canceled.
     * <p>
     * If {@link CancelSignal#cancel()} has already been called, then the provided
     * listener is invoked immediately.
     * </p><p>
     * This method is guaranteed that the listener will not be called after it
     * has been removed.
     * </p>
     *
     * @param listener The cancellation listener, or null to remove the current listener.
     */
    public void setOnCancelListener(OnCancelListener listener) {
        synchronized (this) {
            waitForCancelCompletion();

            if (cancelListener == listener) {
                return;
            }
            cancelListener = listener;
            // The listener is called immediately only when the operation is already canceled, and
            // outside the lock.
            if (!canceled || listener == null) {
                return;
            }
        }
        listener.onCancel();
    }

    /**
     * Creates a signal that can be passed to APIs in the Android framework that
     * support cancellation.
     * <p>
     * After this method is called, if someone calls {@link #cancel()}, then the
     * {@link android.os.CancellationSignal} returned by this method will also be canceled.
     * </p><p>
     * If {@link #cancel()} has already been called, then the returned
     * {@link android.os.CancellationSignal} will also be canceled automatically.
     * </p>
     *
     * @return A {@link android.os.CancellationSignal}, or null below API 16.
     */
    public Object getCancellationSignal() {
        // Stays null below API 16, so callers must handle null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return null;
        }

        synchronized (this) {
            if (cancellationSignal == null) {
                cancellationSignal = new android.os.CancellationSignal();
                if (canceled) {
                    ((android.os.CancellationSignal)cancellationSignal).cancel();
                }
            }
            return cancellationSignal;
        }
    }

    /**
     * Must be called while holding the lock. Interrupts are swallowed and waiting continues until
     * cancel() finishes.
     */
    private void waitForCancelCompletion() {
        while (cancelInProgress) {
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Listens for cancellation.
     */
    public interface OnCancelListener {
        /**
         * Called when {@link CancelSignal#cancel()} is invoked.
         */
        void onCancel();
    }
}
