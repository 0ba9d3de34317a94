/*
 * Searches every page of the open PDF for queries[0] in the background and collects one result per
 * page with at least one hit. Before starting, it tells the PDFActivity to show progress. When it
 * ends, it passes the results to the activity, or reports that nothing was found, or tells the
 * activity that the search was killed.
 */
package com.torvedex.reader;

import android.graphics.RectF;
import android.os.AsyncTask;

import com.artifex.mupdfdemo.MuPDFCore;

import java.util.ArrayList;

/**
 * Cerca un testo in tutte le pagine del PDF in modo asincrono
 */
public class AsyncSearchTaskSimple extends AsyncTask<String, Integer, ArrayList<SearchTaskResultSimple>> {

	private MuPDFCore MuCore = null;
	private PDFActivity pdfActivity = null;
	
	public AsyncSearchTaskSimple( PDFActivity pdfActivity, MuPDFCore MuCore ) {
		this.MuCore = MuCore;
		this.pdfActivity  = pdfActivity;
	}

	@Override
	protected ArrayList<SearchTaskResultSimple> doInBackground(String... queries) {
		ArrayList<SearchTaskResultSimple> SearchResults = new ArrayList<SearchTaskResultSimple>();
				
		// Cancellation is checked before each page, so a cancelled search stops after the current
		// page.
		for (int index = 0; index < MuCore.countPages() && !isCancelled(); index++) {
			RectF[] searchHits = MuCore.searchPage(index, queries[0]);
			if (searchHits.length>0){ 
				SearchTaskResultSimple newSearch = new SearchTaskResultSimple(queries[0], index, searchHits);
				SearchResults.add(newSearch);
			}
		}
		return SearchResults;		
	}
	
	@Override
	protected void onPostExecute(ArrayList<SearchTaskResultSimple> feed) {
		// An empty list, which is what a search with no hits returns, goes to searchNotFound.
		if(feed!=null && feed.size()>0){
			this.pdfActivity.setSearchResult(feed);
			this.pdfActivity.closeDialogSearch();
		}else{
			this.pdfActivity.searchNotFound();
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// A cancelled task ends here instead of in onPostExecute.
		this.pdfActivity.killSearch();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.pdfActivity.startProgressUpdate();
	}
}
