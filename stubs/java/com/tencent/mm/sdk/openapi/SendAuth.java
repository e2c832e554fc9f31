// Stand-in for the WeChat SDK: sign-in request and its response (token is the auth code).
package com.tencent.mm.sdk.openapi;

public class SendAuth {
    public static final int TYPE = 1;

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getType() {
            return TYPE;
        }
    }

    public static class Resp extends BaseResp {
        public String token;
        public String state;

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
