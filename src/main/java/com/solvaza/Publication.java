/*
 * Holds a publication's id, name and cover Asset, filled by Catalog.
 */
package com.solvaza;

public class Publication {

	public int publicationId = 0;
	
	public String name = "";
	
	public Asset coverAsset = new Asset();
	
}
