/*
 * Receives the clicks of an ad view, each with the Analysis that describes it.
 */
package com.vivo.ad.view;

import android.view.View;

import com.vivo.mobilead.model.Analysis;

public interface OnAdClickListener {
    void onClick(View view, Analysis analysis);
}
