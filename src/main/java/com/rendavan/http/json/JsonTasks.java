/*
 * Response bean whose result field holds a list of TaskEntity objects, with a plain getter and
 * setter.
 */
package com.rendavan.http.json;

import com.rendavan.entity.TaskEntity;

import java.util.List;

public class JsonTasks {
    private List<TaskEntity> result;

    public List<TaskEntity> getResult() {
        return result;
    }

    public void setResult(List<TaskEntity> result) {
        this.result = result;
    }
}
