package com.ixrilia.zc.mapping;

/**
 * Axis ids and ranges of one joystick's x and y axes. An axis id of -1 means that axis has not been set yet.
 */
public final class JoystickState {
    private float xMax;
    private float xMin;
    private float xFlat;
    private float yMax;
    private float yMin;
    private float yFlat;
    public int yAxis;
    public int xAxis;

    public JoystickState(int xAxisId, float xMax, float xMin, float xFlat,
            int yAxisId, float yMax, float yMin, float yFlat) {
        this.xAxis = xAxisId;
        this.yAxis = yAxisId;
        this.xMax = xMax;
        this.xMin = xMin;
        this.xFlat = xFlat;
        this.yMax = yMax;
        this.yMin = yMin;
        this.yFlat = yFlat;
    }

    public JoystickState() {
        this.yAxis = -1;
        this.xAxis = -1;
    }

    /**
     * Replaces only the x axis; the y axis keeps its values.
     */
    public void setXAxis(int xAxisId, float xMax, float xMin, float xFlat) {
        this.xAxis = xAxisId;
        this.xMax = xMax;
        this.xMin = xMin;
        this.xFlat = xFlat;
    }

    /**
     * Replaces only the y axis; the x axis keeps its values.
     */
    public void setYAxis(int yAxisId, float yMax, float yMin, float yFlat) {
        this.yAxis = yAxisId;
        this.yMax = yMax;
        this.yMin = yMin;
        this.yFlat = yFlat;
    }
}
