/*
 * Response bean whose result field holds a list of CardDetailEntity, read and written through its
 * getter and setter.
 */
package com.rendavan.http.json;

import com.rendavan.entity.CardDetailEntity;

import java.util.List;

public class JsonCards {
    private List<CardDetailEntity> result;

    public List<CardDetailEntity> getResult() {
        return result;
    }

    public void setResult(List<CardDetailEntity> result) {
        this.result = result;
    }
}
