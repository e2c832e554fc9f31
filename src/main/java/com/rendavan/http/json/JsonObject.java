/*
 * Holds one parsed API response: a success flag, a message and a result whose type T the caller
 * chooses, plus extra fields that only some endpoints send. The class has no setters and no
 * constructor of its own, so its fields are filled from outside, and any field the response lacks
 * keeps its default of false, 0 or null.
 */
package com.rendavan.http.json;

/**
 * 接口返回的response部分：成功标志、提示信息、结果及个别接口的附加字段
 */
public class JsonObject<T> {

    private boolean success;
    private String message;
    /**
     * Stays null when the response carries no result, so check isSuccess before using it.
     */
    private T result;
    // 未读数
    private int number;
    // 新版本下载地址
    private String url;
    // 账号是否已注册
    private boolean exist;
    // 是否沙发（"true"）
    private String isSofa;
    // 是否加经验（"true"）
    private String ifAddIntegral;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getResult() {
        return result;
    }

    public int getNumber() {
        return number;
    }

    public String getUrl() {
        return url;
    }

    public boolean isExist() {
        return exist;
    }

    public String getIsSofa() {
        return isSofa;
    }

    public String getIfAddIntegral() {
        return ifAddIntegral;
    }
}
