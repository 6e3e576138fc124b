/*
 * Moves a LinearCompassView's heading from the value it held when this animation was built to a
 * target value, writing the field on each frame and then requesting a layout.
 */
package com.torlenex.usaspeedometer;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the compass view's heading from its current value to a target value.
 */
public class CompassAnimation extends Animation {

    private LinearCompassView compassView;
    private float startValue;
    private float endValue;

    public CompassAnimation(LinearCompassView compassView, float endValue) {
        this.compassView = compassView;
        startValue = this.compassView.heading;
        this.endValue = endValue;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear interpolation from start to end; for example, a start of 10, an end of 90 and an
        // interpolatedTime of 0.25 give 10 + 0.25 × 80 = 30.
        float interpolatedValue = startValue + (interpolatedTime * (endValue - startValue));
        compassView.heading = interpolatedValue;
        compassView.requestLayout();
    }
}
