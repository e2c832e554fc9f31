package com.rendavan.util.json;

import com.rendavan.util.TaskUtil;

public class JsonTask extends JsonObject {

    /**
     * result is a single task, not a list as in JsonTasks.
     */
    private TaskUtil result;

	/**
	 * @return the result
	 */
	public TaskUtil getResult() {
		return result;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(TaskUtil result) {
		this.result = result;
	}
	
}
