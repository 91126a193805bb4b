/*
 * Base for the pay activities: subclasses supply the helper, the extra parsing, the launch,
 * cleanup and handling of a trade query's result, while this class owns the progress dialog and
 * the order of those steps.
 */
package com.bramelio.plugin.presenter;

import android.app.Activity;
import android.app.ProgressDialog;

import query.QueryResult;

/**
 * The activity that both pay activities extend: it shows the progress dialog, then creates the
 * helper, reads the extras and launches the payment while the activity is not finishing.
 */
public abstract class BasePresenter extends Activity {

    /**
     * Created in startFlow before initHelper, so a helper built there can be given it.
     */
    protected ProgressDialog progressDialog = null;

    protected void startFlow() {
        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        initHelper();
        parseExtras();
        // parseExtras finishes the activity on a voucher that can't be used.
        if (!isFinishing()) {
            launchPay();
        }
    }

    protected void finishPayActivity() {
        // A WeChat answer handled in onCreate can finish the activity before startFlow has run.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, however the flow ended.
        releaseResources();
    }

    public abstract void parseExtras();

    protected abstract void initHelper();

    public abstract void launchPay();

    public abstract void releaseResources();

    public abstract void onQueryResult(QueryResult result);
}
