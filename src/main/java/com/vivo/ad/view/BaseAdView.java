/*
 * The base of the ad views. It records where each touch was pressed and released, also on its
 * children, and is its own click listener, so that a tap reaches the subclass's onClick(View).
 */
package com.vivo.ad.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public abstract class BaseAdView extends FrameLayout implements View.OnClickListener {
    protected float downX;
    protected float downY;
    protected float upX;
    protected float upY;
    protected OnAdClickListener clickListener;

    public BaseAdView(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public void setClickListener(OnAdClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            upX = event.getX();
            upY = event.getY();
        }
        return super.dispatchTouchEvent(event);
    }
}
