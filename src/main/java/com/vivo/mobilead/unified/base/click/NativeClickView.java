/*
 * Turns a click on this ad view into a click-type Analysis, built from the down and up coordinates
 * held in inherited fields. It then forwards that Analysis to the inherited click listener.
 */
package com.vivo.mobilead.unified.base.click;

import android.content.Context;
import android.view.View;

import com.vivo.ad.view.BaseAdView;
import com.vivo.mobilead.model.Analysis;
import com.vivo.mobilead.model.constant.AnalysisType;
import com.vivo.mobilead.nnative.viewcallback.S7View;

public class NativeClickView extends BaseAdView implements S7View {
    private String fourCode = "4";
    private String fiveCode = "5";
    private String oneCode = "1";

    public NativeClickView(Context context) {
        super(context);
    }

    @Override
    public void onClick(View view) {
        Analysis analysis = Analysis.create(downX, downY, upX, upY, false, AnalysisType.CLICK).bindView(view);
        // With no listener set, the click is dropped and the Analysis built above is discarded.
        if (clickListener != null) {
            clickListener.onClick(view, analysis);
        }
    }
}
