/*
 * Holds either an error message or one service with its list of Link entries, chosen by the
 * constructor used.
 */
package com.lorbeRix.jsonAnswer;

import java.util.ArrayList;

public class GetDownloadUrlsAnswer extends GeneralAnswer{
	
	public String service="";
	public ArrayList<Link> links;
	
	public GetDownloadUrlsAnswer(int status, String code,String message) {
		this.status = status;
		this.code = code;
		this.message = message;
	}
	
	public GetDownloadUrlsAnswer(int status, String code,String service,ArrayList<Link> links) {
		this.status = status;
		this.code = code;
		this.service=service;
		this.links=links;		
	}
}
