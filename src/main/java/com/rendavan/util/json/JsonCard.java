package com.rendavan.util.json;

import com.rendavan.util.CardDetailUtil;

public class JsonCard extends JsonObject {

    /**
     * result is a single card, not a list as in JsonCards.
     */
    private CardDetailUtil result;

	/**
	 * @return the result
	 */
	public CardDetailUtil getResult() {
		return result;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(CardDetailUtil result) {
		this.result = result;
	}


}
