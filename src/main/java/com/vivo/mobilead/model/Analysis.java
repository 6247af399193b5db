/*
 * One user action on an ad view: where it was pressed and released, its type, and the view.
 */
package com.vivo.mobilead.model;

import android.view.View;

import com.vivo.mobilead.model.constant.AnalysisType;

public class Analysis {
    public float downX;
    public float downY;
    public float upX;
    public float upY;
    public boolean flag;
    public AnalysisType type;
    public View view;

    public static Analysis create(float downX, float downY, float upX, float upY, boolean flag, AnalysisType type) {
        Analysis analysis = new Analysis();
        analysis.downX = downX;
        analysis.downY = downY;
        analysis.upX = upX;
        analysis.upY = upY;
        analysis.flag = flag;
        analysis.type = type;
        return analysis;
    }

    public Analysis bindView(View view) {
        this.view = view;
        return this;
    }
}
