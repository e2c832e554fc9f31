// Stand-in for the WeChat SDK: base of the requests sent to the WeChat app.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();
}
