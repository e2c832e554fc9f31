package com.rendavan.util.json;

public class ResponTasks {

    /**
     * Outer wrapper; the task list sits under response, null until set.
     */
    private JsonTasks response;

	/**
	 * @return the response
	 */
	public JsonTasks getResponse() {
		return response;
	}

	/**
	 * @param response the response to set
	 */
	public void setResponse(JsonTasks response) {
		this.response = response;
	}

}
