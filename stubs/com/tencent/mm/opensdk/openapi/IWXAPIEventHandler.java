// Stand-in for the WeChat SDK's event handler, which receives WeChat's requests and answers.
package com.tencent.mm.opensdk.openapi;

import wxbase.WxBaseResponse;
import wxbase.WxRequest;

public interface IWXAPIEventHandler {

    void onReq(WxRequest req);

    void onResp(WxBaseResponse resp);
}
