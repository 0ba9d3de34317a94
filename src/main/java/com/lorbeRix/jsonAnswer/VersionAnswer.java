/*
 * A version answer. One constructor sets version and leaves message null. The other takes message
 * before code and leaves version at 0.
 */
package com.lorbeRix.jsonAnswer;

public class VersionAnswer extends GeneralAnswer {

	public int version;

	public VersionAnswer(int status, String code, int version) {
		this.status = status;
		this.code = code;
		this.version = version;
	}

	public VersionAnswer(int status, String message, String code) {
		this.status = status;
		this.code = code;
		this.message = message;
	}
}
