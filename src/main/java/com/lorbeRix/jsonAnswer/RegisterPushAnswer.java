/*
 * Status 400 or above keeps the text as an error message; a lower status, such as 200, stores it
 * as deviceId.
 */
package com.lorbeRix.jsonAnswer;

public class RegisterPushAnswer extends GeneralAnswer {

	public String deviceId;
	
	public RegisterPushAnswer(int status, String code,String message) {
		this.status = status;
		this.code = code;
		if (status >= 400)
			this.message = message;
		else //registrazione appena fatta
			this.deviceId = message;
	}
}
