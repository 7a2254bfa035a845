package com.lanrano.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public class Prefs {

    private static String verName;

    /**
     * A preferences file of its own for each app version, so values cached by an older version are
     * not read by a newer one.
     */
    public static SharedPreferences getVer(Context context) {
        // The name is computed once and cached for the life of the process.
        if (verName == null) {
            int code = 0;
            try {
                // If lookup fails the code stays 0, giving "ver_0". For example, versionCode 42
                // gives "ver_42".
                code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
            verName = "ver_" + code;
        }
        return context.getSharedPreferences(verName, Context.MODE_PRIVATE);
    }

    /**
     * apply writes in the background and returns nothing. commit blocks until the write finishes.
     */
    public static void commit(SharedPreferences.Editor editor, boolean async) {
        if (async)
            editor.apply();
        else
            editor.commit();
    }
}
