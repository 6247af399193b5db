/*
 * Taps each of the three click views, first with no listener and then with one. Each tap must
 * reach the listener as exactly one Analysis carrying the down and up points, type CLICK and the
 * tapped view itself.
 */
package com.vivo.mobilead.unified.base.click;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.vivo.ad.view.BaseAdView;
import com.vivo.mobilead.model.Analysis;
import com.vivo.mobilead.model.constant.AnalysisType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClickViewsTest {

    @Test
    public void tapReportsItsPointsToTheListenerAndNoListenerIsQuiet() {
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        for (BaseAdView view : new BaseAdView[]{new ClickActionView(context),
                new InterstitialClickView(context), new NativeClickView(context)}) {
            context.setContentView(view);
            // A click with no listener set must not throw. The list is created only afterwards, so
            // it cannot record this click.
            view.performClick();

            List<Analysis> got = new ArrayList<>();
            view.setClickListener((v, analysis) -> got.add(analysis));
            touch(view, MotionEvent.ACTION_DOWN, 10, 20);
            touch(view, MotionEvent.ACTION_UP, 30, 40);
            // Android's View posts the click from ACTION_UP to the main looper. Idling the looper
            // runs it before the assertions.
            shadowOf(Looper.getMainLooper()).idle();

            // Exactly one, because the down event alone makes no click.
            assertEquals(1, got.size());
            Analysis analysis = got.get(0);
            assertEquals(10f, analysis.downX, 0);
            assertEquals(20f, analysis.downY, 0);
            assertEquals(30f, analysis.upX, 0);
            assertEquals(40f, analysis.upY, 0);
            assertEquals(AnalysisType.CLICK, analysis.type);
            assertSame(view, analysis.view);
        }
    }

    /**
     * Down time and event time are both now, and the meta state is 0.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
