/*
 * Where the SDK keeps its files in the host app.
 */
package com.vivo.mobilead.utils;

import android.content.Context;

import java.io.File;

public class AdLibUtils {

    /**
     * The plugin root folder, one fixed folder inside the app's own files dir. Plugin versions
     * live in numbered folders beneath it.
     */
    public static String getPluginRootDir(Context context) {
        return new File(context.getFilesDir(), "adplugin").getAbsolutePath();
    }
}
