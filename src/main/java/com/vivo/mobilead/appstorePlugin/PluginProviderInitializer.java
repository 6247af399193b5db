/*
 * Tells whether the app store's plugin provider is installed on this device.
 */
package com.vivo.mobilead.appstorePlugin;

import android.content.Context;

public class PluginProviderInitializer {

    /**
     * True when the package manager resolves a content provider for the authority; false
     * otherwise and for a null context.
     */
    public static boolean isProviderRegistered(Context context, String authority) {
        return context != null && context.getPackageManager().resolveContentProvider(authority, 0) != null;
    }
}
