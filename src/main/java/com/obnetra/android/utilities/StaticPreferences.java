/*
 * Instance-based boolean, string and int accessors over the fixed "static_prefs" preference file,
 * built from a caller-supplied Context. Unset values read as false, null and -1, and every setter
 * commits synchronously.
 */
package com.obnetra.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class StaticPreferences {
    private Context context;

    private static final String IN_STAGE_MODE_KEY = "in_stage_mode";

    public StaticPreferences(Context context){
        this.context = context;
    }


    /**
     * Looked up again on each call, so all instances built from the same app share the file.
     */
    private SharedPreferences getPreferences(){
        return context.getSharedPreferences("static_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Reads false until switchMode(true) has been stored.
     */
    public boolean isInStageMode() {
        return getBoolean(IN_STAGE_MODE_KEY);
    }

    public void switchMode(boolean inStageMode) {
        setBoolean(IN_STAGE_MODE_KEY, inStageMode);
    }

    public void setBoolean(String key, boolean val) {
        Editor editing = getPreferences().edit();
        editing.putBoolean(key, val);
        editing.commit();
    }

    public boolean getBoolean(String key){
        return getPreferences().getBoolean(key, false);
    }  

    public void setString(String key, String val) {
        Editor editing = getPreferences().edit();
        editing.putString(key, val);
        editing.commit();
    }

    public String getString(String key){
        return getPreferences().getString(key, null);
    }    

    public void setInt(String key, int val) {
        Editor editing = getPreferences().edit();
        editing.putInt(key, val);
        editing.commit();
    }

    /**
     * Defaults to -1, so a stored 0 can be told apart from a missing key.
     */
    public int getInt(String key){
        return getPreferences().getInt(key, -1);
    }        


}
