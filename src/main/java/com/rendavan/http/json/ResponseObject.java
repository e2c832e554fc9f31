/*
 * Outer envelope holding a JsonObject<T> under response; callers reach the result and success flag
 * through it.
 */
package com.rendavan.http.json;

public class ResponseObject<T> {

    private JsonObject<T> response;

    public JsonObject<T> getResponse() {
        return response;
    }

    public void setResponse(JsonObject<T> response) {
        this.response = response;
    }
}
