/*
 * The base of the interstitial ad views.
 */
package com.vivo.mobilead.unified.interstitial.view;

import android.content.Context;

import com.vivo.ad.view.BaseAdView;

public abstract class InterstitialBaseView extends BaseAdView {

    public InterstitialBaseView(Context context) {
        super(context);
    }
}
