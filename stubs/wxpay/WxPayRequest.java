// Stand-in for the WeChat SDK's app pay request (type 5).
package wxpay;

import android.content.Intent;
import android.text.TextUtils;

import wxbase.WxRequest;

public class WxPayRequest extends WxRequest {

    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public boolean checkArgs() {
        String[] fields = {appId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign};
        for (String field : fields) {
            if (TextUtils.isEmpty(field)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void toIntent(Intent intent) {
        intent.putExtra("appId", appId);
        intent.putExtra("partnerId", partnerId);
        intent.putExtra("prepayId", prepayId);
        intent.putExtra("packageValue", packageValue);
        intent.putExtra("nonceStr", nonceStr);
        intent.putExtra("timeStamp", timeStamp);
        intent.putExtra("sign", sign);
    }
}
