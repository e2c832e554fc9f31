// Stand-in for the WeChat SDK: receiver of requests and responses handed over by handleIntent.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
