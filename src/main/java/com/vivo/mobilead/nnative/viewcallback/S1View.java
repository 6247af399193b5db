/*
 * Marks an ad view of style 1.
 */
package com.vivo.mobilead.nnative.viewcallback;

public interface S1View {
}
