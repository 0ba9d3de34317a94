package com.solvaza;

/**
 * A social link of the publisher, looked up by its name through ConfigEditorial.getSocial.
 */
public class Social {

	private final String name;
	private final String link;

	public Social(String name, String link) {
		this.name = name;
		this.link = link;
	}

	public String getName() {
		return name;
	}

	public String getLink() {
		return link;
	}
}
