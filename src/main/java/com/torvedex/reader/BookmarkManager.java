/*
 * Keeps bookmarked page numbers for each issue as a JSON array in the "PREF_USER" preferences,
 * under the key "issue" followed by the id. Every change reads the whole list, edits it in memory,
 * deletes the stored key and writes the list back.
 */
package com.torvedex.reader;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import util.JSONSharedPreferences;

class BookmarkManager {

	static boolean pageIsBookmarked(Context context, int issueId, int page){
		return pageIsBookmarked(page, readFromSharedPreferences(context,issueId));
	}

	private static boolean pageIsBookmarked(int page,ArrayList<Integer> bookmarkList){

		boolean isPageBookmed=false;

		for(int i=0;i<bookmarkList.size();i++)
			if(bookmarkList.get(i)==page){
				isPageBookmed=true;
				break;
			}
		return isPageBookmed;
	}
	
	static void addToBookmark(Context context, int issueId, int page){

		ArrayList<Integer> bookmarkList = readFromSharedPreferences(context,issueId);

		// Pages are added only once, so the stored list never holds duplicates.
		if(!pageIsBookmarked(page, bookmarkList)){
			bookmarkList.add(page);
		}

		updateBookmarkIntoSharedPreferences(context,issueId, bookmarkList);
	}

	static void removeFromBookmark(Context context, int issueId, Integer page){

		ArrayList<Integer> bookmarkList = readFromSharedPreferences(context,issueId);

		// remove(Integer) removes the entry equal to page, not the item at that index: for the
		// list [5,3], page 3 leaves [5].
		bookmarkList.remove(page);

		updateBookmarkIntoSharedPreferences(context,issueId, bookmarkList);
	}

	private static void updateBookmarkIntoSharedPreferences(Context context,int issueId, ArrayList<Integer> bookmarkList){

		// The key is deleted first because addToSharedPreferences writes nothing for an empty
		// list, so removing the last bookmark leaves no stored array.
		removeFromSharedPreferences(context,issueId);

		addToSharedPreferences(context,issueId, bookmarkList);
	}

	private static void removeFromSharedPreferences(Context context,int issueId){
		JSONSharedPreferences.remove(context, "PREF_USER", "issue"+issueId);
	}

	// Salva l'array indicato in shared preferences
	private static boolean addToSharedPreferences(Context context,int issueId, ArrayList<Integer> bookmarkList){

		// Returns false when nothing was written.
		if(bookmarkList == null || bookmarkList.size()==0)
			return false;

		JSONArray jsonArray = new JSONArray();
		for(int i=0; i<bookmarkList.size(); i++){
			jsonArray.put(bookmarkList.get(i));
		}

		JSONSharedPreferences.saveJSONArray(context, "PREF_USER", "issue"+issueId, jsonArray);

		return true;
	}

	// Carica l'array voluto da shared preferences
	private static ArrayList<Integer> readFromSharedPreferences(Context context,int issueId){

		ArrayList<Integer> bookmarkList = new ArrayList<Integer>();

		try{
			JSONArray jarray = JSONSharedPreferences.loadJSONArray(context, "PREF_USER", "issue"+issueId);

			// A missing key gives an empty list; a JSONException keeps the entries read before it.
			if(jarray == null)
				return bookmarkList;
			for(int i=0; i<jarray.length(); i++)
				bookmarkList.add(jarray.getInt(i));
		}catch(JSONException e){
		}

		return bookmarkList;
	}	
}
