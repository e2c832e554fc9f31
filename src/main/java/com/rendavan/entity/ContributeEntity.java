/*
 * Serializable holder for a single submission url, with a fixed serialVersionUID.
 */
package com.rendavan.entity;

import java.io.Serializable;

/**
 * 投稿
 */
public class ContributeEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;

    public String getUrl() {
        return url;
    }
}
