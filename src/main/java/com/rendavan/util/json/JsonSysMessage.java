package com.rendavan.util.json;

import com.rendavan.util.SystemMessageUtil;

import java.util.List;

public class JsonSysMessage extends JsonObject {

	/**
	 * result carries system messages as a list; it is null until set and never defaulted to empty.
	 */
	private List<SystemMessageUtil> result;

	/**
	 * @return the result
	 */
	public List<SystemMessageUtil> getResult() {
		return result;
	}

	/**
	 * @param result
	 *            the result to set
	 */
	public void setResult(List<SystemMessageUtil> result) {
		this.result = result;
	}

}
