/*
 * Mutable holder of three doubles whose setters return the same instance for chaining; x and y are
 * annotated as 0 to 1, which lint checks at call sites but nothing enforces at runtime, and z
 * defaults to 0.
 */
package unnamed;

import androidx.annotation.FloatRange;

public class Vec3 {
    private double x;
    private double y;
    private double z = 0;

    public Vec3(@FloatRange(from = 0, to = 1) double x, @FloatRange(from = 0, to = 1) double y) {
        this.x = x;
        this.y = y;
    }

    public Vec3(@FloatRange(from = 0, to = 1) double x, @FloatRange(from = 0, to = 1) double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public Vec3 setX(double x) {
        this.x = x;
        return this;
    }

    public double getY() {
        return y;
    }

    public Vec3 setY(double y) {
        this.y = y;
        return this;
    }

    public double getZ() {
        return z;
    }

    public Vec3 setZ(double z) {
        this.z = z;
        return this;
    }
}
