/*
 * Wraps a single TaskIntegral under the name integralTask, read and written directly.
 */
package com.rendavan.util;

public class TaskIntegrals {

	private TaskIntegral integralTask;

	public TaskIntegral getIntegralTask() {
		return integralTask;
	}

	public void setIntegralTask(TaskIntegral integralTask) {
		this.integralTask = integralTask;
	}
	
}
