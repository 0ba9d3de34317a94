/*
 * Holds process-wide static state: user status, the parsed Catalog, the working directory, screen
 * size, resolution and search results. setVariable must run before dirLavoro is used, since Asset
 * and Issue build their file paths from it.
 */
package com.solvaza;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.torvedex.reader.SearchTaskResultSimple;

import java.io.File;
import java.util.ArrayList;

public class GeneralScopeVariable{
	//controllo se l'utente è registrato
	public enum UserStatus {registered, notRegistered};
	public static UserStatus userStatus = UserStatus.notRegistered;
	
	public static Catalog catalog;
	
	public static File dirLavoro;
	
	public static File sdcard;
	
	public static String deviceId = "";

    public static String appVersion;

    public enum Resolution {small,medium,large};
    public static Resolution resolution = Resolution.small;

    public static Class mainClass;

    public static int screenHeight = 0,
                        screenWidth = 0;

    public static ArrayList<SearchTaskResultSimple> searchResult;

    public static void setVariable(Context c, String pathWorkingDir){
        sdcard = c.getFilesDir();
        dirLavoro = new File(sdcard, pathWorkingDir);
        // mkdir also returns false when the directory already exists, which is not a failure.
        Boolean r = dirLavoro.mkdir();
        Log.d("Lavoro", "Error create dirLavoro" + r);
        try {
            // On NameNotFoundException appVersion stays null.
            appVersion = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


}
