/*
 * Status 400 or above stores the text as an error message; otherwise the same text is the device
 * id.
 */
package com.lorbeRix.jsonAnswer;

public class RegisterAnswer extends GeneralAnswer {

	public String deviceId;
	
	public RegisterAnswer(int status, String code,String message) {
		this.status = status;
		this.code = code;
		if (status >= 400)
			this.message = message;
		else //registrazione appena fatta
			this.deviceId = message;
	}
}
