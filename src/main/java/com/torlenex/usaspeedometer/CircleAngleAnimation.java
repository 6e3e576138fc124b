/*
 * Animates a Circle view's red and green angles in a straight line from the angles the circle has
 * when the animation is built to the given end angles. On each frame, each colour's angle is
 * written to the circle only if its flag is on, and then the view is asked to lay out again so the
 * new angles show.
 */
package com.torlenex.usaspeedometer;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CircleAngleAnimation extends Animation
{

    private Circle circle;
    
    private float startRedAngle, endRedAngle;
    private float startGreenAngle, endGreenAngle;
    private boolean animateRed = true;
    private boolean animateGreen = true;

    public CircleAngleAnimation(Circle circle, int endRedAngle, int endGreenAngle, boolean animateRed, boolean animateGreen)
    {
    	// Start angles are read here, not when the animation starts, so a delay between building
    	// and starting it uses the older angles.
    	this.startRedAngle = circle.getRedAngle();
    	this.startGreenAngle = circle.getGreenAngle();
        this.endRedAngle = endRedAngle;
        this.endGreenAngle = endGreenAngle;
        this.animateGreen = animateGreen;
        this.animateRed = animateRed;

        this.circle = circle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Linear blend: with a start of 0, an end of 180 and interpolatedTime 0.5, the red angle
        // is 90.
        float redAngle = startRedAngle + ((endRedAngle - startRedAngle) * interpolatedTime);
        if (animateRed) circle.setRedAngle(redAngle);
        if (animateGreen) {
        float greenAngle = startGreenAngle + ((endGreenAngle - startGreenAngle) * interpolatedTime);
        circle.setGreenAngle(greenAngle);
        }
        circle.requestLayout();
    }
}
