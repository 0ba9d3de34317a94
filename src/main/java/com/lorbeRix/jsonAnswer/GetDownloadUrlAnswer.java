/*
 * Holds either an error message or a single download's service, url and token, chosen by which
 * constructor builds it.
 */
package com.lorbeRix.jsonAnswer;

public class GetDownloadUrlAnswer extends GeneralAnswer{
	
	public String service="";
	public String url="";
	public String token="";
	
	public GetDownloadUrlAnswer(int status, String code,String message) {
		this.status = status;
		this.code = code;
		this.message = message;
	}
	
	public GetDownloadUrlAnswer(int status, String code,String service,String url,String token) {
		this.status = status;
		this.code = code;
		this.service=service;
		this.url=url;
		this.token=token;
	}
}
