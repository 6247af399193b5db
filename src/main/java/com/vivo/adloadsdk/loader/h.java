/*
 * An activity entry of a plugin, as PluginInfoBundle.activityInfos lists it.
 */
package com.vivo.adloadsdk.loader;

public class h {
}
