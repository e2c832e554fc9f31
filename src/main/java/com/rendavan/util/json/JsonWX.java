package com.rendavan.util.json;

import com.rendavan.util.WXUtil;

public class JsonWX extends JsonObject {

    /**
     * The payload sits in wx, not in result as in the other JsonObject types.
     */
    private WXUtil wx;

	/**
	 * @return the wx
	 */
	public WXUtil getWx() {
		return wx;
	}

	/**
	 * @param wx the wx to set
	 */
	public void setWx(WXUtil wx) {
		this.wx = wx;
	}

}
