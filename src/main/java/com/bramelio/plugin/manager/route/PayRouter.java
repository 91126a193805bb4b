/*
 * A single process-wide router holds one listener and passes each outcome, with its arguments,
 * straight to the same-named method on it.
 */
package com.bramelio.plugin.manager.route;

/**
 * Hands each outcome on to the listener that the calling app set.
 */
public class PayRouter {

    private static final PayRouter INSTANCE = new PayRouter();

    private PayResultListener listener = null;

    private PayRouter() {
    }

    public static PayRouter getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces any earlier listener; it must be set before any outcome is routed, since the
     * forwarding methods call it directly.
     */
    public void setListener(PayResultListener listener) {
        this.listener = listener;
    }

    public void onSuccess() {
        listener.onSuccess();
    }

    public void onCancel() {
        listener.onCancel();
    }

    public void onError(String errorCode, String errorMsg) {
        listener.onError(errorCode, errorMsg);
    }

    public void onException(Exception e) {
        listener.onException(e);
    }

    public void onQueryFailed(String msg) {
        listener.onQueryFailed(msg);
    }
}
