package com.rendavan.util.json;

import com.rendavan.util.TaskUtil;

import java.util.List;

public class JsonTasks extends JsonObject {

    /**
     * result is a list of tasks; null until set.
     */
    private List<TaskUtil> result;

	/**
	 * @return the result
	 */
	public List<TaskUtil> getResult() {
		return result;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(List<TaskUtil> result) {
		this.result = result;
	}

}
