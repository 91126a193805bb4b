// Stand-in for the WeChat SDK's mini program messages (type 19): the request that opens a mini
// program and the answer that it sends back.
package wxminiprogram;

import android.content.Intent;
import android.text.TextUtils;

import wxbase.WxBaseResponse;
import wxbase.WxRequest;

public class MiniProgramMessage {

    public static class MiniProgramRequest extends WxRequest {

        public String miniOriginalId;
        public String path;
        public int envFlag;

        @Override
        public int getType() {
            return 19;
        }

        @Override
        public boolean checkArgs() {
            return !TextUtils.isEmpty(miniOriginalId) && envFlag >= 0 && envFlag <= 2;
        }

        @Override
        public void toIntent(Intent intent) {
            intent.putExtra("miniOriginalId", miniOriginalId);
            intent.putExtra("path", path);
            intent.putExtra("envFlag", envFlag);
        }
    }

    public static class MiniProgramResponse extends WxBaseResponse {

        public String resultJson;

        public MiniProgramResponse() {
            super(19);
        }
    }
}
