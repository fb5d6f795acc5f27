// Stand-in for the MOGA SDK's MotionEvent: the left stick position, each axis from -1 to 1.
package com.bda.controller;

public class MotionEvent {
    public static final int AXIS_X = 0;
    public static final int AXIS_Y = 1;
    private final float[] axes;

    public MotionEvent(float x, float y) {
        axes = new float[] {x, y};
    }

    public float getAxisValue(int axis) {
        return axis >= 0 && axis < axes.length ? axes[axis] : 0f;
    }
}
