/*
 * Pairs one download url with its token.
 */
package com.lorbeRix.jsonAnswer;

public class Link {
	
	public String url="";
	public String token="";
	
	public Link(String url,String token){
		this.url=url;
		this.token=token;
	}

}
