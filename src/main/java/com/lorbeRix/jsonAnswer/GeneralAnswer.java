package com.lorbeRix.jsonAnswer;

/**
 * Fields shared by every API answer: the status, the server's code and, on errors, its message.
 */
public class GeneralAnswer {

	public int status;
	public String code;
	public String message;
}
