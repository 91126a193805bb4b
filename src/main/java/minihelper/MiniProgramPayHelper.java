/*
 * Adds the mini program's needs to the voucher parsing: a JSON voucher read into a map, a map
 * written back as a sorted, URL-encoded form, and the trade query. queryTradeResult shows the
 * shared progress dialog on the main thread, posts an SK001 form to PayCache's query URL on the
 * calling thread, reads the form-encoded answer with the inherited parsePayVoucher, and posts a
 * QueryResult to presenter.onQueryResult on the main thread. The presenter and dialog come from
 * the constructor and are shared with the activity.
 */
package minihelper;

import android.app.ProgressDialog;

import com.bramelio.plugin.log.PayLogger;
import com.bramelio.plugin.manager.cache.PayCache;
import com.bramelio.plugin.presenter.BasePresenter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import funcode.FunCode;
import payhelper.WxPayHelper;
import query.QueryResult;

/**
 * Reads the mini program's vouchers, builds the pay page's form and queries the trade.
 */
public class MiniProgramPayHelper extends WxPayHelper {

    // How long the payment server has to connect and to answer.
    private static final int QUERY_TIMEOUT_MILLIS = 5000;

    public MiniProgramPayHelper(BasePresenter presenter, ProgressDialog progressDialog) {
        super(presenter, progressDialog);
    }

    /** Type 10's voucher is JSON, since its miniPath has a query string; null when it is not. */
    public HashMap<String, String> parseMiniPathVoucher(String voucher) {
        if (voucher == null) {
            return null;
        }
        try {
            // JSONObject throws JSONException on text that is not a JSON object, such as a form
            // voucher given as type 10, and that gives null.
            JSONObject json = new JSONObject(voucher);
            HashMap<String, String> map = new HashMap<String, String>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are kept as written; unlike parsePayVoucher, nothing is URL-decoded, so
                // the test's miniPath keeps its '?' and '&'.
                map.put(key, json.getString(key));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The map as key=value&... in key order, values URL-encoded; a null value is left empty. */
    public String buildReqForm(HashMap<String, String> params) {
        StringBuilder form = new StringBuilder();
        try {
            // Copying into a TreeMap sorts by key, so the same map always gives the same form,
            // e.g. {version=2.1, amount=100} gives amount=100&version=2.1.
            for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // URLEncoder encodes '&' and '=' and turns a space into '+', so no key or value
                // can split a pair.
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
                if (entry.getValue() != null) {
                    form.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
        return form.toString();
    }

    /** Called off the main thread; the presenter gets the result on the main thread. */
    public void queryTradeResult(String appId, String orderNo) {
        // Posted because this method runs off the main thread and the dialog is a view.
        presenter.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });
        HashMap<String, String> params = new HashMap<String, String>();
        // A null orderNo is written as mhtOrderNo= with no value; the test expects that to come
        // back as error Q001.
        params.put("funcode", "SK001");
        params.put("appId", appId);
        params.put("mhtOrderNo", orderNo);
        final QueryResult result = new QueryResult();
        result.funCode = FunCode.QUERY_SK001_RESULT;
        try {
            // Blocks on the calling thread for up to the connect and read timeouts.
            String answer = post(PayCache.getInstance().getQueryUrl(), buildReqForm(params));
            // The answer is form-encoded like a pay voucher; a blank answer or a pair without '='
            // gives null, and the result keeps its empty map and no error code.
            HashMap<String, String> answerMap = parsePayVoucher(answer);
            if (answerMap != null) {
                result.resultMap = answerMap;
                // An errorCode field in the answer makes QueryCallback.handle choose handleError.
                result.errorCode = answerMap.get("errorCode");
                result.errorMessage = answerMap.get("errorMsg");
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is an IOException, so it is caught first; a connect timeout
            // and a read timeout both land here.
            result.timeout = true;
        } catch (IOException e) {
            // Other I/O failures, such as a refused connection or an HTTP error status raised by
            // getInputStream, use the exception's class name as the error code.
            result.errorCode = e.getClass().getSimpleName();
            result.errorMessage = e.getMessage();
        }
        PayLogger.log("交易查询结果:" + result);
        // result is final so the Runnable can capture it; this post runs after the earlier dialog
        // post on the same looper.
        presenter.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                presenter.onQueryResult(result);
            }
        });
    }

    private String post(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(QUERY_TIMEOUT_MILLIS);
        connection.setReadTimeout(QUERY_TIMEOUT_MILLIS);
        // setDoOutput(true) makes HttpURLConnection send a POST.
        connection.setDoOutput(true);
        // The body is written before getInputStream, which sends the request and reads the status.
        OutputStream out = connection.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Reads in 1 KB chunks until read returns -1 at the end of the stream.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            body.write(buffer, 0, n);
        }
        in.close();
        // Decoding the whole body at once keeps a multi-byte character that spans two chunks
        // intact.
        return body.toString("UTF-8");
    }
}
