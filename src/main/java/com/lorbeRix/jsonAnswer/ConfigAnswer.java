/*
 * Wraps a server reply that carries either a status and error message or a configuration object.
 * getFromJsonObject copies that object's settings into static fields of ConfigEditorial.
 */
package com.lorbeRix.jsonAnswer;

import com.solvaza.ConfigEditorial;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigAnswer extends GeneralAnswer {
	
	private JSONObject json;
			
	public ConfigAnswer(int status, String code, JSONObject json) {
		this.status = status;
		this.code = code;
		this.json = json;
	}
	
	public ConfigAnswer(int status, String code, String message) {
		this.status = status;
		this.code = code;
		this.message = message;
	}

	/**
	 * Each key has its own try, so a missing or non-string key leaves only that ConfigEditorial
	 * field unchanged while the later keys still load.
	 */
	public void getFromJsonObject(){
		try {
			ConfigEditorial.aspectRatio = json.getString("aspectRatio");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			ConfigEditorial.developerURL = json.getString("developerURL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			ConfigEditorial.publisherURL = json.getString("publisherURL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			ConfigEditorial.eulaURL = json.getString("eulaURL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			ConfigEditorial.privacyURL = json.getString("privacyURL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			ConfigEditorial.faqURL = json.getString("faqURL");
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		try{
			JSONArray jsonTopBanner=json.getJSONArray("topBanner");
			// Appends every array entry to ConfigEditorial.topBanner in array order.
			for(int i=0; i< jsonTopBanner.length();i++){
				ConfigEditorial.topBanner.add(jsonTopBanner.getString(i));
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
}
