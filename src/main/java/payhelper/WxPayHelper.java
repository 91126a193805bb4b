/*
 * Keeps the activity and its progress dialog for subclasses and reads a form-encoded voucher into
 * a map; MiniProgramPayHelper also uses this parser for the trade query's answer.
 */
package payhelper;

import android.app.ProgressDialog;

import com.bramelio.plugin.presenter.BasePresenter;
import com.bramelio.plugin.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Reads a WeChat pay voucher. MiniProgramPayHelper extends it with the mini program's vouchers and
 * the trade query.
 */
public class WxPayHelper {

    protected final BasePresenter presenter;
    protected final ProgressDialog progressDialog;

    public WxPayHelper(BasePresenter presenter, ProgressDialog progressDialog) {
        this.presenter = presenter;
        this.progressDialog = progressDialog;
    }

    /**
     * Parses a form voucher, key=value&key=value with URL-encoded values. Returns null when the
     * voucher is blank or a pair has no '='.
     */
    public HashMap<String, String> parsePayVoucher(String voucher) {
        if (StringUtils.isBlank(voucher)) {
            return null;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            // trim only drops whitespace around the whole voucher; e.g. "appId=wx1&sign=s1" gives
            // {appId=wx1, sign=s1}, and a later duplicate key overwrites the earlier value.
            for (String pair : voucher.trim().split("&")) {
                int index = pair.indexOf('=');
                // One bad pair rejects the whole voucher, as "appId" does in the test; a trailing
                // '&' adds no pair, since split drops trailing empty strings.
                if (index < 0) {
                    return null;
                }
                // Splitting at the first '=' keeps any later '=' in the value, e.g.
                // packageValue=Sign%3DWXPay decodes to Sign=WXPay.
                map.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"),
                        URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // URLDecoder throws IllegalArgumentException on a malformed % escape, which also gives
            // null.
            return null;
        }
        return map;
    }
}
