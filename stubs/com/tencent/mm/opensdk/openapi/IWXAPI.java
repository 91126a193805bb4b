// Stand-in for the WeChat SDK's API object: the members that the plug-in calls. It never pays.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import wxbase.WxRequest;

public interface IWXAPI {

    boolean isWXAppInstalled();

    boolean registerApp(String appId);

    boolean sendReq(WxRequest req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
