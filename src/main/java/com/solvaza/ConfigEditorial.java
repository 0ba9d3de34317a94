/*
 * Holds app-wide editorial settings as static fields, such as server address, API credentials,
 * store and info urls, top banner items, banner animation and social entries.
 */
package com.solvaza;

import java.util.ArrayList;

public class ConfigEditorial {
	public static String hostname;
	public static String serverURL;
	public static String apiKey;
	public static String apiVersion;

    public enum TopBannerAnimation {none,cycle3s,cycle5s}
	
	public static String appID;
    public static String playStoreURL;
    public static String fontName;
    public static String email;
    public static String publisherURL;
    public static String developerURL;
    public static String licenseURL;
    public static String eulaURL;
    public static String privacyURL;
    public static String faqURL;
    public static ArrayList<String> topBanner = new ArrayList<String>();
    public static ArrayList<Social> socials = new ArrayList<Social>();
    public static String aspectRatio;
    public static TopBannerAnimation topBannerAnimation = TopBannerAnimation.none;

	public static int showPublications = 0;
	
	/**
	 * Linear search returning the first Social whose getName equals name, or null when none does;
	 * name must not be null.
	 */
	public static Social getSocial(String name){
		for(Social s : socials )
			if(name.equals(s.getName())) return s;
		return null;
	}
	
}
