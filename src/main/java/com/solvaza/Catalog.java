/*
 * Turns JSON arrays from the server into Publication and Issue objects and appends them to the
 * public lists. Each field is read in its own try block, so a missing key leaves that field at the
 * default set in Publication, Issue or Asset while the rest of the entry is still read. Cover
 * objects fill the entry's Asset and set its type; the PDF object goes through Issue.setAssetPdf,
 * which also looks for an already downloaded file.
 */
package com.solvaza;

import java.sql.Date;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Catalog{

	public ArrayList<Publication> publications = new ArrayList<Publication>();
	
	public ArrayList<Issue> issues = new ArrayList<Issue>();
	
	/**
	 * Lists are never cleared here, so calling twice with the same array adds every entry again.
	 */
	public void getFromJsonArrayPublications(JSONArray jsonArray){

        for(int i = 0;i<jsonArray.length();i++){
        	Publication temp = new Publication();
        	try{
        		// get throws JSONException for a missing key, which leaves publicationId at 0.
        		temp.publicationId = (Integer)jsonArray.getJSONObject(i).get("publicationId");}catch(JSONException e){}
        	try{
        		temp.name = (String)jsonArray.getJSONObject(i).get("name");}catch(JSONException e){}
			try{
				JSONObject j = jsonArray.getJSONObject(i).getJSONObject("cover");
				try {
					temp.coverAsset.assetId = (Integer) j.get("assetId");
				} catch (JSONException e) {
				}
				try {
					temp.coverAsset.name = (String) j.get("name");
				} catch (JSONException e) {
				}
				try {
					temp.coverAsset.storageType = (String) j.get("storageType");
				} catch (JSONException e) {
				}
				try {
					temp.coverAsset.paidStatus = (String) j.get("paidStatus");
				} catch (JSONException e) {
				}
				try {
					temp.coverAsset.url = (String) j.get("url");
				} catch (JSONException e) {
				}
				// Set only when the cover object exists; otherwise the type stays adv.
				temp.coverAsset.assetType = Asset.AssetType.publication;
			}catch(JSONException e){}
            publications.add(temp);
        }

	}

	public void getFromJsonArrayIssues(JSONArray jsonArray){

		for(int i = 0;i<jsonArray.length();i++){
			Issue temp = new Issue();
			try{
				temp.issueId =(Integer) jsonArray.getJSONObject(i).get("issueId");}catch(JSONException e){}
			try{
				temp.title =(String)jsonArray.getJSONObject(i).get("title");}catch(JSONException e){}
			try{
				temp.number =(String)jsonArray.getJSONObject(i).get("number");}catch(JSONException e){}
			try{
				temp.description =(String)jsonArray.getJSONObject(i).get("description");}catch(JSONException e){}
			try{
				temp.publicationId =(Integer) jsonArray.getJSONObject(i).get("publicationId");}catch(JSONException e){}

			try{
				JSONObject j = jsonArray.getJSONObject(i).getJSONObject("cover");

				try {
					temp.issueCover.assetId = (Integer) j.get("assetId");
				} catch (JSONException e) {
				}
				try {
					temp.issueCover.name = (String) j.get("name");
				} catch (JSONException e) {
				}
				try {
					temp.issueCover.storageType = (String) j.get("storageType");
				} catch (JSONException e) {
				}
				try {
					temp.issueCover.paidStatus = (String) j.get("paidStatus");
				} catch (JSONException e) {
				}
				try {
					temp.issueCover.url = (String) j.get("url");
				} catch (JSONException e) {
				}
				temp.issueCover.assetType = Asset.AssetType.issue_cover;
				// Catalog urls count as matching only at small resolution; at medium or large the
				// flag stays false here, so getAssetImageFromUrl refuses the cover.
				if(GeneralScopeVariable.resolution == GeneralScopeVariable.Resolution.small) temp.issueCover.urlHasCorrectResolution = true;
			}catch(JSONException e){}
			try{
				temp.jsonOverlay =(String)jsonArray.getJSONObject(i).get("jsonOverlay");}catch(JSONException e){}
			try{
				temp.itunes =(String)jsonArray.getJSONObject(i).get("itunes");}catch(JSONException e){}
			try{
				temp.google =(String)jsonArray.getJSONObject(i).get("google");}catch(JSONException e){}
			try{
				temp.amazon =(String)jsonArray.getJSONObject(i).get("amazon");}catch(JSONException e){}

			try{
				// Date.valueOf needs yyyy-mm-dd and throws IllegalArgumentException otherwise;
				// catching Exception lets a bad or missing date leave null.
				temp.startDate = Date.valueOf((String)jsonArray.getJSONObject(i).get("startDate"));}catch(Exception e){}
			try{
				temp.endDate = Date.valueOf((String)jsonArray.getJSONObject(i).get("endDate"));}catch(Exception e){}

			try{
				// Fields are gathered into locals because urlPdf is private to Issue; without a
				// urlPdf object setAssetPdf is not called and the issue keeps an empty default PDF
				// Asset.
				JSONObject j = jsonArray.getJSONObject(i).getJSONObject("urlPdf");
				Integer assetId = 0;
				String name = "",
						storageType = "",
						paidStatus = "",
						url = "";
				try {
					assetId = (Integer) j.get("assetId");
				} catch (JSONException e) {
				}
				try {
					name = (String) j.get("name");
				} catch (JSONException e) {
				}
				try {
					storageType = (String) j.get("storageType");
				} catch (JSONException e) {
				}
				try {
					paidStatus = (String) j.get("paidStatus");
				} catch (JSONException e) {
				}
				try {
					url = (String) j.get("url");
				}catch(JSONException e){}
				temp.setAssetPdf(assetId,Asset.AssetType.issue_pdf,name,storageType,paidStatus,url);
			}catch(JSONException e){}

			// An entry is appended even if every field failed, leaving all defaults.
			issues.add(temp);
		}

	}
}
