/*
 * Response bean holding one ImUser under the field named IMUser, with a getter and setter.
 */
package com.rendavan.http.json;

import com.rendavan.entity.ImUser;

public class JsonImUser {

    private ImUser IMUser;

    public ImUser getIMUser() {
        return IMUser;
    }

    public void setIMUser(ImUser IMUser) {
        this.IMUser = IMUser;
    }
}
