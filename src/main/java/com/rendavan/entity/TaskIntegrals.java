/*
 * Wraps a single TaskIntegral under integralTask, which is readable and replaceable through one
 * getter and setter.
 */
package com.rendavan.entity;

public class TaskIntegrals {
    private TaskIntegral integralTask;

    public TaskIntegral getIntegralTask() {
        return integralTask;
    }

    public void setIntegralTask(TaskIntegral integralTask) {
        this.integralTask = integralTask;
    }
}
