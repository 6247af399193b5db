/*
 * Gives the interstitial base view the same click reporting as the native view. Each click becomes
 * an Analysis of type CLICK, built from the inherited press and release coordinates.
 */
package com.vivo.mobilead.unified.base.click;

import android.content.Context;
import android.view.View;

import com.vivo.mobilead.model.Analysis;
import com.vivo.mobilead.model.constant.AnalysisType;
import com.vivo.mobilead.nnative.viewcallback.S7View;
import com.vivo.mobilead.unified.interstitial.view.InterstitialBaseView;

public class InterstitialClickView extends InterstitialBaseView implements S7View {
    private String oneCode = "1";
    private String fourCode = "4";
    private String fiveCode = "5";

    public InterstitialClickView(Context context) {
        super(context);
    }

    @Override
    public void onClick(View view) {
        // The chained bindView call receives the clicked view and yields the Analysis that is
        // handed on.
        Analysis analysis = Analysis.create(downX, downY, upX, upY, false, AnalysisType.CLICK).bindView(view);
        // A null listener means the click is silently ignored.
        if (clickListener != null) {
            clickListener.onClick(view, analysis);
        }
    }
}
