/*
 * A receiver entry of a plugin, as PluginInfoBundle.receiverInfos lists it.
 */
package com.vivo.adloadsdk.loader;

public class k {
}
