/*
 * A catalog answer. The four-argument constructor carries the catalog JSON, and the three-argument
 * one leaves jsonCatalog null.
 */
package com.lorbeRix.jsonAnswer;

import org.json.JSONObject;

public class CatalogAnswer extends GeneralAnswer {

	public JSONObject jsonCatalog;

	public CatalogAnswer(int status, String code, String message, JSONObject catalog) {
		this.status = status;
		this.code = code;
		this.message = message;
		this.jsonCatalog = catalog;
	}

	public CatalogAnswer(int status, String code, String message) {
		this.status = status;
		this.code = code;
		this.message = message;
	}
}
