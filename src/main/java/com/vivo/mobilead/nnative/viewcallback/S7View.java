/*
 * Marks an ad view of style 7.
 */
package com.vivo.mobilead.nnative.viewcallback;

public interface S7View {
}
