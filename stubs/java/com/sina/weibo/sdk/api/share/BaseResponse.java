// Stand-in for the Weibo SDK: result of a share handed back to the app.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public int errCode;
    public String errMsg;
    public String transaction;
}
