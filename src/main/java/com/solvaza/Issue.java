/*
 * Models one issue: metadata, cover Asset, a private PDF Asset, and local state built from it,
 * namely the cached PDF File, an optional MuPDFCore, a thumbnail directory and page overlays.
 * setAssetPdf replaces the PDF Asset and looks for an already downloaded file; getFilePdf repeats
 * that lookup lazily. getHaveMiniature combines the PDF and the thumbnail directory to tell
 * whether all thumbnails exist.
 */
package com.solvaza;

import android.content.Context;

import com.artifex.mupdfdemo.MuPDFCore;
import com.torvedex.reader.AsyncAllMiniatureRetrieve;
import com.torvedex.reader.overlay.PageOverlay;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import util.UtilFunction;

public class Issue implements Comparable<Issue>{
	
	public int issueId = 0;
	
	public String title = "";
	public String number = "";
	
	public String description = "";
	
	public int publicationId = 0;
	
	public Asset issueCover = new Asset();
	
	public String itunes = "";
	public String google = "";
	public String amazon = "";
	
	public Date startDate;
	public Date endDate;
	
	private Asset urlPdf = new Asset();
	public AsyncAllMiniatureRetrieve asyncAllMiniatureRetrieve;
	
	private File filePdf;

	private MuPDFCore muPDFCore;

	private File dirMiniature = null;
	private boolean haveMiniature = false;

	//In download?
	public boolean isDownloading = false;

	public String jsonOverlay = "";

	//overlay dell'issue
	public HashMap<Integer,PageOverlay> pagesOverlay = new HashMap<Integer, PageOverlay>();
	
	/**
	 * filePdf changes only for a non-empty name inside the working directory; otherwise the
	 * previous value stays.
	 */
	public void setAssetPdf(int assetId, Asset.AssetType assetType, String name, String storageType, String paidStatus, String url) {
        urlPdf = new Asset();
        urlPdf.urlHasCorrectResolution = true;
        urlPdf.assetId = assetId;
        urlPdf.assetType = assetType;
        urlPdf.name = name;
        if (!urlPdf.name.isEmpty() && isInsideDir(GeneralScopeVariable.dirLavoro, urlPdf.name)) {
            File f = new File(GeneralScopeVariable.dirLavoro, urlPdf.name);
            if (f.exists()) filePdf = f;
            else filePdf = null;
        }
        urlPdf.storageType = storageType;
        urlPdf.paidStatus = paidStatus;
        urlPdf.url = url;
	}

	public void setMuPDFCore(MuPDFCore muPDFCore) {
		// A null argument is ignored, so this setter cannot clear the core.
		if(muPDFCore == null) return;
		this.muPDFCore = muPDFCore;
	}

	public MuPDFCore getMuPDFCore() {
		return muPDFCore;
	}

	/**
	 * Caches the file once found; a missing file is looked up again on each call.
	 */
	public File getFilePdf(){
        if(filePdf != null) return filePdf;
        if(urlPdf.name.isEmpty() ) return null;
        if(!isInsideDir(GeneralScopeVariable.dirLavoro, urlPdf.name)) return null;
        File f = new File(GeneralScopeVariable.dirLavoro,urlPdf.name);
        if(f.exists()) filePdf = f;
        return filePdf;
    }
	
	public void deleteFilePdf(){
		if(filePdf == null) return;
		// The cache is kept if deletion fails; when filePdf was never resolved nothing is deleted
		// even if the file exists.
		if(!filePdf.delete()) return;
		filePdf = null;
		
	}
	
	public void deleteDirMiniature(){
		UtilFunction.deleteDir(getDirMiniature());
	}
	
	public Asset getAssetPdf(){
		return urlPdf;
	}

	//controllo se l'ultima miniatura e stata creata
	public boolean getHaveMiniature(Context c) {
		// A cached true skips opening the PDF; otherwise the PDF is opened to count pages and the
		// last thumbnail is checked, e.g. 12 pages means 11.jpg. Any failure returns false and is
		// retried next call.
		if(haveMiniature) return true;

        int i = 0;
        if(getFilePdf() == null) return false;
        try{
            MuPDFCore core = new MuPDFCore(c,filePdf.toString());
            i = core.countPages() -1;
            core.onDestroy();
            if( getDirMiniature() == null ) return false;
            File f = new File(""+dirMiniature+File.separatorChar+i+".jpg");
            if(f.exists()) haveMiniature = true;
		} catch(Exception e){}

        return haveMiniature;
    }

	//ritorna la directory con le miniature del file pdf
	public File getDirMiniature(){

		if(dirMiniature == null){
			// Named from both ids, e.g. publication 3 and issue 42 give pubId3issueId42; the mkdir
			// result is ignored, so an existing directory is reused.
			File f = new File(GeneralScopeVariable.dirLavoro,"pubId"+publicationId+"issueId"+issueId);
			dirMiniature = f;
			f.mkdir();
		}
		return dirMiniature;
		
	}

	/**
	 * Orders issues by ascending startDate, so both dates must be set; equals compares issueId
	 * alone.
	 */
	@Override
	public int compareTo(Issue i) {
		return  this.startDate.compareTo(i.startDate);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Issue && this.issueId == ((Issue)obj).issueId;
	}

	public void put(PageOverlay pageOverlay) {
		// Keyed by page number, so a second overlay for the same page replaces the first.
		this.pagesOverlay.put(pageOverlay.getNum(), pageOverlay);
	}

	private static boolean isInsideDir(File base, String fileName) {
		try {
			File baseDir = base != null ? base : new File("");
			String basePath = baseDir.getCanonicalPath();
			String path = new File(base, fileName).getCanonicalPath();
			return path.equals(basePath) || path.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
