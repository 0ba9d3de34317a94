/*
 * Runs when the application object is created. It hands the working-folder name to
 * GeneralScopeVariable, copies four server strings into ConfigEditorial's static fields, and
 * rebuilds ConfigEditorial.socials from two resource arrays that are read in parallel.
 */
package cloud.jalvera.novavision;

import android.app.Application;
import android.content.res.Resources;

import com.solvaza.ConfigEditorial;
import com.solvaza.GeneralScopeVariable;
import com.solvaza.Social;

/**
 * The start: prepares the working folder and loads the server and social settings
 * (res/values/settings.xml) before any screen opens.
 */
public class NovavisionApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Resources r = getResources();
        GeneralScopeVariable.setVariable(this, r.getString(R.string.working_dir));
        ConfigEditorial.serverURL = r.getString(R.string.server_url);
        ConfigEditorial.hostname = r.getString(R.string.server_hostname);
        ConfigEditorial.apiKey = r.getString(R.string.api_key);
        ConfigEditorial.appID = r.getString(R.string.app_id);
        String[] codes = r.getStringArray(R.array.social_codes);
        String[] links = r.getStringArray(R.array.social_links);
        // Cleared first so the list holds only the pairs read here. Index i is read from both
        // arrays, so social_links needs at least as many entries as social_codes.
        ConfigEditorial.socials.clear();
        for (int i = 0; i < codes.length; i++) {
            ConfigEditorial.socials.add(new Social(codes[i], links[i]));
        }
    }
}
