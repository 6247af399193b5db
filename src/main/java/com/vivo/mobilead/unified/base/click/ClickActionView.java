/*
 * Reports clicks on this action view by packing the inherited press and release coordinates into a
 * CLICK Analysis. The click is forwarded only when a listener has been set.
 */
package com.vivo.mobilead.unified.base.click;

import android.content.Context;
import android.view.View;

import com.vivo.ad.view.BaseAdView;
import com.vivo.mobilead.model.Analysis;
import com.vivo.mobilead.model.constant.AnalysisType;
import com.vivo.mobilead.nnative.viewcallback.S1View;

public class ClickActionView extends BaseAdView implements S1View {
    private String oneCode = "1";
    private String twoCode = "2";
    private String fourCode = "4";

    public ClickActionView(Context context) {
        super(context);
    }

    @Override
    public void onClick(View view) {
        // The coordinates are read at the moment of the click, so they hold whatever the inherited
        // fields contain then.
        Analysis analysis = Analysis.create(downX, downY, upX, upY, false, AnalysisType.CLICK).bindView(view);
        if (clickListener != null) {
            clickListener.onClick(view, analysis);
        }
    }
}
