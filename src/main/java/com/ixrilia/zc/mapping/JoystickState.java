package com.ixrilia.zc.mapping;

/**
 * Position and range of one joystick. An id or index of -1 means that part has not been set yet.
 */
public final class JoystickState {
    private float x;
    private float y;
    private float z;
    private float rangeX;
    private float rangeY;
    private float rangeZ;
    public int index;
    public int id;

    public JoystickState(int joystickId, float x, float y, float z,
            int rangeId, float rangeX, float rangeY, float rangeZ) {
        this.id = joystickId;
        this.index = rangeId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.rangeX = rangeX;
        this.rangeY = rangeY;
        this.rangeZ = rangeZ;
    }

    public JoystickState() {
        this.index = -1;
        this.id = -1;
    }

    /**
     * Replaces only id and position; index and range keep their values.
     */
    public void setPosition(int joystickId, float x, float y, float z) {
        this.id = joystickId;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Replaces only index and range; id and position keep their values.
     */
    public void setRange(int rangeId, float rangeX, float rangeY, float rangeZ) {
        this.index = rangeId;
        this.rangeX = rangeX;
        this.rangeY = rangeY;
        this.rangeZ = rangeZ;
    }
}
