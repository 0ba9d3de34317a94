/*
 * Static helpers for the reader app, most of which read or write process-wide state in
 * GeneralScopeVariable. setupSSLContext installs a default TLS socket factory and hostname
 * verifier for every later HttpsURLConnection, so it has to run before any HTTPS request. The
 * preference helpers keep small JSON objects under "PREF_USER" through JSONSharedPreferences and
 * mirror what they load into globals such as deviceId and userStatus. examineJSONCatalog fills the
 * global catalog, and getOverlayFromJson then attaches parsed page overlays to an issue of that
 * catalog, so it must run after the catalog is loaded. The remaining helpers cover device
 * identification, restarting the app, reading streams and files, building an email intent and
 * deleting directories.
 */
package util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.torvedex.reader.overlay.AudioContent;
import com.torvedex.reader.overlay.GalleryContent;
import com.torvedex.reader.overlay.Overlay;
import com.torvedex.reader.overlay.PageOverlay;
import com.torvedex.reader.overlay.VideoContent;
import com.torvedex.reader.overlay.WebContent;
import com.torvedex.reader.overlay.YoutubeContent;
import com.solvaza.Catalog;
import com.solvaza.ConfigEditorial;
import com.solvaza.GeneralScopeVariable;
import com.solvaza.GeneralScopeVariable.UserStatus;
import com.solvaza.Issue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilFunction {
	private static final String TAG = "Debug";
	
	// Platform trust manager, used to verify the server chain against the system CAs
	private static X509TrustManager getDefaultTrustManager() throws CertificateException {
		// The factory is built again on every call, so each server check made through the manager
		// below creates a fresh platform trust manager.
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory fall back to the platform's default CA store.
			factory.init((KeyStore) null);
			// The first X509TrustManager found is returned; if the factory offers none, the
			// exception after the loop is thrown.
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			throw new CertificateException("Default trust manager unavailable", e);
		}
		throw new CertificateException("Default trust manager unavailable");
	}
	
	/**
	 * Returns a one-element array holding a manager that runs local checks first and then passes
	 * the chain to the platform trust manager.
	 */
	private static TrustManager[] getTrustAllCerts() {
        return new TrustManager[] {
                new X509TrustManager() {
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    public void checkClientTrusted(X509Certificate[] certs, String authType)
                            throws CertificateException {
                        // Unused
                    }

                    public void checkServerTrusted(X509Certificate[] certs, String authType)
                            throws CertificateException {
                        // An empty chain raises IllegalArgumentException rather than
                        // CertificateException, so callers that catch only CertificateException
                        // will not see it.
                        if (certs == null || certs.length == 0) {
                            throw new IllegalArgumentException("Certificate is null or empty");
                        }

                        if (authType == null || authType.length() == 0) {
                            throw new IllegalArgumentException("Authtype is null or empty");
                        }

                        // Only these four key-exchange types are accepted, compared
                        // case-insensitively; any other authType is rejected before the chain is
                        // examined.
                        if (!authType.equalsIgnoreCase("ECDHE_RSA") &&
                                !authType.equalsIgnoreCase("ECDHE_ECDSA") &&
                                !authType.equalsIgnoreCase("RSA") &&
                                !authType.equalsIgnoreCase("ECDSA")) {
                            throw new CertificateException("Certificate is not trust");
                        }

                        try {
                            // Only the leaf certificate's validity window is checked here, against
                            // the current time; the platform check below covers the rest of the
                            // chain.
                            certs[0].checkValidity();
                        } catch (Exception e) {
                            throw new CertificateException("Certificate is not valid or trusted");
                        }

                        getDefaultTrustManager().checkServerTrusted(certs, authType);
                    }
                }
        };
    }
	
	
	/**
	 * Changes process-wide defaults: every HttpsURLConnection created after this call uses the
	 * factory and verifier set here.
	 */
	public static void setupSSLContext(){
		try { 
    	    SSLContext sc = SSLContext.getInstance("TLS");
    		sc.init(null, getTrustAllCerts(), new SecureRandom());
    	    // If getInstance or init throws, the default factory is left as it was, but the
    	    // hostname verifier below is still installed.
    	    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    	} catch (KeyManagementException e) {
    	    e.printStackTrace();
    	} catch (NoSuchAlgorithmException e) {
    	    e.printStackTrace();
    	}
        // The verifier is built from ConfigEditorial.hostname as it stands when this line runs.
        HttpsURLConnection.setDefaultHostnameVerifier(new StandardHostNameVerifier(ConfigEditorial.hostname));
	}
	
	/**
	 * Instance method, unlike most helpers here; it returns true only when an active network
	 * exists and reports itself connected.
	 */
	public boolean isNetworkAvailable(Context context) {
	    ConnectivityManager cm = (ConnectivityManager) context
	      .getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();

	    if (networkInfo != null && networkInfo.isConnected()) {
	      return true;
	    }
	    return false;
	}
	
	public static String getLanguage(){
		Locale l = Locale.getDefault();
		
		// Locale.toString gives language and country joined by an underscore, such as "en_US", or
		// just "en" when no country is set.
		return l.toString();
	}
	
	public static void doRestart(Activity c) {
        try {
            // without a context there is nothing to restart
            if(c != null) {
                //this will give a package manager
                PackageManager pm = c.getPackageManager();
                if(pm != null) {
                    // getting the intent that has the default entry point for our application.
                    Intent mStartActivity = pm.getLaunchIntentForPackage(c.getPackageName());
                    if(mStartActivity != null) {
                        // we found the activity to call, so prepare the restart.
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        int mPendingIntentId = 223344;  // request code for the pending intent
                        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same
                        // request code, so repeated restarts schedule only the newest one.
                        PendingIntent mPendingIntent = PendingIntent.getActivity(c, mPendingIntentId, mStartActivity,
                                PendingIntent.FLAG_CANCEL_CURRENT);

                        //get the AlarmManager service
                        AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

                        //set the alarm manager to restart 100 milliseconds from now.
                        long when = System.currentTimeMillis() + 100;
                        // AlarmManager.RTC uses wall-clock time and does not wake the device, so
                        // the launch may be delayed while the device sleeps.
                        mgr.set(AlarmManager.RTC, when, mPendingIntent);

                        //and end the current activity.
                        c.finish();
                    }
                    else Log.e(TAG, "Was not able to restart application, mStartActivity null");
                }
                else Log.e(TAG, "Was not able to restart application, PM null");
            }
            else Log.e(TAG, "Was not able to restart application, Context null");
        } catch (Exception ex) {
            // Any exception thrown during the restart steps is logged and swallowed, so callers
            // get no sign of failure.
            Log.e(TAG, "Was not able to restart application");
        }
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and decodes all bytes at once as UTF-8, so
     * multi-byte characters split across chunks come out whole; the stream is left open for the
     * caller.
     */
    public static String extract(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] data = new byte[1024];
        int read;

        while ((read = in.read(data, 0, data.length)) != -1) {
            baos.write(data, 0, read);
        }

        baos.flush();

        return new String(baos.toByteArray(), "UTF-8");
    }
	
	/**
	 * Loads the stored device id into GeneralScopeVariable.deviceId; on first run the
	 * JSONException from the missing key is the path that creates and saves it.
	 */
	public static Boolean getDeviceId(Context context){
		try {
			JSONObject jSupport =
					JSONSharedPreferences.loadJSONObject(context, "PREF_USER", "Device");
			GeneralScopeVariable.deviceId = jSupport.getString("deviceId");
	    } 
	    catch (JSONException e) {
	    	JSONObject jSupport = new JSONObject();
			// When there is no stored value, the system ANDROID_ID becomes the device id and is
			// saved so that later runs read the same value.
			String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID); 
			
	    	try {
				jSupport.put("deviceId", android_id);
				JSONSharedPreferences.saveJSONObject(context, "PREF_USER", "Device", jSupport);
			} catch (JSONException e1) {
				// Returns false only when building or saving the JSON fails; the global is then
				// left unchanged.
				return false;
			}
	    	GeneralScopeVariable.deviceId = android_id;
	    }
		return true;
	}
	
	/**
	 * Returns 0 when nothing is stored, when the stored object is null, or when it has no readable
	 * "version" int.
	 */
	public static int getSavedCatalogVersion(Context context){
		JSONObject jSupport = null;
		int version = 0;
		try {
			jSupport = JSONSharedPreferences.loadJSONObject(context, "PREF_USER", "Version");
			if(jSupport!=null)
				version = jSupport.getInt("version");
	    } 
	    catch (JSONException e) {
	     	return version;
	    }
		return version;
	}
	
	public static Boolean saveCatalogVersion(Context context, int version){
		
		JSONObject jSupport = new JSONObject();
			
    	try {
			jSupport.put("version", version);
			JSONSharedPreferences.saveJSONObject(context, "PREF_USER", "Version", jSupport);
		} catch (JSONException e1) {
			return false;
		}
    	
		return true;
	}
	
	/**
	 * Any stored value other than the exact text of UserStatus.registered, a missing key included,
	 * is treated as notRegistered; the global is updated on every path.
	 */
	public static UserStatus getUserStatus(Context context){
		try {
			JSONObject jSupport =
					JSONSharedPreferences.loadJSONObject(context, "PREF_USER", "UserStatus");
			String status = jSupport.getString("userStatus");
			if(status.equals(UserStatus.registered.toString())){
				GeneralScopeVariable.userStatus = UserStatus.registered;
				return UserStatus.registered;
			}
				
			else{
				GeneralScopeVariable.userStatus = UserStatus.notRegistered;
				return UserStatus.notRegistered;
			}
	    } 
	    catch (JSONException e) {
	    	GeneralScopeVariable.userStatus = UserStatus.notRegistered;
	     	return UserStatus.notRegistered;
	    }
	}
	
	public static Boolean saveUserStatus(Context context, UserStatus status){
		
		JSONObject jSupport = new JSONObject();
			
    	try {
			jSupport.put("userStatus", status.toString());
			JSONSharedPreferences.saveJSONObject(context, "PREF_USER", "UserStatus", jSupport);
		} catch (JSONException e1) {
			return false;
		}
    	
		return true;
	}
	
    /**
     * Builds "deviceId:apiKey" and Base64-encodes it without line breaks; for example, a device id
     * "abc" encodes the bytes of "abc:" followed by the key. getBytes uses the platform default
     * charset.
     */
    public static String getAuthKey( String deviceId )  {


        String authKey = deviceId + ":" + ConfigEditorial.apiKey;

        byte[] data = authKey.getBytes();
        String base64 = new String(Base64.encode(data, Base64.NO_WRAP));


        return base64;
    }
    
    /**
     * Builds "AND_<release>_<deviceId>_<resolution>" with the longer side first, so a 1080 wide,
     * 1920 high screen gives "1920x1080" in either orientation.
     */
    public String getDeviceType(){
		String resolution = "";
		// If either dimension is not yet positive the resolution stays empty and the result ends
		// with "_".
		if(GeneralScopeVariable.screenHeight>0 && GeneralScopeVariable.screenWidth>0){
			if(GeneralScopeVariable.screenHeight>=GeneralScopeVariable.screenWidth)
				resolution = GeneralScopeVariable.screenHeight+"x"+GeneralScopeVariable.screenWidth;
			else
				resolution = GeneralScopeVariable.screenWidth+"x"+GeneralScopeVariable.screenHeight;
		}
		return "AND_"+Build.VERSION.RELEASE+"_"+GeneralScopeVariable.deviceId+"_"+resolution;
	}
	
    public static Boolean examineJSONCatalog(JSONObject json) throws JSONException{
    	// The global catalog is replaced before parsing starts, so a missing "issues" array throws
    	// with the new catalog holding only publications.
    	GeneralScopeVariable.catalog = new Catalog();
		JSONArray jarrayP = json.getJSONArray("publications");
		GeneralScopeVariable.catalog.getFromJsonArrayPublications(jarrayP);

		JSONArray jarrayI = json.getJSONArray("issues");
		GeneralScopeVariable.catalog.getFromJsonArrayIssues(jarrayI);
		return true;
    }
    
    /**
     * Parses an issue's overlay JSON file in dirLavoro and returns the catalog index of that
     * issue, or -1 when the file is unreadable, the JSON is bad or the issue id is not in the
     * catalog.
     */
    public static int getOverlayFromJson(String filename){
    	JSONObject json;
    	int index = -1;
		try {
			FileReader file = new FileReader(new File(GeneralScopeVariable.dirLavoro,filename));
			String line;
			String json_string="";
			try (BufferedReader br = new BufferedReader(file)) {
				while((line=br.readLine())!=null){
					// Lines are joined without separators, which is harmless for JSON because line
					// breaks are only whitespace.
					json_string+=line;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
			json = new JSONObject(json_string);
			int id = json.getJSONObject("numero").getInt("id");
			index = UtilFunction.getIssueFromCatalog(id);
			if(index<0)
				return -1;
			
		} catch (FileNotFoundException | JSONException e) {
			e.printStackTrace();
			// index has not been set when either exception is thrown, so this returns -1.
			return index;
		}
		// Pages are added to the issue one by one, so a JSONException part-way leaves the earlier
		// pages attached and still returns the index.
		try {
			JSONArray jarrayP = json.getJSONObject("numero").getJSONArray("pages");
			for(int i=0;i<jarrayP.length();i++){
				PageOverlay p = new PageOverlay(jarrayP.getJSONObject(i).getInt("page"));
				p.setWidth(jarrayP.getJSONObject(i).getInt("width"));
				p.setHeight(jarrayP.getJSONObject(i).getInt("height"));
				JSONArray jarrayO = jarrayP.getJSONObject(i).getJSONArray("overlays");
				for(int o=0;o<jarrayO.length();o++){
					Overlay overlay = new Overlay(jarrayO.getJSONObject(o).getString("description"), 
							jarrayO.getJSONObject(o).getInt("id"), 
							jarrayO.getJSONObject(o).getInt("box_x1"), 
							jarrayO.getJSONObject(o).getInt("box_y1"), 
							jarrayO.getJSONObject(o).getInt("box_x2"), 
							jarrayO.getJSONObject(o).getInt("box_y2"));
					// Type codes choose the content: "G" gallery, "L" web, "A" audio, "V" video;
					// any other code leaves content unset, but the overlay is still added to the
					// page.
					if(jarrayO.getJSONObject(o).getString("type").equals("G")){
						JSONArray jarGallery = jarrayO.getJSONObject(o).getJSONObject("contents").getJSONArray("gallery");
						ArrayList<String> urls = new ArrayList<String>();
						for(int g=0;g<jarGallery.length();g++){
							urls.add(jarGallery.getString(g));
						}
						overlay.content = new GalleryContent(urls);
						// Only the exact value "H" gives horizontal scrolling; any other value
						// gives vertical.
						if(jarrayO.getJSONObject(o).getJSONObject("contents").getString("scroll").equals("H"))
							((GalleryContent) overlay.content).direction = GalleryContent.Direction.horizontal;
						else
							((GalleryContent) overlay.content).direction = GalleryContent.Direction.vertical;
					}
					else if(jarrayO.getJSONObject(o).getString("type").equals("L")){
						String url = jarrayO.getJSONObject(o).getJSONObject("contents").getString("url");
						overlay.content = new WebContent(url);
						overlay.content.contentUrlSfondo = jarrayO.getJSONObject(o).getJSONObject("contents").getString("background");
					}
					else if(jarrayO.getJSONObject(o).getString("type").equals("A")){
						String url = jarrayO.getJSONObject(o).getJSONObject("contents").getString("url");
						overlay.content = new AudioContent(url);
					}
					else if(jarrayO.getJSONObject(o).getString("type").equals("V")){
						// A non-empty "video_offline" value takes priority and is played as
						// non-streamed VideoContent; otherwise "video_online" is used.
						if(!jarrayO.getJSONObject(o).getJSONObject("contents").getString("video_offline").isEmpty()){
							overlay.content = new VideoContent(jarrayO.getJSONObject(o).getJSONObject("contents").getString("video_offline"), false);
							overlay.content.contentUrlSfondo = jarrayO.getJSONObject(o).getJSONObject("contents").getString("background");
						}
						else{
							String url = jarrayO.getJSONObject(o).getJSONObject("contents").getString("video_online");
							// A URL such as "watch?v=abc" matches through "v=" even without
							// "youtube" in it, and becomes YoutubeContent rather than streamed
							// VideoContent.
							if(url.contains("youtube") || url.contains("v="))
								overlay.content = new YoutubeContent(url);
							else
								overlay.content = new VideoContent(url, true);
							overlay.content.contentUrlSfondo = jarrayO.getJSONObject(o).getJSONObject("contents").getString("background");
						}
					}
					p.put(overlay);
				}
				GeneralScopeVariable.catalog.issues.get(index).put(p);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return index;
    }
    
    /**
     * Builds a probe Issue carrying only the id, so the lookup relies on Issue's equals; the
     * result is -1 when no issue matches.
     */
    private static int getIssueFromCatalog(int id){
		Issue issue = new Issue();
		issue.issueId = id;
		return GeneralScopeVariable.catalog.issues.indexOf(issue);
	}
    
    private static String convertStreamToString(InputStream is) throws Exception {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null) {
	      // A newline is added after every line, including the last, so the result always ends
	      // with "\n" when the input has any lines.
	      sb.append(line).append("\n");
	    }
	    reader.close();
	    return sb.toString();
	  }
	  
    private static String getStringFromFile (File f) throws Exception {
		    FileInputStream fin = new FileInputStream(f);
		    String ret = convertStreamToString(fin);
		    //Make sure you close all streams.
		    fin.close();
	        return ret;
	  }
	  
    /**
     * Returns null when the file is missing, cannot be read, or does not hold a JSON object.
     */
    public static JSONObject readRivisteObjectFromFile(File temp_file){

	    String tempFileContent = "";

	    if (temp_file.exists()){
	      try {
	        tempFileContent = getStringFromFile(temp_file);
	        return new JSONObject(tempFileContent);
	      }
	      catch (Exception e) {
	          e.printStackTrace();
	          return null;
	      }
	    }

	    //If we reach this point, the file doesn't exist, so we return null
	    return null;
	}
    
    public static Boolean isTablet(Activity activity){
    	DisplayMetrics dm = new DisplayMetrics ();
    	activity.getWindowManager().getDefaultDisplay().getMetrics (dm);
    	int heightPixels = dm.heightPixels;
    	int widthPixels = dm.widthPixels;
    	// screen diagonal in inches
    	double screenInches = Math.sqrt(heightPixels*heightPixels + widthPixels*widthPixels) / dm.densityDpi;
    	if(screenInches < 7.0)
    		return false;
    	else
    		return true;
    }
    
    
    public static Intent createEmailIntent(Activity activity,String to, String subject, String body){
    	
    	// The footer adds the app version, device id and device type so that support mail
    	// identifies the sender's setup.
    	String footer = "\n\n\n\n\n(per favore non modificare il paragrafo seguente)\n            ================================================"
    			+ "\nBrightleaf "+GeneralScopeVariable.appVersion + "\nDevice: "+GeneralScopeVariable.deviceId+"\nID = "+new UtilFunction().getDeviceType();
    	
    	
    	Intent emailIntent = new Intent(Intent.ACTION_SENDTO); //In realtà ci interessa il ACTION_SENDTO
    	emailIntent.setData(Uri.parse("mailto:" +
    			Uri.encode(to) + "?subject=" +
    			Uri.encode(subject) + "&body=" +
    			Uri.encode(body + footer)));
    	// The mailto intent is returned only when some installed activity can handle it; otherwise
    	// a generic send intent is offered through a chooser.
    	if(!activity.getPackageManager().queryIntentActivities(emailIntent, 0).isEmpty()){
    		return emailIntent;
    	}
    	
    	Intent iEmailSelectorIntent = new Intent(android.content.Intent.ACTION_SEND); 
    	iEmailSelectorIntent.setType("message/rfc822"); 
    	iEmailSelectorIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{to}); 
    	iEmailSelectorIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,subject); 
    	// The fallback puts only the body in EXTRA_TEXT, without the footer added to the mailto
    	// version.
    	iEmailSelectorIntent.putExtra(android.content.Intent.EXTRA_TEXT, body); 
    	return Intent.createChooser(iEmailSelectorIntent, "Your Title Here");
    }
    
    /**
     * Deletes depth-first so that each directory is empty before its own delete; listFiles returns
     * null for a plain file, so a file is just deleted, and failed deletes are not reported.
     */
    public static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteDir(f);
            }
        }
        dir.delete();
    }
}
