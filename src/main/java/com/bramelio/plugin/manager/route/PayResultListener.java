/*
 * Five callbacks, one per kind of outcome; PayRouter forwards each of its calls to the same-named
 * method here.
 */
package com.bramelio.plugin.manager.route;

/**
 * Set by the calling app on PayRouter: receives every outcome of a payment.
 */
public interface PayResultListener {

    void onSuccess();

    void onCancel();

    void onError(String errorCode, String errorMsg);

    void onException(Exception e);

    void onQueryFailed(String msg);
}
