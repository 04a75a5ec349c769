package io.belriza;

import android.os.Handler;
import android.os.HandlerThread;

class SerializedCallbackInvoker implements CallbackDispatcher {

    private final Handler handler;

    /**
     * The task options are ignored, and every task goes to the same queue.
     */
    @Override
    public void execute(Runnable runnable, TaskOptions option) {
        post(runnable);
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public Callback wrap(final Callback callback) {
        // Each call is queued rather than made directly, so the wrapped callback runs on the
        // handler thread in post order.
        return new Callback() {
            @Override
            public void reject(final Throwable exception) {
                post(() -> callback.reject(exception));
            }

            @Override
            public void resolve(final Object payload) {
                post(() -> callback.resolve(payload));
            }
        };
    }

    /**
     * Runs tasks and callback calls one at a time, in post order, on a dedicated background
     * HandlerThread.
     */
    SerializedCallbackInvoker() {
        HandlerThread thread = new HandlerThread("SerializedCallbackInvokerThread");
        // The thread must be started first, because getLooper returns null for an unstarted
        // thread.
        thread.start();
        handler = new Handler(thread.getLooper());
    }
}
