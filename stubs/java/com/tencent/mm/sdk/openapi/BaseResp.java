// Stand-in for the WeChat SDK: base of the responses the WeChat app sends back.
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
    public int errCode;
    public String transaction;

    public abstract int getType();
}
