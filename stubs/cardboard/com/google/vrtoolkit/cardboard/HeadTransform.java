package com.google.vrtoolkit.cardboard;

/**
 * Stand-in for the Cardboard SDK's HeadTransform: the head rotation as a unit quaternion, identity
 * until the view sets one from the rotation-vector sensor.
 */
public class HeadTransform {
    private final float[] quaternion = {0f, 0f, 0f, 1f};

    /** Takes x, y, z, w. */
    void setQuaternion(float x, float y, float z, float w) {
        quaternion[0] = x;
        quaternion[1] = y;
        quaternion[2] = z;
        quaternion[3] = w;
    }

    /** Writes x, y, z, w from offset. */
    public void getQuaternion(float[] quaternion, int offset) {
        System.arraycopy(this.quaternion, 0, quaternion, offset, 4);
    }

    /**
     * Writes pitch, yaw and roll in radians from offset, for the rotation
     * R = Rz(roll) * Rx(pitch) * Ry(yaw).
     */
    public void getEulerAngles(float[] eulerAngles, int offset) {
        float x = quaternion[0], y = quaternion[1], z = quaternion[2], w = quaternion[3];
        float r01 = 2f * (x * y - z * w);
        float r11 = 1f - 2f * (x * x + z * z);
        float r20 = 2f * (x * z - y * w);
        float r21 = 2f * (y * z + x * w);
        float r22 = 1f - 2f * (x * x + y * y);
        eulerAngles[offset] = (float) Math.asin(Math.max(-1f, Math.min(1f, r21)));
        eulerAngles[offset + 1] = (float) Math.atan2(-r20, r22);
        eulerAngles[offset + 2] = (float) Math.atan2(-r01, r11);
    }
}
