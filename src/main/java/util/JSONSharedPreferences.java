/*
 * Stores JSON objects and arrays as strings in a named private SharedPreferences file. The
 * caller's key gets a "json" prefix, so key "user" is stored as "jsonuser". Saves use apply, so
 * the write reaches disk in the background while later reads in the same process already see the
 * new value.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONSharedPreferences {
    private static final String PREFIX = "json";
    public static void saveJSONObject(Context context, String settingsName, String key, JSONObject value) {
        SharedPreferences settings =
                context.getSharedPreferences(settingsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFIX + key, value.toString());
        editor.apply();
    }

    public static void saveJSONArray(Context context, String settingsName, String key, JSONArray value) {
        SharedPreferences settings =
                context.getSharedPreferences(settingsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFIX + key, value.toString());
        editor.apply();
    }

    /**
     * A missing key yields an empty object from the "{}" default, while an unparsable stored value
     * or any other exception yields null, so the declared JSONException is never thrown.
     */
    public static JSONObject loadJSONObject(Context context, String settingsName, String key) throws JSONException {
        JSONObject value = null;
        try {
            SharedPreferences settings =
                    context.getSharedPreferences(settingsName, Context.MODE_PRIVATE);
            value = new JSONObject(settings.getString(PREFIX + key, "{}"));
        }catch (Exception e){
            return null;
        }
        return value;
    }

    /**
     * Same as loadJSONObject, with "[]" giving an empty array for a missing key.
     */
    public static JSONArray loadJSONArray(Context context, String settingsName, String key) throws JSONException {
        JSONArray value = null;
        try{
            SharedPreferences settings =
                    context.getSharedPreferences(settingsName, Context.MODE_PRIVATE);
            value = new JSONArray(settings.getString(PREFIX + key, "[]"));
        }catch (Exception e){
            return null;
        }
        return value;
    }

    public static void remove(Context context, String settingsName, String key) {
        SharedPreferences settings =
                context.getSharedPreferences(settingsName, Context.MODE_PRIVATE);
        // Only opens an editor when the prefixed key is present; otherwise the call does nothing.
        if (settings.contains(PREFIX + key)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(PREFIX + key);
            editor.apply();
        }
    }
}
